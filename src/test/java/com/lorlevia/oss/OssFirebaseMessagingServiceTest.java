/*
 * Tests OssFirebaseMessagingService with hand-built data messages. The dang_lam status is a single
 * notification that is updated or cleared. OSS messages show on the loud or silent channel with a
 * link into MainActivity. Other messages are kept in PushNotificationsPlugin.lastMessage when no
 * app runs, and reach page listeners, as do tokens, when MainActivity is up. A last test checks
 * channel names, descriptions, sound and importance.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class OssFirebaseMessagingServiceTest {
    private OssFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        // The plugin's statics outlive a test: no app is running yet.
        PushNotificationsPlugin.staticBridge = null;
        // Both statics are checked with assertNull and assertSame below, so a value left by an
        // earlier test would break them.
        PushNotificationsPlugin.lastMessage = null;
        service = Robolectric.setupService(OssFirebaseMessagingService.class);
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /** A data message as FCM delivers it. */
    static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private void assertShown(String tag, String channel, String title, String text, String link) {
        // Notifications are looked up by tag and id 0.
        Notification n = notifications.getNotification(tag, 0);
        assertEquals(channel, n.getChannelId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The content PendingIntent must open MainActivity with the link as its data.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getDataString());
    }

    @Test
    public void workingStatusShowsUpdatesAndClearsOneNotification() {
        service.onMessageReceived(message("dang_lam", "2", "ten", "a, b"));
        // A count of "2" gives the title "2 phiên đang làm", and the names go in the text.
        assertShown("oss_dang_lam", "oss_dang_lam", "2 phiên đang làm", "a, b", "https://app.example/oss/terminal");
        service.onMessageReceived(message("dang_lam", "3", "ten", "a, b, c"));
        assertShown("oss_dang_lam", "oss_dang_lam", "3 phiên đang làm", "a, b, c", "https://app.example/oss/terminal");
        // The second status replaced the first under the same tag, leaving one notification.
        assertEquals(1, notifications.size());
        // "0", an empty string and a non-number must each clear it; a "1" is posted first so there
        // is something to clear.
        for (String clears : new String[] { "0", "", "x" }) {
            service.onMessageReceived(message("dang_lam", "1"));
            service.onMessageReceived(message("dang_lam", clears));
            assertNull(clears, notifications.getNotification("oss_dang_lam", 0));
        }
        // Status messages never reach Capacitor.
        assertNull(PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void ossMessagesShowAHeadsUpAndOnlyOthersAreKeptForCapacitorWithoutTheApp() {
        service.onMessageReceived(message("tieu_de", "Xong", "noi_dung", "Phiên 1 xong", "loai", "lam viec", "link", "oss/p/1"));
        assertShown("oss_lam-viec", "oss_thong_bao", "Xong", "Phiên 1 xong", "https://app.example/oss/p/1");
        service.onMessageReceived(message("loai", "hoi", "tag", "t1", "im_lang", "1"));
        // The tag key overrides the loai-based tag, and im_lang "1" selects the silent channel.
        // Without title, text or link the expected defaults are "OSS", empty text and the
        // notifications page.
        assertShown("t1", "oss_thong_bao_im", "OSS", "", "https://app.example/oss/notifications");
        assertNull(PushNotificationsPlugin.lastMessage);
        RemoteMessage other = message("chao", "1");
        service.onMessageReceived(other);
        // With no running app, a non-OSS message is stored as the same object.
        assertSame(other, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void withTheAppRunningMessagesAndTokensReachThePage() throws Exception {
        MainActivity app = Page.start();
        String received = Page.post(app, "PushNotifications", "addListener", Page.options("eventName", "pushNotificationReceived"));
        // settle ensures the listener is registered on the plugin thread before the message
        // arrives.
        Page.settle(app);
        service.onMessageReceived(message("tieu_de", "Xong", "loai", "xong"));
        // The answer's data holds the notification, and its data holds the message's keys.
        assertEquals("Xong", Page.answer(app, received).getJSONObject("data").getJSONObject("data").getString("tieu_de"));
        // An OSS message still shows a notification while the app runs.
        assertNotNull(notifications.getNotification("oss_xong", 0));
        service.onMessageReceived(message("chao", "1"));
        assertEquals("1", Page.answer(app, received).getJSONObject("data").getJSONObject("data").getString("chao"));
        String registration = Page.post(app, "PushNotifications", "addListener", Page.options("eventName", "registration"));
        Page.settle(app);
        service.onNewToken("token-1");
        // The token reaches the registration listener as value.
        assertEquals("token-1", Page.answer(app, registration).getJSONObject("data").getString("value"));
    }

    @Test
    public void theChannelsTakeTheirNamesFromTheResourcesAndTheSilentOneHasNoSound() {
        Context context = RuntimeEnvironment.getApplication();
        // ensure is called directly, without starting MainActivity.
        OssNotificationChannels.ensure(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel loud = manager.getNotificationChannel("oss_thong_bao");
        NotificationChannel silent = manager.getNotificationChannel("oss_thong_bao_im");
        NotificationChannel working = manager.getNotificationChannel("oss_dang_lam");
        assertEquals(context.getString(R.string.kenh_thong_bao_ten), loud.getName());
        assertEquals(context.getString(R.string.kenh_thong_bao_im_mo_ta), silent.getDescription());
        assertEquals(context.getString(R.string.kenh_dang_lam_ten), working.getName());
        assertNotNull(loud.getSound());
        // Only the silent channel is expected to have no sound.
        assertNull(silent.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, working.getImportance());
    }
}
