/*
 * Shares one live service through static fields. onCreate publishes the instance, the context and
 * two main-looper handlers, and the static helpers and PeriodicCheckTask read these, so onCreate
 * must run first. Fixes reach onFix and are posted as a ProcessTask; reportFix records the point
 * and posts a HandleFixTask that sends its record. Replies to both location and record requests
 * arrive at onResult, which sets utcReturned. checkConnection reads utcReturned to decide whether
 * to resend the last point with a longer timeout.
 */
package za.co.obvedor.geolytic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obvedor.mobile.tracb.android.support.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

import za.co.obvedor.geolytic.config.Config;
import za.co.obvedor.geolytic.model.GeoPoint;
import za.co.obvedor.geolytic.model.LocationFix;
import za.co.obvedor.geolytic.tracking.FixCallback;
import za.co.obvedor.geolytic.tracking.LocationTracker;
import za.co.obvedor.geolytic.util.GeoUtils;
import za.co.obvedor.geolytic.util.HttpRequest;
import za.co.obvedor.geolytic.util.Logger;
import za.co.obvedor.geolytic.util.Result;
import za.co.obvedor.geolytic.util.ResultCallback;
import za.co.obvedor.geolytic.util.device.DeviceInfo;

/**
 * Runs tracking sessions: each start posts a LocationSessionTask, fixes from the tracker are sent
 * to the geolytics server as record lines, and the server's time reply ends the session's wait.
 */
public class TrackingService extends Service implements FixCallback, ResultCallback {

    /**
     * Static, so it outlives any single service instance, and getEndPoint reads it rather than
     * lastFix.
     */
    static TrackingSession session = new TrackingSession();
    static Context appContext;
    static Handler scheduler;
    private static TrackingService instance = null;
    /**
     * Only the newest check task is tracked; scheduleCheck replaces it each time.
     */
    private static PeriodicCheckTask checkTask = null;

    Handler handler;
    SessionTimer sessionTimer;
    LocationTracker tracker;
    GeoPoint lastFix;
    private GeoPoint startPoint;
    String sessionId;
    int attempts;
    int timeout;
    long deadline;
    /**
     * Volatile, so a write from whichever thread delivers onResult is seen by checkConnection on
     * the main thread.
     */
    volatile boolean utcReturned = false;

    public static TrackingService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        AppConfig.getInstance().setContext(appContext);
        handler = new Handler(Looper.getMainLooper());
        // A second main-looper handler, which onDestroy clears separately from handler.
        scheduler = new Handler(Looper.getMainLooper());
        sessionTimer = new SessionTimer(this, Config.maxTimeout, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startPoint is cleared so the first fix of this start becomes the new start point, and
        // utcReturned is cleared so checkConnection waits for a fresh reply.
        session.setActive(true);
        startPoint = null;
        utcReturned = false;
        handler.post(new LocationSessionTask(this));
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service then calls onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        session.setActive(false);
        if (tracker != null) {
            tracker.stop();
        }
        sessionTimer.cancel();
        // Passing null removes every pending task and message, including queued session and check
        // tasks, so none of them runs against a destroyed service.
        handler.removeCallbacksAndMessages(null);
        scheduler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    GeoPoint getLastPoint() {
        return lastFix;
    }

    GeoPoint getStartPoint() {
        return startPoint;
    }

    GeoPoint getEndPoint() {
        return session.getLastFix();
    }

    /**
     * The session's first point is its start point, its latest the end point.
     */
    static void setCurrentLocation(TrackingService service, GeoPoint point) {
        service.lastFix = point;
        // Only the first point since onStartCommand becomes the start point; each later point just
        // updates lastFix and the shared session.
        if (service.startPoint == null) {
            service.startPoint = point;
        }
        session.setLastFix(point);
    }

    /**
     * Sends the point with the device time; the reply comes to onResult.
     */
    static void sendLocation(TrackingService service, GeoPoint point) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("latitude", String.valueOf(point.getLatitude()));
        params.put("longitude", String.valueOf(point.getLongitude()));
        params.put("device_time", GeoUtils.formatTime(System.currentTimeMillis()));
        new HttpRequest(service, appContext, PreferenceStore.getGeolyticsServerUrl(appContext), params, 0, 0).start();
    }

    /**
     * A reply holding the server time and its UTC offset is stored, and the session has its
     * answer.
     */
    @Override
    public void onResult(Result result) {
        // Only a successful reply that parses as JSON and has both serverTime and utcOffset sets
        // utcReturned; anything else leaves checkConnection resending.
        if (result.isSuccess()) {
            try {
                JSONObject reply = new JSONObject((String) result.getData());
                GeoUtils.storeUtcOffset(reply.getString("serverTime"), reply.getString("utcOffset"), appContext);
                utcReturned = true;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        } else {
            Logger.info("TrackingService", "No reply for " + result.getMessage());
        }
    }

    /** The default timeout for each attempt so far plus one, at most Config.maxTimeout. */
    int computeTimeout() {
        // For example, with a default of 10 s and a maximum of 30 s: attempts 0 gives 10 s, 1
        // gives 20 s, and 3 or more gives 30 s.
        return Math.min(Config.getDefaultTimeout() * (attempts + 1), Config.maxTimeout);
    }

    long computeDeadline() {
        return System.currentTimeMillis() + timeout;
    }

    /**
     * Past the deadline without a reply, the last point is sent again with a longer timeout.
     */
    void checkConnection() {
        // Does nothing before the deadline or once a reply has been stored. attempts rises before
        // computeTimeout is called, so the first resend waits twice the default.
        if (!utcReturned && System.currentTimeMillis() > deadline) {
            attempts++;
            timeout = computeTimeout();
            deadline = computeDeadline();
            Logger.info("TrackingService", "No reply yet, attempt " + attempts);
            // With no fix yet nothing is sent, but the attempt count and the deadline still
            // advance.
            if (lastFix != null) {
                sendLocation(this, lastFix);
            }
        }
    }

    /** Keeps fixes coming for the session. */
    void scheduleSession() {
        // The tracker is built once and reused by every later session of this instance.
        if (tracker == null) {
            tracker = new LocationTracker(appContext, this, 0x7D1);
        }
        tracker.startWithTimeout(timeout);
    }

    static void scheduleCheck(Handler scheduler, Context context) {
        // The previous check is removed from both handlers before the new one is queued. This
        // needs instance to be set, so onCreate must have run.
        if (checkTask != null) {
            scheduler.removeCallbacks(checkTask);
            instance.handler.removeCallbacks(checkTask);
        }
        checkTask = new PeriodicCheckTask(instance);
        scheduler.postDelayed(checkTask, Config.getDefaultTimeout());
    }

    @Override
    public void onFix(LocationFix fix, int fixId) {
        // Posting to the main-looper handler moves fix handling off the tracker's calling thread;
        // fixId is not used.
        handler.post(new ProcessTask(this, fix));
    }

    static void reportFix(TrackingService service, LocationFix fix) {
        setCurrentLocation(service, fix.getPoint());
        // The tag is the session id at the time of reportFix, so a later session id change does
        // not relabel fixes already queued.
        service.handler.post(new HandleFixTask(service, fix, service.sessionId));
    }

    /** Sends the fix's record line, tagged with tag. */
    void handleFix(LocationFix fix, String tag) {
        // The third flag is true for any positive speed, so a stationary fix is sent with it
        // false.
        String record = fix.toRecord(new DeviceInfo(appContext), telephony().getNetworkOperator(), tag,
                fix.getSpeed() > 0, false);
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("record", record);
        HttpRequest request = new HttpRequest(this, appContext, PreferenceStore.getGeolyticsServerUrl(appContext), params, 0, 0);
        request.setTag(tag);
        request.start();
    }

    @Override
    public void onTimeout(boolean isTimeout) {
        Logger.info("TrackingService", "No fix before the tracker's timeout");
    }

    @Override
    public void onStatusChanged(int status) {
        Logger.debug("TrackingService", "Provider status " + status);
    }

    public String getSimCountryIso() {
        return telephony().getSimCountryIso();
    }

    public String getSimSerial() {
        return telephony().getSimSerialNumber();
    }

    /** Not getDeviceId: Context has that name for its virtual device id. */
    public String getTelephonyDeviceId() {
        return telephony().getDeviceId();
    }

    /**
     * Reads appContext, which stays null until the first onCreate.
     */
    private TelephonyManager telephony() {
        return (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
