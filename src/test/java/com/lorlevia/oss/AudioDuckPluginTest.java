/*
 * Tests AudioDuck against Robolectric's ShadowAudioManager. A duck requests transient may-duck
 * focus, and a second duck re-sends the same request object. Unduck abandons that object, and a
 * refused request resolves with granted false.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioDuckPluginTest {

    @Test
    public void duckHoldsOneTransientDuckingRequestAndUnduckAbandonsIt() throws Exception {
        MainActivity app = Page.start();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        assertTrue(Page.call(app, "AudioDuck", "duck", new JSObject()).getJSONObject("data").getBoolean("granted"));
        AudioFocusRequest request = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        Page.call(app, "AudioDuck", "duck", new JSObject());
        // assertSame rather than assertEquals: the held request must be re-sent, not a new one
        // built.
        assertSame(request, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertTrue(Page.call(app, "AudioDuck", "unduck", new JSObject()).getBoolean("success"));
        // Unduck must abandon the very request that gained focus.
        assertSame(request, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aRefusedRequestResolvesNotGranted() throws Exception {
        MainActivity app = Page.start();
        // After this refusal the plugin keeps no request, so a later unduck would only resolve.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(Page.call(app, "AudioDuck", "duck", new JSObject()).getJSONObject("data").getBoolean("granted"));
    }
}
