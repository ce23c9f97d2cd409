/*
 * Gives JavaScript in a WebView a method that returns the stored JSON object with "userId" set to
 * the tracker's user id, or to the device id when that is absent or empty; any exception is logged
 * and null is returned.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.netease.mobidroid.logging.LogUtil;

import org.json.JSONObject;

/**
 * 打通H5与Native功能
 * 支持在H5内容中调用源应用功能
 */
public class AppWebViewInterface {
    private static final String TAG = "DA.AppWebViewInterface";
    private Context context;
    private JSONObject data;

    AppWebViewInterface(Context c, JSONObject data) {
        context = c;
        this.data = data;
    }

    @JavascriptInterface
    public String hubbledata_call_app() {
        try {
            // Creating the object here lets put succeed, and the new object is kept for later
            // calls.
            if (null == this.data) {
                this.data = new JSONObject();
            }
            DATracker tracker = DATracker.getInstance();
            String deviceUdid = DeviceInfo.getDeviceUdid(context);
            String udid = deviceUdid;
            if (null != tracker) {
                udid = tracker.getUserId();
            }

            // A null tracker or an empty user id both fall back to the device id.
            if (TextUtils.isEmpty(udid)) {
                udid = deviceUdid;
            }
            // This changes the stored object itself, overwriting userId on each call.
            data.put("userId", udid);
            return data.toString();
        } catch (Exception e) {
            LogUtil.info(TAG, String.valueOf(e.getMessage()));
        }
        // JavaScript receives null only after an exception.
        return null;
    }
}
