/*
 * Turns base64 audio from the web layer into text on the device. transcribe decodes the bytes to
 * mono float PCM with MediaExtractor/MediaCodec, builds an OfflineRecognizer from the assets if
 * none is loaded, runs one stream through it and returns the text with per-stage timings. All
 * recognizer work is posted to one HandlerThread, so the recognizer field is only touched from
 * that thread. The recognizer is freed after three idle minutes or under memory pressure, and the
 * next warmUp or transcribe rebuilds it. ping only checks whether the model asset exists.
 */
package com.lorlevia.oss;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Nhận giọng Gipformer ngay trên máy bằng sherpa-onnx.
 *
 * - Model nằm ở assets/stt-model.
 * - Đoạn ghi âm được MediaExtractor/MediaCodec giải mã ngay tại máy.
 */
@CapacitorPlugin(name = "OnDeviceStt")
public class OnDeviceSttPlugin extends Plugin {
    /**
     * Sent back to JavaScript by ping and transcribe so the caller knows which model answered.
     */
    static final String MODEL_ID = "gipformer-1.5-68m";
    private static final String MODEL_DIR = "stt-model";
    /**
     * Sample rate given to the feature extractor. Decoded audio is passed with its own rate, not
     * resampled here.
     */
    private static final int SAMPLE_RATE = 16000;
    // Thả recognizer sau 3 phút không dùng.
    private static final long IDLE_RELEASE_MS = 180_000L;

    private HandlerThread thread;
    /**
     * Serializes decoding, loading, recognition and release, so they never run at the same time.
     */
    private Handler worker;
    private OfflineRecognizer recognizer;
    /**
     * Kept in a field so handleOnDestroy can unregister this exact instance.
     */
    private ComponentCallbacks2 memoryWatch;

    @Override
    public void load() {
        // Một luồng nền riêng: giải mã + dựng recognizer không được chạy trên luồng WebView.
        thread = new HandlerThread("oss-on-device-stt");
        thread.start();
        worker = new Handler(thread.getLooper());
        memoryWatch = new ComponentCallbacks2() {
            @Override public void onConfigurationChanged(Configuration newConfig) {}
            // Memory callbacks post release onto the worker instead of calling it directly, so it
            // cannot run in the middle of a decode. Levels at or above TRIM_MEMORY_RUNNING_LOW
            // include the UI-hidden and background levels.
            @Override public void onLowMemory() { worker.post(OnDeviceSttPlugin.this::release); }
            @Override public void onTrimMemory(int level) {
                if (level >= TRIM_MEMORY_RUNNING_LOW) worker.post(OnDeviceSttPlugin.this::release);
            }
        };
        getContext().registerComponentCallbacks(memoryWatch);
    }

    @Override
    protected void handleOnDestroy() {
        getContext().unregisterComponentCallbacks(memoryWatch);
        // The release is posted before quitSafely, because a Handler no longer accepts posts once
        // its looper has quit. quitSafely still runs messages that are already due, so this
        // release runs. A pending releaseIdle that is not yet due is dropped.
        worker.post(this::release);
        thread.quitSafely();
    }

    // Luôn resolve; "ready" cho biết bản app có mô hình hay không.
    @PluginMethod
    public void ping(PluginCall call) {
        JSObject res = new JSObject();
        res.put("ok", true);
        // Only checks that the encoder asset can be opened; this does not load the recognizer.
        res.put("ready", hasModel(getContext()));
        res.put("model", MODEL_ID);
        call.resolve(res);
    }

    // Nạp mô hình trước khi cần nhận giọng.
    @PluginMethod
    public void warmUp(PluginCall call) {
        worker.post(() -> {
            try {
                ensureLoaded();
                // Arms the idle timer so a warmed model that is never used is still freed after
                // three minutes.
                scheduleRelease();
                JSObject res = new JSObject();
                res.put("ok", true);
                call.resolve(res);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void transcribe(PluginCall call) {
        String b64 = call.getString("audio");
        // Decoding happens on the calling thread so a missing or empty payload is rejected at
        // once, before any work is queued.
        byte[] bytes = b64 == null ? null : Base64.decode(b64, Base64.DEFAULT);
        if (bytes == null || bytes.length == 0) {
            call.reject("Thiếu đoạn ghi âm");
            return;
        }
        // mime only shows up in the empty-audio error message; decode detects the container
        // itself.
        String mime = call.getString("mime", "audio/webm");
        worker.post(() -> {
            try {
                long t0 = SystemClock.elapsedRealtime();
                Pcm audio = decode(bytes, getContext().getCacheDir());
                if (audio.samples.length == 0) throw new IOException("Đoạn ghi âm rỗng (" + mime + ")");
                long t1 = SystemClock.elapsedRealtime();
                double loadSeconds = ensureLoaded();
                long t2 = SystemClock.elapsedRealtime();
                String text = recognize(audio);
                long t3 = SystemClock.elapsedRealtime();
                scheduleRelease();
                JSObject res = new JSObject();
                res.put("text", text);
                // For example, 48000 samples at 16000 Hz report 3.0 seconds.
                res.put("audioSeconds", (double) audio.samples.length / audio.rate);
                // Tách riêng thời gian: giải mã / nạp mô hình / nhận dạng.
                res.put("decodeSeconds", (t1 - t0) / 1000.0);
                // Zero when the recognizer was already loaded, so a warm call shows only decode
                // and recognize time.
                res.put("loadSeconds", loadSeconds);
                res.put("recognizeSeconds", (t3 - t2) / 1000.0);
                res.put("model", MODEL_ID);
                call.resolve(res);
            } catch (Exception e) {
                // Some exceptions carry no message, so their toString is sent to JavaScript
                // instead of null.
                call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    static boolean hasModel(Context context) {
        try {
            // Only encoder.int8.onnx is probed; the decoder, joiner and tokens files are assumed
            // to ship with it.
            InputStream in = context.getAssets().open(MODEL_DIR + "/encoder.int8.onnx");
            if (in != null) in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Trả về số giây vừa dựng recognizer; 0 nếu đã nạp sẵn.
    private double ensureLoaded() throws IOException {
        // The early return is what lets repeated calls reuse one recognizer until release clears
        // it.
        if (recognizer != null) return 0;
        if (!hasModel(getContext())) {
            throw new IOException("Bản app này chưa có mô hình nhận giọng");
        }
        long t0 = SystemClock.elapsedRealtime();
        OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
        // These paths are relative to the APK assets, which is why the AssetManager is passed to
        // the OfflineRecognizer constructor.
        transducer.setEncoder(MODEL_DIR + "/encoder.int8.onnx");
        transducer.setDecoder(MODEL_DIR + "/decoder.int8.onnx");
        transducer.setJoiner(MODEL_DIR + "/joiner.int8.onnx");
        OfflineModelConfig model = new OfflineModelConfig();
        model.setTransducer(transducer);
        model.setTokens(MODEL_DIR + "/tokens.txt");
        model.setNumThreads(2);
        model.setProvider("cpu");
        FeatureConfig feat = new FeatureConfig();
        feat.setSampleRate(SAMPLE_RATE);
        // The feature extractor is set to 80-dimension features at 16 kHz.
        feat.setFeatureDim(80);
        OfflineRecognizerConfig config = new OfflineRecognizerConfig();
        config.setFeatConfig(feat);
        config.setModelConfig(model);
        config.setDecodingMethod("greedy_search");
        config.setMaxActivePaths(4);
        recognizer = new OfflineRecognizer(getContext().getAssets(), config);
        // Elapsed build time in seconds; for example, 1500 ms gives 1.5.
        return (SystemClock.elapsedRealtime() - t0) / 1000.0;
    }

    private String recognize(Pcm audio) {
        // A fresh stream is used for each call and released in finally, even when decode throws. A
        // null result text becomes an empty string.
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(audio.samples, audio.rate);
            recognizer.decode(stream);
            String text = recognizer.getResult(stream).getText();
            return text == null ? "" : text.trim();
        } finally {
            stream.release();
        }
    }

    private void scheduleRelease() {
        // Clearing the pending release first keeps only one release queued, so every use pushes
        // the deadline back to a full 180 seconds.
        worker.removeCallbacks(releaseIdle);
        worker.postDelayed(releaseIdle, IDLE_RELEASE_MS);
    }

    /**
     * Stored once because removeCallbacks matches by identity; a new method reference at each call
     * would never cancel the earlier post.
     */
    private final Runnable releaseIdle = this::release;

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    private void release() {
        if (recognizer != null) {
            recognizer.release();
            recognizer = null;
        }
    }

    // ---- Giải mã âm thanh → PCM float mono ----

    /** Mẫu PCM float mono kèm tần số lấy mẫu. */
    static final class Pcm {
        /**
         * Samples are 16-bit values scaled into the range [-1, 1).
         */
        final float[] samples;
        final int rate;
        Pcm(float[] samples, int rate) { this.samples = samples; this.rate = rate; }
    }

    static Pcm decode(byte[] bytes, File cacheDir) throws IOException {
        // MediaExtractor is given a file path, so the bytes are written to a temp file in the
        // cache and deleted in finally.
        File temp = File.createTempFile("oss-stt-", ".bin", cacheDir);
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(bytes);
            }
            extractor.setDataSource(temp.getAbsolutePath());
            MediaFormat format = null;
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                // The first track whose MIME type starts with audio/ is used; any other tracks are
                // ignored.
                if (mime != null && mime.startsWith("audio/")) {
                    format = f;
                    track = i;
                    break;
                }
            }
            if (format == null) throw new IOException("Không đọc được đoạn ghi âm");
            extractor.selectTrack(track);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            // Initial rate and channel count come from the container; the output-format-changed
            // branch below can replace them.
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A 1 MiB staging buffer for each compressed sample. It is copied into the codec's own
            // input buffer, and a sample larger than that buffer is rejected.
            ByteBuffer input = ByteBuffer.allocateDirect(1024 * 1024);
            float[] out = new float[65536];
            int count = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    // Waits at most 10 ms for each buffer, so input and output are both serviced
                    // in the same loop.
                    int inIdx = codec.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        int size = extractor.readSampleData(input, 0);
                        if (size < 0) {
                            // An empty buffer flagged END_OF_STREAM tells the codec no more input
                            // follows; the loop then only drains output.
                            codec.queueInputBuffer(inIdx, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            ByteBuffer buf = codec.getInputBuffer(inIdx);
                            buf.clear();
                            if (size <= buf.remaining()) {
                                input.position(0).limit(size);
                                buf.put(input);
                            } else {
                                throw new IOException("Mẫu âm thanh quá lớn cho bộ giải mã");
                            }
                            codec.queueInputBuffer(inIdx, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = codec.getOutputFormat();
                    // The decoder's reported format replaces the container values, and the last
                    // reported rate is what gets returned.
                    rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (outIdx >= 0) {
                    ByteBuffer buf = codec.getOutputBuffer(outIdx);
                    // Chỉ đọc phần dữ liệu hợp lệ [offset, offset + size), trộn các kênh về mono.
                    buf.position(info.offset);
                    buf.limit(info.offset + info.size);
                    // Decoder output is read as 16-bit little-endian PCM with interleaved
                    // channels.
                    ShortBuffer pcm = buf.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    int frames = pcm.remaining() / channels;
                    if (count + frames > out.length) {
                        // Growth at least doubles the buffer. For example, count 60000 plus 10000
                        // frames in a 65536 array grows it to max(131072, 70000) = 131072.
                        out = Arrays.copyOf(out, Math.max(out.length * 2, count + frames));
                    }
                    for (int f = 0; f < frames; f++) {
                        float sum = 0;
                        for (int c = 0; c < channels; c++) sum += pcm.get(f * channels + c);
                        // Channels are averaged: a stereo frame (1000, -2000) sums to -1000,
                        // averages to -500 and scales to about -0.0153.
                        out[count++] = (sum / channels) / 32768f;
                    }
                    codec.releaseOutputBuffer(outIdx, false);
                    // The loop ends only when an output buffer carries END_OF_STREAM, after all
                    // queued input has been decoded.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            // Trims the array to the frames actually written.
            return new Pcm(Arrays.copyOf(out, count), rate);
        } finally {
            if (codec != null) {
                // stop throws IllegalStateException if the codec never reached the running state,
                // for example when configure failed; release must still run.
                try { codec.stop(); } catch (IllegalStateException ignored) {}
                codec.release();
            }
            extractor.release();
            temp.delete();
        }
    }
}
