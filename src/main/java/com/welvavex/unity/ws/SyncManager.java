package com.welvavex.unity.ws;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.util.StatefulTimer;
import com.welvavex.util.android.dialog.TaskProgressCancelledEvent;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This class marshals calls to SyncService and allows subclasses to detect both
 * when sync operations are desired (via event methods below) and when a
 * SyncTask does a {@link #requestLock(boolean) lock} and
 * {@link #releaseLock() releases} when it completes.
 *
 * This class tracks only two main states: idle and locked (monitoring a SyncTask).
 * The main component is a timer which measures time since the last sync.
 * When the time since last sync exceeds a dynamic timeout the timer calls scheduleSync
 * which begins the timer to start the actual sync process - repeating every X seconds (based on if uploads are or aren't desired)
 *
 * User interaction (non-silent tasks) will cancel a running auto-sync when a
 * callable is pending.
 */
public abstract class SyncManager {

	public interface ISyncBroadcastReceiver {
		void setForceForeground(boolean fg);
	}

	/** FIELD PROPERTIES **/
	public static final long DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS = 600;
	public static final long DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS = 300;
	/** Delay the timer for this many seconds when the sync timer fires */
	private static final long DEFAULT_AUTO_SYNC_DELAY_SECONDS = 10;
	public static final long DEFAULT_WEB_MAP_UPDATE_INTERVAL_MINS = 4 * 60;
	public static final long DEFAULT_CITYWORKS_MAP_CACHE_REFRESH_INTERVAL_DAYS = 5;
	/**
	 * Replaced in startAutoSync from a preference or global parameter. A value of zero or less
	 * turns off the matching auto mode.
	 */
	private long autoSyncDownloadIntervalSeconds = DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS;
	private long autoSyncMinimumUploadIntervalSeconds = DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS;
	private long autoSyncDelaySeconds = DEFAULT_AUTO_SYNC_DELAY_SECONDS;
	/**
	 * Created with only a timeout. scheduleSync sets a new timeout before each start.
	 */
	private final StatefulTimer timer;
	/**
	 * Its first timeout and period both equal the download interval. Each firing only schedules a
	 * download check.
	 */
	private final StatefulTimer downloadTimer;
	/** last time a sync event was fired to SyncService in nanoseconds. Only equals zero at application start. */
	private long lastSyncTimeNanos = 0;
	/** set to true whenever work orders are modified. Generally set to false when we schedule upload */
	private boolean uploadRequired = false;
	/* Singleton */
	private static SyncManager instance;

	/**
	 * getInstance returns null until this has been called.
	 */
	public static void setInstance(SyncManager syncManager) {
		instance=syncManager;
	}

	public static SyncManager getInstance() {
		return instance;
	}

	/** DYNAMIC PROPERTIES **/
	/** true if the sync lock is held */
	private boolean locked = false;
	/** callable to be run within the lock */
	private Callable pendingCallable = null;
	/**
	 * Holds the flag given with the last callable so the no-argument syncSafeOperation can reuse
	 * it.
	 */
	private boolean scheduleAutoUpload;

	/**
	 * Set by subclasses. requestLock and onSyncStateBroadcast call it directly, so it must be set
	 * before either runs.
	 */
	protected ISyncBroadcastReceiver workBroadcastReceiver;

	public boolean hasPendingCallable() {
		return pendingCallable!=null;
	}
	protected SyncManager() {
		// auto sync timeout
		timer = new StatefulTimer("Sync Timer", new Runnable() {
			@Override
			public void run() {
				LogUtils.d("Sync Timer fired");
				// A user id of -1 means nobody is logged in. In that case, or with no network, the
				// timer is not rearmed and stays idle until scheduleSync runs again.
				if (State.getInstance().getCurrentUserId() != -1
						&& BaseNetworkUtils.getInstance().isNetworkOk()) {
					LogUtils.d("Sync Timer   network OK");
					// Converts nanoseconds to whole seconds, truncating, so 1,500,000,000 ns gives
					// 1 s. Before the first sync lastSyncTimeNanos is 0, so the result then
					// depends on the arbitrary System.nanoTime origin.
					long timeSinceLastSyncSeconds = (System.nanoTime() - lastSyncTimeNanos) / 1000000000L;
					// The upload interval applies while modified data waits. The comparison is
					// strict, so exactly 300 s elapsed is not yet enough.
					if (timeSinceLastSyncSeconds > (uploadRequired ? autoSyncMinimumUploadIntervalSeconds
							: autoSyncDownloadIntervalSeconds)) {
						LogUtils.d("Sync Timer   minimum interval elapsed");
						if (isSyncAllowedForCurrentScreen()) {
							LogUtils.d("Sync Timer   auto-sync allowed for current screen");
							// Not user generated, so a busy lock never cancels anything here. The
							// timer is just rearmed.
							if (requestLock(false)) {
								LogUtils.d("Sync Timer   acquired lock");
								sync(State.getInstance().getCurrentUserId(), SyncService.SyncTaskSet.AUTO_SYNC,  false);
							} else {
								// This usually happens if an update is in progress.
								LogUtils.w("Sync Timer   failed to acquire lock (e.g. update in progress), restarting timer.");
								scheduleSync(uploadRequired);
							}
						} else {
							LogUtils.d("Sync Timer   auto-sync not allowed for current screen, restarting timer.");
							scheduleSync(uploadRequired);
						}
					} else {
						LogUtils.d("Sync Timer   min interval has not elapsed, restarting timer.");
						scheduleSync(uploadRequired);
					}
				} else {
					LogUtils.d("Sync Timer   network down or user logged out, not syncing");
				}
			}
		}, autoSyncDelaySeconds * 1000);

		downloadTimer = new StatefulTimer("Sync Download Timer", () -> {
			LogUtils.i("Auto download timer fired.");
			scheduleSync(false);
		}, autoSyncDownloadIntervalSeconds * 1000, autoSyncDownloadIntervalSeconds * 1000
		);

		EventBus.getDefault().register(this);
	}

	/**
	 * Handle the broadcast and notify listening state objects
	 */
	@Subscribe(priority = 10)
	public void onSyncStateBroadcast(SyncProgressEvent event) {
		// Only events that carry a result release the lock. Events without one leave it held.
		if (event==null||event.getResult()==null)
			return;
		releaseLock();
		workBroadcastReceiver.setForceForeground(false);

		if (State.getInstance().getCurrentUserId() != -1
				&& isAutoDownload()) {
			// reset time period to begin counting from right now
			// for example, if it's been two days since our last sync, we won't
			// sync again until two days from
			// now. this is to avoid a timer firing in the middle of a user
			// interaction.
			downloadTimer.stop();
			downloadTimer.setTimeoutMillis(autoSyncDownloadIntervalSeconds * 1000);
			downloadTimer.setPeriodMillis(autoSyncDownloadIntervalSeconds * 1000);
			downloadTimer.start();
		}
	}

	/** registers an interest to acquire the sync busy lock
	 * @param bUserGenerated
	 *
	 *  return true is was able to acquire lock (which is then considered locked in a thread-safe manner).
	 * Once this method returns true, must call {@link #releaseLock()} when
	 * operation finishes.
	 */
	public synchronized boolean requestLock( boolean bUserGenerated ) {
		// The check and the set happen under the monitor, so only one caller gets true until
		// releaseLock.
		if (!locked) {
			locked = true;
			LogUtils.i("lockAcquired");
			return true;
		} else if (bUserGenerated&& hasPendingCallable()) {
			// we're locked. Stop everything and release a callable to do work through a safe lock
			LogUtils.i( "Auto-sync cancelled by user interaction");

			SyncServiceKt.instance.cancel();
			EventBus.getDefault().post(new TaskProgressCancelledEvent());
		}
		// Reached on every failed acquire, automatic or user generated.
		workBroadcastReceiver.setForceForeground(true);

		return false;
	}

	/**
	 * see {@link #requestLock(boolean)}
	 *
	 * Release the lock.
	 */
	public synchronized void releaseLock() {
		LogUtils.i("releaseLock");

		// The lock has no owner. Any caller, including the sync-finished event handler, can clear
		// it.
		locked = false;
	}

	/**
	 * Runs the pendingCallable and upload flag left by an earlier call that supplied a callable.
	 */
	public <T> T syncSafeOperation() throws SyncInProgressException {
		return syncSafeOperation(scheduleAutoUpload);
	}
	/**
	 * This method obtains the lock, calls back on the passed in Callable
	 * and releases the lock when the Callable returns.
	 *
	 * @throws SyncInProgressException if it was not possible to acquire lock.
	 */
	public <T> T syncSafeOperation( boolean scheduleAutoUpload, Callable<T> callable) throws SyncInProgressException {
		// The callable is stored before the lock attempt so that requestLock(true) sees
		// hasPendingCallable and cancels a running auto sync. If the lock is busy, the callable
		// stays pending and SyncInProgressException is thrown.
		pendingCallable = callable;
		this.scheduleAutoUpload =scheduleAutoUpload;
		return runSafeOperation(scheduleAutoUpload, callable);
	}

	/**
	 * This method obtains the lock, calls back on the {@link #pendingCallable}, clears the pendingCallable
	 * and releases the lock when pendingCallable returns.
	 *
	 * @throws SyncInProgressException if it was not possible to acquire lock.
	 */
	private <T> T syncSafeOperation(boolean scheduleAutoUpload) throws SyncInProgressException {
		return runSafeOperation(scheduleAutoUpload, (Callable<T>) pendingCallable);
	}

	private <T> T runSafeOperation(boolean scheduleAutoUpload, Callable<T> callable) throws SyncInProgressException {
		LogUtils.i("syncSafeOperation start...");
		if (requestLock(true)) {
			LogUtils.i("syncSafeOperation   lock acquired...");

			try {
				LogUtils.i("syncSafeOperation   calling callable...");

				// at this point we know we have exclusive access to the sync service
				T result = callable.call();

				// scheduleSync is called while this method still holds the lock.
				if (isAutoUpload() && scheduleAutoUpload) {
					// schedule a sync to upload any modified data
					LogUtils.i("syncSafeOperation   scheduleSync...");
					scheduleSync(true);
				}
				LogUtils.i("syncSafeOperation   scheduleSync complete.");

				// Cleared only after a successful call. After an exception the callable stays
				// pending.
				if (pendingCallable == callable) {
					pendingCallable = null;
				}

				return result;
			}
			catch (Exception ex) {
				LogUtils.w("syncSafeOperation   exception occurred..." + ex.getMessage(), ex);
				// A pendingCallable exception must not prevent us from releasing the lock
				releaseLock();
				LogUtils.w("syncSafeOperation   lock released...");
				// Every exception from the callable, checked or not, reaches the caller wrapped in
				// a RuntimeException.
				throw new RuntimeException(ex);
			}
			finally {
				// Runs on the return path too, so the lock is always released once acquired here.
				releaseLock();
			}
		}
		LogUtils.w("syncSafeOperation  lock acquire failed.");

		throw new SyncInProgressException();
	}
	/**
	 * A variation on syncSafeOperation which swallows the SyncInProgressException
	 * @param callable
	 * @return null if SyncInProgressException occurred
	 */
	public < T> T syncSafeOperationNoException(boolean scheduleAutoUpload, Callable<T> callable) {
		// Returns null both when the lock is busy and when the callable itself returns null.
		try {
			return syncSafeOperation(scheduleAutoUpload, callable);
		} catch (SyncInProgressException e) {
			LogUtils.v(e.getMessage(),e);
			return null;
		}
	}

	public void manualSync() throws SyncInProgressException {
		pendingCallable=null;
		manualSync(SyncService.SyncTaskSet.WORK, true);
	}

	public void telogSync() throws SyncInProgressException {
		manualSync(SyncService.SyncTaskSet.TELOG, true);
	}

	public void manualSync( SyncService.SyncTaskSet taskSet, boolean foreground) throws SyncInProgressException {
		manualSync(State.getInstance().getCurrentUserId(), taskSet, foreground);
	}
	/**
	 * @param userId
	 * @param foreground
	 * @throws SyncInProgressException if the lock could not be acquired
	 */
	public void manualSync( long userId, SyncService.SyncTaskSet taskSet, boolean foreground) throws SyncInProgressException {
		LogUtils.i("SyncState.manualSync");

		// With no pending callable, requestLock(true) does not cancel a running auto sync. A
		// manual sync during one just gets SyncInProgressException.
		pendingCallable=null;
		// On success the lock stays held after this method returns. It is released by
		// onSyncStateBroadcast once the sync posts an event with a result.
		if (requestLock(true)) {
			LogUtils.i("SyncState.manualSync: acquired lock");

			sync( userId, taskSet, foreground);

		} else {
			throw new SyncInProgressException();
		}

	}

	/**
	 * Start automatic syncing. Will not register listener
	 * if, for the current user, both auto_sync_download and
	 * auto_sync_upload_interval are <= 0.
	 */
	public void startAutoSync() {
		if (!SyncService.loggedIn)
			return;

		// Unregisters and stops the timers first, so repeated calls do not stack registrations or
		// timers.
		stopAutoSync();

		boolean autoSyncEnable = PrefUtils.getInstance().getBooleanPref(
				State.Prefs.pk_auto_sync_enable.name(), true);
		if (autoSyncEnable) {
			long userId = State.getInstance().getCurrentUserId();
			autoSyncDownloadIntervalSeconds = getLongParameter( userId,
					State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.toString(),
					DEFAULT_AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS);

			autoSyncMinimumUploadIntervalSeconds = getLongParameter( userId,
					State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS
							.toString(),
					DEFAULT_AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS);

			autoSyncDelaySeconds = getLongParameter( userId,
					"AUTO_SYNC_DELAY_SECONDS",
					DEFAULT_AUTO_SYNC_DELAY_SECONDS);

			LogUtils.i(String
					.format("startAutoSync: download %1$ds upload %2$ds delay %3$ds",
							autoSyncDownloadIntervalSeconds,
							autoSyncMinimumUploadIntervalSeconds,
							autoSyncDelaySeconds));

			// Register the receiver if either auto sync timer value is > 0
			if (autoSyncDownloadIntervalSeconds > 0
					|| autoSyncMinimumUploadIntervalSeconds > 0) {
				registerNetworkReceiver();
				receiverRegistered = true;
			}

			Collection<Long> workOrdersToBeUploaded = State.getInstance()
					.getModifiedWorkOrderIds();

			if (isAutoDownload()) {
				// call stop here, in case we are coming from stopAutoSync (like
				// when network is reconnected)
				downloadTimer.stop();
				downloadTimer.setTimeoutMillis(autoSyncDownloadIntervalSeconds * 1000);
				downloadTimer.setPeriodMillis(autoSyncDownloadIntervalSeconds * 1000);
				downloadTimer.start();
			}

			// Any modified work order makes the first check use the upload interval.
			scheduleSync(!workOrdersToBeUploaded.isEmpty());
		} else {
			LogUtils.i( "startAutoSync: Auto sync disabled.");
		}
	}

	/** lets us only register/unregister once */
	private boolean receiverRegistered = false;

	protected abstract void registerNetworkReceiver();
	protected abstract void unregisterNetworkReceiver();

	public void stopAutoSync() {
		LogUtils.i("stopAutoSync");
		try{
			if(receiverRegistered){
				receiverRegistered = false;
				// The flag is cleared before unregistering, so an unregister that throws is not
				// attempted again.
				unregisterNetworkReceiver();
			}
		}
		catch (IllegalArgumentException iae){
			//receiver wasn't registered, no need to worry
			LogUtils.d("Receiver not registered, ignoring" + iae.getMessage());
		}

		// stop both timers, they are turned on by startAutoSync
		timer.stop();
		downloadTimer.stop();
	}

	private void sync( long userId, SyncService.SyncTaskSet taskSet, boolean foreground) {
		// Taken when the sync is queued, not when it finishes.
		lastSyncTimeNanos = System.nanoTime();
		// Cleared when the sync is queued, so edits made during the sync need another
		// scheduleSync(true) to be uploaded.
		uploadRequired = false;

		downloadTimer.stop();
		// reset time period to begin counting from right now
		// for example, if it's been two days since our last sync, we won't sync again until two days from
		// now. this is to avoid a timer firing in the middle of a user interaction.
		timer.stop();
		// The background flag is the inverse of foreground.
		SyncServiceKt.instance.queueSyncTasks(userId, !foreground, taskSet);


	}

	/** Thread-Unsafe, relies on calling thread maintaining lock
	 * Schedules a sync. If the time since {@link #lastSyncTimeNanos} is
	 * longer than the minimum interval, syncs "now" after a short delay.
	 * Otherwise, this method sets a timer for when the minimum interval
	 * has elapsed.
	 *
	 */
	protected void scheduleSync(boolean dataHasBeenModified) {
		LogUtils.d("scheduleSync: " + dataHasBeenModified);

		// The flag is OR-ed in, so passing false never clears a pending upload. Only sync resets
		// it.
		uploadRequired |= dataHasBeenModified;

		long minIntervalSeconds ;
		// The upload interval wins when both apply. If neither is enabled, the method returns
		// without touching the timer.
		if ((isAutoUpload() && uploadRequired) )
			minIntervalSeconds = autoSyncMinimumUploadIntervalSeconds;
		else if ((isAutoDownload() ) )
			minIntervalSeconds = autoSyncDownloadIntervalSeconds;
		else {
			LogUtils.d(String
					.format("Sync Timer not scheduling sync: autoDownload [%1$b] autoUpload [%2$b] dataModified [%3$b]",
							isAutoDownload(), isAutoUpload(), uploadRequired));
			return;
		}
			LogUtils.d("Sync Timer scheduleSync:   uploadRequired: "
				+ uploadRequired);

		// check if it's time to sync yet. if it's time to sync, sync "now" after
		// a brief delay. otherwise, set timer.
		long timeSinceLastSyncSeconds = (System.nanoTime() - lastSyncTimeNanos) / 1000000000L;
		LogUtils.d(String.format(
				"scheduleSync: time since last: %1$ds min interval: %2$ds ",
				timeSinceLastSyncSeconds, minIntervalSeconds));
		if (timeSinceLastSyncSeconds > minIntervalSeconds) {
			// sync after the delay, in order to avoid possibly interfering with
			// anything else
			// that's running in a background thread
			LogUtils.d(String.format(
					"scheduleSync: doing it now(ish) (after delay of %1$ds)",
					autoSyncDelaySeconds));
			timer.setTimeoutMillis(autoSyncDelaySeconds * 1000);
		} else {

			// The +1 makes sure the callback's strict > check passes when the timer fires, since
			// elapsed seconds are truncated. For example, with a 300 s interval and 120 s elapsed,
			// 300 - 120 + 1 = 181 s. The result is raised to at least the delay: 298 s elapsed
			// gives 3 s, which becomes 10 s.
			long nextTimerTimeSeconds = minIntervalSeconds
					- timeSinceLastSyncSeconds + 1;
			if (nextTimerTimeSeconds < autoSyncDelaySeconds) {
				nextTimerTimeSeconds = autoSyncDelaySeconds;
			}

			LogUtils.w(String.format(
					"scheduleSync: doing it later (after delay of %1$ds)",
					nextTimerTimeSeconds));
			timer.setTimeoutMillis(nextTimerTimeSeconds * 1000);
		}

		timer.start();
	}

	private boolean isAutoDownload() {
		return (autoSyncDownloadIntervalSeconds > 0 && PrefUtils.getInstance()
				.getBooleanPref(State.Prefs.pk_auto_sync_enable.name(), true))
					&& isApprovedNetworkType();
	}

	private boolean isAutoUpload() {
		return (autoSyncMinimumUploadIntervalSeconds > 0 && PrefUtils
				.getInstance().getBooleanPref(
						State.Prefs.pk_auto_sync_enable.name(), true))
				&& isApprovedNetworkType();
	}

	private boolean isApprovedNetworkType() {
		long userId = State.getInstance().getCurrentUserId();
		// Read on every call, so a changed Wi-Fi-only setting applies at the next check.
		boolean autoSyncWifiOnly = getBooleanParameter(userId,
				State.Prefs.AUTO_SYNC_WIFI_ONLY.toString(), false);

		return !autoSyncWifiOnly || isWifiNetworkActive();
	}

	protected abstract boolean isWifiNetworkActive();

	protected abstract boolean isSyncAllowedForCurrentScreen();

	/**
	 * Get the boolean value for the given parameter. A preference by the same
	 * name overrides the database config parameter.
	 */
	private boolean getBooleanParameter( long userId, String name,
										 boolean defaultVal) {
		boolean result = defaultVal;

		if (PrefUtils.getInstance().containsPref(name)) {
			// found user preference
			result = PrefUtils.getInstance().getBooleanPref(name, false);
		} else {
			GlobalParameterData gpd = ConfigData.getGlobalParameter(userId,
					name);
			if (gpd != null) {
				String val = gpd.getVal();
				if (!TextUtils.isEmpty(val)) {
					// parseBoolean gives true only for "true" in any letter case. "yes" or "1"
					// give false.
					result = Boolean.parseBoolean(val);
				}
			}
		}

		return result;
	}

	/**
	 * Get the long value for the given parameter. Always returns the given
	 * default value, if the global parameter value (or preference value) is not
	 * found or for some other reason not present.
	 *
	 * Note: if a preference by the same name exists, it will override a
	 * database config parameter.
	 */
	private long getLongParameter(long userId, String name, long defaultVal) {
		long result = defaultVal;

		// An empty or unparsable preference falls through to the global parameter. In
		// getBooleanParameter, by contrast, any stored preference wins.
		String overridePref = PrefUtils.getInstance().getStringPref(name, null);
		boolean hasOverride = !TextUtils.isEmpty(overridePref);
		if (hasOverride) {
			try {
				result = Long.parseLong(overridePref);
				LogUtils.i(String.format(
						"Parameter overridden with preference %1$s %2$d", name,
						result));
				return result;
			} catch (NumberFormatException nfe) {
				LogUtils.w(String.format(
						"Override Preference wasn't a valid long %1$s %2$s",
						name, overridePref));
			}
		}

		GlobalParameterData gpd = ConfigData.getGlobalParameter(
				Long.valueOf(userId), name);
		if (gpd != null) {
			String val = gpd.getVal();
			if (!TextUtils.isEmpty(val)) {
				try {
					// An unparsable value keeps the default, for example "10s".
					result = Long.parseLong(val);
				} catch (NumberFormatException nfe) {
					LogUtils.e(String
							.format("Failed to parse long from global parameter: name [%1$s] value [%2$s]",
									name, val));
				}
			}
		}

		return result;
	}

	/**
	 * @return The last time a sync event was fired to SyncService in nanoseconds. Only equals zero at application start.
	 */
	public long getLastSyncTimeNanos() {
		return lastSyncTimeNanos;
	}
}
