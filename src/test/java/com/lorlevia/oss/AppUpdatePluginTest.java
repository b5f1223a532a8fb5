/*
 * Robolectric tests that drive the AppUpdate plugin through Page as the web page would. They check
 * getInfo's version fields, a successful install from a loopback Page.Server with the file and
 * intent it leaves, and rejections for a 404 and a missing url.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {

    @Test
    public void getInfoReadsTheInstalledVersion() throws Exception {
        JSONObject info = Page.call(Page.start(), "AppUpdate", "getInfo", new JSObject()).getJSONObject("data");
        // The expected values are the test build's versionName and versionCode.
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getLong("versionCode"));
    }

    @Test
    public void installSavesTheApkAndOpensTheInstaller() throws Exception {
        MainActivity app = Page.start();
        // Any bytes serve here, because install copies the body without inspecting it.
        byte[] apk = { 'P', 'K', 3, 4, 42 };
        try (Page.Server server = new Page.Server(Map.of("/oss.apk", apk))) {
            // The call has resolved before the server closes, so the file and the started activity
            // are already in place.
            assertTrue(Page.call(app, "AppUpdate", "install", Page.options("url", server.url("/oss.apk"))).getBoolean("success"));
        }
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "downloads/update.apk").toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.lorlevia.oss.fileprovider/downloads/update.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installRejectsAFailedFetchAndAMissingUrl() throws Exception {
        MainActivity app = Page.start();
        // An empty map makes every path answer 404, so install rejects with "HTTP 404" before
        // writing any file.
        try (Page.Server server = new Page.Server(Map.of())) {
            JSONObject missing = Page.call(app, "AppUpdate", "install", Page.options("url", server.url("/oss.apk")));
            assertEquals("HTTP 404", missing.getJSONObject("error").getString("message"));
        }
        // With no url option at all, the null check rejects before any thread starts.
        assertEquals("thiếu url", Page.call(app, "AppUpdate", "install", new JSObject()).getJSONObject("error").getString("message"));
    }
}
