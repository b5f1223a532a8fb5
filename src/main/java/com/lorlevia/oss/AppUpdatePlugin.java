/*
 * Capacitor plugin "AppUpdate" with two page calls. getInfo reports the installed package's
 * versionName and long versionCode. install downloads an APK from the given URL on a new thread
 * into cache/downloads/update.apk. It then shares the file through a FileProvider content URI and
 * starts an ACTION_VIEW intent for the package installer. Failures reject the call with the
 * exception's message.
 */
package com.lorlevia.oss;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Phiên bản đang cài, và tải APK mới rồi mở trình cài đặt.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject ret = new JSObject();
            ret.put("versionName", info.versionName);
            // PackageInfoCompat returns the long version code on every API level, so the page gets
            // one number type.
            ret.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** {url}: tải APK vào cache/downloads (chia sẻ qua FileProvider) rồi mở trình cài đặt. */
    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        // The check runs before the thread starts, so a call without url rejects at once with
        // "thiếu url" and opens no connection.
        if (url == null) {
            call.reject("thiếu url");
            return;
        }
        // Network I/O cannot run on the main thread.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                int code = conn.getResponseCode();
                // Only exactly 200 counts as success. Any other status, other 2xx included,
                // rejects with "HTTP " plus the code, e.g. "HTTP 404".
                if (code != 200) {
                    // The unread error body would keep the socket open; disconnect closes it.
                    conn.disconnect();
                    throw new IOException("HTTP " + code);
                }
                File dir = new File(getContext().getCacheDir(), "downloads");
                // A false result from mkdirs (directory already there) is ignored; a real failure
                // surfaces when FileOutputStream opens the file.
                dir.mkdirs();
                // The name is fixed, so each download overwrites the previous APK.
                File apk = new File(dir, "update.apk");
                // try-with-resources closes both streams before the URI is built, so the file is
                // complete when the installer reads it.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                }
                // The authority is the package name plus ".fileprovider". It must match a
                // FileProvider whose paths cover cache/downloads, or getUriForFile throws and the
                // call rejects.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
                // Without this grant the installer could not read the content URI.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getActivity().startActivity(open);
                // Resolves once the installer has been launched, not when installation finishes.
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }).start();
    }
}
