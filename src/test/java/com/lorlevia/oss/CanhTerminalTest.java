/*
 * Checks spoken OSS pushes end to end. The page sets mode and machine through CanhTerminalPlugin,
 * pushes arrive through OssFirebaseMessagingService, and the shadow TextToSpeech records what was
 * spoken. Of the eight pushes only "Một", "Hai" and "Ba" are expected aloud.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

/** Reading OSS pushes aloud, as the page sets the mode and this machine's name. */
@RunWith(RobolectricTestRunner.class)
public class CanhTerminalTest {
    private final OssFirebaseMessagingService service = Robolectric.setupService(OssFirebaseMessagingService.class);
    /**
     * Set once the init callback has fired, so later pushes, which reuse CanhTerminal's single
     * engine, do not fire it again.
     */
    private boolean engineReady;

    /** Delivers a push off the main thread (the service waits for the speech) and waits for it. */
    private void push(String... keysAndValues) throws Exception {
        Thread push = new Thread(() -> service.onMessageReceived(OssFirebaseMessagingServiceTest.message(keysAndValues)));
        push.start();
        Page.await(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && !engineReady) {
                // Robolectric never calls the init listener itself; firing SUCCESS lets
                // CanhTerminal speak the text waiting for the engine.
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                engineReady = true;
            }
            // A non-null value ends await, so the main looper keeps being idled until the push
            // thread has finished.
            return push.isAlive() ? null : push;
        });
    }

    @Test
    public void pushesAreReadOnceAsTheModeAndMachineAllow() throws Exception {
        MainActivity app = Page.start();
        JSONObject settings = Page.call(app, "CanhTerminal", "setSettings", Page.options("machine", "may-1")).getJSONObject("data");
        assertEquals("may-1", settings.getString("machine"));
        // An unset mode reads as "", which speaks every event.
        assertEquals("", settings.getString("mode"));
        push("loai", "lam-viec", "noi", "Một", "phien_id", "p1", "su_kien", "xong", "moc", "1");
        // Repeats the first push's phien_id, su_kien and moc with new text, and is expected to
        // stay silent.
        push("loai", "lam-viec", "noi", "Một lần nữa", "phien_id", "p1", "su_kien", "xong", "moc", "1");
        push("loai", "xong", "doc_loa", "1", "noi", "Hai");
        // may_doc names a machine other than "may-1", so this text is expected not to be read.
        push("loai", "lam-viec", "noi", "Máy khác", "may_doc", "may-2");
        Page.call(app, "CanhTerminal", "setSettings", Page.options("mode", "hoi"));
        // In "hoi" mode this "xong" event is expected to stay silent, while the "hoi" event that
        // follows is read.
        push("loai", "lam-viec", "noi", "Không hỏi", "phien_id", "p2", "su_kien", "xong", "moc", "1");
        push("loai", "lam-viec", "noi", "Ba", "phien_id", "p2", "su_kien", "hoi", "moc", "1");
        Page.call(app, "CanhTerminal", "setSettings", Page.options("mode", "tat"));
        push("loai", "lam-viec", "noi", "Tắt");
        assertEquals("tat", Page.call(app, "CanhTerminal", "getSettings", null).getJSONObject("data").getString("mode"));
        assertEquals(List.of("Một", "Hai", "Ba"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }
}
