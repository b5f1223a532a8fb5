// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
// It keeps the waveform that it is given and the text that the stand-in recognizer makes of it.
package com.k2fsa.sherpa.onnx;

public class OfflineStream {
    float[] samples = new float[0];
    int sampleRate;
    String text = "";

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.samples = samples.clone();
        this.sampleRate = sampleRate;
    }

    public void release() { samples = new float[0]; }
}
