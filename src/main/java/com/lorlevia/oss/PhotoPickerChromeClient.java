package com.lorlevia.oss;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * WebChromeClient của Capacitor, nhưng khi trang chỉ đòi chọn ảnh (không chụp)
 * thì dùng Photo Picker của Android thay cho bộ chọn tệp.
 * Các trường hợp còn lại vẫn để Capacitor xử lý như cũ.
 */
public class PhotoPickerChromeClient extends BridgeWebChromeClient {

    // Callback đang chờ người dùng chọn xong
    private ValueCallback<Uri[]> pending;

    // Hai launcher gọi Photo Picker, đăng ký sẵn khi tạo client
    private final ActivityResultLauncher<PickVisualMediaRequest> pickOne;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMany;

    public PhotoPickerChromeClient(Bridge bridge) {
        super(bridge);
        AppCompatActivity activity = bridge.getActivity();
        // registerForActivityResult must run before the activity reaches STARTED, so this client
        // has to be built during activity setup; a later construction throws.
        pickOne = activity.registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            uri -> deliver(uri == null ? null : new Uri[] { uri })
        );
        // An empty selection becomes null, so the page sees a cancel, the same as a single pick
        // returning null.
        pickMany = activity.registerForActivityResult(
            new ActivityResultContracts.PickMultipleVisualMedia(),
            uris -> deliver(uris == null || uris.isEmpty() ? null : uris.toArray(new Uri[0]))
        );
    }

    /** Trả ảnh đi (hoặc null = bỏ qua) và quên luôn callback cũ. */
    private void deliver(Uri[] uris) {
        // Each WebView callback should be answered once; null tells the page the pick was
        // cancelled.
        if (pending != null) pending.onReceiveValue(uris);
        pending = null;
    }

    /**
     * &lt;input accept="..."&gt; CHỈ đòi ảnh không? Phải có ít nhất một kiểu và mọi kiểu đều là image/.
     * Một phần tử có thể chứa nhiều kiểu cách nhau bằng dấu phẩy ("image/jpeg, image/png").
     */
    static boolean imagesOnly(String[] types) {
        if (types == null) return false;
        boolean anyImage = false;
        for (String type : types) {
            for (String part : type.split(",")) {
                part = part.trim();
                if (part.isEmpty()) continue;
                if (!part.startsWith("image/")) return false;  // lẫn kiểu khác -> không dùng Picker
                anyImage = true;
            }
        }
        return anyImage;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        // Capture requests skip the picker because it cannot open the camera.
        if (!params.isCaptureEnabled() && imagesOnly(params.getAcceptTypes())) {
            // Còn lượt chọn cũ đang treo thì trả null cho nó trước
            deliver(null);
            pending = filePathCallback;
            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
            // MODE_OPEN_MULTIPLE = input có multiple — mở Picker chọn nhiều
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                pickMany.launch(request);
            } else {
                pickOne.launch(request);
            }
            // True means this client now owns the callback, and deliver will answer it.
            return true;
        }
        // Không chỉ đòi ảnh hoặc đòi chụp — để Capacitor xử lý
        return super.onShowFileChooser(webView, filePathCallback, params);
    }

}
