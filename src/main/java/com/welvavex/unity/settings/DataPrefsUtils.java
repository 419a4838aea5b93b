package com.welvavex.unity.settings;

import android.util.Log;

import com.welvavex.common.Platform;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.model.global.DeviceUsers;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.UnityConfigSync;
import com.welvavex.unity.util.UploadUtil;
import com.welvavex.unity.ws.SyncService;
import com.welvavex.unity.ws.SyncServiceKt;
import com.welvavex.util.android.FileErrorCode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Utility methods used on the data preferences fragment of the settings screen.
 */
public class DataPrefsUtils {

    /**
     * @return the last sync summary text, using the last config sync timestamp or "never".
     */
    public static String getLastSyncSummary() {
        // A null last sync means no config sync has run, so "never" is shown.
        UnityConfigSync lastSync = ConfigData.queryLastConfigSync();
        String lastSyncTimestampStr;
        if (lastSync == null) {
            lastSyncTimestampStr = Platform.getInstance().getString(R.string.pr_last_sync_never);
        } else {
            lastSyncTimestampStr = BaseDateUtils.getInstance().formatDateAndTime(lastSync.getTimestamp());
        }
        return Platform.getInstance().getString(R.string.pr_last_sync, lastSyncTimestampStr);
    }

    /**
     * Clears the cache on a background thread and runs the matching callback on the foreground.
     *
     * @param clearConfigData
     * Delete "config.db" and "config_temp.db"
     * Remove stored credentials
     * Clear cached organisations and their SSO configs
     *
     * @param includingOfflineDbs
     * Clear all offline geodatabases
     *
     * @param includingWorkOrders
     * Delete "work.db"
     * Delete documentRoot/attachments/*.*
     */
    public static void clearCache(final boolean clearConfigData, final boolean includingOfflineDbs, boolean includingWorkOrders, final Runnable successCallback, final Runnable failureCallback) {
        // The log message names the widest scope asked for; clearConfigData takes priority over
        // the other flags.
        if (clearConfigData) {
            LogUtils.i("User request to clear full cache");
        } else if (includingOfflineDbs) {
            LogUtils.i("User request to clear work orders and offline geo database(s) only");
        } else {
            LogUtils.i("User request to clear work orders only");
        }

        // Deletion runs on a new thread. Only the chosen callback is posted to the foreground.
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Any running sync is cancelled before anything is deleted.
                SyncServiceKt.instance.cancel();

                boolean clearOk = true;

                if (includingWorkOrders) {
                    clearOk = DatabaseManager.getInstance().deleteDatabasesOnClearCache("work.db");
                    // The modified id lists are reset even when deleting work.db failed.
                    State.getInstance().setModifiedWorkOrderIds(new ArrayList<>());
                    State.getInstance().setModifiedCityworksDomainItemIds(new ArrayList<>());

                    // Attachments are removed only if work.db was deleted.
                    if (clearOk) {
                        //remove attachment folder content
                        File directory = new File(Platform.getInstance().getInternalDocumentRoot(), "attachments");
                        // The filter accepts every entry, so all contents of the attachments
                        // folder are removed.
                        FileErrorCode result = FileUtils.getInstance().delete(directory, new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return true;
                            }
                        });
                        clearOk = result == FileErrorCode.SUCCESS;
                    }
                }

                if (includingOfflineDbs) {
                    // Short-circuits: after an earlier failure, offline geodatabases are left in
                    // place.
                    clearOk = clearOk && State.getInstance().clearAllOfflineGeodatabases();
                }

                if (clearConfigData) {
                    // config.db is skipped after an earlier failure. The lines below still run in
                    // every case, and the config_temp.db result never affects clearOk.
                    clearOk = clearOk && DatabaseManager.getInstance().deleteDatabasesOnClearCache("config.db");
                    DatabaseManager.getInstance().deleteDatabasesOnClearCache("config_temp.db");
                    State.getInstance().removeCredentials();

                    DeviceGlobalData.INSTANCE.getOrganisationSsoConfigs().clear();
                    DeviceGlobalData.INSTANCE.getOrganisations().clear();

                }
                LogUtils.i("Cache cleared " + (clearOk ? "successfully" : "with errors"));
                // Either callback may be null, in which case nothing is posted.
                Runnable callback = clearOk ? successCallback : failureCallback;
                if (callback != null) {
                    Platform.getInstance().foreground(callback);
                }
            }
        }).start();
    }

    /**
     * Fetches the last logged in user in the shared preferences and creates a new
     * session for the user if there's is no currently active session and if the
     * given user has had a previous login.
     */
    public static void makeSessionForLastLoggedInUser() {
        // The stored user name is matched case-insensitively against users flagged last_logged_in,
        // and the first match is used.
        String userName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), null);
        if (!com.welvavex.common.sqlite.database.TextUtils.isEmpty(userName)) {
            List<DeviceUsers> lastLoggedInUser = DeviceUsers.getTABLE()
                    .query("last_logged_in = 1 AND user_name = ? COLLATE NOCASE", new String[]{userName});
            // Nothing is done while SyncService reports a login. The directory must be set before
            // the helpers are initialised.
            if (lastLoggedInUser != null && !lastLoggedInUser.isEmpty() && !SyncService.loggedIn) {
                CommonDatabaseHelper.setDirectory(lastLoggedInUser.get(0).getDirectoryName());
                State.getInstance().initialiseDatabaseHelpers();
            }
        }
    }

    /**
     * Runs on the calling thread, unlike clearCache. Only the callback is posted to the
     * foreground.
     */
    public static void clearNetworkMaps(Runnable successCallback, Runnable failureCallback) {
        //Clear up offline geodatabases
        String mapDir = State.getInstance().getOfflineGeodatabasePath();
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        };
        FileErrorCode result = FileUtils.getInstance().delete(new File(mapDir), filter);

        // The replica directory is removed only if the offline geodatabase directory was deleted.
        if (result == FileErrorCode.SUCCESS) {
            String replicaPath = State.getInstance().getReplicaPath();
            File replicaDir = new File(replicaPath);

            //Ensure any replica dbs in the dir are closed
            ArrayList<SQLiteDatabase> databases = SQLiteDatabase.getActiveDatabases();
            for (SQLiteDatabase database : databases) {
                if (database.getPath().contains(replicaPath)) {
                    database.close();
                }
            }

            //Remove the replica dir and db files with it
            result = FileUtils.getInstance().delete(replicaDir, filter);
        }

        Runnable callback = result == FileErrorCode.SUCCESS ? successCallback : failureCallback;
        if (callback != null) {
            Platform.getInstance().foreground(callback);
        }
    }

    /**
     * Clear base maps preference. The callback is run via the foreground.
     */
    public static void clearBaseMaps(Runnable successCallback, Runnable failureCallback) {
        // Without an initialised user helper nothing is deleted and the success callback is
        // posted.
        if (CommonDatabaseHelper.isUserHelperInitialized()) {
            // A null selection removes every Artifact row.
            com.welvavex.unity.model.config.Artifact.TABLE.delete(false, (String) null, null);
            String mapDir = State.getInstance().getMapsDirPath();
            final File networkMapDir = State.getInstance().getOfflineGeodatabaseDir();
            final File replicaDir = new File(State.getInstance().getReplicaPath());
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Keeps the offline geodatabase and replica directories when they sit inside
                    // the maps directory. File.equals compares pathnames, so the paths must match
                    // exactly.
                    return (!networkMapDir.equals(pathname) && !replicaDir.equals(pathname));
                }
            };
            FileErrorCode result = FileUtils.getInstance().delete(new File(mapDir), filter);
            Runnable callback = result == FileErrorCode.SUCCESS ? successCallback : failureCallback;
            if (callback != null) {
                Platform.getInstance().foreground(callback);
            }
        } else {
            Platform.getInstance().foreground(successCallback);
        }
    }

    /**
     * Deletes everything under documentRoot/backups on the calling thread.
     */
    public static void clearBackupFiles(Runnable successCallback, Runnable failureCallback) {
        File directory = new File(Platform.getInstance().getInternalDocumentRoot(), "backups");
        FileErrorCode result = FileUtils.getInstance().delete(directory, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        });

        Runnable callback = result == FileErrorCode.SUCCESS ? successCallback : failureCallback;
        if (callback != null) {
            Platform.getInstance().foreground(callback);
        }
    }

    public static void clearArtifacts(Runnable callback) {
        if (CommonDatabaseHelper.isUserHelperInitialized()) {
            // All artifact rows are deleted and the update sync timestamp is cleared with them.
            // The callback is posted even when no user helper exists.
            com.welvavex.unity.model.config.Artifact.TABLE.delete(false, "", new String[0]);
            State.getInstance().clearUpdateSyncTimestamp();
        }
        if (callback != null) {
            Platform.getInstance().foreground(callback);
        }
    }

    /**
     * Check to see if the current logged in user has any saved form data preferences of any type
     *
     * @return true if a copy data prompt preference exists, false otherwise
     */
    public static boolean prefDataExists() {
        // Only the hide-copy-data-prompt preference is checked. Returns false when no user is
        // logged in.
        UserData currentUser = getCurrentUser();
        boolean prefDataExists = false;
        if (currentUser != null) {
            long userId = currentUser.getId();
            final String hideCopyDataPromptFormDefinitionIds = ConfigData.getUserPreference(userId, "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS");
            if (!TextUtils.isEmpty(hideCopyDataPromptFormDefinitionIds)) {
                prefDataExists = true;
            }
        }
        return prefDataExists;
    }

    /**
     * Returns null when no user name is stored or the user helper is not initialised.
     */
    public static UserData getCurrentUser() {
        //Ensure a user is logged in and get the User object.
        String username = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), null);
        UserData currentUser;
        if (!TextUtils.isEmpty(username) && CommonDatabaseHelper.isUserHelperInitialized()) {
            currentUser = ConfigData.nameUsers.get(username);
        } else {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("No user currently logged in for form copy prompts");
            }
            currentUser = null;
        }
        return currentUser;
    }

    /**
     * Calculates and returns formatted text with the estimated compressed size of all databases, backups and the log file
     *
     * @param attachments should we include attachments in the calculation
     */
    public static String getSendDbSummary(boolean attachments) {
        // Uses lastDbOnly false, so the backup directory is included.
        return getSendDbSummary(attachments, false);
    }

    /**
     * Calculates and returns formatted text with the estimated compressed size of all databases and the log file,
     * plus backups unless only the last db is sent
     *
     * @param attachments should we include attachments in the calculation
     * @param lastDbOnly  should only take into account the last db file.
     */
    public static String getSendDbSummary(boolean attachments, boolean lastDbOnly) {

        long size = 0;

        List<File> databases = DatabaseManager.getInstance().getDatabaseFiles();
        for (File db : databases) {
            // Listed database files that do not exist are skipped.
            if (db.exists()) {
                size += db.length();
            }
        }

        //Compressed size is estimated as about 1/7 of the original
        long compressedDatabaseSizeEstimate = size / 7;
        // Backups are added at full size. lastDbOnly only drops this term; every database file is
        // still counted.
        long backupDirSize = lastDbOnly ? 0 : UploadUtil.getBackupDirSize();

        File logFile = LogUtils.getLogFile();
        // The log file uses the same 1/7 estimate.
        long compressedLogFileSizeEstimate = logFile.length() / 7;

        long attachmentSizeEsimate = 0;

        if (attachments) {
            List<File> attachmentsFiles = UploadUtil.getAttachments();
            for (File attachment : attachmentsFiles) {
                // Attachments are added at full size with no compression estimate.
                attachmentSizeEsimate += attachment.length();
            }
        }
        String sizeText = FileUtils.getInstance().getSizeDisplayText(compressedDatabaseSizeEstimate + backupDirSize + compressedLogFileSizeEstimate + attachmentSizeEsimate);
        return Platform.getInstance().getString(R.string.pr_send_db, sizeText);
    }
}
