/*
 * Posts a JSON body as UTF-8 over HttpURLConnection and reports whether the collector answered
 * with a 2xx status. Any IOException, whether from the connect, the write or reading the status,
 * counts as not taken, and the finally block always disconnects.
 */
package com.netease.mobidroid;

import com.netease.mobidroid.logging.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the JSON body in an HTTP POST.
 */
public class DefaultDAClient implements DAClient {
    private static final String TAG = "DA.DefaultDAClient";
    /**
     * The same 30000 ms limit is applied separately to the connect and to each read.
     */
    private static final int TIMEOUT = 30 * 1000;

    @Override
    public boolean send(String url, String data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and waits for the answer; a status such as 301 or
            // 500 returns false here without throwing.
            int code = connection.getResponseCode();
            LogUtil.debug(TAG, "Response code of " + url + ": " + code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            LogUtil.debug(TAG, "Failed to send data to " + url + ": " + e.getLocalizedMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
