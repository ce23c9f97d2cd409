package com.netease.mobidroid.pageview;

import java.util.Map;

/**
 * Can be implemented by an Activity or a Fragment to supply its own title, url and extra
 * properties for page-view events.
 */
public interface FragmentAutoTracker {
    /**
     * 返回Fragment对应的页面名
     * @return A string title describing your view.
     */
    String getScreenTitle();

    String getScreenUrl();

    /**
     * Returns a map of extra String properties that will be sent along
     * with the page view event.
     *
     * 返回额外的页面关联属性
     * @return A map from String property names to values
     */
    Map<String, String> getTrackProperties();
}
