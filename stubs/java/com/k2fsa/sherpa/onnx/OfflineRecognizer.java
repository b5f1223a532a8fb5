// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
// It opens each model file that the config names through the AssetManager, failing as the real one
// does when a file is missing, and recognizes no speech: its text describes the waveform it was
// given (length in seconds and RMS level), computed from the samples.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class OfflineRecognizer {
    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        OfflineModelConfig model = config.modelConfig;
        for (String path : new String[] {
                model.transducer.encoder, model.transducer.decoder, model.transducer.joiner, model.tokens }) {
            try (InputStream in = assets.open(path)) {
                in.read();
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot open model file " + path, e);
            }
        }
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream stream) {
        double sum = 0;
        for (float s : stream.samples) sum += s * s;
        int n = stream.samples.length;
        stream.text = String.format(Locale.ROOT, "%.2f s, rms %.3f",
                (double) n / stream.sampleRate, n == 0 ? 0 : Math.sqrt(sum / n));
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) { return new OfflineRecognizerResult(stream.text); }

    public void release() {}
}
