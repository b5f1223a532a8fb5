package com.lorlevia.oss;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Đọc thành tiếng sự kiện OSS bằng TextToSpeech của Android. Chế độ đọc và tên máy này do
 * trang web đặt qua CanhTerminalPlugin.
 */
final class CanhTerminal {
    private static final String PREFS = "canh_terminal";
    /** Số khoá gần nhất được nhớ để không đọc lại. */
    private static final int RECENT_KEYS = 200;
    private static final CanhTerminal INSTANCE = new CanhTerminal();

    private final LinkedHashSet<String> recentKeys = new LinkedHashSet<>();
    // Lượt đọc chưa xong, theo utteranceId; câu xin đọc khi engine chưa sẵn sàng thì chờ ở waiting.
    private final Map<String, CompletableFuture<Void>> utterances = new ConcurrentHashMap<>();
    private final Map<String, String> waiting = new LinkedHashMap<>();
    private TextToSpeech tts;
    private boolean ready;
    private int nextId;

    private CanhTerminal() {}

    static CanhTerminal get() {
        return INSTANCE;
    }

    /** "" khi trang chưa đặt; "tat" = tắt, "hoi" = chỉ đọc câu hỏi, còn lại đọc mọi sự kiện. */
    String getMode(Context context) {
        return prefs(context).getString("mode", "");
    }

    /** Tên máy này; "" khi trang chưa đặt. */
    String getMachine(Context context) {
        return prefs(context).getString("machine", "");
    }

    /** Lưu những gì được đưa; null thì giữ nguyên. */
    void save(Context context, String mode, String machine) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (mode != null) editor.putString("mode", mode);
        if (machine != null) editor.putString("machine", machine);
        editor.apply();
    }

    /**
     * Đọc text nếu chế độ cho phép và khoá chưa đọc; khoá rỗng thì luôn đọc. Trả về Future xong khi
     * lượt đọc xong (hoặc lỗi), null nếu không đọc.
     */
    synchronized Future<?> speakIfNew(Context context, String text, String mode, String key, boolean question) {
        if ("hoi".equals(mode) && !question) return null;
        if (!key.isEmpty()) {
            if (!recentKeys.add(key)) return null;  // đã đọc rồi
            if (recentKeys.size() > RECENT_KEYS) {
                Iterator<String> oldest = recentKeys.iterator();
                oldest.next();
                oldest.remove();
            }
        }
        String id = "canh-" + nextId++;
        CompletableFuture<Void> done = new CompletableFuture<>();
        utterances.put(id, done);
        if (tts == null) {
            tts = new TextToSpeech(context.getApplicationContext(), this::onInit);
            tts.setOnUtteranceProgressListener(progress);
        }
        if (ready) speak(id, text);
        else waiting.put(id, text);
        return done;
    }

    private synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        for (Map.Entry<String, String> entry : waiting.entrySet()) {
            if (ready) speak(entry.getKey(), entry.getValue());
            else finish(entry.getKey(), false);
        }
        waiting.clear();
        // Engine hỏng thì bỏ, lần sau tạo lại.
        if (!ready) tts = null;
    }

    private void speak(String id, String text) {
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) finish(id, false);
    }

    private void finish(String id, boolean ok) {
        CompletableFuture<Void> done = utterances.remove(id);
        if (done == null) return;
        if (ok) done.complete(null);
        else done.completeExceptionally(new IllegalStateException("TextToSpeech lỗi"));
    }

    private final UtteranceProgressListener progress = new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) { finish(id, true); }
        @Override public void onError(String id) { finish(id, false); }
    };

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
