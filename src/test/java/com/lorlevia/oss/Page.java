package com.lorlevia.oss;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page's side of the app: starts MainActivity as Android does, calls plugins through the
 * bridge's message handler as the page does, and reads their answers where the bridge sends them.
 */
final class Page {
    private static int nextCallback;

    private Page() {}

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call as the page does; returns its callbackId. */
    static String post(MainActivity app, String pluginId, String method, JSObject options) {
        String callbackId = "cb" + nextCallback++;
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", method);
        message.put("options", options);
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the answer to callbackId: {success, data} or {success: false, error}. */
    static JSONObject answer(MainActivity app, String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) continue;
            JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            if (callbackId.equals(answer.getString("callbackId"))) return answer;
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** Calls a plugin method and waits for its answer. */
    static JSONObject call(MainActivity app, String pluginId, String method, JSObject options) throws Exception {
        return answer(app, post(app, pluginId, method, options));
    }
}
