package com.netease.mobidroid.pageview;

/**
 * Implemented by an Activity whose page views come from its fragments.
 */
public interface ActivityAutoTracker {
    /**
     * @return true when the Activity's fragments are tracked as its screens
     */
    boolean trackFragmentAsScreen();
}
