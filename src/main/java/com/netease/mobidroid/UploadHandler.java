/*
 * Runs on the looper it is given and handles two messages: an upload, whose Pair holds the JSON
 * and the URL, and an activation that carries only its JSON. Each is sent through the DAClient, or
 * through a DefaultDAClient when null is passed. The outcome goes back to the session handler:
 * MSG_DELETE_UPLOADED or MSG_RESET_UPLOADING after an upload, and MSG_MARK_ACTIVATED only after an
 * activation is taken.
 */
package com.netease.mobidroid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.netease.mobidroid.logging.LogUtil;

/**
 * Sends uploads and activations on the worker thread and reports the result to the session
 * handler.
 */
class UploadHandler extends Handler {
    private static final String TAG = "DA.UploadHandler";
    private static final String activationURL = "https://collector.example/activate";
    /// message 0: upload, obj is Pair(json, url)
    static final int MSG_UPLOAD = 0;
    /// message 1: activation, obj is the activation json
    static final int MSG_ACTIVATE = 1;

    private final Handler sessionHandler;
    private final DAClient client;

    UploadHandler(Handler sessionHandler, Looper looper, DAClient client) {
        super(looper);
        this.sessionHandler = sessionHandler;
        this.client = client != null ? client : new DefaultDAClient();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPLOAD: {
                Pair pair = (Pair) msg.obj;
                // Pair.first is the body and Pair.second the URL, the reverse of send's argument
                // order.
                boolean taken = send((String) pair.second, (String) pair.first);
                LogUtil.debug(TAG, "Upload is " + (taken ? "taken" : "not taken"));
                sessionHandler.sendEmptyMessage(taken ? SessionHandler.MSG_DELETE_UPLOADED
                        : SessionHandler.MSG_RESET_UPLOADING);
                break;
            }
            case MSG_ACTIVATE: {
                if (send(activationURL, (String) msg.obj)) {
                    sessionHandler.sendEmptyMessage(SessionHandler.MSG_MARK_ACTIVATED);
                } else {
                    LogUtil.debug(TAG, "Activation is not taken");
                }
                break;
            }
            default: {
                LogUtil.debug(TAG, String.format("Can't handle this message：%d", msg.what));
                break;
            }
        }
    }

    /**
     * An exception from the client counts as not taken.
     */
    private boolean send(String url, String data) {
        try {
            return client.send(url, data);
        } catch (Throwable e) {
            LogUtil.debug(TAG, "Exception occurs while sending: " + e.toString());
            return false;
        }
    }
}
