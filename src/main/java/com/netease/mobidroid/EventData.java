/*
 * Immutable holder of one event's fields, filled by the constructor and read through getters.
 * Three constructor arguments land in fields with other names: count becomes duration, acc becomes
 * label, and pageId becomes value. The int and the doubles are boxed into Integer and Double, so
 * their getters never return null.
 */
package com.netease.mobidroid;

import java.util.Map;

/**
 * One event queued by DATracker for the session handler to record.
 */
class EventData {
    private final String eventType;
    private final String name;
    private final Integer duration;
    private final Double latitude;
    private final Double longitude;
    private final String label;
    private final String value;
    /**
     * The caller's map itself is kept, so later changes the caller makes to it show through
     * getAttributes.
     */
    private final Map<String, String> attributes;
    private final boolean sessionRequired;

    /**
     * @param count           stored as the duration of the event
     * @param acc             stored as the label of the event
     * @param pageId          stored as the value of the event
     * @param sessionRequired the event is dropped while no session is open
     */
    EventData(String eventType, String name, int count, double latitude, double longitude,
              String acc, String pageId, Map<String, String> attributes, boolean sessionRequired) {
        this.eventType = eventType;
        this.name = name;
        this.duration = count;
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = acc;
        this.value = pageId;
        this.attributes = attributes;
        this.sessionRequired = sessionRequired;
    }

    String getEventType() {
        return eventType;
    }

    String getName() {
        return name;
    }

    Integer getDuration() {
        return duration;
    }

    Double getLatitude() {
        return latitude;
    }

    Double getLongitude() {
        return longitude;
    }

    String getLabel() {
        return label;
    }

    String getValue() {
        return value;
    }

    Map<String, String> getAttributes() {
        return attributes;
    }

    boolean isSessionRequired() {
        return sessionRequired;
    }
}
