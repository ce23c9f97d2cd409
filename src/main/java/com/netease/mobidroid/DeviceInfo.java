/*
 * Supplies the device id and the network kind that the app and device JSON carries. The id is made
 * once per install and kept in private SharedPreferences. The network kind is read fresh from
 * ConnectivityManager on every call.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.mobidroid.logging.HashUtil;

import java.util.UUID;

/**
 * Information about the device the app runs on.
 */
class DeviceInfo {
    private static final String PREFS_NAME = "com.netease.mobidroid.DeviceInfo";
    private static final String KEY_UDID = "udid";

    /**
     * The hashed ANDROID_ID, or a hashed random id where the device has none. It is kept, so every
     * call returns the same id.
     */
    static synchronized String getDeviceUdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        // Only the first call, or a call after the app's data is cleared, computes an id; because
        // the method is synchronized, two threads can't store different random ids.
        if (udid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            udid = HashUtil.hash(TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId,
                    HashUtil.SHA256_ALGORITHM);
            // commit writes synchronously, so the id is on disk before it is returned.
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }

    /**
     * @return "wifi", "mobile", "other" or "none"
     */
    static String getDeviceNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null manager, no active network, or a network that is not yet connected all give none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
