package com.lorlevia.oss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Các channel thông báo của app, tạo sẵn ở phía native.
 */
final class OssNotificationChannels {

    /** Kênh im: bật lên như kênh mặc định nhưng không có âm thanh. */
    static final String CHANNEL_SILENT_PEEK = "oss_thong_bao_im";

    /** Mặc định: âm thanh + bật lên. */
    static final String CHANNEL_DEFAULT = "oss_thong_bao";

    /** Kênh "đang làm": mức thấp, không hiện huy hiệu. */
    static final String CHANNEL_WORKING = "oss_dang_lam";
    private OssNotificationChannels() {}

    /**
     * Tạo (hoặc tạo lại) cả ba channel. Gọi nhiều lần vẫn an toàn.
     */
    static void ensure(Context context) {
        // Channels exist from Android 8 on; older versions take sound and vibration from the
        // notification builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // With no NotificationManager no channel is created, so none of the three ids can be
        // relied on to exist.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        //  Mặc định: ÂM THANH + BẬT LÊN.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_DEFAULT,
            context.getString(R.string.kenh_thong_bao_ten),
            NotificationManager.IMPORTANCE_HIGH
        );
        // Calling ensure again with an existing id only updates the name and description;
        // importance, sound and vibration keep the values the channel was first created with.
        channel.setDescription(context.getString(R.string.kenh_thong_bao_mo_ta));
        channel.setShowBadge(true);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);

        //  Bật lên nhưng không có âm thanh, vẫn rung.
        channel = new NotificationChannel(
            CHANNEL_SILENT_PEEK,
            context.getString(R.string.kenh_thong_bao_im_ten),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(context.getString(R.string.kenh_thong_bao_im_mo_ta));
        // A null sound makes this channel silent while HIGH importance still lets it pop up.
        channel.setSound(null, null);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);

        //  Mức thấp: không bật lên, không huy hiệu.
        channel = new NotificationChannel(
            CHANNEL_WORKING,
            context.getString(R.string.kenh_dang_lam_ten),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.kenh_dang_lam_mo_ta));
        // LOW importance shows no pop-up and plays no sound, and the badge is turned off here as
        // well.
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
