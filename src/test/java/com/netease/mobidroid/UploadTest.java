/*
 * Checks how stored events leave the device: what the recording client receives, which URL it is
 * sent to, the head each batch carries, and when rows are removed from the database. Uploads are
 * started by explicit calls, by automatic triggers such as new sessions, backgrounding, bulk size
 * and flush interval, and only on Wi-Fi when that is requested. Campaign activation is retried
 * until the client accepts it once, and that result outlives a restart. Every check follows a sync
 * so the worker threads have finished sending.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

/**
 * Uploads and campaign activation, each job run from DATracker as an app calls it.
 */
public class UploadTest extends TrackerTestBase {

    @Test
    public void uploadSendsStoredEventsThroughAppClientAndRemovesThem() throws Exception {
        tracker.trackEvent("a");
        tracker.upload();
        sync();
        assertEquals(1, client.bodies.size());
        assertTrue(client.urls.get(0).endsWith("/receiver"));
        JSONObject upload = body(client.bodies.get(0)).getJSONObject(0);
        JSONObject head = upload.getJSONObject("head");
        assertEquals(1, head.getLong("uploadNum"));
        assertEquals("key1", head.getString("appKey"));
        assertEquals("1.0", head.getString("appVersion"));
        assertEquals("store", head.getString("channel"));
        assertEquals(tracker.getDeviceId(), head.getString("deviceId"));
        JSONArray events = upload.getJSONArray("events");
        // The first batch holds the setup tracker's stored event at index 0 and "a" at index 1,
        // and both rows are deleted once the client accepts.
        assertEquals(2, events.length());
        assertEquals("a", events.getJSONObject(1).getString("name"));
        assertTrue(events(null).isEmpty());

        tracker.trackEvent("b");
        tracker.upload();
        sync();
        JSONArray second = body(client.bodies.get(1));
        assertEquals(1, second.length());
        // The upload number goes from 1 to 2, and the new batch contains only event b.
        assertEquals(2, second.getJSONObject(0).getJSONObject("head").getLong("uploadNum"));
        assertEquals(1, second.getJSONObject(0).getJSONArray("events").length());
    }

    @Test
    public void refusedUploadKeepsEventsAndSendsThemWithNextUpload() throws Exception {
        client.accept = false;
        tracker.trackEvent("a");
        tracker.upload();
        sync();
        // A refused send keeps both rows, and a second upload call sends nothing, so only one body
        // is recorded.
        assertEquals(2, events(null).size());
        tracker.upload();
        sync();
        assertEquals(1, client.bodies.size());

        client.accept = true;
        tracker.trackEvent("b");
        tracker.upload();
        sync();
        JSONArray body = body(client.bodies.get(1));
        // Once sends are accepted, the refused batch goes out again as the first array element,
        // and a new batch holding b follows it.
        assertEquals(2, body.length());
        assertEquals("a", body.getJSONObject(0).getJSONArray("events").getJSONObject(1).getString("name"));
        assertEquals("b", body.getJSONObject(1).getJSONArray("events").getJSONObject(0).getString("name"));
        assertTrue(events(null).isEmpty());
    }

    @Test
    public void autoUploadOnNewSessionAndBackgroundUntilSwitchedOff() throws Exception {
        // restart(true) turns automatic upload on; opening the first session sends one body, and
        // moving to the background sends another.
        restart(true);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        sync();
        assertEquals(1, client.bodies.size());
        tracker.trackEvent("a");
        activity.pause().stop();
        sync();
        assertEquals(2, client.bodies.size());

        tracker.setAutoUploadOn(false);
        tracker.trackEvent("b");
        sync();
        // An end time of 0 makes the next resume open a new session, which would upload if
        // automatic upload were still on.
        session().setSessionEndTime(0);
        activity.start().resume().pause().stop();
        sync();
        assertEquals(2, client.bodies.size());
    }

    @Test
    public void sendOnWifiWaitsForWifi() throws Exception {
        tracker.setSendOnWifiOn(true);
        tracker.trackEvent("a");
        tracker.upload();
        sync();
        assertTrue(client.bodies.isEmpty());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is what lets the waiting upload go out.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tracker.upload();
        sync();
        assertEquals(1, client.bodies.size());
    }

    @Test
    public void flushBulkSizeUploadsOnceMoreEventsAreStored() throws Exception {
        // Two tracked events send nothing; the third triggers exactly one body.
        tracker.setFlushBulkSize(3);
        tracker.trackEvent("a");
        tracker.trackEvent("b");
        sync();
        assertTrue(client.bodies.isEmpty());
        tracker.trackEvent("c");
        sync();
        assertEquals(1, client.bodies.size());
    }

    @Test
    public void flushIntervalUploadsAfterAnEvent() throws Exception {
        tracker.setFlushInterval(1000);
        tracker.trackEvent("a");
        sync();
        assertTrue(client.bodies.isEmpty());
        // The flush is scheduled 1000 ms after the event; advancing the tracker looper's clock by
        // one second runs it, because sync alone does not reach delayed messages.
        shadowOf(looper(DATracker.class, "handlerThread")).idleFor(1, TimeUnit.SECONDS);
        sync();
        assertEquals(1, client.bodies.size());
    }

    @Test
    public void campaignActivationIsSentUntilTaken() throws Exception {
        client.accept = false;
        tracker.enableCampaign();
        sync();
        // A refused activation is sent to /activate with the app key in its JSON body.
        assertTrue(client.urls.get(0).endsWith("/activate"));
        assertEquals("key1", new JSONObject(client.bodies.get(0)).getString("appKey"));
        client.accept = true;
        tracker.enableCampaign();
        sync();
        tracker.enableCampaign();
        sync();
        // Once accepted, a further enableCampaign sends nothing, so only two bodies exist in
        // total.
        assertEquals(2, client.bodies.size());
        restart(false);
        tracker.enableCampaign();
        sync();
        // After a restart with a new client nothing is sent, so the accepted activation is
        // remembered in the kept database.
        assertTrue(client.bodies.isEmpty());
    }
}
