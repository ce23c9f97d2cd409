/*
 * Holds the tracker's settings in one instance that all callers share. The two upload triggers
 * count as set only when positive, so 0 or a negative value turns them off. The logging switch is
 * not stored here but is handed straight to LogUtil.
 */
package com.netease.mobidroid;

import com.netease.mobidroid.logging.LogUtil;

/**
 * Process-wide settings of the tracker: upload triggers, logging, automatic page views and
 * location updates.
 */
public class SdkConfig {
    /**
     * Created along with the class, so getInstance never returns null.
     */
    private static final SdkConfig instance = new SdkConfig();

    /// delay in milliseconds of an upload after an event, 0 when not set
    private long flushInterval = 0;
    /// number of stored events above which an upload starts, 0 when not set
    private int flushBulkSize = 0;
    /// automatic page views
    private boolean trackingEnabled = false;
    /// location updates follow the app state when set
    private boolean debugMode = false;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    public long getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(long flushInterval) {
        this.flushInterval = flushInterval;
    }

    public boolean isFlushIntervalSet() {
        return flushInterval > 0;
    }

    public int getFlushBulkSize() {
        return flushBulkSize;
    }

    public void setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
    }

    public boolean isFlushBulkSizeSet() {
        return flushBulkSize > 0;
    }

    /**
     * The value is not kept here, so this class has no matching getter.
     */
    public void setLogEnabled(boolean enabled) {
        LogUtil.setEnabled(enabled);
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
