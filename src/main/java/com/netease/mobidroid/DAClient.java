package com.netease.mobidroid;

/**
 * Sends data to the collector. An app may pass its own to DATracker.enableTracker; the default
 * is DefaultDAClient.
 */
public interface DAClient {
    /**
     * @param url  address of the collector
     * @param data JSON body
     * @return true when the collector took the data
     */
    boolean send(String url, String data);
}
