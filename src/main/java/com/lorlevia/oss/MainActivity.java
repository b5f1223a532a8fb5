/*
 * Hosts the Capacitor WebView. It registers the app's native plugins and ensures notification
 * channels exist, then installs a photo-picker chrome client and a download handler on the
 * WebView. Each download is streamed on a worker thread, into MediaStore Downloads on Android 10
 * and later or into a cache folder shared through FileProvider below that. The file is then
 * offered through a chooser, and any failure ends in a toast naming the file.
 */
package com.lorlevia.oss;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OssNotificationChannels.ensure(this);
        // Plugins must be registered before super.onCreate, which builds the bridge from the
        // registered list. The bridge field is only usable after that call, so the WebView changes
        // come after it.
        registerPlugin(WebAuthPlugin.class);
        registerPlugin(OnDeviceSttPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(AudioDuckPlugin.class);
        registerPlugin(CanhTerminalPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.getWebView().setWebChromeClient(new PhotoPickerChromeClient(bridge));
        // WebView mặc định KHÔNG tải file ⇒ tải thủ công rồi mở bằng app có sẵn.
        bridge.getWebView().setDownloadListener(this::download);
        // Tắt hẳn hiệu ứng kéo quá giới hạn khi cuộn.
        bridge.getWebView().setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
    }

    // Không tải được → báo lỗi thay vì để WebView nuốt file lặng lẽ.
    private void download(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only http and https URLs are handled; blob:, data: and other schemes return here without
        // any message.
        if (!URLUtil.isNetworkUrl(url)) return;
        final String mime = (mimeType == null || mimeType.isEmpty()) ? "*/*" : mimeType;
        final String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        final String cookie = CookieManager.getInstance().getCookie(url); // cookie phiên web ⇒ tải được file sau đăng nhập
        // Network and disk work run off the main thread. uri is assigned before the copy starts,
        // so the catch block can delete a half-written MediaStore entry.
        new Thread(() -> {
            Uri uri = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("User-Agent", userAgent);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                int code = conn.getResponseCode();
                // Only 200 counts as success. For example, a 404 response ends in the toast
                // "report.pdf: HTTP 404".
                if (code != 200) {
                    // The unread error body would keep the socket open; disconnect closes it.
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                OutputStream out;
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    out = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = new File(getCacheDir(), "downloads");
                    dir.mkdirs();
                    File f = new File(dir, name);
                    out = new FileOutputStream(f);
                    // FileProvider turns the private cache file into a content URI, which the
                    // opening app can read through the read permission granted below.
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                }
                // Both streams close when the 64 KiB chunked copy ends, whether it finishes or
                // fails.
                try (InputStream in = conn.getInputStream(); out) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
                Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime);
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(open, name));
            } catch (Exception e) {
                if (uri != null && Build.VERSION.SDK_INT >= 29) getContentResolver().delete(uri, null, null);
                // A Toast has to be shown from the UI thread, so it is posted back from this
                // worker.
                runOnUiThread(() -> Toast.makeText(this, name + ": " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
