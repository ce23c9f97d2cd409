/*
 * Serializes an analytics SDK's work onto one looper thread: each message that reaches
 * handleMessage becomes a session open, close or resume, an event stored in EventDatabase, a
 * change to super properties or event timers, or a user profile update encoded as an internal
 * event. Events are built as JSON by JsonBuilder and inserted into the database, and each insert
 * may trigger an upload through scheduleUpload. upload() tags unuploaded events under a new
 * metrics row inside a transaction, then hands the JSON and the collector URL to an UploadHandler
 * on a shared worker thread. The uploading flag then blocks further uploads until a
 * MSG_DELETE_UPLOADED or MSG_RESET_UPLOADING message clears it. MSG_INIT should come first so the
 * stored userId and super properties are loaded before events are recorded, and eventTimers and
 * superProperties are locked because public methods can reach them from other threads.
 */
package com.netease.mobidroid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.netease.mobidroid.logging.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SessionHandler implements session operations which include initializing,
 * login, logout, open and close. It also maintains the necessary state
 * for the current and last open or close session.
 *
 * SessionHandler processes the messages in its message queue in the order
 * in which they are enqueued.
 */
public class SessionHandler extends Handler {

    // worker thread handling upload messages
    private static final HandlerThread workerThread = DATracker
            .createHandlerThread(UploadHandler.class.getSimpleName());
    /**
     * Message codes matched against msg.what in handleMessage; a code with no case is only logged
     * and dropped.
     */
    public static final int MSG_INIT = 0;
    public static final int MSG_OPEN_SESSION = 1;
    public static final int MSG_CLOSE_SESSION = 2;
    public static final int MSG_UPLOAD = 3;
    public static final int MSG_TRACK_EVENT = 4;
    public static final int MSG_RESUME_SESSION = 5;
    public static final int MSG_DELETE_UPLOADED = 6;
    public static final int MSG_RESET_UPLOADING = 7;
    public static final int MSG_SEND_ACTIVATION = 8;
    public static final int MSG_MARK_ACTIVATED = 9;
    public static final int MSG_LOGIN = 10;
    public static final int MSG_LOGOUT = 11;
    public static final int MSG_BEGIN_MISSION = 12;
    public static final int MSG_END_MISSION = 13;
    public static final int MSG_FAIL_MISSION = 14;
    public static final int MSG_SET_AUTO_UPLOAD = 15;
    public static final int MSG_SET_SEND_ON_WIFI = 16;
    public static final int MSG_LOCATION = 17;
    public static final int MSG_SCREEN = 18;
    public static final int MSG_TRACK_TIMER = 19;
    public static final int MSG_APP_ACTIVE = 20;
    public static final int MSG_APP_BACKGROUND = 21;
    public static final int MSG_CLEAR_TIMERS = 22;
    public static final int MSG_REGISTER_SUPER_PROPERTIES = 23;
    public static final int MSG_REGISTER_SUPER_PROPERTIES_ONCE = 24;
    public static final int MSG_UNREGISTER_SUPER_PROPERTY = 25;
    public static final int MSG_CLEAR_SUPER_PROPERTIES = 26;
    //handlers for people analysis
    public static final int MSG_PROFILE_SET = 28;
    public static final int MSG_PROFILE_SET_PROPERTY = 29;
    public static final int MSG_PROFILE_SET_ONCE = 30;
    public static final int MSG_PROFILE_SET_ONCE_PROPERTY = 31;
    public static final int MSG_PROFILE_UNSET = 32;
    public static final int MSG_PROFILE_DELETE = 33;
    public static final int MSG_PROFILE_CHARGE = 34;
    public static final int MSG_PROFILE_CHARGE_CLEAR = 35;
    public static final int MSG_PROFILE_COMMON = 36;
    /**
     * Log tag used by most of the debug output here.
     */
    public final static String TAG = "DA.SessionHandler";
    /**
     * Sent together with the upload payload, as the second element of the Pair passed to
     * UploadHandler.
     */
    private static final String uploadURL = "https://collector.example/receiver";
    /// session states
    private boolean sessionOpened;
    /// Wether data uploading is in progress or not
    private boolean uploading;

    /// workflow messages handler
    private Handler uploadHandler;
    // context of the app
    private Context context;
    // start and end time of the session, in seconds
    private long sessionStartTime, sessionEndTime;
    // current SessionId
    private String sessionId;
    /**
     * Written to the database during initialize and included in both the upload info JSON and the
     * activation JSON.
     */
    private String appKey;
    private String appVersion;
    // UserID
    private String userId;
    // 事件track map
    private final Map<String, DATracker.EventTimer> eventTimers;
    /**
     * Key/value pairs merged into every "e" event. Each change is persisted to the database as
     * JSON, and initialize reloads them on startup.
     */
    private final Map<String, String> superProperties;
    /**
     * Passed into the upload info and activation JSON.
     */
    private String channel;
    /**
     * Most recent non-null fix, used as the coordinates of any event recorded with exactly 0.0,
     * 0.0.
     */
    private Location lastLocation = null;
    /**
     * Non-null only between a successful startLocationUpdates and the next stopLocationUpdates, so
     * stop can tell whether there is anything to unregister.
     */
    private LocationManager locationManager = null;
    /**
     * Wall-clock milliseconds at which scheduleUpload last posted a delayed MSG_UPLOAD; starts at
     * 0, so the first check always schedules one.
     */
    private long lastScheduledUpload = 0;
    /**
     * Name of the previously reported screen, starting as "", recorded as the "from" side of each
     * da_screen event.
     */
    private String lastScreenName;
    /**
     * The Location listener.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                lastLocation = location;
            }
            LogUtil.debug(LocationListener.class.getSimpleName(), "onLocationChanged is called");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogUtil.debug(LocationListener.class.getSimpleName(), "onStatusChanged is called. provider: " + provider + ", status: " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogUtil.debug(LocationListener.class.getSimpleName(), "onProviderEnabled is called: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogUtil.debug(LocationListener.class.getSimpleName(), "onProviderDisabled is called: " + provider);
        }
    };
    /**
     * When true, resumeSession uploads after opening a new session, and onAppEnterBackground
     * uploads every time it runs.
     */
    boolean autoUpload;
    /// switch to upload all data only on wifi
    boolean sendOnWifi;

    /**
     * Instantiates a new Session handler.
     *
     * @param context the context of the app
     * @param key     app key of app
     * @param version the version of the app
     * @param channel the channel of the app
     * @param looper  looper object for the thread to perform action processing
     */
    public SessionHandler(Context context, String key, String version,
                          String channel, Looper looper, DAClient daClient) {
        // Defaults to auto upload on and upload on any network.
        this(context, key, version, channel, looper, true, false, daClient);
    }

    public SessionHandler(Context context, String key, String version,
                          String channel, Looper looper, boolean autoUpload,
                          boolean sendOnWifi, DAClient daClient) {
        // All messages, and therefore all session and event work, run on the thread behind this
        // looper.
        super(looper);
        this.context = context;
        this.appKey = key;
        this.appVersion = version;
        this.channel = channel;
        this.autoUpload = autoUpload;
        this.sendOnWifi = sendOnWifi;
        // userId starts as "" rather than null, so login can call equals on the old value;
        // initialize replaces it with a stored id if there is one.
        this.userId = "";
        this.lastScreenName = "";
        this.sessionOpened = false;
        this.uploading = false;

        // The worker thread is static, so every SessionHandler instance posts its uploads to the
        // same thread; the upload handler is given this handler as its first argument.
        uploadHandler = new UploadHandler(this, workerThread.getLooper(), daClient);

        eventTimers = new HashMap<String, DATracker.EventTimer>();
        superProperties = new HashMap<String, String>();
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any Throwable from a case, including a ClassCastException on msg.obj or a JSONException
        // from the profile methods, is logged here so the looper keeps processing later messages.
        try {
            switch (msg.what) {
                case MSG_INIT: {
                    initialize();
                    break;
                }
                case MSG_OPEN_SESSION: {
                    openSession();
                    break;
                }
                case MSG_CLOSE_SESSION: {
                    closeSession();
                    break;
                }
                case MSG_UPLOAD: {
                    upload();
                    break;
                }
                case MSG_APP_ACTIVE: {
                    onAppBecomeActive();
                    break;
                }
                case MSG_APP_BACKGROUND: {
                    onAppEnterBackground();
                    break;
                }
                case MSG_TRACK_EVENT: {
                    // Expects an EventData; duration and coordinates are boxed, so a null one
                    // fails when unboxed for recordEvent, and the catch below logs it and drops
                    // the event.
                    EventData eventData = (EventData) msg.obj;
                    String eventType = eventData.getEventType();
                    String eventName = eventData.getName();
                    Integer duration = eventData.getDuration();
                    Double latitude = eventData.getLatitude();
                    Double longitude = eventData.getLongitude();
                    String label = eventData.getLabel();
                    String value = eventData.getValue();
                    Map<String, String> attributes = eventData.getAttributes();
                    boolean sessionRequired = eventData.isSessionRequired();
                    recordEvent(eventType, eventName, duration, latitude, longitude, label, value, attributes, sessionRequired);
                    break;
                }
                case MSG_RESUME_SESSION: {
                    resumeSession();
                    break;
                }
                case MSG_DELETE_UPLOADED: {
                    // Removes the stored metrics and events and then clears the uploading flag,
                    // which lets the next upload() proceed.
                    EventDatabase.getInstance(context).clearMetricsAndEvents();
                    LogUtil.debug(TAG, "Uploaded data is deleted from db");
                    setUploading(false);
                    break;
                }
                case MSG_RESET_UPLOADING: {
                    // Clears the in-flight flag without touching any stored rows.
                    setUploading(false);
                    break;
                }
                case MSG_BEGIN_MISSION: {
                    String missionId = (String) msg.obj;
                    beginMission(missionId);
                    LogUtil.info(TAG, "Mission " + missionId + " began");
                    break;
                }
                case MSG_END_MISSION: {
                    String missionId = (String) msg.obj;
                    endMission(missionId);
                    LogUtil.info(TAG, "Mission " + missionId + " accomplished");
                    break;
                }
                case MSG_FAIL_MISSION: {
                    // Pair of mission id and failure reason, both cast to String.
                    Pair pair = (Pair) msg.obj;
                    String missionId = (String) pair.first;
                    String reason = (String) pair.second;
                    failMission(missionId, reason);
                    LogUtil.info(TAG, "Mission " + missionId + " failed");
                    break;
                }
                case MSG_SEND_ACTIVATION: {
                    activate();
                    break;
                }
                case MSG_MARK_ACTIVATED: {
                    // Sets the flag that activate() checks, so later MSG_SEND_ACTIVATION messages
                    // stop sending.
                    EventDatabase.getInstance(context).setActivated();
                    LogUtil.debug(TAG, "Mark app as activated");
                    break;
                }
                case MSG_LOGIN: {
                    String userId = (String) msg.obj;
                    login(userId);
                    LogUtil.debug(TAG, "Login as " + userId);
                    break;
                }
                case MSG_LOGOUT: {
                    logout();
                    LogUtil.debug(TAG, "Login out");
                    break;
                }
                case MSG_SET_AUTO_UPLOAD: {
                    // A null Boolean here fails unboxing inside setAutoUpload and is caught below.
                    Boolean flag = (Boolean) msg.obj;
                    setAutoUpload(flag);
                    LogUtil.debug(TAG, "Set auto upload on as " + flag);
                    break;
                }
                case MSG_SET_SEND_ON_WIFI: {
                    Boolean flag = (Boolean) msg.obj;
                    setSendOnWifi(flag);
                    LogUtil.debug(TAG, "Set send on wifi on as " + flag);
                    break;
                }
                case MSG_LOCATION: {
                    // Records an internal location event that is not tied to a session; if both
                    // coordinates are 0.0, recordEvent substitutes lastLocation.
                    Pair pair = (Pair) msg.obj;
                    Double latitude = (Double) pair.first;
                    Double longitude = (Double) pair.second;
                    recordEvent("ie", "da_location",
                            0, latitude, longitude, "", "", null, false);
                    break;
                }
                case MSG_SCREEN: {
                    // lastScreenName is read before it is overwritten. For screens A then B, the
                    // first event carries screenName A with lastScreenName "", and the second
                    // carries B with A.
                    String screenName = (String) msg.obj;
                    Map<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("screenName", screenName);
                    eventMap.put("lastScreenName", lastScreenName);
                    lastScreenName = screenName;
                    recordEvent("ie", "da_screen",
                            0, 0.0, 0.0, "", "", eventMap, false);
                    break;
                }
                case MSG_TRACK_TIMER: {
                    // Pair of event name and TimeUnit; an existing timer under the same name is
                    // replaced.
                    Pair pair = (Pair) msg.obj;
                    String eventName = (String) pair.first;
                    TimeUnit timeUnit = (TimeUnit) pair.second;
                    trackTimer(eventName, timeUnit);
                    break;
                }
                case MSG_CLEAR_TIMERS: {
                    clearTimers();
                    break;
                }
                case MSG_REGISTER_SUPER_PROPERTIES: {
                    // Unchecked cast; the map is read, not kept, because registerSuperProperties
                    // copies its entries.
                    Map<String, String> superProperties = (Map<String, String>) msg.obj;
                    registerSuperProperties(superProperties);
                    break;
                }
                case MSG_UNREGISTER_SUPER_PROPERTY: {
                    String key = (String) msg.obj;
                    unregisterSuperProperty(key);
                    break;
                }
                case MSG_REGISTER_SUPER_PROPERTIES_ONCE: {
                    Map<String, String> superProperties = (Map<String, String>) msg.obj;
                    registerSuperPropertiesOnce(superProperties);
                    break;
                }
                case MSG_CLEAR_SUPER_PROPERTIES: {
                    clearSuperProperties();
                    break;
                }
                case MSG_PROFILE_SET: {
                    Map<String, String> properties = (Map<String, String>) msg.obj;
                    sendProfile(properties, "profile_set");
                    break;
                }
                case MSG_PROFILE_SET_PROPERTY: {
                    Pair pair = (Pair) msg.obj;
                    String property = (String) pair.first;
                    String value = (String) pair.second;
                    sendProfileProperty(property, value, "profile_set");
                    break;
                }
                case MSG_PROFILE_SET_ONCE: {
                    Map<String, String> properties = (Map<String, String>) msg.obj;
                    sendProfile(properties, "profile_set_once");
                    break;
                }
                case MSG_PROFILE_SET_ONCE_PROPERTY: {
                    Pair pair = (Pair) msg.obj;
                    String property = (String) pair.first;
                    String value = (String) pair.second;
                    sendProfileProperty(property, value, "profile_set_once");
                    break;
                }
                case MSG_PROFILE_UNSET: {
                    String property = (String) msg.obj;
                    unsetProfile(property);
                    break;
                }
                case MSG_PROFILE_DELETE: {
                    deleteProfile();
                    break;
                }
                case MSG_PROFILE_CHARGE: {
                    Pair pair = (Pair) msg.obj;
                    // Unboxes the amount, so a null first element throws and is caught below.
                    double value = (Double) pair.first;
                    Map<String, String> properties = (Map<String, String>) pair.second;
                    sendCharges(value, properties);
                    break;
                }
                case MSG_PROFILE_CHARGE_CLEAR: {
                    clearCharges();
                    break;
                }
                case MSG_PROFILE_COMMON: {
                    // The caller's JSONObject gains a "$type" key, because updateProfileCommon
                    // edits it in place.
                    JSONObject properties = (JSONObject) msg.obj;
                    updateProfileCommon(properties);
                    break;
                }
                default: {
                    // Unknown codes are logged and otherwise ignored.
                    LogUtil.debug(SessionHandler.class.getName(), String.format("Can't handle this message：%d", msg.what));
                    break;
                }
            }
        } catch (Throwable e) {
            // Swallows the failure, so a message that throws leaves whatever state it changed
            // before the throw.
            LogUtil.debug(TAG, "Exception occurs, name: " + e.toString() + " reason: " + e.getLocalizedMessage());
        }
    }

    /**
     * Initilize the app for future use.
     */
    void initialize() {
        // Runs once on MSG_INIT. It stores the app key, records the one-time da_activate event,
        // restores the user id and loads the persisted super properties into the in-memory map.
        LogUtil.debug(TAG, "Initializing ...");
        // Stored before activateApp, which records the first event.
        EventDatabase.getInstance(context).setAppKey(appKey);
        activateApp();
        String prevUserId = EventDatabase.getInstance(context).getUserId();
        // A stored id of null, or the literal string "null", counts as absent and leaves userId as
        // "".
        if (null != prevUserId && !"null".equals(prevUserId)) {
            this.userId = prevUserId;
            LogUtil.debug(TAG, "read userId from db: " + prevUserId);
        }
        //load super property
        JsonBuilder.parseJsonToMap(EventDatabase.getInstance(context).getSuperProperties(), this.superProperties);
        LogUtil.debug(TAG, "read SuperProperties from db: "
                + JsonBuilder.buildMapJson(this.superProperties));
    }

    /**
     * Open session
     */
    void openSession() {
        // Idempotent while a session is open. Otherwise it flushes any queued close event, then
        // records an open event with a new session id and a start time in seconds.
        LogUtil.debug(TAG, "Begin to open session");
        if (isSessionOpened()) {
            LogUtil.debug(TAG, "Session is already opened, abort");
            return;
        }

        EventDatabase db = EventDatabase.getInstance(context);
        // Above this database size no session is opened and a da_db_full warning is recorded
        // instead. The open flag is set only around that record and then restored to false, so
        // each later open attempt rechecks the size and records another warning.
        if (db.getDatabaseSize() > 500000L) {
            LogUtil.debug(TAG, "Database is over size, abort open");
            //send a warning
            this.setSessionOpened(true);
            recordEvent("ie", "da_db_full", 0, 0.0, 0.0, "", "", null, false);
            this.setSessionOpened(false);
            return;
        }

        // A close event queued by closeSession is moved into the events table before the new
        // session starts. If the insert fails, it is written back to the pending slot so a later
        // open can retry.
        String lastCloseSession = db.getLastCloseEventJson();
        if (lastCloseSession != null) {
            if (!db.insertEvent(lastCloseSession)) {
                LogUtil.debug(TAG, "Failed to save the queued close session event to db, restore it to queue");
                db.setLastCloseEventJson(lastCloseSession);
            }
            LogUtil.debug(TAG, "Queued close session event is saved to db");
        }

        // The start time, session number and open event are written in one transaction.
        // sessionOpened becomes true only after the transaction is marked successful, so if any
        // step throws, endTransaction runs in finally and the session stays closed.
        db.beginTransaction();
        try {
            // Read before being overwritten, so that duration is the gap between the previous
            // session's start and this one's, in seconds. Example: previous start 1000, now 1600
            // gives 600; with no earlier start stored (0) it stays 0.
            long lastOpenTime = db.getLastSessionStart();
            sessionStartTime = System.currentTimeMillis() / 1000L;
            db.setLastSessionStart(sessionStartTime);
            long sessionNum = db.incrementSessionNum();
            // A fresh upper-case UUID per session; every event recorded afterwards carries it
            // until the next open.
            sessionId = UUID.randomUUID().toString().toUpperCase();
            long duration = 0;
            if (lastOpenTime > 0) {
                duration = sessionStartTime - lastOpenTime;
            }
            // The open event always carries 0.0, 0.0; unlike recordEvent, no lastLocation fallback
            // applies here.
            double latitude = 0.0, longitude = 0.0;
            String openSessionJson = JsonBuilder.buildSessionStartJson(sessionId, userId,
                    sessionStartTime, sessionNum, duration, latitude, longitude);
            LogUtil.debug(TAG, "Open session event is generated as: \n"
                    + openSessionJson);
            db.insertEvent(openSessionJson);
            db.setTransactionSuccessful();
            setSessionOpened(true);
            LogUtil.debug(TAG, "Finish openning session");
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Resume session state. If the session is just closed, reopen it. If not,
     * open a new session and upload data when auto upload is on.
     */
    void resumeSession() {
        // Used when the app returns: a recent close is undone, otherwise a new session is opened.
        LogUtil.debug(TAG, "Begin to resume session");
        if (isSessionOpened()) {
            LogUtil.debug(TAG, "Session is already opened, abort");
            return;
        }
        // Reopen the same session if it was closed no more than 60 seconds ago,
        // otherwise open a new session.
        if (System.currentTimeMillis() / 1000L - sessionEndTime <= 60) {
            setSessionOpened(true);
            // Dropping the queued close event keeps the reopened session as one continuous session
            // in the stored data.
            EventDatabase.getInstance(context).setLastCloseEventJson(null);
            LogUtil.debug(TAG,
                    "Resume decides to reopen the session, queued closed session event is removed.");
        } else {
            LogUtil.debug(TAG, "Resume decides to open a new session");
            // openSession also flushes the queued close event of the old session before writing
            // the new open event.
            openSession();
            if (this.autoUpload) {
                upload();
            }
        }

    }

    /**
     * Close session
     */
    void closeSession() {
        // Does not insert the close event directly. It parks it in the database's single
        // last-close slot so resumeSession can cancel it and openSession can flush it.
        LogUtil.debug(TAG, "Begin to close session");
        if (!isSessionOpened()) {
            LogUtil.debug(TAG, "Session is not opened, abort");
            return;
        }

        // Also the reference time for resumeSession's 60-second reopen window.
        sessionEndTime = System.currentTimeMillis() / 1000L;
        double latitude = 0.0, longitude = 0.0;
        String closeSessionJson = JsonBuilder.buildSessionCloseJson(sessionId, sessionStartTime,
                sessionEndTime, userId, latitude, longitude);
        LogUtil.debug(TAG, "Close session event is generated as:\n"
                + closeSessionJson);

        // Only one close event is kept pending; storing a new one takes the place of whatever the
        // slot held.
        if (EventDatabase.getInstance(context).setLastCloseEventJson(
                closeSessionJson)) {
            LogUtil.debug(TAG, "Close session is queued to db");
            LogUtil.debug(TAG, "Finish closing session");
        } else {
            LogUtil.debug(TAG, "Failed to close session");
        }
        // Marks the session closed even if queuing the close event failed.
        setSessionOpened(false);
    }

    /**
     * Track event with type none (normal event)
     *
     * @param name  the name of the event
     * @param label the label of the event. It can be null to ignore the label
     * @param value the value of the event. It can be null to ignore the value
     */
    void trackEvent(String name, int duration, double latitude, double longitude, String label, String value, Map<String, String> attributes, boolean sessionRequired) {
        // Public-facing events use type "e", the only type that receives super properties in
        // recordEvent.
        recordEvent("e", name, duration, latitude, longitude, label, value, attributes, sessionRequired);
    }

    /**
     * Private method to track event
     *
     * @param eventType type of the event. It can be "e" or "ie"
     * @param name      the name of the event.
     * @param label     the label of the event. It can be null to ignore the label
     * @param value     the value of the event. It can be null to ignore the value
     */
    void recordEvent(String eventType, String name, int duration, double latitude, double longitude, String label, String value, Map<String, String> attributes, boolean sessionRequired) {

        // Only events flagged sessionRequired are dropped while no session is open; internal "ie"
        // events here all pass false.
        if (sessionRequired && !isSessionOpened()) {
            LogUtil.debug(TAG, "Session is not opened, abort");
            return;
        }

        // The timer is taken and removed under the lock whether or not it ends up being used, so a
        // caller-supplied duration also discards a pending timer.
        DATracker.EventTimer eventTimer = null;
        if (name != null) {
            synchronized (eventTimers) {
                eventTimer = eventTimers.get(name);
                eventTimers.remove(name);
            }
        }
        // Event start is wall-clock milliseconds, unlike the session times, which are in seconds.
        long start = System.currentTimeMillis();
        // The timer applies only when the caller passed duration 0; its duration is then narrowed
        // to int and its occur time replaces the start.
        if (duration == 0 && null != eventTimer) {
            duration = (int) eventTimer.getDuration();
            start = eventTimer.getOccurTime();
        }

        // fall back to the last known location when no position is given
        if (latitude == 0.0 && longitude == 0.0 && null != lastLocation) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // Attributes go into a fresh map first; for "e" events the super properties are merged in
        // afterwards under their lock, with a different merge flag from the attributes.
        HashMap<String, String> properties = new HashMap<String, String>();
        JsonBuilder.mergeMaps(attributes, properties, true);
        //merge superProperty
        if (eventType.equals("e")) {
            synchronized (superProperties) {
                JsonBuilder.mergeMaps(this.superProperties, properties, false);
            }
        }
        // sessionId is null until the first openSession; events recorded while no session is open
        // carry the id of the last opened session.
        String eventJson = JsonBuilder.buildEventJson(eventType, name, sessionId, start,
                duration, userId, latitude, longitude, label, value, properties);
        EventDatabase.getInstance(context).insertEvent(eventJson);
        LogUtil.debug(TAG, "Event is saved to db:\n" + eventJson);

        // Every recorded event re-evaluates the upload triggers.
        scheduleUpload();
    }

    void scheduleUpload() {
        // Two independent triggers, both possibly firing in one call: an immediate upload once the
        // stored count exceeds the bulk size, and a delayed MSG_UPLOAD at most once per flush
        // interval.
        long count = EventDatabase.getInstance(context).getEventCount();
        if (SdkConfig.getInstance().isFlushBulkSizeSet() &&
                count > SdkConfig.getInstance().getFlushBulkSize()) {
            upload();
        }
        if (SdkConfig.getInstance().isFlushIntervalSet()) {

            long interval = SdkConfig.getInstance().getFlushInterval();
            long currentTime = System.currentTimeMillis();
            // Example with interval 15000: an event at t=0 schedules an upload for 15000; events
            // at 5000 and 12000 return here; an event at 16000 schedules another.
            if (currentTime - lastScheduledUpload < interval) {
                return;
            }
            // The delayed upload runs on this thread via handleMessage, where upload()'s in-flight
            // check prevents overlap with an immediate upload.
            sendMessageDelayed(obtainMessage(MSG_UPLOAD), interval);
            lastScheduledUpload = currentTime;
            LogUtil.debug(TAG, String.format("call upload() after %d ms", interval));
        }
    }

    void upload() {
        LogUtil.debug(TAG, "Begin to upload");
        // At most one upload is in flight; the flag is cleared by MSG_DELETE_UPLOADED,
        // MSG_RESET_UPLOADING or a failure below.
        if (isUploading()) {
            LogUtil.debug(TAG, "Uploading is already in progress, abort");
            return;
        }

        // With wifi-only on, anything other than the exact string "wifi" from DeviceInfo cancels
        // this attempt; the events stay stored for a later one.
        if (this.sendOnWifi) {
            String networkType = DeviceInfo.getDeviceNetwork(context);
            if (!networkType.equals("wifi")) {
                LogUtil.debug(TAG, "Cancel uploading because wifi is not on, abort");
                return;
            }
        }

        EventDatabase db = EventDatabase.getInstance(context);
        // Nothing is sent, and the flag is not set, when no events are waiting.
        if (db.getUnuploadedEventCount() <= 0) {
            LogUtil.debug(TAG, "No marked for uploading events exists, abort");
            return;
        }

        // Setting the flag, bumping the upload number, inserting the head metrics row and tagging
        // events with its id form one transaction. On failure the flag is cleared and the
        // transaction ends in finally without being marked successful.
        db.beginTransaction();
        try {
            setUploading(true);
            // The incremented counter goes into the upload info JSON, together with the persisted
            // time and the current time in seconds.
            long uploadNum = db.incrementUploadNum();
            LogUtil.debug(TAG, "Upload number is increased to "
                    + Long.toString(uploadNum));
            String uploadInfoJson = JsonBuilder.buildUploadInfoJson(uploadNum,
                    db.getPersistedTime(), System.currentTimeMillis() / 1000L,
                    appKey, appVersion, channel, context);
            boolean success = true;
            long metrics_id = db.insertHeadMetrics(uploadInfoJson, uploadNum);
            // An id of -1 is treated as a failed insert, which skips the event tagging and
            // abandons the upload.
            if (metrics_id == -1) {
                LogUtil.debug(TAG, "Failed to save metrics to db");
                success = false;
            }
            LogUtil.debug(TAG, "Save metrics to db with metrics id: "
                    + Long.toString(metrics_id));

            if (success) {
                success = db.assignMetricsId(metrics_id);
                LogUtil.debug(TAG, "Mark events with metrics id "
                        + Long.toString(metrics_id));
            }

            if (success) {
                db.setTransactionSuccessful();
            } else {
                LogUtil.debug(TAG, "Failed to prepare uploading, rollback");
                setUploading(false);
                // Returning here still runs the finally block, so endTransaction closes the
                // unsuccessful transaction.
                return;
            }
        } finally {
            db.endTransaction();
        }

        // Read after the commit, so the payload reflects the tagged events and metrics just
        // written.
        String uploadJson = db.getAllMetricsJson();
        LogUtil.debug(TAG, "Generate json string for uploading:\n" + uploadJson);
        // Handing off to the worker thread leaves uploading true. Handler.sendMessage returns
        // false when the target looper is exiting, and then the flag is cleared so later uploads
        // are not blocked.
        if (uploadHandler.sendMessage(uploadHandler.obtainMessage(UploadHandler.MSG_UPLOAD,
                new Pair<String, String>(uploadJson, uploadURL)))) {
            LogUtil.debug(TAG, "Finish preparing, launch real uploading ...");
        } else {
            LogUtil.debug(TAG, "Failed to launch real uploading, abort");
            setUploading(false);
        }
    }

    /**
     * Get application key.
     *
     * @return the app key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Is session opened or not
     *
     * @return the boolean value indicating session open or not
     */
    boolean isSessionOpened() {
        return sessionOpened;
    }

    /**
     * Sets session open state.
     *
     * @param opened the open state of the session
     */
    void setSessionOpened(boolean opened) {
        this.sessionOpened = opened;
    }

    /**
     * Is uploading in progress or not.
     *
     * @return the boolean value indicating uploading in progress or not
     */
    boolean isUploading() {
        return this.uploading;
    }

    /**
     * Set uploading in progress or not.
     */
    void setUploading(boolean uploadingState) {
        this.uploading = uploadingState;
    }

    /**
     * Sets the seconds timestamp that resumeSession compares against for its 60-second reopen
     * window.
     */
    void setSessionEndTime(long endTime) {
        this.sessionEndTime = endTime;
    }

    /**
     * Generate activation json string and launch a upload handler to send the uploading message.
     */
    void activate() {
        // Sends activation data to the upload handler until the database flag is set by
        // MSG_MARK_ACTIVATED; every call made before that flag is set sends again.
        if (EventDatabase.getInstance(context).isActivated()) {
            LogUtil.debug(TAG, "This App has already been activated, abort");
            return;
        }

        String campaignInfo = JsonBuilder.buildActivationJson(context, appKey, appVersion, channel);
        LogUtil.debug(TAG, "Generate campaign info as " + campaignInfo);
        // A null or empty activation JSON cancels sending; the app is not marked, so a later call
        // tries again.
        if (campaignInfo == null || campaignInfo.length() == 0) {
            LogUtil.debug(TAG, "Campaign info is invalid, abort");
            return;
        }
        if (uploadHandler.sendMessage(uploadHandler.obtainMessage(UploadHandler.MSG_ACTIVATE,
                campaignInfo))) {
            LogUtil.debug(TAG, "Sending activation message ...");
        } else {
            LogUtil.debug(TAG, "Failed to start sending activation message");
        }

    }


    void activateApp() {
        // A separate, local activation: the activation fields are recorded once as attributes of a
        // da_activate event, then the app_activated flag is set. It is called from initialize, so
        // the event appears on the first run only.
        if (EventDatabase.getInstance(context).isAppActivated()) {
            LogUtil.debug(TAG, "This App has already been app_activated, abort");
            return;
        }

        String activateInfo = JsonBuilder.buildActivationJson(context, appKey, appVersion, channel);
        LogUtil.debug(TAG, "Generate app activation info as " + activateInfo);
        // Invalid info returns before the flag is set, so the next initialize tries again.
        if (activateInfo == null || activateInfo.length() == 0) {
            LogUtil.debug(TAG, "app activation info is invalid, abort");
            return;
        }
        Map<String, String> activeMap = new HashMap<String, String>();
        JsonBuilder.parseJsonToMap(activateInfo, activeMap);
        recordEvent("ie", "da_activate", 0, 0.0, 0.0, "", "", activeMap, false);
        EventDatabase.getInstance(context).setAppActivated();
        LogUtil.debug(TAG, "Mark app as app_activated");
    }

    public String getUserId() {
        return this.userId;
    }

    void login(String userId) {
        // The old id is captured before it is overwritten, to detect a change of user.
        String oldUserId = this.userId;
        // A null or empty id is stored as "", which matches the logged-out state.
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        }
        this.userId = userId;
        EventDatabase.getInstance(context).setUserId(userId);
        // Recorded after the assignment, so the login event carries the new id.
        recordEvent("ie", "da_u_login", 0, 0.0, 0.0, "", "", null, false);
        // Example: "" to "u1" records da_u_signup with oldUserId "" and newUserId "u1"; logging in
        // again as "u1" records only da_u_login.
        if (!oldUserId.equals(userId))
        {
            Map<String, String> signUpMap = new HashMap<String, String>();
            signUpMap.put("oldUserId", oldUserId);
            signUpMap.put("newUserId", userId);
            recordEvent("ie", "da_u_signup", 0, 0.0, 0.0, "", "", signUpMap, false);
        }
    }

    void logout() {
        // Recorded before userId is cleared, so the logout event still carries the departing id.
        recordEvent("ie", "da_u_logout", 0, 0.0, 0.0, "", "", null, false);
        this.userId = "";
        EventDatabase.getInstance(context).setUserId(this.userId);
    }

    /**
     * Begin, end and fail mission events are internal, session-independent events whose attributes
     * carry the mission id; failure also adds the reason.
     */
    void beginMission(String missionId) {
        Map<String, String> missionMap = new HashMap<String, String>();
        missionMap.put("missionId", missionId);
        recordEvent("ie", "da_s_mission", 0, 0.0, 0.0, "", "", missionMap, false);
    }

    void endMission(String missionId) {
        Map<String, String> missionMap = new HashMap<String, String>();
        missionMap.put("missionId", missionId);
        recordEvent("ie", "da_c_mission", 0, 0.0, 0.0, "", "", missionMap, false);
    }

    void failMission(String missionId, String failedReason) {
        Map<String, String> failMissionMap = new HashMap<String, String>();
        failMissionMap.put("missionId", missionId);
        failMissionMap.put("reason", failedReason);
        recordEvent("ie", "da_f_mission", 0, 0.0, 0.0, "", "", failMissionMap, false);
    }

    /**
     * The Boolean is unboxed on assignment, so null throws.
     */
    void setSendOnWifi(Boolean flag) {
        this.sendOnWifi = flag;
    }

    void setAutoUpload(Boolean flag) {
        this.autoUpload = flag;
    }

    /**
     * Replaces any pending timer under the same name; recordEvent later consumes it for an event
     * of that name.
     */
    public void trackTimer(String eventName, TimeUnit timeUnit) {
        synchronized (eventTimers) {
            eventTimers.put(eventName, new DATracker.EventTimer(timeUnit));
            LogUtil.debug(TAG, String.format("trackTimer is called fot event with id = %s.", eventName));
        }
    }

    public void clearTimers() {
        synchronized (eventTimers) {
            eventTimers.clear();
            LogUtil.debug(TAG, "all TrackTimers are cleared.");
        }
    }

    /**
     * Returns the live map. The lock covers only the return, so a caller that iterates it must
     * synchronize on the map itself.
     */
    public Map<String, DATracker.EventTimer> getEventTimers() {
        synchronized (eventTimers) {
            return eventTimers;
        }
    }

    /**
     * Adds the time since each timer's start to its accumulated total, then restarts it at now.
     * Example: accumulated 2000, start 10000, now 13000 gives 5000.
     */
    protected void onAppEnterBackground() {
        synchronized (eventTimers) {
            try {
                for (Map.Entry<String, DATracker.EventTimer> entry : eventTimers.entrySet()) {
                    if ((entry == null) || (entry.getValue() == null)) {
                        continue;
                    }
                    long duration = entry.getValue().getEventAccumulatedDuration() + System.currentTimeMillis() - entry.getValue().getStartTime();
                    entry.getValue().setEventAccumulatedDuration(duration);
                    entry.getValue().setStartTime(System.currentTimeMillis());
                    LogUtil.debug(TAG, String.format("EventTimer: eventId = %s, eventAccumulatedDuration = %d", entry.getKey(), duration));
                }
            } catch (Exception e) {
                LogUtil.debug(this.getClass().getSimpleName(), "appEnterBackground error:" + e.getMessage());
            }
        }
        // Location listening is tied to foreground state only in debug mode.
        if (SdkConfig.getInstance().isDebugMode()) {
            stopLocationUpdates();
        }

        // With auto upload on, going to the background always attempts an upload.
        if (this.autoUpload) {
            upload();
        }
    }

    /**
     * Restarting each timer at now leaves the time spent in the background out of the next
     * accumulation. Example: backgrounded at 13000 and active at 20000 sets the start to 20000, so
     * those 7000 ms are not added.
     */
    protected void onAppBecomeActive() {
        synchronized (eventTimers) {
            try {
                for (Map.Entry<String, DATracker.EventTimer> entry : eventTimers.entrySet()) {
                    if ((entry == null) || (entry.getValue() == null)) {
                        continue;
                    }
                    entry.getValue().setStartTime(System.currentTimeMillis());
                }
            } catch (Exception e) {
                LogUtil.debug(this.getClass().getSimpleName(), "appBecomeActive error:" + e.getMessage());
            }
        }
        if (SdkConfig.getInstance().isDebugMode()) {
            startLocationUpdates();
        }
    }

    /**
     * Overwrites existing keys and ignores a null map. A null key or value is stored as the string
     * "null". The whole map is persisted as JSON after each call, so initialize can restore it.
     */
    public void registerSuperProperties(Map<String, String> superProperties) {

        synchronized (this.superProperties) {
            if (superProperties != null) {
                for (String key : superProperties.keySet()) {
                    if (key == null) {
                        key = "null";
                    }
                    String val = superProperties.get(key);
                    if (val == null) {
                        val = "null";
                    }
                    this.superProperties.put(key, val);
                }
                String json = JsonBuilder.buildMapJson(this.superProperties);
                EventDatabase.getInstance(context).setSuperProperties(json);
                LogUtil.debug(TAG, "SuperProperties are registered: " + json);
            }
        }
    }

    /**
     * Only keys not already present are added; existing values win. The map is persisted even if
     * nothing changed.
     */
    public void registerSuperPropertiesOnce(Map<String, String> superProperties) {
        synchronized (this.superProperties) {
            if (superProperties != null) {
                for (String key : superProperties.keySet()) {
                    if (key == null) {
                        key = "null";
                    }
                    String val = superProperties.get(key);
                    if (this.superProperties.containsKey(key)) {
                        continue;
                    } else {
                        if (val == null) {
                            val = "null";
                        }
                        this.superProperties.put(key, val);
                    }
                }
                String json = JsonBuilder.buildMapJson(this.superProperties);
                EventDatabase.getInstance(context).setSuperProperties(json);
                LogUtil.debug(TAG, "SuperProperties are registered Once: " + json);
            }
        }
    }

    /**
     * Persists only when the key was present; an unknown key leaves the database untouched.
     */
    public void unregisterSuperProperty(String key) {
        synchronized (this.superProperties) {
            if (this.superProperties.containsKey(key)) {
                this.superProperties.remove(key);
                String json = JsonBuilder.buildMapJson(this.superProperties);
                EventDatabase.getInstance(context).setSuperProperties(json);
                LogUtil.debug(TAG, String.format("%s in SuperProperties is unregistered: %s ", key, json));
            }
        }
    }

    /**
     * Persists "{}", so the next initialize loads an empty map.
     */
    public void clearSuperProperties() {
        synchronized (this.superProperties) {
            this.superProperties.clear();
            EventDatabase.getInstance(context).setSuperProperties("{}");
            LogUtil.debug(TAG, "SuperProperties are cleared: {}");
        }
    }

    /**
     * Returns the live map, not a copy; changes made through it bypass persistence.
     */
    public Map<String, String> getSuperProperties() {
        synchronized (this.superProperties) {
            LogUtil.debug(TAG, "Current SuperProperties are " + JsonBuilder.buildMapJson(this.superProperties));
            return this.superProperties;
        }
    }

    /**
     * Needs either coarse or fine permission. GPS is preferred, with updates every 15 s or 10 m;
     * the network provider is also registered, at 1 s or 10 m, when GPS gave no last known fix, so
     * both may end up listening.
     */
    public void startLocationUpdates() {
        //only when location permission is set
        int permissionCoarse = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                context.getPackageName());
        int permissionFine = context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                context.getPackageName());
        if (permissionCoarse != PackageManager.PERMISSION_GRANTED
                && permissionFine != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // This local shadows the field; the field is overwritten at the end only with a non-null
        // fix.
        Location lastLocation = null ;
        String locProvider = null ;
        // getProviders(true) lists only enabled providers, so a disabled GPS falls through to the
        // network check.
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.GPS_PROVIDER))
        {
            locProvider = LocationManager.GPS_PROVIDER;
            lastLocation = locationManager.getLastKnownLocation(locProvider);
            //15s or 10m
            locationManager.requestLocationUpdates(locProvider, 15*1000, 10, locationListener);
            LogUtil.debug(TAG, "Location service is provided by gps");
        }
        if (lastLocation == null && providers.contains(LocationManager.NETWORK_PROVIDER))
        {
            locProvider = LocationManager.NETWORK_PROVIDER;
            lastLocation = locationManager.getLastKnownLocation(locProvider);
            locationManager.requestLocationUpdates(locProvider, 1000, 10, locationListener);
            LogUtil.debug(TAG, "Location service is provided by network");
        }
        //keep the previous location if no location is known
        if(lastLocation != null){
            this.lastLocation = lastLocation;
        }
    }

    /**
     * Repeats the permission check before unregistering, then nulls the manager so another call
     * returns early.
     */
    public void stopLocationUpdates() {
        int permissionCoarse = context.getPackageManager()
                .checkPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        context.getPackageName());
        int permissionFine = context.getPackageManager().checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                context.getPackageName());
        if (permissionCoarse != PackageManager.PERMISSION_GRANTED
                && permissionFine != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager == null) {
            return;
        }
        locationManager.removeUpdates(locationListener);
        locationManager = null ;
        LogUtil.debug(TAG, "Location service is stopped.");
    }

    /**
     * Builds the profile JSON from the map and adds "$type", which replaces any "$type" key the
     * caller supplied.
     */
    void sendProfile(Map<String, String> properties, String type) throws JSONException {
        JSONObject metric = new JSONObject(properties);
        metric.put("$type", type);
        sendUserProfile(metric);
    }

    void sendProfileProperty(String property, String value, String type) throws JSONException {
        JSONObject metrics = new JSONObject();
        metrics.put("$type", type);
        metrics.put(property, value);
        sendUserProfile(metrics);
    }

    /**
     * Unsetting is encoded as the property with an empty string value.
     */
    void unsetProfile(String property) throws JSONException {
        JSONObject metrics = new JSONObject();
        metrics.put("$type", "profile_unset");
        metrics.put(property, "");
        sendUserProfile(metrics);
    }

    void deleteProfile() throws JSONException {
        JSONObject metrics = new JSONObject();
        metrics.put("$type", "profile_delete");
        sendUserProfile(metrics);
    }

    /**
     * Every profile operation becomes an internal da_user_profile event with the JSON string under
     * "$userProfile". It is recorded without a session requirement and without super properties.
     */
    private void sendUserProfile(JSONObject metric) throws JSONException {
        Map<String, String> propertyMap = new HashMap<String, String>();
        propertyMap.put("$userProfile", metric.toString());
        recordEvent("ie", "da_user_profile", 0, 0.0, 0.0, "", "", propertyMap, false);
    }

    /**
     * Adds the amount and the current time in milliseconds to the caller's properties as "$amount"
     * and "$time".
     */
    public void sendCharges(double amount, Map<String, String> properties) throws JSONException {
        JSONObject metrics = new JSONObject(properties);
        metrics.put("$type", "profile_charges");
        metrics.put("$amount", amount);
        metrics.put("$time", System.currentTimeMillis());
        sendUserProfile(metrics);
    }

    public void clearCharges() throws JSONException {
        JSONObject metrics = new JSONObject();
        metrics.put("$type", "profile_charges_clear");
        sendUserProfile(metrics);
    }

    /**
     * Mutates the caller's JSONObject by adding "$type" before it is sent.
     */
    void updateProfileCommon(JSONObject properties) throws JSONException {
        properties.put("$type", "profile_common");
        LogUtil.debug(TAG, "ProfileSuperProperties are updated: " + properties.toString());
        sendUserProfile(properties);
    }
}
