/*
 * Tests the WebView hooks that MainActivity installs: downloads are fetched with the page's cookie
 * and user agent, stored through MediaStore and handed to a viewer through a chooser, or reported
 * in a toast when they fail. File inputs that accept only images open the photo picker, and every
 * other file input falls through to Capacitor's own GET_CONTENT chooser. Each file-chooser
 * callback is answered once: with the picked URIs, or with null on a cancel or when a newer pick
 * replaces it. Media records the stored rows, so the test can read back the bytes that were saved.
 */
package com.lorlevia.oss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The jobs of the WebView that MainActivity sets up: downloads and the photo picker. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

    /** Stands for the host's MediaStore: each inserted row is a file. */
    public static class Media extends ContentProvider {
        /**
         * Maps each row URI the app inserted to the temp file holding its content. The test reads
         * these files to check the downloaded bytes.
         */
        final Map<Uri, File> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            try {
                // Row ids count from 1 by the map's size, so the first download gets .../1 and the
                // second .../2.
                Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
                rows.put(row, File.createTempFile(values.getAsString(MediaStore.Downloads.DISPLAY_NAME), null));
                return row;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The app writes the downloaded bytes through this descriptor, which opens the
                // row's temp file in the mode it asked for.
                return ParcelFileDescriptor.open(rows.get(uri), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        /**
         * Returns 1 only if the row existed, so removing a row twice reports 0 the second time.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(uri) == null ? 0 : 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void downloadsSaveWithThePageCookieAndOpenAViewerOrShowTheError() throws Exception {
        MainActivity app = Page.start();
        // Registers Media under the authority "media", so MediaStore inserts and writes made by
        // the app land in this provider.
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        DownloadListener listener = shadowOf(app.getBridge().getWebView()).getDownloadListener();
        try (Page.Server server = new Page.Server(Map.of("/a.txt", "one".getBytes(), "/b.pdf", "two".getBytes()))) {
            // The cookie is set for the server's origin. The assertions below check that the first
            // request sent it.
            CookieManager.getInstance().setCookie(server.url("/"), "phien=42");
            for (String name : new String[] { "a.txt", "b.pdf" }) {
                // The arguments are the URL, user agent, content disposition, an empty MIME type
                // and a length of 3 bytes. The file name comes from the disposition.
                listener.onDownloadStart(server.url("/" + name), "OssTest/1", "attachment; filename=" + name, "", 3);
                Intent chooser = Page.await(() -> shadowOf(app).getNextStartedActivity());
                // The chooser wraps the view intent. Its data is the MediaStore row, which the
                // viewer can read only because of the read-URI grant checked below.
                Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                assertArrayEquals((name.equals("a.txt") ? "one" : "two").getBytes(), Files.readAllBytes(media.rows.get(view.getData()).toPath()));
            }
            // Requests are recorded in order, so index 0 is a.txt and index 1 is b.pdf.
            assertTrue(server.requests.get(0).getFirst("Cookie").contains("phien=42"));
            assertEquals("OssTest/1", server.requests.get(1).getFirst("User-Agent"));

            // A blob URL gets no download, no row and no toast. The only toast counted below is
            // the one for the 404.
            listener.onDownloadStart("blob:https://app.example/1", "OssTest/1", "", "", 3);
            listener.onDownloadStart(server.url("/c.zip"), "OssTest/1", "attachment; filename=c.zip", "application/zip", 3);
            // The failure toast joins the file name and the HTTP status. The row count staying at
            // 2 shows the failed download left no row behind.
            assertEquals("c.zip: HTTP 404", Page.await(ShadowToast::getTextOfLatestToast));
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(2, media.rows.size());
        }
    }

    /** A file input as the WebView describes it. */
    private static FileChooserParams input(int mode, boolean capture, String... accept) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            // Used only when the plugin hands the input to Capacitor. It takes the first accept
            // entry as the type, which is why the PDF input below yields GET_CONTENT.
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]); }
        };
    }

    /**
     * The callback adds each answer to the list, so an empty list means still pending and a null
     * entry means cancelled. The assertion requires the client to report the chooser as handled.
     */
    private static List<Uri[]> pick(MainActivity app, FileChooserParams params) {
        WebView webView = app.getBridge().getWebView();
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        return picked;
    }

    @Test
    public void anImageInputOpensThePhotoPickerForOneOrMany() {
        MainActivity app = Page.start();
        Uri a = Uri.parse("content://media/picker/1"), b = Uri.parse("content://media/picker/2");
        // The accept types may come as one comma-separated entry. Both types here are images, so
        // the photo picker is used.
        List<Uri[]> one = pick(app, input(FileChooserParams.MODE_OPEN, false, "image/png, image/jpeg"));
        IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        // The photo picker is recognized by not being the GET_CONTENT intent that Capacitor would
        // start.
        assertNotEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] { a }, one.get(0));

        List<Uri[]> many = pick(app, input(FileChooserParams.MODE_OPEN_MULTIPLE, false, "image/*"));
        picker = shadowOf(app).getNextStartedActivityForResult();
        Intent result = new Intent();
        // Several picks come back as ClipData, and the callback must receive its items in order.
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        result.setClipData(clip);
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] { a, b }, many.get(0));
    }

    @Test
    public void aCancelOrANewPickAnswersNullAndOtherInputsGoToCapacitor() {
        MainActivity app = Page.start();
        List<Uri[]> first = pick(app, input(FileChooserParams.MODE_OPEN, false, "image/*"));
        shadowOf(app).getNextStartedActivityForResult();
        // Opening a second chooser answers the pending first callback with null exactly once,
        // before any result arrives.
        List<Uri[]> second = pick(app, input(FileChooserParams.MODE_OPEN, false, "image/*"));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(second.get(0));

        pick(app, input(FileChooserParams.MODE_OPEN, false, "application/pdf"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void imagesOnlyWantsAtLeastOneTypeAndOnlyImages() {
        // Entries are split on commas and blank parts are skipped. The input counts as images only
        // when at least one type remains and every remaining type is an image type, so the
        // all-blank and null inputs are false.
        assertTrue(PhotoPickerChromeClient.imagesOnly(new String[] { "image/png, image/jpeg", " " }));
        assertFalse(PhotoPickerChromeClient.imagesOnly(new String[] { "image/png,application/pdf" }));
        assertFalse(PhotoPickerChromeClient.imagesOnly(new String[] { "", " , " }));
        assertFalse(PhotoPickerChromeClient.imagesOnly(null));
    }
}
