/*
 * Tests the WebAuth plugin inside a started MainActivity under Robolectric: the ping answer, the
 * Custom Tab sign-in that ends on a deep link of the callback scheme, the loopback sign-in that
 * ends on a local HTTP callback, and which page loads the plugin sends to an outside app. Calls
 * that must wait for the browser are posted with Page.post, and their answers are read later
 * through the string it returns. Calls that answer at once go through Page.call. Each test gets a
 * fresh activity from start.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WebAuthPluginTest {
    private MainActivity app;

    @Before
    public void start() {
        app = Page.start();
    }

    /**
     * Waits until the plugin has started an activity and returns its intent, which in these tests
     * is the browser launch.
     */
    private Intent opened() throws Exception {
        return Page.await(() -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pingAnswersOk() throws Exception {
        assertTrue(Page.call(app, "WebAuth", "ping", new JSObject()).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    public void startOpensACustomTabAndResolvesWithTheDeepLinkOfItsScheme() throws Exception {
        String call = Page.post(app, "WebAuth", "start", Page.options("url", "https://id.example/login", "callbackScheme", "com.lorlevia.oss"));
        Intent browser = opened();
        assertEquals("https://id.example/login", browser.getDataString());
        // The session extra is what marks the browser intent as a Custom Tab launch rather than a
        // plain view intent.
        assertTrue(browser.hasExtra("android.support.customtabs.extra.SESSION"));
        // A deep link of another scheme arrives first and must leave the call pending, so the
        // answer below can only come from the intent with the callback scheme.
        Page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x")));
        Page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lorlevia.oss://dang-nhap-xong?code=7")));
        JSONObject answer = Page.answer(app, call);
        assertEquals("com.lorlevia.oss://dang-nhap-xong?code=7", answer.getJSONObject("data").getString("callbackUrl"));
    }

    @Test
    public void startRejectsTheEarlierSessionAMissingSchemeAndNoBrowser() throws Exception {
        String first = Page.post(app, "WebAuth", "start", Page.options("url", "https://id.example/a", "callbackScheme", "oss"));
        opened();
        // A second start while the first is still pending rejects the first call with an error.
        // The second call is left unanswered.
        Page.post(app, "WebAuth", "start", Page.options("url", "https://id.example/b", "callbackScheme", "oss"));
        assertEquals("đã mở phiên đăng nhập mới", Page.answer(app, first).getJSONObject("error").getString("message"));
        JSONObject missing = Page.call(app, "WebAuth", "start", Page.options("url", "https://id.example/c"));
        assertEquals("thiếu url hoặc callbackScheme", missing.getJSONObject("error").getString("message"));
        // With this flag, Robolectric throws ActivityNotFoundException when no activity resolves
        // an intent, which here stands for a device with no browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject noBrowser = Page.call(app, "WebAuth", "start", Page.options("url", "https://id.example/d", "callbackScheme", "oss"));
        assertEquals("máy không có trình duyệt để đăng nhập", noBrowser.getJSONObject("error").getString("message"));
    }

    @Test
    public void loopbackAnswersTheBrowserAndResolvesWithTheCallbackUrl() throws Exception {
        // The URL carries the __PORT__ token in place of a port. The test reads the real port back
        // from the URL that the browser intent was given.
        String call = Page.post(app, "WebAuth", "loopback", Page.options("url", "http://127.0.0.1:__PORT__/start"));
        int port = Uri.parse(opened().getDataString()).getPort();
        // A request to any other path gets 404 and must not end the sign-in.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/favicon.ico").openConnection();
        assertEquals(404, other.getResponseCode());
        HttpURLConnection callback = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/oauth2callback?code=9").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked. Following
        // them would lead to the app's custom scheme.
        callback.setInstanceFollowRedirects(false);
        assertEquals(302, callback.getResponseCode());
        assertEquals("com.lorlevia.oss://dang-nhap-xong", callback.getHeaderField("Location"));
        JSONObject answer = Page.answer(app, call);
        assertEquals("http://127.0.0.1:" + port + "/oauth2callback?code=9", answer.getJSONObject("data").getString("callbackUrl"));
        // A loopback URL without the __PORT__ token is rejected rather than opened.
        JSONObject noPort = Page.call(app, "WebAuth", "loopback", Page.options("url", "http://127.0.0.1/start"));
        assertFalse(noPort.getBoolean("success"));
    }

    @Test
    public void ownDomainsButOssAndSystemOpenOutside() throws Exception {
        Plugin webAuth = app.getBridge().getPlugin("WebAuth").getInstance();
        // The first two hosts are opened outside the WebView: true means the load is overridden,
        // and a view intent for the same URL is started. The oss and system subdomains, the bare
        // domain and an unrelated host give null, so the WebView loads them itself.
        assertTrue(webAuth.shouldOverrideLoad(Uri.parse("https://shop.on-studio.art/x")));
        assertEquals("https://shop.on-studio.art/x", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(webAuth.shouldOverrideLoad(Uri.parse("https://id.oncorporation.org/")));
        for (String stays : new String[] { "https://oss.on-studio.art/", "https://system.oncorporation.org/", "https://on-studio.art/", "https://app.example/" }) {
            assertNull(stays, webAuth.shouldOverrideLoad(Uri.parse(stays)));
        }
    }
}
