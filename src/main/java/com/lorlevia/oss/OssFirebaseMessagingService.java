/*
 * Handles FCM messages by data payload. A payload with dang_lam only updates or clears one ongoing
 * working-status notification. A payload with tieu_de or loai becomes a heads-up notification,
 * which can start spoken output first. Any other payload goes only to Capacitor PushNotifications.
 * Speech is started before the notification is posted, and the service then waits up to 12 seconds
 * for it before returning.
 */
package com.lorlevia.oss;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Nhận push FCM: payload có dang_lam → thông báo trạng thái đang làm; payload OSS
 * (tieu_de / loai) → thông báo heads-up, có thể kèm đọc thành tiếng; còn lại chuyển cho
 * Capacitor PushNotifications.
 */
public class OssFirebaseMessagingService extends FirebaseMessagingService {
    private static final String WORKING_TAG = "oss_dang_lam";
    private static final String BASE_URL = "https://app.example";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Forwards the new token to the Capacitor plugin so the web layer can receive it.
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        if (data != null && data.containsKey("dang_lam")) {
            showWorkingStatus(getApplicationContext(), data);
            return;
        }
        boolean isOss = data != null && (data.containsKey("tieu_de") || data.containsKey("loai"));
        // Non-OSS messages are always forwarded. OSS messages reach the web layer only while a
        // Capacitor bridge is live, and are shown natively in both cases.
        if (PushNotificationsPlugin.staticBridge != null || !isOss) {
            PushNotificationsPlugin.sendRemoteMessage(message);
        }
        if (!isOss) return;

        Context context = getApplicationContext();
        OssNotificationChannels.ensure(context);
        String loai = nonEmpty(data.get("loai"), "khac");
        String tieuDe = nonEmpty(data.get("tieu_de"), "OSS");
        String noiDung = nonEmpty(data.get("noi_dung"), "");
        String link = nonEmpty(data.get("link"), "/oss/notifications");
        // The default tag comes from loai with spaces turned into hyphens: "lam viec" gives
        // "oss_lam-viec". A later push with the same tag replaces the earlier notification.
        String tag = nonEmpty(data.get("tag"), "oss_" + loai.replace(' ', '-'));
        boolean imLang = "1".equals(data.get("im_lang"));
        // Bắt đầu đọc trước khi hiện thông báo.
        Future<?> speech = startSpeechIfNeeded(context, data, loai);
        showHeadsUpNotification(context, tieuDe, noiDung, link, tag, imLang);
        if (speech != null) {
            // Chờ lượt đọc xong, tối đa 12 giây.
            try {
                // onMessageReceived runs off the main thread, so blocking here is allowed.
                // Timeout, interruption or a failure in the speech task is ignored because the
                // notification is already shown.
                speech.get(12, TimeUnit.SECONDS);
            } catch (Exception ignored) { }
        }
    }

    /** Đọc thành tiếng khi loai là lam-viec hoặc doc_loa=1; trả về null nếu không đọc. */
    private Future<?> startSpeechIfNeeded(Context context, Map<String, String> data, String loai) {
        // Speech is wanted for loai lam-viec or doc_loa=1, and only when there is non-empty noi
        // text to read.
        boolean doc = "lam-viec".equals(loai) || "1".equals(data.get("doc_loa"));
        String noi = nonEmpty(data.get("noi"), "");
        if (!doc || noi.isEmpty()) return null;
        CanhTerminal t = CanhTerminal.get();
        String mode = t.getMode(context);
        if ("tat".equals(mode)) return null; // chế độ đọc đang tắt
        String may = nonEmpty(data.get("may_doc"), "");
        String hienTai = t.getMachine(context);
        // Skipped only when both the target machine and this device's machine are set and differ;
        // if either is empty, speech proceeds.
        if (!may.isEmpty() && !hienTai.isEmpty() && !may.equals(hienTai)) return null; // tin dành cho máy khác
        String phien = nonEmpty(data.get("phien_id"), "");
        String suKien = nonEmpty(data.get("su_kien"), "");
        String moc = nonEmpty(data.get("moc"), "");
        // The key is phien_id:su_kien:moc when both session and event are present; for example
        // "p1", "hoi" and an empty moc give "p1:hoi:". Otherwise the message id is used, or an
        // empty string.
        String khoa = (!phien.isEmpty() && !suKien.isEmpty())
                ? phien + ":" + suKien + ":" + moc
                : nonEmpty(data.get("id"), "");
        // The last argument is true only when su_kien is "hoi".
        return t.speakIfNew(context, noi, mode, khoa, "hoi".equals(suKien));
    }

    private void showWorkingStatus(Context context, Map<String, String> data) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        int count = 0;
        try {
            // A missing or non-numeric count is treated as 0, which clears the notification.
            count = Integer.parseInt(nonEmpty(data.get("dang_lam"), "0"));
        } catch (NumberFormatException ignored) {
            count = 0;
        }
        if (count <= 0) {
            // Tag WORKING_TAG with id 0 is shared by notify and cancel, so every push updates or
            // removes the same single notification.
            nm.cancel(WORKING_TAG, 0);
            return;
        }
        OssNotificationChannels.ensure(context);
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.parse(BASE_URL + "/oss/terminal"));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. A mutability
        // flag such as FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pi = PendingIntent.getActivity(
            context,
            Math.abs(WORKING_TAG.hashCode()),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String ten = nonEmpty(data.get("ten"), "");
        // Ongoing and alert-once, so count updates change the text silently. It dismisses itself
        // after 45 minutes (2,700,000 ms) if no clearing push arrives.
        Notification notification = new NotificationCompat.Builder(context, OssNotificationChannels.CHANNEL_WORKING)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(count + " phiên đang làm")
            .setContentText(ten)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(ten))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setTimeoutAfter(45 * 60 * 1000L)
            .setContentIntent(pi)
            .build();
        nm.notify(WORKING_TAG, 0, notification);
    }

    private void showHeadsUpNotification(Context context, String tieuDe, String noiDung, String link, String tag, boolean imLang) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        String channelId = imLang ? OssNotificationChannels.CHANNEL_SILENT_PEEK : OssNotificationChannels.CHANNEL_DEFAULT;
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        // Prefixes a slash when missing: "oss/x" becomes "/oss/x" before it is appended to the
        // base URL.
        String path = link.startsWith("/") ? link : "/" + link;
        open.setData(Uri.parse(BASE_URL + path));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the tag, so pushes with different tags keep separate
        // PendingIntents.
        PendingIntent pi = PendingIntent.getActivity(
            context,
            Math.abs(tag.hashCode()),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(tieuDe)
            .setContentText(noiDung)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(noiDung))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setContentIntent(pi);
        // Im lặng: chỉ rung nhẹ; còn lại: âm, rung, đèn mặc định.
        if (imLang) {
            // The pattern {0, 120} means no delay, then 120 ms of vibration. On Android 8 and
            // later the channel's own sound and vibration settings take precedence over these
            // builder calls.
            builder.setVibrate(new long[] { 0, 120 });
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        nm.notify(tag, 0, builder.build());
    }

    private static String nonEmpty(String value, String fallback) {
        // Both null and empty strings fall back, so a payload value sent as "" acts like a missing
        // one.
        return (value == null || value.isEmpty()) ? fallback : value;
    }
}
