package com.lorlevia.oss;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The web page's side of the app: starts MainActivity as Android does, calls plugins through the
 * bridge's message handler as the page does, and reads their answers where the bridge sends them.
 */
final class Page {
    private static int nextCallback;
    private static ActivityController<MainActivity> controller;

    private Page() {}

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Hands an intent to the running MainActivity, as Android does for a singleTask activity. */
    static void newIntent(Intent intent) {
        controller.newIntent(intent);
    }

    static JSObject options(String... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) options.put(keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }

    /** Runs the main looper until the value is there (not null), for at most 10 seconds. */
    static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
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
        return await(() -> {
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) return null;
            JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            return callbackId.equals(answer.getString("callbackId")) ? answer : null;
        });
    }

    /** Waits until the bridge's plugin thread has run every call posted so far. */
    static void settle(MainActivity app) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        app.getBridge().execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("timed out");
    }

    /** Calls a plugin method and waits for its answer. */
    static JSONObject call(MainActivity app, String pluginId, String method, JSObject options) throws Exception {
        return answer(app, post(app, pluginId, method, options));
    }

    /** A small HTTP server on loopback: 200 with the bytes of a known path, else 404. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        /** The headers of each request, in order. */
        final List<Headers> requests = new CopyOnWriteArrayList<>();

        Server(Map<String, byte[]> files) throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                requests.add(exchange.getRequestHeaders());
                byte[] body = files.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }
}
