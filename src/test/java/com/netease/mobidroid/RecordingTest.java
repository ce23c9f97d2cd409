/*
 * Exercises DATracker's recording calls the way an app would make them, then reads back what the
 * background threads wrote into the event database through the base class helpers events, last and
 * state. Each test begins with the tracker that TrackerTestBase enabled with app key "key1" and
 * one stored activation event. sync must run before any read, because tracking calls only hand
 * work to handler threads. restart rebuilds the tracker over the same database file, standing in
 * for a new process.
 */
package com.netease.mobidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Storage and event recording, each job run from DATracker as an app calls it.
 */
public class RecordingTest extends TrackerTestBase {

    /**
     * Builds a one-entry HashMap, used both as call input and as an expected value, since HashMap
     * equality compares entries.
     */
    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * Reads one value from the state table, or null when the key has no row; the finally closes
     * the cursor even if reading the row throws.
     */
    private String state(String key) {
        Cursor cursor = EventDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT value FROM state WHERE key = ?", new String[]{key});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * ShadowLog keeps earlier entries, so the second assertion still expecting 1 shows that
     * nothing more was logged once debug mode was off.
     */
    @Test
    public void debugModeSwitchesLogging() throws Exception {
        tracker.setDebugMode(true);
        tracker.trackEvent("");
        assertEquals(1, ShadowLog.getLogsForTag("DA.DATracker").size());
        tracker.setDebugMode(false);
        tracker.trackEvent("");
        assertEquals(1, ShadowLog.getLogsForTag("DA.DATracker").size());
    }

    /**
     * Setup already enabled the tracker, so the app key and one da_activate are stored; restarting
     * over the same database must not add a second activation.
     */
    @Test
    public void enableTrackerStoresKeyAndActivatesOnlyOnce() throws Exception {
        assertEquals("key1", state("app_key"));
        JSONObject attributes = last("da_activate").getJSONObject("attributes");
        assertEquals("key1", attributes.getString("appKey"));
        assertEquals(tracker.getDeviceId(), attributes.getString("deviceId"));
        restart(false);
        assertEquals(1, events("da_activate").size());
    }

    /**
     * The sync before restart lets the handler thread write the user id and super properties
     * before the tracker and database instances are dropped.
     */
    @Test
    public void restartRestoresUserIdAndSuperProperties() throws Exception {
        tracker.loginUser("u1");
        tracker.registerSuperProperties(map("plan", "gold"));
        sync();
        String deviceId = tracker.getDeviceId();
        restart(false);
        assertEquals("u1", tracker.getUserId());
        assertEquals(map("plan", "gold"), tracker.currentSuperProperties());
        assertEquals(deviceId, tracker.getDeviceId());
    }

    /**
     * Clearing the singleton makes enableTracker build a fresh tracker with an empty key; every
     * call on it adds nothing, so the only row left is the one stored by the setup tracker.
     */
    @Test
    public void emptyAppKeyTracksNothing() throws Exception {
        setStatic(DATracker.class, "instance", null);
        DATracker empty = DATracker.enableTracker(Robolectric.buildActivity(Activity.class).get(), "", "1.0", "store");
        empty.trackEvent("a");
        empty.resume();
        empty.upload();
        empty.loginUser("u");
        empty.trackTimer("t");
        empty.getPeople().setAccount("a");
        sync();
        assertEquals(1, events(null).size());
        assertNull(empty.getUserId());
    }

    /**
     * setup() runs create, start and resume, which opens the first session with sessionNum 1 and
     * duration 0.
     */
    @Test
    public void activityLifecycleOpensClosesAndReopensSessions() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        sync();
        JSONObject start = last("session_start");
        assertEquals(1, start.getLong("sessionNum"));
        assertEquals(0, start.getLong("duration"));

        // closed and resumed within 60 s: the same session goes on
        activity.pause().resume();
        sync();
        assertEquals(1, events("session_start").size());
        assertNull(last("session_close"));

        // closed longer ago: the queued close is stored, then a new session starts
        activity.pause();
        sync();
        // Times here are epoch seconds: the session end is moved 61 s back, past the 60 s window,
        // and the last session start 100 s back.
        long now = System.currentTimeMillis() / 1000L;
        session().setSessionEndTime(now - 61);
        EventDatabase.getInstance(app).setLastSessionStart(now - 100);
        activity.resume();
        sync();
        List<JSONObject> events = events(null);
        // The close must come second to last and the new start last, so the close is stored before
        // the next session opens.
        JSONObject close = events.get(events.size() - 2);
        assertEquals("session_close", close.getString("type"));
        assertEquals(start.getString("sessionId"), close.getString("sessionId"));
        JSONObject next = events.get(events.size() - 1);
        assertEquals(2, next.getLong("sessionNum"));
        // The duration is at least 100 because the last session start was moved 100 s into the
        // past.
        assertTrue(next.getLong("duration") >= 100);
        assertFalse(start.getString("sessionId").equals(next.getString("sessionId")));
    }

    /**
     * Six rows of 100000 padding characters each make the database count as full before any call
     * is made.
     */
    @Test
    public void fullDatabaseRecordsWarningAndOpensNoSession() throws Exception {
        char[] filler = new char[100000];
        java.util.Arrays.fill(filler, 'x');
        for (int i = 0; i < 6; i++) {
            EventDatabase.getInstance(app).insertEvent("{\"pad\":\"" + new String(filler) + "\"}");
        }
        tracker.resume();
        tracker.resume();
        tracker.trackEvent("t", "e1", 0, 0, 0, "", "", null);
        sync();
        // The three calls against the full database leave exactly two da_db_full warnings, with no
        // session_start and no e1 row.
        assertEquals(2, events("da_db_full").size());
        assertNull(last("session_start"));
        assertNull(last("e1"));
    }

    /**
     * Sixteen calls are made; the empty name and the null name are dropped, so 14 rows are stored
     * beyond the setup row.
     */
    @Test
    public void trackEventOverloadsStoreTheirFields() throws Exception {
        tracker.registerSuperProperties(map("plan", "gold"));
        tracker.trackEvent("a");
        tracker.trackEvent("b", map("k", "v"));
        tracker.trackEvent("c", 3);
        tracker.trackEvent("d", 4, map("k", "v"));
        tracker.trackEvent("e", 1.5, 2.5);
        tracker.trackEvent("f", 1.5, 2.5, map("k", "v"));
        tracker.trackEvent("g", 5, 1.5, 2.5, map("k", "v"));
        tracker.trackEvent("custom", "h", 6, 1.5, 2.5, map("plan", "own"));
        tracker.trackEvent("i", "acc", "page");
        tracker.trackEvent("j", "acc", "page", map("k", "v"));
        tracker.trackEvent("k", 7, "acc", "page");
        tracker.trackEvent("l", 8, "acc", "page", map("k", "v"));
        // The explicit attribute plan=own must win over the registered super property plan=gold.
        tracker.trackEvent("m", 9, 1.5, 2.5, "acc", "page", map("plan", "own"));
        // A negative duration is stored as 0, as checked below.
        tracker.trackEvent("n", -1);
        tracker.trackEvent("");
        tracker.trackEvent(null, 1);
        sync();
        assertEquals(14, events(null).size() - 1);

        JSONObject m = last("m");
        assertEquals("e", m.getString("type"));
        assertEquals(9, m.getInt("duration"));
        assertEquals(1.5, m.getDouble("latitude"), 0);
        assertEquals(2.5, m.getDouble("longitude"), 0);
        assertEquals("acc", m.getString("label"));
        assertEquals("page", m.getString("value"));
        assertEquals("own", m.getJSONObject("attributes").getString("plan"));
        // Event b carries both the super property and its own attribute, so the two maps are
        // merged.
        assertEquals("gold", last("b").getJSONObject("attributes").getString("plan"));
        assertEquals("v", last("b").getJSONObject("attributes").getString("k"));
        assertEquals(0, last("n").getInt("duration"));

        // In this overload the first argument is the type and the second the name, so h is stored
        // with type custom.
        JSONObject h = last("h");
        assertEquals("custom", h.getString("type"));
        assertEquals(6, h.getInt("duration"));
        assertEquals("own", h.getJSONObject("attributes").getString("plan"));
        assertEquals(1, h.getJSONObject("attributes").length());
    }

    /**
     * The eight-argument form with an explicit type is dropped while no session is open; after
     * resume it takes the new session's id.
     */
    @Test
    public void deprecatedTypedEventNeedsOpenSession() throws Exception {
        tracker.trackEvent("t", "early", 0, 0, 0, "", "", null);
        tracker.resume();
        tracker.trackEvent("t", "late", 0, 0, 0, "", "", null);
        sync();
        assertNull(last("early"));
        assertEquals(last("session_start").getString("sessionId"), last("late").getString("sessionId"));
    }

    @Test
    public void builtInEventsCarryTheirAttributes() throws Exception {
        Exception failure = new IllegalStateException("broken");
        tracker.trackException(failure);
        tracker.trackExceptionWithCallstack(failure);
        Thread thread = new Thread("worker");
        final Throwable[] passedOn = new Throwable[1];
        // The default handler is swapped for one that captures what it receives and restored in
        // finally so later tests keep the old one; DATracker's handler is created after the swap,
        // so it sees the capturing handler whether it reads the default when built or when called.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                passedOn[0] = ex;
            }
        });
        try {
            // The worker thread is never started; only its name ends up in the crash event.
            new DATracker.UncaughtExceptionHandler().uncaughtException(thread, failure);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(failure, passedOn[0]);
        tracker.trackSearch("shoes", "shop");
        tracker.trackShare("text", "a", "b");
        tracker.trackComment("nice", "a");
        tracker.trackFavorite("shop");
        sync();
        List<JSONObject> exceptions = events("da_except");
        assertEquals("broken", exceptions.get(0).getJSONObject("attributes").getString("reason"));
        // The plain exception event holds only the reason, while the callstack variant holds a
        // trace that includes this test class, where the throwable was created.
        assertFalse(exceptions.get(0).getJSONObject("attributes").has("callstack"));
        assertTrue(exceptions.get(1).getJSONObject("attributes").getString("callstack").contains("RecordingTest"));
        JSONObject crash = last("da_crash").getJSONObject("attributes");
        assertEquals("worker", crash.getString("threadName"));
        assertTrue(crash.getString("callstack").contains("IllegalStateException"));
        assertEquals("shoes", last("da_search").getJSONObject("attributes").getString("keyword"));
        assertEquals("shop", last("da_search").getJSONObject("attributes").getString("searchType"));
        assertEquals("b", last("da_share").getJSONObject("attributes").getString("to"));
        assertEquals("nice", last("da_comment").getJSONObject("attributes").getString("content"));
        assertEquals("shop", last("da_favorite").getJSONObject("attributes").getString("from"));
        assertEquals("ie", last("da_favorite").getString("type"));
    }

    /**
     * Logging in twice as u1 stores two da_u_login rows but only one sign-up, from "" to u1.
     */
    @Test
    public void loginSignsUpOnlyOnChangeAndLogoutCarriesOutgoingId() throws Exception {
        tracker.loginUser("u1");
        tracker.loginUser("u1");
        tracker.trackEvent("a");
        tracker.logoutUser();
        sync();
        assertEquals(2, events("da_u_login").size());
        List<JSONObject> signUps = events("da_u_signup");
        assertEquals(1, signUps.size());
        assertEquals("", signUps.get(0).getJSONObject("attributes").getString("oldUserId"));
        assertEquals("u1", signUps.get(0).getJSONObject("attributes").getString("newUserId"));
        assertEquals("u1", last("a").getString("userId"));
        // The logout event still carries the outgoing id, and the id only becomes "" afterwards.
        assertEquals("u1", last("da_u_logout").getString("userId"));
        assertEquals("", tracker.getUserId());
    }

    @Test
    public void setLocationStoresLocationEvent() throws Exception {
        tracker.setLocation(30.5, 120.25);
        sync();
        JSONObject location = last("da_location");
        assertEquals(30.5, location.getDouble("latitude"), 0);
        assertEquals(120.25, location.getDouble("longitude"), 0);
    }

    @Test
    public void locationAccessFillsEventsWithLastKnownFix() throws Exception {
        // Location access needs the permission listed as requested and granted in the package info
        // as well as granted at run time; a GPS fix at 10.5, 20.5 is then offered as the last
        // known location.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.5);
        fix.setLongitude(20.5);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // This event is tracked before access is enabled, so it keeps latitude 0.
        tracker.trackEvent("before");
        tracker.enableLocationAccess(true);
        Robolectric.buildActivity(Activity.class).setup();
        sync();
        assertEquals(0, last("before").getDouble("latitude"), 0);
        tracker.trackEvent("after");
        // Explicit coordinates must win over the last known fix, as the 1.0 latitude check shows.
        tracker.trackEvent("placed", 1.0, 2.0);
        sync();
        assertEquals(10.5, last("after").getDouble("latitude"), 0);
        assertEquals(20.5, last("after").getDouble("longitude"), 0);
        assertEquals(1.0, last("placed").getDouble("latitude"), 0);
    }

    /**
     * The first screen has an empty lastScreenName, and each later screen names the one tracked
     * before it.
     */
    @Test
    public void trackScreenCarriesPreviousScreen() throws Exception {
        tracker.trackScreen("home");
        tracker.trackScreen("detail");
        sync();
        List<JSONObject> screens = events("da_screen");
        assertEquals("", screens.get(0).getJSONObject("attributes").getString("lastScreenName"));
        assertEquals("detail", screens.get(1).getJSONObject("attributes").getString("screenName"));
        assertEquals("home", screens.get(1).getJSONObject("attributes").getString("lastScreenName"));
    }

    @Test
    public void missionsAreRecorded() throws Exception {
        tracker.trackOnMissionBegan("m1");
        tracker.trackOnMissionAccomplished("m1");
        tracker.trackOnMissionFailed("m2", "timeout");
        sync();
        assertEquals("m1", last("da_s_mission").getJSONObject("attributes").getString("missionId"));
        assertEquals("m1", last("da_c_mission").getJSONObject("attributes").getString("missionId"));
        assertEquals("timeout", last("da_f_mission").getJSONObject("attributes").getString("reason"));
    }

    /**
     * The play timer is moved 5 s back before the activity is paused and stopped, then 100 s back
     * while it is stopped.
     */
    @Test
    public void timerLeavesOutBackgroundTime() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        tracker.trackTimer("play", TimeUnit.SECONDS);
        sync();
        DATracker.EventTimer timer = tracker.currentTrackTimer().get("play");
        timer.setStartTime(System.currentTimeMillis() - 5000);
        activity.pause().stop();
        sync();
        timer.setStartTime(System.currentTimeMillis() - 100000);
        activity.start().resume();
        tracker.trackEvent("play");
        sync();
        // A duration of 5 means only the seconds counted before the stop are kept, not the jump
        // made while stopped, and the finished timer is removed.
        assertEquals(5, last("play").getInt("duration"));
        assertTrue(tracker.currentTrackTimer().isEmpty());
    }

    /**
     * After clearTimedEvents, tracking "a" uses the explicit duration 3 instead of a running
     * timer.
     */
    @Test
    public void clearTimedEventsDropsTimers() throws Exception {
        tracker.trackTimer("a");
        tracker.trackTimer("b", TimeUnit.MINUTES);
        sync();
        assertEquals(2, tracker.currentTrackTimer().size());
        tracker.clearTimedEvents();
        tracker.trackEvent("a", 3);
        sync();
        assertTrue(tracker.currentTrackTimer().isEmpty());
        assertEquals(3, last("a").getInt("duration"));
    }

    @Test
    public void superPropertiesRegisterOnceUnregisterAndClear() throws Exception {
        Map<String, String> properties = map("plan", "gold");
        properties.put("level", "1");
        tracker.registerSuperProperties(properties);
        // registerSuperPropertiesOnce leaves the existing plan=gold in place but adds city, which
        // was not set yet.
        tracker.registerSuperPropertiesOnce(map("plan", "silver"));
        tracker.registerSuperPropertiesOnce(map("city", "hz"));
        tracker.unregisterSuperProperty("level");
        sync();
        Map<String, String> expected = map("plan", "gold");
        expected.put("city", "hz");
        assertEquals(expected, tracker.currentSuperProperties());
        tracker.clearSuperProperties();
        sync();
        assertTrue(tracker.currentSuperProperties().isEmpty());
        // Clearing empties both the in-memory map and the stored copy, which becomes "{}".
        assertEquals("{}", EventDatabase.getInstance(app).getSuperProperties());
    }

    /**
     * Each people call stores one da_user_profile event whose attributes hold a JSON string under
     * $userProfile with its own $type.
     */
    @Test
    public void peopleCallsStoreUserProfiles() throws Exception {
        DATracker.People people = tracker.getPeople();
        people.set(map("a", "1"));
        people.set("b", "2");
        people.setOnce(map("c", "3"));
        people.setOnce("d", "4");
        people.unset("e");
        people.deleteUser();
        people.trackCharge(9.5);
        people.clearCharges();
        // The chained setters each store a separate profile_common, giving rows 8 to 11;
        // setLocation gives row 12 and setPopulationAttributes row 13.
        people.setRealName("Li").setAccount("li01").setGender(1).setBirthday(new Date(0));
        people.setLocation("cn", "zj", "hz");
        people.setPopulationAttributes("li01", "Li", new Date(0), 2);
        sync();
        List<JSONObject> events = events("da_user_profile");
        String[] types = {"profile_set", "profile_set", "profile_set_once", "profile_set_once",
                "profile_unset", "profile_delete", "profile_charges", "profile_charges_clear",
                "profile_common", "profile_common", "profile_common", "profile_common",
                "profile_common", "profile_common"};
        assertEquals(types.length, events.size());
        JSONObject[] profiles = new JSONObject[types.length];
        for (int i = 0; i < types.length; i++) {
            profiles[i] = new JSONObject(events.get(i).getJSONObject("attributes").getString("$userProfile"));
            assertEquals(types[i], profiles[i].getString("$type"));
        }
        assertEquals("1", profiles[0].getString("a"));
        assertEquals("4", profiles[3].getString("d"));
        // unset stores the key with an empty value.
        assertEquals("", profiles[4].getString("e"));
        assertEquals(9.5, profiles[6].getDouble("$amount"), 0);
        assertEquals("li01", profiles[9].getString("$account"));
        assertEquals(1, profiles[10].getInt("$gender"));
        assertEquals("hz", profiles[12].getString("$city"));
        assertEquals(2, profiles[13].getInt("$gender"));
    }
}
