package com.lorlevia.oss;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Trang web đặt và đọc chế độ đọc thành tiếng ("tat", "hoi", ...) và tên máy này cho CanhTerminal.
 */
@CapacitorPlugin(name = "CanhTerminal")
public class CanhTerminalPlugin extends Plugin {

    @PluginMethod
    public void getSettings(PluginCall call) {
        call.resolve(settings());
    }

    /** {mode?, machine?}: lưu những gì được đưa, trả về cài đặt đang dùng. */
    @PluginMethod
    public void setSettings(PluginCall call) {
        CanhTerminal.get().save(getContext(), call.getString("mode"), call.getString("machine"));
        call.resolve(settings());
    }

    private JSObject settings() {
        JSObject ret = new JSObject();
        ret.put("mode", CanhTerminal.get().getMode(getContext()));
        ret.put("machine", CanhTerminal.get().getMachine(getContext()));
        return ret;
    }
}
