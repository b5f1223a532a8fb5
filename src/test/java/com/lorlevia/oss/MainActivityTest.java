/*
 * Starts MainActivity once and checks its setup. Three notification channels must exist and six
 * named plugins must be registered on the bridge. The WebView must load the app URL with a
 * PhotoPickerChromeClient, a download listener and overscroll off.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithThePluginsAndTheWebViewSettings() {
        MainActivity app = Page.start();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String channel : new String[] { "oss_thong_bao", "oss_thong_bao_im", "oss_dang_lam" }) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        Bridge bridge = app.getBridge();
        for (String plugin : new String[] { "WebAuth", "OnDeviceStt", "AppUpdate", "AudioDuck", "CanhTerminal", "PushNotifications" }) {
            // The plugin name is the assertion message, so a failure says which plugin is missing.
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        WebView webView = bridge.getWebView();
        assertEquals("https://app.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof PhotoPickerChromeClient);
        assertNotNull(shadowOf(webView).getDownloadListener());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
    }
}
