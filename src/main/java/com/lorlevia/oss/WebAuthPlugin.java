package com.lorlevia.oss;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Đăng nhập qua trình duyệt ngoài (Custom Tabs): kết quả trả về qua deep link
 * (start) hoặc qua một cổng nghe trên 127.0.0.1 (loopback).
 */
@CapacitorPlugin(name = "WebAuth")
public class WebAuthPlugin extends Plugin {

    /** Extra khiến trình duyệt mở url dưới dạng Custom Tab. */
    private static final String CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Tên miền của nhà (trừ oss.* và system.*) được mở ra trình duyệt ngoài.
     * Mọi url khác để Bridge xử lý như thường.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String host = url.getHost();
        if (host == null) return null;
        // This is checked before the suffixes, so oss.on-studio.art stays in the WebView while
        // shop.on-studio.art opens outside. The bare on-studio.art matches neither suffix.
        if (host.startsWith("oss.") || host.startsWith("system.")) return null;  // để Bridge xử lý
        if (host.endsWith(".on-studio.art") || host.endsWith(".oncorporation.org")) {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
                // True stops the WebView from loading the url. Null leaves the decision to Bridge.
                return true;
            } catch (ActivityNotFoundException e) {
                return null;  // không có app mở được thì để Bridge xử lý
            }
        }
        return null;
    }

    /** Kiểm tra plugin có sẵn ở phía Android. */
    @PluginMethod
    public void ping(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * Mở url (trong Chrome Custom Tabs) rồi giữ call lại đến khi app nhận
     * một intent có scheme là callbackScheme.
     */
    @PluginMethod
    public void start(PluginCall call) {
        String url = call.getString("url");
        String callbackScheme = call.getString("callbackScheme");
        if (url == null || callbackScheme == null) {
            call.reject("thiếu url hoặc callbackScheme");
            return;
        }

        // Phiên cũ còn treo thì từ chối trước.
        rejectPending("đã mở phiên đăng nhập mới");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle extras = new Bundle();
        // Only the presence of the session extra matters. A null binder asks the browser for a
        // Custom Tab without a bound session.
        extras.putBinder(CUSTOM_TABS_SESSION, null);
        intent.putExtras(extras);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            call.reject("máy không có trình duyệt để đăng nhập");
            return;
        }

        // Giữ call lại để trả kết quả trong handleOnNewIntent.
        call.setKeepAlive(true);
        // Keep-alive and saveCall let the call outlive this method. The pending fields are set
        // only after the browser opened, so a failed launch leaves nothing pending.
        getBridge().saveCall(call);
        pendingCallId = call.getCallbackId();
        pendingScheme = callbackScheme;
    }

    /**
     * Mở một cổng nghe trên 127.0.0.1, thay __PORT__ trong url bằng cổng đó rồi mở url.
     * Khi trình duyệt gọi tới /oauth2callback thì trả về url callback đầy đủ
     * và chuyển trình duyệt sang backUrl; đường dẫn khác nhận 404.
     */
    @PluginMethod
    public void loopback(PluginCall call) {
        String url = call.getString("url");
        String backUrl = call.getString("backUrl", "com.lorlevia.oss://dang-nhap-xong");
        if (url == null || !url.contains("__PORT__")) {
            call.reject("thiếu url có __PORT__");
            return;
        }

        ServerSocket server;
        try {
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            // 10 * 60 * 1000 = 600000 ms. When it elapses, accept throws, the call is rejected and
            // the socket is closed in finally.
            server.setSoTimeout(10 * 60 * 1000);  // quá mười phút không có kết nối thì bỏ
        } catch (Exception e) {
            call.reject("không mở được cổng nghe: " + e.getMessage());
            return;
        }

        String opened = url.replace("__PORT__", String.valueOf(server.getLocalPort()));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(opened));
        Bundle extras = new Bundle();
        extras.putBinder(CUSTOM_TABS_SESSION, null);
        intent.putExtras(extras);
        try {
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            closeQuietly(server);
            call.reject("máy không có trình duyệt để đăng nhập");
            return;
        }

        // Chờ kết nối ở luồng nền.
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        // Only the request line is read. "GET /oauth2callback?code=x HTTP/1.1"
                        // gives parts[1] = "/oauth2callback?code=x", which is appended to the
                        // returned url.
                        // A browser may open a spare connection and send nothing on it; after ten
                        // seconds it is closed and the next connection is taken.
                        socket.setSoTimeout(10 * 1000);
                        String requestLine;
                        try {
                            requestLine = new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
                            ).readLine();
                        } catch (SocketTimeoutException e) {
                            continue;  // chờ kết nối tiếp
                        }
                        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
                        if (parts.length < 2 || !parts[1].startsWith("/oauth2callback")) {
                            reply(socket.getOutputStream(),
                                "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                            continue;  // chờ kết nối tiếp
                        }
                        // Chuyển trình duyệt về backUrl rồi trả url callback cho JS.
                        reply(socket.getOutputStream(),
                            "HTTP/1.1 302 Found\r\nLocation: " + backUrl
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
                        JSObject out = new JSObject();
                        out.put("callbackUrl", "http://127.0.0.1:" + server.getLocalPort() + parts[1]);
                        // The browser gets its redirect before JS gets the url. The server is
                        // closed in finally on every exit, including this return.
                        call.resolve(out);
                        return;
                    }
                }
            } catch (Exception e) {
                call.reject("chưa nhận được mã đăng nhập: " + e.getMessage());
            } finally {
                closeQuietly(server);
            }
        }).start();
    }

    private static void reply(OutputStream out, String raw) throws IOException {
        out.write(raw.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void closeQuietly(ServerSocket server) {
        try { server.close(); } catch (Exception ignored) {}
    }

    /** callId của phiên start đang treo; null nghĩa là không có. */
    private String pendingCallId;
    /**
     * This is set and cleared together with pendingCallId, so it is non-null whenever a session is
     * pending.
     */
    private String pendingScheme;

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Uri url = intent == null ? null : intent.getData();
        if (url == null || pendingCallId == null) return;
        // The scheme comparison ignores case. An intent with another scheme leaves the session
        // pending.
        if (!pendingScheme.equalsIgnoreCase(url.getScheme())) return;

        PluginCall call = getBridge().getSavedCall(pendingCallId);
        // This is cleared before the null check, so a call that Bridge no longer holds does not
        // stay pending.
        clearPending();
        if (call == null) return;

        JSObject ret = new JSObject();
        ret.put("callbackUrl", url.toString());
        call.resolve(ret);
        // The call is released after resolving because start kept it alive.
        getBridge().releaseCall(call);
    }

    /** Từ chối phiên đang treo (nếu có) và nhả call đã lưu. */
    private void rejectPending(String message) {
        if (pendingCallId == null) return;
        PluginCall call = getBridge().getSavedCall(pendingCallId);
        clearPending();
        if (call == null) return;
        call.reject(message);
        getBridge().releaseCall(call);
    }

    private void clearPending() {
        pendingCallId = null;
        pendingScheme = null;
    }
}
