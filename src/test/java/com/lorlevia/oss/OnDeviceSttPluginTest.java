/*
 * Tests OnDeviceStt with a shadow MediaExtractor that reads only WAV and a pass-through
 * "audio/raw" decoder, so transcribe runs on known samples. It checks ping, warmUp and transcribe
 * results and the error messages for missing and non-audio input. It also checks that the
 * recognizer field is cleared after idle time on the worker handler's looper and on memory
 * pressure.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnDeviceSttPluginTest.WavExtractor.class)
public class OnDeviceSttPluginTest {

    /** Stands for the device's extractor: a WAV file is one audio/raw track; anything else has none. */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
                // A file of 44 bytes or fewer, or one without the tag, gets no track, which
                // transcribe is expected to report as unreadable.
                if (wav.capacity() > 44 && wav.getInt(0) == 0x46464952) {  // "RIFF"
                    // The sample rate comes from byte offset 24 and the channel count from offset
                    // 22, the offsets wav() writes.
                    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.getInt(24), wav.getShort(22));
                    // The track's data is everything after the 44-byte header, here 192000 bytes.
                    addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.setDataSource(path);
        }
    }

    /** One second of 16-bit stereo at 48000 Hz: left 16384, right 0, so the mono average is 0.25. */
    private static String wav() {
        // 44 header bytes plus 48000 frames of two 16-bit channels, 4 bytes each: 192044 bytes in
        // all.
        ByteBuffer wav = ByteBuffer.allocate(44 + 48000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Only the fields WavExtractor reads are written; the rest of the header stays zero.
        wav.putInt(0, 0x46464952).putShort(22, (short) 2).putInt(24, 48000).position(44);
        while (wav.hasRemaining()) wav.putShort((short) 16384).putShort((short) 0);
        return Base64.encodeToString(wav.array(), Base64.NO_WRAP);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the plugin's private field is renamed.
        Field field = OnDeviceSttPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void pingWarmUpAndTranscribeRecognizeTheDecodedAudio() throws Exception {
        // The decoder copies input to output unchanged. Its 1 << 18 = 262144-byte buffers exceed
        // the 192000 sample bytes.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
        MainActivity app = Page.start();
        JSONObject ping = Page.call(app, "OnDeviceStt", "ping", new JSObject()).getJSONObject("data");
        assertTrue(ping.getBoolean("ready"));
        assertEquals("gipformer-1.5-68m", ping.getString("model"));
        assertTrue(Page.call(app, "OnDeviceStt", "warmUp", new JSObject()).getJSONObject("data").getBoolean("ok"));

        JSONObject result = Page.call(app, "OnDeviceStt", "transcribe", Page.options("audio", wav())).getJSONObject("data");
        // 48000 frames at 48000 Hz give 1.00 s.
        assertEquals("1.00 s, rms 0.250", result.getString("text"));
        assertEquals(1.0, result.getDouble("audioSeconds"), 0);
        assertEquals("gipformer-1.5-68m", result.getString("model"));
        // Only the presence of the timings is checked, since their values depend on the run.
        for (String timing : new String[] { "decodeSeconds", "loadSeconds", "recognizeSeconds" }) assertTrue(result.has(timing));
    }

    @Test
    public void missingOrUnreadableAudioIsRejected() throws Exception {
        MainActivity app = Page.start();
        assertEquals("Thiếu đoạn ghi âm", Page.call(app, "OnDeviceStt", "transcribe", new JSObject()).getJSONObject("error").getString("message"));
        // These bytes lack the RIFF tag, so WavExtractor adds no track.
        String notAudio = Base64.encodeToString("not audio".getBytes(), Base64.NO_WRAP);
        JSONObject unreadable = Page.call(app, "OnDeviceStt", "transcribe", Page.options("audio", notAudio));
        assertEquals("Không đọc được đoạn ghi âm", unreadable.getJSONObject("error").getString("message"));
    }

    @Test
    public void theRecognizerIsReleasedAfterThreeIdleMinutesAndOnMemoryPressure() throws Exception {
        MainActivity app = Page.start();
        Plugin stt = app.getBridge().getPlugin("OnDeviceStt").getInstance();
        Handler worker = (Handler) field(stt, "worker");
        Page.call(app, "OnDeviceStt", "warmUp", new JSObject());
        // 179 s is one second short of three minutes, so the recognizer is still held.
        shadowOf(worker.getLooper()).idleFor(Duration.ofSeconds(179));
        assertNotNull(field(stt, "recognizer"));
        // One more second reaches 180 s and the release runs.
        shadowOf(worker.getLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(field(stt, "recognizer"));

        Page.call(app, "OnDeviceStt", "warmUp", new JSObject());
        assertNotNull(field(stt, "recognizer"));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Idling the worker looper lets the release triggered by the trim callback run before the
        // check.
        shadowOf(worker.getLooper()).idle();
        assertNull(field(stt, "recognizer"));
    }
}
