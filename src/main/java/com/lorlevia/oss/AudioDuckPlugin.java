package com.lorlevia.oss;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Hạ tiếng app khác khi trang đang phát hoặc ghi âm, rồi trả lại.
 */
@CapacitorPlugin(name = "AudioDuck")
public class AudioDuckPlugin extends Plugin {

    // Yêu cầu audio focus đang giữ; null nghĩa là không hạ tiếng.
    private AudioFocusRequest request;

    @PluginMethod
    public void duck(PluginCall call) {
        AudioManager audio = getContext().getSystemService(AudioManager.class);
        // Re-using the held request keeps a single focus request when duck is called twice.
        AudioFocusRequest req = request != null
            ? request
            : new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).build();
        boolean granted = audio.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        request = granted ? req : null;
        JSObject ret = new JSObject();
        ret.put("granted", granted);
        call.resolve(ret);
    }

    @PluginMethod
    public void unduck(PluginCall call) {
        if (request != null) {
            getContext().getSystemService(AudioManager.class).abandonAudioFocusRequest(request);
            request = null;
        }
        call.resolve();
    }
}
