package com.welvavex.unity.location;

import android.util.Log;
import com.esri.core.geometry.Geometry;
import com.welvavex.common.Platform;
import com.welvavex.common.location.PositioningConfigUtils;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/** Central location broadcast, usable across many activities and the service
 */
public abstract class BaseGlobalLocationListener<P extends BasePositionMetaData> implements BaseTPSDKManager.OnPositionChangedListener<P> {
    // time units are generally in milliseconds in Android unless explicitly stated in the variable name as nanos
    protected static final long FG_MIN_UPDATE_TIME_MILLIS = 1 * 1000; // foreground: every second
    public static final long BG_MIN_UPDATE_TIME_MILLIS = 30 * 1000;   // background mode: update after 30 seconds (default)
    private static final long FG_STALE_LOCATION_TIMEOUT_MILLIS = 5 * 1000; // update expires after 5 seconds in foreground mode
    private static final long BG_STALE_LOCATION_TIMEOUT_MILLIS = 5 * 60 * 1000; // update expires after 5 minutes in background mode

    private static final long FG_MAX_STALE_LOCATION_TIMEOUT_MILLIS = 20 * 1000; // foreground accuracy > 10 meters: 20 seconds
    private static final long BG_MAX_STALE_LOCATION_TIMEOUT_MILLIS = 20 * 60 * 1000; // background accuracy > 10 meters: 20 minutes
    public static final long DEFAULT_LOCATION_SHUTDOWN_TIMEOUT_SECONDS = 5 * 60; // stop location listener after five minutes in background

    private static final long MAGNETIC_DECLINATION_TIMEOUT_MILLIS = 30 * 60 * 1000; // 30 minutes
    private static final long GEOID_SEPARATION_TIMEOUT_MILLIS = 60 * 1000; // 1 minute

    protected static final long INTERNAL_GPS_FALLBACK_TIMEOUT_NANOS = 30000000000L; // 30 seconds

    /** The System.nanoTime() value at which the last position update was received. */
    protected long lastPositionTimeNanos = 0;

    protected static BaseGlobalLocationListener instance = null;

    /** Broadcast when the location has changed */
    public static final String BROADCAST_ACTION = "com.welvavex.unity.location.broadcast";

    private P latestPositionMetaData = null;

    // magnetic declination uses relatively heavyweight model based on world magnetic model
    // & complex trig which makes it expensive; we use a longer timeout
    // also note that caching this value gives us a little bit of extra stability
    // so we don't get "jumps" in the displayed bearing while the algorithm calculates a new value
    private float magneticDeclinationDegrees = 0.0f;
    /**
     * 0 means the declination has not been computed for the current position stream yet.
     */
    private long magneticDeclinationTimestamp = 0;

    // cache the geoid separation in the same way as magnetic declination
    protected double geoidSeparation = Double.NaN;
    private long geoidSeparationTimestamp = 0;
    
    protected boolean foregroundMode = false;
    protected boolean destroyed = false;
    protected String statusText;
    /**
     * HashSet ignores duplicate registrations, and callbacks are notified in no fixed order.
     */
    protected final Set<LocationCallback<P>> callbacks = new HashSet<LocationCallback<P>>();
    protected final Set<HeadingCallback> headingCallbacks = new HashSet<HeadingCallback>();

    /**
     * One per instance, and cancelled for good in destroyInstance.
     */
    private final Timer locationInvalidateTimer = new Timer("LocationInvalidateTimer");
    private TimerTask locationInvalidateTask = null;
    /**
     * Static and never cancelled, so it can schedule shutdowns across successive instances.
     */
    private static final Timer locationShutdownTimer = new Timer("LocationShutdownTimer");

    private static TimerTask locationShutdownTask = null;

    /**
     * Nanosecond reference for the most recently scheduled stale timer. It is 0 before the first
     * one.
     */
    private long staleStartTimeNanos;

    //ArrayList needs to be used instead of a List so that current points can be serialized and be
    // used as stored points, which must be Serializable
    private final ArrayList<P> capturedPoints = new ArrayList<P>();

    /**
     * Classes that want to receive the newly acquired geometry should implement GPSStreamListener and add it using the addListener(GPSStreamListener) method.
     */
    private final Set<GPSStreamListener<P>> gpsStreamListeners = new LinkedHashSet<GPSStreamListener<P>>();
    private TimerTask gpsCaptureTimerTask = null;
    private String streamingColumnName = null; //null if not editing a minigeometry
    private Timer gpsCaptureTimer = null;
    private static final int STREAM_CAPTURE_POINT_INTERVAL_MILLIS = 1000; //1000 milliseconds = 1 second

    private static Factory factory;

    protected BaseGlobalLocationListener() throws SecurityException {
    }

    protected void postInit() {
        boolean gpsEnabled = isGpsEnabled();
        // Callbacks registered before the first position receive this text.
        statusText = gpsEnabled ? Platform.getInstance().getString(R.string.status_gps_loading) : Platform.getInstance().getString(R.string.status_location_disabled);
    }

    /**
     * Stops updates for the given positioning config and requests them again if callbacks are registered.
     * @param positioningConfig
     */
    public void reset(PositioningConfig positioningConfig) {
        // Callbacks are kept, so updates restart only when someone is still listening.
        stopUpdates(positioningConfig);
        if (!callbacks.isEmpty()) {
            requestUpdates();
        }
    }

    /**
     *
     * @param positioningConfig  may be null, in which case internal updates are stopped
     */
    public void stopUpdates(PositioningConfig positioningConfig){
        // After destroy, updates are neither stopped nor requested again.
        if ( destroyed ) {
            return;
        }
        // The TPSDK and TMM paths stop internal heading updates, because requestUpdates starts
        // heading-only internal updates whenever the internal GPS is not required.
        if ( positioningConfig != null && positioningConfig.isTpsdkPositioningConfig() ) {
            LogUtils.i(">>>>>> positioningConfig is of type 'tpsdk' - stopping tpsdk updates");
            stopTpsdkUpdates();
            stopInternalHeadingUpdates();
        } else if ( positioningConfig != null && positioningConfig.isTMMPositioningConfig() ) {
            LogUtils.i(">>>>>> positioningConfig is of type 'tmm' - stopping tmm updates");
            stopTMMUpdates();
            stopInternalHeadingUpdates();
        } else if ( positioningConfig != null ) {
            LogUtils.i(">>>>>> positioningConfig is of type 'internal' - stopping internal updates");
            stopInternalUpdates();
        } else {
            LogUtils.i(">>>>>> positioningConfig is null - stopping internal updates");
            stopInternalUpdates();
        }
    }

    protected synchronized void requestUpdates() {
        if( destroyed ) {
            return;
        }

        PositioningConfig positioningConfig = PositioningConfigUtils.getInstance().getPositioningConfig();

        boolean internalGPSRequired = true; // only require the internal GPS module if we absolutely need it
        // The return value is true only when the TPSDK falls back to the internal GPS. In that
        // case internal updates are requested as well.
        if ( positioningConfig != null && positioningConfig.isTpsdkPositioningConfig() ) { // enable internal GPS only if the TPSDK falls back to it
            internalGPSRequired = requestTpsdkUpdates();
        } else if ( positioningConfig != null && positioningConfig.isTMMPositioningConfig() ) {
            // no internal GPS if we are ONLY reading from TMM
            internalGPSRequired = false;
            requestTMMUpdates();
        }
        
        if (internalGPSRequired) {
            PositioningConfigUtils.getInstance().verifyPositioningConfiguration();
            requestInternalUpdates();
        } else {
            // Positions come from an external source, but heading still comes from the internal
            // sensors.
            requestInternalHeadingUpdates();
        }
    }

    protected boolean requestTpsdkUpdates() {
        BaseTPSDKManager.getInstance().addPositionChangedListener(this);
        // A connection is attempted only when the TPSDK is not already connected.
        if (!BaseTPSDKManager.getInstance().isConnected()) {
            BaseTPSDKManager.getInstance().connectLastDevice();
        }
        return(BaseTPSDKManager.getInstance().isFallbackToInternalGPS());
    }

    protected void stopTpsdkUpdates() {
        BaseTPSDKManager.getInstance().removePositionChangedListener(this);
        BaseTPSDKManager.getInstance().beginDisconnect();
    }

    protected abstract void requestTMMUpdates();

    protected abstract void stopTMMUpdates();

    protected abstract void requestInternalUpdates();

    protected abstract void stopInternalUpdates();

    protected abstract void requestInternalHeadingUpdates();

    protected abstract void stopInternalHeadingUpdates();

    public static BaseGlobalLocationListener getInstance(boolean startIfNotRunning) {
        if (instance == null && startIfNotRunning) {
            // setFactory must have been called first, otherwise factory is null and this throws
            // NullPointerException.
            instance = factory.create();
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.destroyInstance();
            instance = null;
        }
        
        cancelShutdownTimer();
    }

    protected synchronized void destroyInstance() {
        // Set first, so the synchronized entry points that check it become no-ops from here on.
        destroyed = true;
        BaseTPSDKManager.getInstance().removePositionChangedListener(this);
        BaseTPSDKManager.getInstance().beginDisconnect();
        callbacks.clear();
        headingCallbacks.clear();

        if (gpsCaptureTimerTask != null){
            gpsCaptureTimerTask.cancel();
            gpsCaptureTimerTask = null;
        }
        if (gpsCaptureTimer != null) {
            gpsCaptureTimer.cancel();
            gpsCaptureTimer.purge();
            gpsCaptureTimer = null;
        }

        streamingColumnName = null;

        // A cancelled Timer cannot be reused, so any later stale-timer scheduling throws
        // IllegalStateException. scheduleStaleLocationTimer catches and ignores it.
        locationInvalidateTimer.cancel();
    }

    public synchronized void registerCallback(LocationCallback<P> callback) {
        if (destroyed) {
            return;
        }

        if (!foregroundMode) {
            LogUtils.i("Switching GPS listener to foreground mode");
            foregroundMode = true;
            // This is still 0 until the first stale timer has been scheduled. With no timer yet,
            // there is nothing to shorten.
            if (staleStartTimeNanos > 0) {
                long nanosElapsed = System.nanoTime() - staleStartTimeNanos;
                long elapsedTime = nanosElapsed / (1000 * 1000); // nanos to milliseconds
                // The check fires once more than 3000 ms of the 5000 ms foreground timeout have
                // passed. For example, a timer started 1200 ms ago is rescheduled for the
                // remaining 3800 ms, while one started 3500 ms ago invalidates at once.
                if ((elapsedTime + 2000) > FG_STALE_LOCATION_TIMEOUT_MILLIS) {
                    // less than two seconds until timeout - invalidateLocation immediately
                    invalidateLocation();
                } else {
                    // update stale location timer since the one now in effect is much too long
                    scheduleStaleLocationTimer(FG_STALE_LOCATION_TIMEOUT_MILLIS - elapsedTime);
                }
            }
            // Updates are re-requested so the foreground rate takes effect.
            requestUpdates();
        }

        callbacks.add(callback);
        // A new callback immediately gets the current position, which may be null, and the current
        // status text.
        callback.onLocationChanged(latestPositionMetaData);
        callback.onStatusTextChanged(statusText);
    }

    public synchronized void unregisterCallback(LocationCallback callback) {
        // Removal happens before the destroyed check, so callbacks can still be unregistered after
        // destroy.
        callbacks.remove(callback);
        if (destroyed) {
            return;
        }
        // Removing the last callback drops to background mode. requestUpdates then re-requests
        // updates with the background settings.
        if (callbacks.isEmpty() && foregroundMode) {
            LogUtils.i("Switching GPS listener to background mode");
            foregroundMode = false;
            requestUpdates();
        }
    }

    /**
     * Registers a HeadingCallback to the listener.
     * @param headingCallback The callback to register
     */
    public synchronized void registerHeadingCallback(HeadingCallback headingCallback) {
        if (destroyed) {
            return;
        }
        headingCallbacks.add(headingCallback);
    }

    public synchronized void unregisterHeadingCallback(HeadingCallback callback) {
        headingCallbacks.remove(callback);
    }

    @Override
    public synchronized void onPositionChanged(P positionMetaData) {
        // record the nano time of the current location update
        // (synchronized so the time value stays paired with the position meta data passed to updatePosition)
        lastPositionTimeNanos = System.nanoTime();
        performRtkRtXWetZoneChecks(positionMetaData);
        updatePosition(positionMetaData);
    }

    /**
     * Shows a one-time error dialog when the RTK status reports the wet zone error status.
     * @param positionMetaData
     */
    private void performRtkRtXWetZoneChecks(final P positionMetaData) {
        if (positionMetaData != null && positionMetaData.getRtkStatus() != null &&
                positionMetaData.getRtkStatus().equals(BaseTPSDKManager.getInstance().getWetZoneErrorStatus())) {
            if (!PositioningConfigUtils.getInstance().isWarnedNoRTXOffshore()) {
                // The flag is set before the dialog is shown, so repeated wet-zone positions show
                // it only once.
                PositioningConfigUtils.getInstance().setWarnedNoRTXOffshore(true);
                final String rtxWetZoneErrorMessage = Platform.getInstance().getString(R.string.rtx_wet_zone_error_message);
                BaseUiUtils.getInstance().show(new DialogArgs<Object>(null, rtxWetZoneErrorMessage).setError(true));
            }
        }
    }

    protected synchronized void updatePosition(P positionMetaData) {
        if ( destroyed ) {
            return;
        }

        long now = System.currentTimeMillis();
        if ( positionMetaData == null ) {
            // we shouldn't be getting a null position update - the stale location timer should
            // get there first - but just handle it here just in case
            LogUtils.w("Unexpected location update with no location");
            if (latestPositionMetaData == null) {
                // still haven't got a good location so skip the rest of this method which could result in a repaint
                return;
            }
            latestPositionMetaData = null;
            magneticDeclinationDegrees = 0.0f;
            // A timestamp of 0 forces recomputation on the next usable position, because now minus
            // 0 always exceeds the timeout.
            magneticDeclinationTimestamp = 0;
            geoidSeparation = Double.NaN;
            geoidSeparationTimestamp = 0;
        } else if ( positionMetaData.getSource().startsWith("Android_External_TMM_") || positionMetaData.getSource().startsWith("IOS_External_TMM_") || positionMetaData.getSource().startsWith("FX_External_TMM_")) {
            // position data is coming from TMM
            // do not perform magnetic declination or geoid separation on this position data
            latestPositionMetaData = positionMetaData;
            // Resetting both timestamps to 0 makes the first later non-TMM position recompute
            // geoid separation and declination right away.
            magneticDeclinationDegrees = 0.0f;
            magneticDeclinationTimestamp = 0;
            geoidSeparation = Double.NaN;
            geoidSeparationTimestamp = 0;
        } else {
            // position does not come from TMM
            // so perform geoid separation and magnetic declination lookups
            if (now - geoidSeparationTimestamp > GEOID_SEPARATION_TIMEOUT_MILLIS) {
                geoidSeparation = PositioningConfigUtils.getInstance().getGeoidSeparation(positionMetaData.getX(), positionMetaData.getY());
                geoidSeparationTimestamp = now;
            }
            latestPositionMetaData = positionMetaData;
            // Both arguments are the same object here, because latestPositionMetaData was just
            // assigned from positionMetaData.
            handleMagneticDeclanation(now, positionMetaData, latestPositionMetaData);
        }

        // now we have updated latest location data, update all the display text and so forth
        updateListeners(latestPositionMetaData);

        // Nothing is scheduled for a null position. Any earlier stale timer still fires, but
        // invalidateLocation returns because latestPositionMetaData is already null.
        startTimer(latestPositionMetaData);
    }

    /**
     * Magnetic declination uses a relatively heavyweight model of the world magnetic map and complex trig,
     * so it is recalculated at most once per timeout.
     */
    private void handleMagneticDeclanation(long now, P positionMetaData, P latestPositionMetaData) {
        // The altitude fallback order is HAMSL, then raw HAMSL, then HAE, then 0. Each step is
        // skipped when the value is null or NaN.
        if (now - magneticDeclinationTimestamp > MAGNETIC_DECLINATION_TIMEOUT_MILLIS) {
            Double altitude = latestPositionMetaData.getHamsl();
            if (altitude == null || Double.isNaN(altitude)) {
                altitude = positionMetaData.getRawHamsl();
            }
            if (altitude == null || Double.isNaN(altitude)) {
                altitude = positionMetaData.getHae();
            }
            if (altitude == null || Double.isNaN(altitude)) {
                // no altitude available, so just use altitude = 0
                altitude = 0.0;
            }
            // Reset before computing, with the timestamp already moved on. Without
            // BaseCompassUtils the declination stays 0 and is not retried for another 30 minutes.
            magneticDeclinationDegrees = 0.0f;
            magneticDeclinationTimestamp = now;
            BaseCompassUtils baseCompassUtils = BaseCompassUtils.getInstance();
            if (baseCompassUtils != null) {
                magneticDeclinationDegrees = baseCompassUtils.calculateMagneticDeclinationDegrees(
                        latestPositionMetaData.getX(),
                        latestPositionMetaData.getY(),
                        altitude);
            }
            // Level 2 is verbose. The guard skips the string formatting when verbose logging is
            // off.
            if (LogUtils.isLoggable(Log.VERBOSE)) { // verbose
                LogUtils.v("Calculated new magnetic declination = " + String.format(Locale.ENGLISH, "%.1f", magneticDeclinationDegrees) + " degrees");
            }
        }
    }

    private void updateListeners(P positionMetaData) {
        // Status text is computed once. Each callback then gets the text before the location.
        statusText = BaseLocationUtils.getLocationDisplayText(positionMetaData);
        if (LogUtils.isLoggable(Log.VERBOSE)) { // verbose
            LogUtils.v("Updated current location to " + statusText);
        }
        for (LocationCallback<P> callback : callbacks) {
            callback.onStatusTextChanged(statusText);
            callback.onLocationChanged(positionMetaData);
        }
    }

    private void startTimer(P positionMetaData) {
        // now we have updated latest location data, start the timer to expire this value and inform the user
        // note that this will RESTART the timer, which is desirable, since the user still has a valid position when this update arrives
        if (positionMetaData != null) {
            long staleLocationTimeoutMillis;
            // A position with accuracy of 10 m or better expires after 5 s in foreground or 5 min
            // in background. A worse or null accuracy gets 20 s or 20 min.
            if ( positionMetaData.getHorizontalAccuracy() != null && positionMetaData.getHorizontalAccuracy() <= 10.0 ) {
                // accuracy is 10 meters or better
                staleLocationTimeoutMillis = foregroundMode ? FG_STALE_LOCATION_TIMEOUT_MILLIS : BG_STALE_LOCATION_TIMEOUT_MILLIS;
            } else {
                // accuracy is worse than 10 meters or unknown
                staleLocationTimeoutMillis = foregroundMode ? FG_MAX_STALE_LOCATION_TIMEOUT_MILLIS : BG_MAX_STALE_LOCATION_TIMEOUT_MILLIS;
            }
            scheduleStaleLocationTimer(staleLocationTimeoutMillis);
        }
    }

    /** called when the stale location timer expires, or when switching to foreground with a stale location */
    synchronized private void invalidateLocation() {
        // subtract most recent nano time with reference time to get most accurate time elapsed
        long nanosElapsed = System.nanoTime() - staleStartTimeNanos;
        long elapsedTime = nanosElapsed / (1000*1000); // nanos to milliseconds
        LogUtils.i("invalidateLocation fired: "+elapsedTime/1000+" secs");
        // The log above runs even after destroy. Only the state changes are skipped.
        if (destroyed) {
            return;
        }
        // Returning here means repeated expiries do not notify callbacks again with null.
        if (latestPositionMetaData == null) {
            // we don't have a location yet so don't do anything
            return;
        }
        LogUtils.i("Invalidating stale location after "+(elapsedTime/1000)+" secs");
        latestPositionMetaData = null;
        magneticDeclinationDegrees = 0.0f;
        magneticDeclinationTimestamp = 0;
        geoidSeparation = Double.NaN;
        // Clearing the timestamps makes the next position recompute the cached values instead of
        // reusing ones from before the gap.
        geoidSeparationTimestamp = 0;
        statusText = BaseLocationUtils.getLocationDisplayText(null);
        for (LocationCallback<P> callback : callbacks) {
            callback.onStatusTextChanged(statusText);
            callback.onLocationChanged(null);
        }
    }

    private void scheduleStaleLocationTimer(final long timeoutMillis) {
        // A TimerTask can be scheduled only once, so each reschedule cancels the old task and
        // creates a new one. Purge drops the cancelled task from the timer queue.
        if (locationInvalidateTask != null) {
            locationInvalidateTask.cancel();
            locationInvalidateTimer.purge();
        }
        locationInvalidateTask = new TimerTask() {
            @Override
            public void run() {
                invalidateLocation();
            }
        };
        try {
            LogUtils.d("Scheduling stale location timer: foreground: "+foregroundMode+" timeout: "+timeoutMillis);
            // Recorded here so registerCallback can work out how much of this timeout has already
            // elapsed.
            staleStartTimeNanos = System.nanoTime();
            locationInvalidateTimer.schedule(locationInvalidateTask, timeoutMillis);
        } catch (IllegalStateException e) {
            // handle the case in which we have already cancelled the timer.
        }
    }

    /**
     * Start the timer that will cause the location listener to shut down after idle app for
     * some time in background.
     */
    public static void startShutdownTimer() {
        cancelShutdownTimer();
        if (instance != null) {
            final long timeoutSeconds = State.getInstance().getLocationShutdownTimeoutSeconds();
            // A timeout of 0 or less disables automatic shutdown.
            if (timeoutSeconds > 0){
                locationShutdownTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (BaseGlobalLocationListener.class) {
                            if (instance != null) {
                                LogUtils.i("Shutting down location listener after app running in background for " + timeoutSeconds/60 + " minutes");
                                // Runs on the shutdown timer thread. Afterwards, getInstance(true)
                                // creates a fresh instance.
                                instance.destroyInstance();
                                instance = null;
                            }
                        }
                    }
                };
                try {
                    LogUtils.i("Starting location listener timeout timer: " + timeoutSeconds);
                    // Seconds are converted to milliseconds, so the default 300 s becomes 300000
                    // ms. The log above divides by 60 using integer division, so 90 s logs as 1
                    // minute.
                    locationShutdownTimer.schedule(locationShutdownTask, timeoutSeconds * 1000);
                    LogUtils.i("Starting location listener timeout timer complete.");
                } catch (IllegalStateException ignore) {
                    // this is a handler to supress an Exception in the case that we try to schedule on a cancelled Timer.
                } 
            } else {
                LogUtils.i("Location listener timeout disabled, configured timeout seconds LOCATION_SHUTDOWN_TIMEOUT_SECONDS is: " + timeoutSeconds);
            }
        }
    }

    /**
     * Cancels the timer that will shut down the location listener.
     */
    public static void cancelShutdownTimer() {
        if (locationShutdownTask != null) {
            locationShutdownTask.cancel();
            locationShutdownTask = null;
            locationShutdownTimer.purge();
        }
    }

    public abstract boolean isGpsEnabled();

    public P getLatestPositionMetaData() {
        return latestPositionMetaData;
    }

    public float getMagneticDeclinationDegrees() {
        return magneticDeclinationDegrees;
    }
    /**
     * Shortcut method for starting breadcrumb capture of points for a form (not a MG edit)
     */
    public void startBreadcrumbCapture(long formDefinitionId){
        startCaptureGPSStream(Geometry.Type.Point, null, new ArrayList<P>(), formDefinitionId);
    }

    public void startCaptureGPSStream(Geometry.Type geometryType, String columnName, ArrayList<P> storedPoints) {
        startCaptureGPSStream(geometryType, columnName, storedPoints, null);
    }

    /**@param geometryType @param columnName Not null if editing a mini-geometry @param storedPoints Saved points from the mini-geometry @param formDefinitionId, not null if you are a mobile form*/
    private void startCaptureGPSStream(final Geometry.Type geometryType, final String columnName, final ArrayList<P> storedPoints, final Long formDefinitionId) {
        if (gpsCaptureTimer == null) {
            gpsCaptureTimer = new Timer("GPSCaptureTimer");
        } else {
            // A restart cancels the running task and clears the captured points. The stored points
            // are loaded again on the first run of the new task.
            stopCaptureGPSStream();
        }
        streamingColumnName = columnName;
        gpsCaptureTimerTask = new TimerTask() {
            private ArrayList<P> localStoredPoints = storedPoints;
            @Override
            public void run() {
                // Stored points replace the captured list only on the first run, on the timer
                // thread. After that each tick only appends.
                if(localStoredPoints != null) {
                    synchronized (capturedPoints) {
                        clearCapturedPoints();
                        capturedPoints.addAll(localStoredPoints);
                    }
                    localStoredPoints = null;
                }
                // Every tick notifies all listeners. When there is no current position, they get
                // onVertexFailedListener instead of a vertex.
                boolean isAdded = addPoint(geometryType);
                final List<P> points = getCapturedPoints();
                final List<GPSStreamListener<P>> listeners;
                synchronized (gpsStreamListeners) {
                    listeners = new ArrayList<GPSStreamListener<P>>(gpsStreamListeners);
                }
                for(GPSStreamListener<P> listener : listeners){
                    if(isAdded){
                        LogUtils.d("GPS Listener: " + listener.toString());
                        // Listeners receive a copy of the captured points taken on this tick.
                        listener.onVertexAddedListener(points, geometryType, columnName, formDefinitionId);
                    }else{
                        listener.onVertexFailedListener();
                    }
                }
            }
        };
        // The first run has no delay. Later runs follow every 1000 ms after the previous one, with
        // fixed delay.
        gpsCaptureTimer.schedule(gpsCaptureTimerTask, 0, STREAM_CAPTURE_POINT_INTERVAL_MILLIS);
    }

    public void stopCaptureGPSStream() {
        stopCaptureGPSStream(true);
    }

    public void stopCaptureGPSStream(boolean clearPoints) {
        if (gpsCaptureTimerTask != null) {
            gpsCaptureTimerTask.cancel();
            gpsCaptureTimerTask = null;
        }

        if (gpsCaptureTimer != null) {
            // Only the task is cancelled, so the timer thread stays available for the next
            // startCaptureGPSStream.
            gpsCaptureTimer.purge();
        }

        if (clearPoints) {
            clearCapturedPoints();
        }
    }

    /**
     * Whether the listener is currently streaming GPS points from conic capture.
     * @return Whether or not conic capture is currently streaming
     */
    public boolean isStreaming() {
        return gpsCaptureTimerTask != null;
    }

    public String getStreamingColumnName() {
        return streamingColumnName;
    }

    private boolean addPoint(Geometry.Type geometryType){
        P mapPoint = getLatestPositionMetaData();
        return addPoint(geometryType, mapPoint);
    }

    /** Add new point to the conic capture for geometryType
     * @param geometryType
     * @return true if the point was added, false otherwise 
     **/
    public boolean addPoint(Geometry.Type geometryType, P mapPoint) {
        int maxPoints = BaseMapUtils.getInstance().getMaxPoints(geometryType);
        // A negative maximum means no limit. Once the list reaches the maximum it is emptied
        // before adding, so with a maximum of 2 the third point leaves one point. The clear
        // happens even when no point is then added.
        synchronized (capturedPoints) {
            if(maxPoints >=0 && capturedPoints.size() >= maxPoints){
                capturedPoints.clear();
            }
            // With no current position nothing is added and the caller gets false.
            if (mapPoint != null) {
                capturedPoints.add(mapPoint);
                return true;
            }
            return false;
        }
    }

    public void clearLastPoint(){
        // This is a no-op on an empty list and behaves the same as removeLastPoint.
        synchronized (capturedPoints) {
            if(capturedPoints.size() > 0){
                capturedPoints.remove(capturedPoints.size()-1);
            }
        }
    }

    public void clearCapturedPoints() {
        synchronized (capturedPoints) {
            capturedPoints.clear();
        }
        LogUtils.i("Cleared captured points.");
    }

    public void setCapturedPoints(final Collection<P> points) {
        synchronized (capturedPoints) {
            clearCapturedPoints();
            // A null collection just leaves the list empty.
            if (points != null) {
                capturedPoints.addAll(points);
            }
        }
    }

    public void addListener(GPSStreamListener<P> listener) {
        if(listener != null) {
            synchronized (gpsStreamListeners) {
                gpsStreamListeners.add(listener);
            }
        }
    }

    public void removeListener(GPSStreamListener listener) {
        if(listener != null) {
            synchronized (gpsStreamListeners) {
                gpsStreamListeners.remove(listener);
            }
        }
    }

    /** The conic captured geometry points for the current geometryType */
    public List<P> getCapturedPoints() {
        // A copy is returned, so the caller can read it while capture goes on.
        synchronized (capturedPoints) {
            return new ArrayList<P>(capturedPoints);
        }
    }

    public interface GPSStreamListener<T extends BasePositionMetaData> {
        public void onVertexAddedListener(List<T> capturedPoints, Geometry.Type geometryType, String columnName, Long formDefinitionId);
        public void onVertexFailedListener();
    }

    public static void setFactory(Factory factory) {
        BaseGlobalLocationListener.factory = factory;

    }

    /**
     * Unlike getInstance, this returns a new object and does not set the shared instance.
     */
    public static BaseGlobalLocationListener create() {
        return factory.create();
    }

    public interface Factory {
        public BaseGlobalLocationListener create();
    }

    public void removeLastPoint() {
        synchronized (capturedPoints) {
            if(!capturedPoints.isEmpty()){
                capturedPoints.remove(capturedPoints.size()-1);
            }
        }
    }
}
