/*
 * Runs background synchronisation: queueSyncTasks stores a SyncTaskSet, a user and an optional
 * module id, and one worker thread started by the constructor takes each item in turn and passes
 * it to the subclass's sync, which works through the set's SyncTask steps. Most step methods build
 * a Task, record its id in taskId so cancel can reach it, run it synchronously and map a failure
 * to a SimpleTaskResult carrying any packed UI message. Fan-out steps start several tasks and wait
 * in getGroupResult on ConfigTaskCallbacks. Config steps work against temp databases whose tables
 * copy methods move into the live ones under multi-file locks. Progress and final results are
 * posted on EventBus.
 */
package com.welvavex.unity.ws;

import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.LinkedListMultimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.model.location.ConnectionType;
import com.welvavex.common.model.location.CorrectionType;
import com.welvavex.common.model.location.NtripServer;
import com.welvavex.common.model.location.NtripSource;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.BaseAgoUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations;
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations;
import com.welvavex.unity.data.AuthCredentials;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.data.Token;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.db.SyncSummary;
import com.welvavex.unity.db.config.FieldDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.UserModuleData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.GlobalParameterTable;
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable;
import com.welvavex.unity.db.config.sql.RelationshipTable;
import com.welvavex.unity.db.config.sql.UserModuleTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.FormAttributeData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.db.work.WorkSyncData;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.unity.json.config.RelationshipJson;
import com.welvavex.unity.json.work.AvailableAttachmentJson;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.EsriErrorStatus;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.WebMapLayer;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.config.UnityConfigSync;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.FilterConfigCache;
import com.welvavex.unity.util.StatefulTimer;
import com.welvavex.unity.ws.telog.BatteryReplacementModel;
import com.welvavex.unity.ws.telog.TelogService;
import com.welvavex.unity.ws.webmap.WebMapAPIService;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.concurrent.Callback;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.task.SimpleTaskCallback;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCallback;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.AttachmentDownloadTask;
import com.welvavex.util.android.ws.AttachmentUploadTask;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.JsonWebServiceTask;
import com.welvavex.util.android.ws.TelogAttachmentUploadTask;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GeodatabaseCache;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Subclasses supply sync, which dispatches each SyncTask of a set to the step methods here, plus
 * notifyStatusBar and the factories for the map attachment, local geodatabase and web map tasks.
 * One instance owns one worker thread and one queue, so task sets queued on the same instance
 * never run at the same time.
 */
public abstract class SyncService {

    /**************** SYNC TASK SETS *******************/

    public enum SyncTaskSet {

        /**
         * CONFIG runs CONFIG_SYNC_TASKS, which opens with PREPARE_CONFIG_DB (clearing user-level
         * config in the temp DB) and closes with FINISH_CONFIG_DB. ESRI_AUTH_TOKEN sits before
         * ESRI_BASE_LAYER_DEF and ESRI_FEATURE_LAYER_DEFS, whose step methods read tokens from
         * authTokenMap, and MODULE_ICONS and DOMAINS sit after MODULES, their methods reading
         * module ids back from the temp DB. The ArcGIS list and TELOG_CONFIG_SYNC_TASKS are
         * appended after it.
         */
        CONFIG(addLists(CONFIG_SYNC_TASKS, ARCGIS_SYNC_TASKS, TELOG_CONFIG_SYNC_TASKS), true, true, false, false),
        ARCGIS(ARCGIS_SYNC_TASKS, false, true, false, false),
        /**
         * Sets with tempDbUsed false, such as this one, only touch live data. userIdRequired is
         * true for every set except NONE, statusBarNotification is true only for AUTO_SYNC, WORK,
         * TELOG, TELOG_FULL, TELOG_PUSH and LEAKALERTS, and no constant passes true for
         * singleTransactionWorkDatabase.
         */
        ARCGIS_AND_WORK(addLists(ARCGIS_SYNC_TASKS, TELOG_CONFIG_SYNC_TASKS, WORK_SYNC_TASKS, TELOG_SYNC_TASKS, CITYWORKS_ALL_SYNC_TASKS), false, true, false, false),
        /**
         * AUTO_SYNC and WORK are built from the same four lists with the same flags, so their step
         * lists are identical; the sync implementation can tell them apart only by comparing the
         * constants themselves.
         */
        AUTO_SYNC(addLists(APP_VERSION_CHECK_TASKS, WORK_SYNC_TASKS, TELOG_SYNC_TASKS, CITYWORKS_WORK), false, true, true, false),
        WORK(addLists(APP_VERSION_CHECK_TASKS, WORK_SYNC_TASKS, TELOG_SYNC_TASKS, CITYWORKS_WORK), false, true, true, false),
        TELOG(TELOG_SYNC_TASKS, false, true, true, false),
        TELOG_FULL(addLists(TELOG_CONFIG_SYNC_TASKS, TELOG_SYNC_TASKS), false, true, true, false),
        TELOG_PUSH(addLists(TELOG_SYNC_PUSH_TASKS), false, true, true, false),
        /**
         * Passing a singleton list through addLists yields a fresh ArrayList, which the
         * constructor then keeps without another copy.
         */
        LEAKALERTS(addLists(Collections.singletonList(SyncTask.LEAK_ALERTS_PULL)), false, true, true, false),
        /**
         * FULL and FULL_EXCLUDING_TELOG differ only by CHECK_AND_SYNC_TELOG_TASKS. Both place
         * ORGANISATION_DATA and the CITYWORKS config steps between the ArcGIS steps and the work
         * steps and end with the CITYWORKS work steps, so CITYWORKS_SYNC_COMPLETE appears twice in
         * the resulting list, as does ARTIFACTS.
         */
        FULL(addLists(CONFIG_SYNC_TASKS, ARCGIS_SYNC_TASKS, Collections.singletonList(SyncTask.ORGANISATION_DATA), CITYWORKS_CONFIG, WORK_SYNC_TASKS, CHECK_AND_SYNC_TELOG_TASKS, CITYWORKS_WORK), true, true, false, false),
        FULL_EXCLUDING_TELOG(addLists(CONFIG_SYNC_TASKS, ARCGIS_SYNC_TASKS, Collections.singletonList(SyncTask.ORGANISATION_DATA), CITYWORKS_CONFIG, WORK_SYNC_TASKS, CITYWORKS_WORK), true, true, false, false),
        CHECK_APP_VERSIONS(APP_VERSION_CHECK_TASKS, true, true, false, false),
        COPY_USER_ASSIGNED_MODULES(Collections.singletonList(SyncTask.COPY_USER_ASSIGNED_MODULES), true, true, false, false),
        /**
         * CONFIG_UPDATE refreshes configuration through APP_VERSION_SYNC_TASKS, which leaves out
         * temp DB preparation, the server version check, user, group and org-unit downloads,
         * positioning downloads, artifact auto-download and the asset type pull, and then runs the
         * work, TELOG and CITYWORKS steps.
         */
        CONFIG_UPDATE(addLists(APP_VERSION_SYNC_TASKS, TELOG_CONFIG_SYNC_TASKS, WORK_SYNC_TASKS, TELOG_SYNC_TASKS, CITYWORKS_ALL_SYNC_TASKS), true, true, false, false),
        USERS_UPDATE(addLists(USER_DATA_SYNC_TASKS), true, true, false, false),
        POSITIONING_CONFIG_UPDATE(addLists(POSITIONING_CONFIG_TASKS), true, true, false, false),
        GLOBAL_PARAMETERS_UPDATE(addLists(GLOBAL_PARAMETERS_TASKS), true, true, false, false),
        CITYWORKS(addLists(CITYWORKS_ALL_SYNC_TASKS), true, true, false, false),
        ASSET_TYPES_UPDATE(addLists(ASSET_TYPES_TASKS), true, true, false, false),
        /**
         * NONE carries an empty step list with every flag false, so it is the only set for which
         * isUserIdRequired returns false.
         */
        NONE(new ArrayList<>(), false, false, false, false);

        /**
         * Built once per constant and handed out as-is by getTasks, so a caller that modifies the
         * returned list changes that constant's steps for the rest of the process.
         */
        private final List<SyncTask> tasks;
        private final boolean tempDbUsed; // Flag indicating temp DB is used for config info
        private final boolean userIdRequired; // Flag indicating a valid user ID is required
        private final boolean statusBarNotification; // Flag indicating the task set uses status bar notification
        public final boolean singleTransactionWorkDatabase; // Flag indicating whether a single transaction is used for the work database

        /**
         * The boolean arguments follow the field order: temp DB used, user id required, status bar
         * notification, single work transaction.
         */
        SyncTaskSet(List<SyncTask> tasks, boolean tempDbUsed, boolean userIdRequired, boolean statusBarNotification, boolean singleTransactionWorkDatabase) {
            // Lists from addLists are already java.util.ArrayList and are kept; lists from
            // Arrays.asList or Collections.singletonList are other classes, so they are copied
            // into a new ArrayList.
            if (tasks instanceof ArrayList) {
                this.tasks = tasks;
            } else {
                this.tasks = new ArrayList<>(tasks);
            }
            this.tempDbUsed = tempDbUsed;
            this.userIdRequired = userIdRequired;
            this.statusBarNotification = statusBarNotification;
            this.singleTransactionWorkDatabase = singleTransactionWorkDatabase;
        }

        @SafeVarargs
        private static List<SyncTask> addLists(List<SyncTask>... lists) {
            List<SyncTask> result = new ArrayList<>();
            for (List<SyncTask> list : lists) {
                result.addAll(list);
            }
            return result;
        }

        public List<SyncTask> getTasks() {
            return tasks;
        }

        public boolean isTempDbUsed() {
            return tempDbUsed;
        }

        public boolean isUserIdRequired() {
            return userIdRequired;
        }

        public boolean isStatusBarNotification() {
            return statusBarNotification;
        }

    }

    /**
     * Each step carries the string resource shown as its progress message, an optional flag and an
     * optional SyncTaskCheck that decides per user and app whether the step may run; several steps
     * share one message resource.
     */
    public enum SyncTask {

        PREPARE_CONFIG_DB(R.string.sync_starting),
        /**
         * Only CHECK_SERVER_VERSION, CHECK_LAST_UPDATE_USERS and ARTIFACTS are created with
         * optional set to true; the flag is exposed through isOptional for the code that runs the
         * steps and is not read anywhere in this class.
         */
        CHECK_SERVER_VERSION(R.string.sync_check_version, true),
        CHECK_APPLICATION_VERSIONS(R.string.sync_check_application_versions, false),
        CHECK_LAST_UPDATE_USERS(R.string.sync_check_last_update_users, true),
        COPY_USER_ASSIGNED_MODULES(R.string.sync_updating_user_applications),
        GLOBAL_PARAMETERS(R.string.ws_global_parameters_progress_message),
        ORGANISATION_DATA(R.string.ws_organisation_data_progress_message),
        REFRESH_UNITY_TOKEN(R.string.ws_refreshing_token),
        DOWNLOAD_USERS(R.string.ws_users),
        DOWNLOAD_USER_GROUPS(R.string.ws_usergroups),
        MODULES(R.string.ws_modules_progress_message),
        DOMAIN_ITEM_CLASSIFICATIONS(R.string.ws_domain_item_classifications_progress_message),
        WORK_ORDER_TYPES(R.string.ws_work_order_types_progress_message),
        SCRIPTS(R.string.ws_scripts),
        MODULE_ICONS(R.string.ws_module_icons_progress_message),
        DOMAINS(R.string.ws_domains_progress_message),
        ESRI_AUTH_TOKEN(R.string.ws_map_token_progress_message),
        ESRI_BASE_LAYER_DEF(R.string.ws_map_config_progress_message),
        ESRI_FEATURE_LAYER_DEFS(R.string.ws_map_feature_layer_definition_progress_message),
        WORK_ORDER_FORM_DEFINITION(R.string.ws_work_order_form_definition_progress_message),
        STATUS_GROUPS(R.string.ws_status_groups_progress_message),
        DOWNLOAD_WEBMAP_CONFIG_TMP(R.string.sync_download_webmap_config),
        VERIFY_CONFIG_DATA(R.string.sync_verify),
        FINISH_CONFIG_DB(R.string.sync_finish_db),
        DOWNLOAD_NTRIP_SERVERS(R.string.sync_ntrip_servers, false),
        DOWNLOAD_POSITIONING_CONFIGURATION(R.string.sync_positioning_config, false),
        COPY_POSITIONING_CONFIG(R.string.sync_update_status),
        DOWNLOAD_GLOBAL_PARAMETERS(R.string.sync_global_parameters, false),
        COPY_GLOBAL_PARAMETERS(R.string.sync_update_status),
        ORGANISATIONAL_UNITS(R.string.ws_organisational_units),
        VERIFY_ORGUNIT_RELATIONSHIP(R.string.sync_verify),
        REFRESH_WEBMAP_CONFIG(R.string.sync_check_webmap_config),
        ARTIFACTS(R.string.ws_artifacts_progress_message, true),
        ARTIFACTS_AUTO_DOWNLOAD(R.string.ws_basemaps_progress_message),
        FINISH_UPDATE_DB(R.string.sync_update_status),
        DOWNLOAD_GEODATABASE(R.string.arcgis_download_geodatabase),
        DOWNLOAD_GEODATABASE_TMP(R.string.arcgis_download_geodatabase),
        ARCGIS_CREATE_LOCAL_GEODATABASE(R.string.arcgis_create_local_geodatabase),
        /**
         * Steps built with SubTenantSyncTaskCheck.INSTANCE or TelogSyncTaskCheck.INSTANCE delegate
         * taskCheck to that shared checker; steps created through the shorter constructors have no
         * checker and always get the default result.
         */
        WORK_ORDER_PUSH(R.string.ws_work_order_push_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        DELETE_FORMS_PUSH(R.string.delete_forms_push, false, SubTenantSyncTaskCheck.INSTANCE),
        ESRI_ATTACHMENT_PUSH(R.string.ws_attachment_push_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        WORK_ORDER_PULL(R.string.ws_work_order_pull_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        ASSET_TYPES_PULL(R.string.asset_types_pull_progress_message, false,  SubTenantSyncTaskCheck.INSTANCE),
        CHECK_AND_SYNC_TELOG_TASKS(R.string.check_and_sync_telog_tasks, false),
        TELOG_CONFIG_PULL(R.string.telog_config_sync, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_SITES_PULL(R.string.ws_rm_sites_pull_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_SITETYPES_PULL(R.string.ws_rm_site_types_pull_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_GROUPS_PULL(R.string.ws_rm_groups_pull_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_RTU_PULL(R.string.ws_rm_groups_pull_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_BATTERY_REPLACEMENT_UPDATE(R.string.ws_rm_battery_replacement_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_MEASUREMENTS_PULL(R.string.ws_rm_measurements_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_SENSOR_CHANNELS_PULL(R.string.ws_rm_sensor_channels_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_ATTACHMENTS_PULL(R.string.ws_rm_attachments_pull_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_ATTACHMENTS_PUSH(R.string.ws_rm_attachments_push_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        TELOG_ATTACHMENTS_UPLOAD(R.string.ws_rm_attachments_upload_progress_message, false, TelogSyncTaskCheck.INSTANCE),
        FINISH_TELOG_SYNC(R.string.finish_telog_sync, false, TelogSyncTaskCheck.INSTANCE),
        LEAK_ALERTS_PULL(R.string.ws_work_order_pull_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        ESRI_FORMS_AUTH_TOKEN(R.string.ws_map_token_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        ESRI_ATTACHMENT_PULL(R.string.ws_attachment_pull_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        ESRI_ATTACHMENT_DOWNLOAD(R.string.ws_attachment_download_progress_message, false, SubTenantSyncTaskCheck.INSTANCE),
        FINISH_WORK_DB(R.string.sync_update_status, false),
        CITYWORKS_LICENCE_CHECK(R.string.cityworks_sync_licence_check),
        CITYWORKS_MAP_CONFIG_PULL(R.string.cityworks_download_map_config),
        CITYWORKS_CONFIG_PULL(R.string.cityworks_sync_downloading_config),
        CITYWORKS_TEMPLATES_PULL(R.string.cityworks_sync_downloading_templates),
        CITYWORKS_WORK_ACTIVITIES_UPLOAD(R.string.cityworks_sync_uploading_activities),
        CITYWORKS_ATTACHMENT_PUSH(R.string.cityworks_sync_uploading_attachments),
        CITYWORKS_ACTIVITIES_PULL(R.string.cityworks_sync_downloading_activities),
        CITYWORKS_SYNC_COMPLETE(R.string.cityworks_sync_complete),
        /**
         * SYNC_COMPLETE is the last entry of WORK_SYNC_TASKS and, like the work pushes and pulls,
         * is gated by the sub-tenant check.
         */
        SYNC_COMPLETE(R.string.sync_marking_complete, false, SubTenantSyncTaskCheck.INSTANCE);

        private final int progressMessageResId;
        private final boolean optional;
        private final SyncTaskCheck taskCheck;

        /**
         * One shared instance returned by taskCheck for every step without a checker, so callers
         * receive the same object each time.
         */
        private static final SyncTaskCheck.SyncTaskCheckResult DEFAULT_TASK_CHECK_RESULT = new SyncTaskCheck.SyncTaskCheckResult(true, false, null);

        /**
         * Full constructor; the two shorter ones below default optional to false and taskCheck to
         * null.
         */
        SyncTask(int progressMessageResId, boolean optional, SyncTaskCheck taskCheck) {
            this.progressMessageResId = progressMessageResId;
            this.optional = optional;
            this.taskCheck = taskCheck;
        }

        SyncTask(int progressMessageResId) {
            this(progressMessageResId, false);
        }

        SyncTask(int progressMessageResId, boolean optional) {
            this(progressMessageResId, optional, null);
        }

        public int getProgressMessageResId() {
            return progressMessageResId;
        }

        public boolean isOptional() {
            return optional;
        }

        /**
         * Passes the user and app id to the step's checker, where appId is null when no module was
         * current at queue time; without a checker the shared default result comes back.
         */
        public SyncTaskCheck.SyncTaskCheckResult taskCheck(long userId, Long appId) {
            if (taskCheck != null) {
                return taskCheck.canSync(userId, appId);
            }
            return DEFAULT_TASK_CHECK_RESULT;
        }
    }

    /**************** SYNC QUEUE ITEM *******************/

    private static class SyncItem {
        /**
         * Holds one queueSyncTasks request until the worker thread takes it off the queue and
         * passes its four values to sync.
         */
        private long userId;
        private boolean runSilently;
        private SyncTaskSet syncTaskSet;
        private Long applicationId;

        private SyncItem(long userId, boolean runSilently, SyncTaskSet syncTaskSet, Long applicationId) {
            this.userId = userId;
            this.runSilently = runSilently;
            this.syncTaskSet = syncTaskSet;
            this.applicationId = applicationId;
        }
    }

    /**************** MOBILE SESSION TIMEOUT  *******************/

    public static final long DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS = 2*60;
    /**
     * Public and mutable: startLogoutTimer reads it on each start to set the timeout, and the
     * timer callback reads it again for its log line, so a change only affects the length of the
     * next started timer.
     */
    public static long mobileSessionTimeoutSeconds = DEFAULT_MOBILE_SESSION_TIMEOUT_SECONDS;

    /**
     * Static and shared by every SyncService instance. The constructor receives the timeout value
     * present at class initialisation; startLogoutTimer replaces it with a millisecond value
     * before each start.
     */
    private static final StatefulTimer logoutTimer = new StatefulTimer("LogoutTimer", new Runnable() {
        @Override
        public void run() {
            // Integer division, so a 120-second timeout logs "2 minutes" and a 90-second one logs
            // "1 minutes".
            LogUtils.i("Auto-logout after app running in background for " + (mobileSessionTimeoutSeconds/60) + " minutes");
            // Cleared before State.logout is called, so anything that checks loggedIn during
            // logout already sees false.
            loggedIn = false;
            com.welvavex.unity.State.getInstance().logout(true);
        }
    }, mobileSessionTimeoutSeconds);

    /**
     * Static flag shared across instances; the timer callback sets it false and nothing in this
     * class sets it true.
     */
    public static boolean loggedIn = false;

    /**
     * Converts the seconds field to milliseconds on every start, so the default of 120 seconds
     * becomes 120000 ms.
     */
    public static void startLogoutTimer() {
        logoutTimer.setTimeoutMillis(mobileSessionTimeoutSeconds * 1000);
        logoutTimer.start();
    }

    protected static void resumeLogoutTimer() {
        logoutTimer.resume();
    }

    protected static void pauseLogoutTimer() {
        logoutTimer.pause();
    }

    /**
     * start and stop are public while pause and resume are protected, so code outside this package
     * and its subclasses can only start or stop the shared timer.
     */
    public static void stopLogoutTimer() {
        logoutTimer.stop();
    }

    /**************** SYNC TASK LISTS *******************/

    private static final List<SyncTask> CONFIG_SYNC_TASKS = Arrays.asList(SyncTask.PREPARE_CONFIG_DB,
                                                                          SyncTask.CHECK_SERVER_VERSION,
                                                                          SyncTask.GLOBAL_PARAMETERS,
                                                                          SyncTask.DOWNLOAD_USERS,
                                                                          SyncTask.DOWNLOAD_USER_GROUPS,
                                                                          SyncTask.ORGANISATIONAL_UNITS,
                                                                          SyncTask.DOWNLOAD_NTRIP_SERVERS,
                                                                          SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION,
                                                                          SyncTask.MODULES,
                                                                          SyncTask.DOMAIN_ITEM_CLASSIFICATIONS,
                                                                          SyncTask.WORK_ORDER_FORM_DEFINITION,
                                                                          SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP,
                                                                          SyncTask.WORK_ORDER_TYPES,
                                                                          SyncTask.SCRIPTS,
                                                                          SyncTask.MODULE_ICONS,
                                                                          SyncTask.DOMAINS,
                                                                          SyncTask.ARTIFACTS,
                                                                          SyncTask.DOWNLOAD_GEODATABASE_TMP,
                                                                          SyncTask.ARTIFACTS_AUTO_DOWNLOAD,
                                                                          SyncTask.ESRI_AUTH_TOKEN,
                                                                          SyncTask.ESRI_BASE_LAYER_DEF,
                                                                          SyncTask.ESRI_FEATURE_LAYER_DEFS,
                                                                          SyncTask.ASSET_TYPES_PULL,
                                                                          SyncTask.WORK_ORDER_FORM_DEFINITION,
                                                                          SyncTask.STATUS_GROUPS,
                                                                          SyncTask.VERIFY_CONFIG_DATA,
                                                                          SyncTask.FINISH_CONFIG_DB);

    /**
     * Appended after CONFIG_SYNC_TASKS in CONFIG, and after it in FULL and FULL_EXCLUDING_TELOG,
     * so those sets list ARTIFACTS twice; ARCGIS uses this list alone and ARCGIS_AND_WORK starts
     * with it.
     */
    private static final List<SyncTask> ARCGIS_SYNC_TASKS = Arrays.asList(SyncTask.ARTIFACTS,
                                                                          SyncTask.DOWNLOAD_GEODATABASE,
                                                                          SyncTask.ARCGIS_CREATE_LOCAL_GEODATABASE);

    /**
     * Pushes come before pulls: deleted forms, battery replacement info, work orders and
     * attachments are sent first, then work orders, attachment info, attachment files and leak
     * alerts are fetched, FINISH_WORK_DB stamps the work DB and SYNC_COMPLETE comes last.
     * TELOG_BATTERY_REPLACEMENT_UPDATE is also in TELOG_SYNC_PUSH_TASKS.
     */
    private static final List<SyncTask> WORK_SYNC_TASKS = Arrays.asList(SyncTask.DELETE_FORMS_PUSH,
                                                                        SyncTask.TELOG_BATTERY_REPLACEMENT_UPDATE,
                                                                        SyncTask.WORK_ORDER_PUSH,
                                                                        SyncTask.ESRI_ATTACHMENT_PUSH,
                                                                        SyncTask.WORK_ORDER_PULL,
                                                                        SyncTask.ESRI_FORMS_AUTH_TOKEN,
                                                                        SyncTask.ESRI_ATTACHMENT_PULL,
                                                                        SyncTask.ESRI_ATTACHMENT_DOWNLOAD,
                                                                        SyncTask.LEAK_ALERTS_PULL,
                                                                        SyncTask.FINISH_WORK_DB,
                                                                        SyncTask.SYNC_COMPLETE);


    /**
     * Tasks for checking if there's any Telog sites and then sync them if it does
     */
    private static final List<SyncTask> CHECK_AND_SYNC_TELOG_TASKS = Arrays.asList(SyncTask.CHECK_AND_SYNC_TELOG_TASKS);


    /**
     * Telog config pull task
     */
    private static final List<SyncTask> TELOG_CONFIG_SYNC_TASKS = Arrays.asList(SyncTask.TELOG_CONFIG_PULL);

    /**
     * Push-only subset used by TELOG_PUSH; unlike TELOG_SYNC_TASKS it ends with the battery
     * replacement update and has no FINISH_TELOG_SYNC step.
     */
    private static final List<SyncTask> TELOG_SYNC_PUSH_TASKS = Arrays.asList(SyncTask.TELOG_ATTACHMENTS_PUSH,
                                                                             SyncTask.TELOG_ATTACHMENTS_UPLOAD,
                                                                             SyncTask.TELOG_BATTERY_REPLACEMENT_UPDATE);
    /**
     * Tasks for syncing with telog
     */
    private static final List<SyncTask> TELOG_SYNC_TASKS = Arrays.asList(SyncTask.TELOG_SITES_PULL,
                                                                         SyncTask.TELOG_SITETYPES_PULL,
                                                                         SyncTask.TELOG_GROUPS_PULL,
                                                                         SyncTask.TELOG_RTU_PULL,
                                                                         SyncTask.TELOG_MEASUREMENTS_PULL,
                                                                         SyncTask.TELOG_SENSOR_CHANNELS_PULL,
                                                                         SyncTask.TELOG_ATTACHMENTS_PUSH,
                                                                         SyncTask.TELOG_ATTACHMENTS_UPLOAD,
                                                                         SyncTask.TELOG_ATTACHMENTS_PULL,
                                                                         SyncTask.FINISH_TELOG_SYNC);

    /**
     * Tasks for cityworks user sync
     */
    private static final List<SyncTask> CITYWORKS_ALL_SYNC_TASKS = Arrays.asList(SyncTask.CITYWORKS_LICENCE_CHECK,
                                                                                 SyncTask.CITYWORKS_MAP_CONFIG_PULL,
                                                                                 SyncTask.CITYWORKS_CONFIG_PULL,
                                                                                 SyncTask.CITYWORKS_TEMPLATES_PULL,
                                                                                 SyncTask.CITYWORKS_WORK_ACTIVITIES_UPLOAD,
                                                                                 SyncTask.CITYWORKS_ATTACHMENT_PUSH,
                                                                                 SyncTask.CITYWORKS_ACTIVITIES_PULL,
                                                                                 SyncTask.CITYWORKS_SYNC_COMPLETE);
    /**
     * CITYWORKS_CONFIG and CITYWORKS_WORK split CITYWORKS_ALL_SYNC_TASKS into its licence check
     * plus config and template pulls, and its activity upload, attachment push and activity pull;
     * each half ends with CITYWORKS_SYNC_COMPLETE, and only the config half runs the licence
     * check.
     */
    private static final List<SyncTask> CITYWORKS_CONFIG = Arrays.asList(SyncTask.CITYWORKS_LICENCE_CHECK,
                                                                         SyncTask.CITYWORKS_MAP_CONFIG_PULL,
                                                                         SyncTask.CITYWORKS_CONFIG_PULL,
                                                                         SyncTask.CITYWORKS_TEMPLATES_PULL,
                                                                         SyncTask.CITYWORKS_SYNC_COMPLETE);
    private static final List<SyncTask> CITYWORKS_WORK = Arrays.asList(SyncTask.CITYWORKS_WORK_ACTIVITIES_UPLOAD,
                                                                       SyncTask.CITYWORKS_ATTACHMENT_PUSH,
                                                                       SyncTask.CITYWORKS_ACTIVITIES_PULL,
                                                                       SyncTask.CITYWORKS_SYNC_COMPLETE);
    private static final List<SyncTask> CITYWORKS_LICENCE_WORK = Arrays.asList(SyncTask.CITYWORKS_LICENCE_CHECK,
                                                                               SyncTask.CITYWORKS_WORK_ACTIVITIES_UPLOAD,
                                                                               SyncTask.CITYWORKS_ATTACHMENT_PUSH,
                                                                               SyncTask.CITYWORKS_ACTIVITIES_PULL,
                                                                               SyncTask.CITYWORKS_SYNC_COMPLETE);
    /**
     * Starts with PREPARE_CONFIG_DB, which clears user-level config in the temp DB, then checks
     * users and application versions and refreshes artifacts and the web map config; AUTO_SYNC and
     * WORK run this ahead of their work steps.
     */
    private static final List<SyncTask> APP_VERSION_CHECK_TASKS = Arrays.asList(SyncTask.PREPARE_CONFIG_DB,
                                                                                SyncTask.CHECK_LAST_UPDATE_USERS,
                                                                                SyncTask.CHECK_APPLICATION_VERSIONS,
                                                                                SyncTask.ARTIFACTS,
                                                                                SyncTask.ARTIFACTS_AUTO_DOWNLOAD,
                                                                                SyncTask.REFRESH_WEBMAP_CONFIG);
    /**
     * COPY_POSITIONING_CONFIG comes last and replaces the live positioning tables with the rows
     * held in the temp DB by the time it runs.
     */
    private static final List<SyncTask> POSITIONING_CONFIG_TASKS = Arrays.asList(SyncTask.DOWNLOAD_NTRIP_SERVERS,
                                                                                 SyncTask.DOWNLOAD_POSITIONING_CONFIGURATION,
                                                                                 SyncTask.COPY_POSITIONING_CONFIG);
    /**
     * Same two-phase shape for global parameters: download, then COPY_GLOBAL_PARAMETERS replaces
     * the live table with the temp DB rows.
     */
    private static final List<SyncTask> GLOBAL_PARAMETERS_TASKS = Arrays.asList(SyncTask.DOWNLOAD_GLOBAL_PARAMETERS,
                                                                                 SyncTask.COPY_GLOBAL_PARAMETERS);

    private static final List<SyncTask> ASSET_TYPES_TASKS = Collections.singletonList(SyncTask.ASSET_TYPES_PULL);

    // Subset of CONFIG sync tasks used for updating config
    private static final List<SyncTask> APP_VERSION_SYNC_TASKS = Arrays.asList(SyncTask.GLOBAL_PARAMETERS,
                                                                             SyncTask.MODULES,
                                                                             SyncTask.DOMAIN_ITEM_CLASSIFICATIONS,
                                                                             SyncTask.WORK_ORDER_FORM_DEFINITION,
                                                                             SyncTask.DOWNLOAD_WEBMAP_CONFIG_TMP,
                                                                             SyncTask.WORK_ORDER_TYPES,
                                                                             SyncTask.SCRIPTS,
                                                                             SyncTask.MODULE_ICONS,
                                                                             SyncTask.DOMAINS,
                                                                             SyncTask.ARTIFACTS,
                                                                             SyncTask.DOWNLOAD_GEODATABASE_TMP,
                                                                             SyncTask.ESRI_AUTH_TOKEN,
                                                                             SyncTask.ESRI_BASE_LAYER_DEF,
                                                                             SyncTask.ESRI_FEATURE_LAYER_DEFS,
                                                                             SyncTask.WORK_ORDER_FORM_DEFINITION,
                                                                             SyncTask.STATUS_GROUPS,
                                                                             SyncTask.VERIFY_CONFIG_DATA,
                                                                             SyncTask.FINISH_CONFIG_DB);

    /**
     * REFRESH_UNITY_TOKEN runs before the user, group and org-unit downloads, and
     * VERIFY_ORGUNIT_RELATIONSHIP runs after all three, once the users and org units it reads have
     * been fetched.
     */
    private static final List<SyncTask> USER_DATA_SYNC_TASKS = Arrays.asList(SyncTask.REFRESH_UNITY_TOKEN,
                                                                             SyncTask.DOWNLOAD_USERS,
                                                                             SyncTask.DOWNLOAD_USER_GROUPS,
                                                                             SyncTask.ORGANISATIONAL_UNITS,
                                                                             SyncTask.VERIFY_ORGUNIT_RELATIONSHIP);

    /**************** DATA FIELDS *******************/
    // Thread for processing sync requests from queue
    private final Thread runner = new Thread() {
        // The thread's whole body is syncLoop, which never returns, so the worker lives as long as
        // the process.
        @Override
        public void run() {
            syncLoop();
        }
    };
    /**
     * Guarded by its own monitor: producers add and notify under synchronized(queue) and the
     * worker polls and waits under the same lock. LinkedList gives FIFO order, so task sets run in
     * the order they were queued.
     */
    private final Queue<SyncItem> queue = new LinkedList<>();
    /**
     * Id of the most recently recorded Task, used by cancel; several fan-out steps do not record
     * each task they start, so cancel targets whatever id was set last. -1 means no task has been
     * recorded.
     */
    protected long taskId = -1L;
    /**
     * Server version from checkServerVersion, written into the config and work sync records;
     * starts at "-1".
     */
    protected String serverVersionStr = "-1";
    /**
     * Maps layer credentials to ArcGIS tokens; nothing in this class assigns it, and the base
     * layer and feature layer definition steps read it.
     */
    protected Map<AuthCredentials, String> authTokenMap = null;
    /**
     * Web map layers keyed by web map layer id; downloadEsriFeatureLayerDefs reads this field from
     * SyncServiceKt.instance rather than from the current object.
     */
    protected Map<String, WebMapLayer> webMapLayerList = null;
    /**
     * Set by workOrderPull, attached to the final SyncProgressEvent by postResult, which then
     * resets it to null.
     */
    protected SyncSummary workOrderTypePriorityCount = null;
    /**
     * autoDownloadArtifacts overwrites this with false before posting its progress event.
     */
    protected boolean runSilently;
    /**
     * Stored as the last-update time for global parameters, positioning config and users; the step
     * methods read it but nothing in this class assigns it.
     */
    protected Date syncStartDate;

    /**
     * The worker starts during construction, before any subclass constructor body runs; field
     * initialisers have already created the queue by this point.
     */
    protected SyncService() {
        runner.start();
    }

    /**
     * Uses the module currently open in State; -1 there means none and becomes a null appId.
     */
    public void queueSyncTasks(long userId, boolean runSilently, SyncTaskSet taskSet) {
        long currentModuleId = com.welvavex.unity.State.getInstance().getCurrentModuleId();
        queueSyncTasks(userId, runSilently, taskSet, currentModuleId == -1L ? null : currentModuleId);
    }

    /**
     * Adding and notifying inside the same lock wakes a waiting worker; the call returns at once
     * without waiting for the set to run.
     */
    public void queueSyncTasks(long userId, boolean runSilently, SyncTaskSet taskSet, Long appId) {
        synchronized (queue) {
            queue.add(new SyncItem(userId, runSilently, taskSet, appId));
            queue.notify();
        }
    }

    /**
     * Takes one item at a time and calls sync outside the lock, so callers can keep queueing while
     * a set runs; because sync blocks, the next item starts only after the previous set has
     * finished.
     */
    private void syncLoop() {
        while (true) {
            SyncItem item;

            synchronized (queue) {
                // Looping on poll handles spurious wake-ups: the worker leaves the loop only when
                // it holds an item.
                while ((item = queue.poll()) == null) {
                    try {
                        // An interrupt is swallowed and the thread goes back to waiting, so
                        // interruption cannot stop the worker.
                        queue.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            LogUtils.w("Sync task set starting: " + item.syncTaskSet.name());
            sync(item.userId, item.runSilently, item.syncTaskSet, item.applicationId); // Blocking
        }
    }

    /**
     * Runs the given set for the user and app; within this class it is called only from syncLoop,
     * and each call must return before the next queued set can start.
     */
    public abstract void sync(long tempUserId, boolean runSilently, SyncTaskSet syncTaskSet, Long appId);

    /**
     * Posts a sync progress event to the event bus.
     */
    public void postProgress(boolean runSilently, long userId, String debugMessage, String message, int progress) {
        // The debug string is built only when DEBUG logging is on, skipping the concatenation
        // otherwise.
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d(debugMessage + " sync " + progress + "% progress: " + message);
        }
        // Progress events carry no result and no work order summary; message and percentage pass
        // through unchanged, including the -1 that autoDownloadArtifacts sends.
        SyncProgressEvent spe = new SyncProgressEvent(null, message, progress, userId, runSilently, null);
        EventBus.getDefault().post(spe);
    }

    /**
     * Subclass hook for the notification area; statusBarNotification on each SyncTaskSet marks the
     * sets that use status bar notification.
     */
    protected abstract void notifyStatusBar(boolean runSilently, SimpleTaskResult syncResult);

    /**
     * Logs at DEBUG on success and at WARN otherwise, then posts the final event at 100 percent
     * with the result and any summary left by workOrderPull.
     */
    protected void postResult(boolean runSilently, SimpleTaskResult syncResult, long userId) {
        WebServiceException.ErrorStatus status = syncResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS == status) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Config sync finished");
            }
        } else {
            LogUtils.w("Config sync finished with status " + syncResult.toDebugString());
        }
        SyncProgressEvent spe = new SyncProgressEvent(syncResult, null, 100, userId, runSilently, workOrderTypePriorityCount);
        EventBus.getDefault().post(spe);
        // Cleared after posting so one run's summary is never attached to the result of the next
        // run.
        workOrderTypePriorityCount = null;
    }

    /**
     * Clears the config cache while FilterConfigCache has cache clearing paused, then records the
     * sub-tenant of the current token as the last synced one; always returns SUCCESS.
     */
    protected SimpleTaskResult finishTelogSync(long userId) {
        LogUtils.i("Completed telog sync tasks");

        FilterConfigCache.setPauseClearCache(true);
        ConfigData.clearCache();
        FilterConfigCache.setPauseClearCache(false);

        // The sub-tenant is a Long from TokenManager's current token and is handed to
        // updateLastSyncSubTenant as is.
        Long subTenant = TokenManager.getInstance().getTokenSubTenant();
        UnityConfigSync.updateLastSyncSubTenant(subTenant);
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Gathers battery replacement dates from the modified work orders of the type whose internal
     * name is RM_BATTERY_REPLACEMENT and sends them through TelogService, passing null as the
     * second argument; the outcome of that call is not observed, so this step always returns
     * SUCCESS. With no such type nothing is sent.
     */
    protected SimpleTaskResult telogPostBatteryReplacementInfo(long userId) {
        List<BatteryReplacementModel> batteryReplacementModels = new ArrayList<>();
        Collection<Long> modifiedWorkOrderIds = com.welvavex.unity.State.getInstance().getModifiedWorkOrderIds();

        // Get the modified work orders
        List<DomainItem> workOrders = WorkData.queryWorkOrders(modifiedWorkOrderIds);

        // Only the first type returned for that internal name is used.
        List<WorkOrderTypeData> workOrderTypeDataList = ConfigData.findWorkOrderTypeWithInternalName("RM_BATTERY_REPLACEMENT");
        if (workOrderTypeDataList != null && workOrderTypeDataList.size() > 0) {
            WorkOrderTypeData workOrderTypeData = workOrderTypeDataList.get(0);
            for (DomainItem domainItem : workOrders) {
                // Only modified work orders of that type are expanded into their child domain
                // items.
                if (domainItem.getWorkOrderTypeId() == workOrderTypeData.getId()) {
                    List<DomainItem> childDomainItems = DomainItem.findChildren(domainItem.getId());
                    for (DomainItem childDomainItem : childDomainItems) {
                        // Children whose related item type contains "Classification" must also
                        // pass WorkData.isValidChildDomainItem; every other child is used without
                        // that check.
                        if (childDomainItem.getRelatedItemType().contains("Classification")) {
                            if (WorkData.isValidChildDomainItem(childDomainItem)) {
                                getBatteryReplacementDataForRelatedItem(childDomainItem, batteryReplacementModels);
                            }
                        } else {
                            getBatteryReplacementDataForRelatedItem(childDomainItem, batteryReplacementModels);
                        }
                    }
                }
            }
            // The service call is made even when no model was collected, in which case it receives
            // an empty list.
            TelogService telogService = new TelogService();
            telogService.launchPostBatteryReplacementTimeInfo(batteryReplacementModels, null);
        }
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Appends one model per completed form on the child that has a replacement_date value,
     * provided the site and its first child can be resolved; otherwise nothing is appended. The
     * caller's list is filled in place.
     */
    protected void getBatteryReplacementDataForRelatedItem(DomainItem childDomainItem, List<BatteryReplacementModel> batteryReplacementModels) {
        // Find all the FormData completed against this domain item
        Map<FormData.FormKey, FormData> formDataHashMap = FormData.findByWorkOrderIdAndStatus(childDomainItem.getId(), BaseDomainItem.Status.COMPLETE);
        // A child with several completed forms can contribute several models, one per form
        // carrying a date.
        for (Map.Entry<FormData.FormKey, FormData> entry : formDataHashMap.entrySet()) {
            FormData formData = entry.getValue();
            // Find the form attribute values, including the replacement date
            Map<String, String> valuesMap = FormAttributeData.findFormAttributeValues(formData.getFormDefinitionId(),
                                                                                      formData.getId(),
                                                                                      BaseDomainItem.Status.COMPLETE);
            // Only the presence of the value is checked; the date string is forwarded without
            // parsing.
            if (valuesMap.get("replacement_date") != null) {
                String siteId = childDomainItem.getRelatedItemId1();
                // The site work order type is looked up by its description once per form; when no
                // type matches, the form is skipped.
                Long siteWoTypeId = ConfigData.queryWorkOrderTypeIdForDescription("Telog Site Type");
                if (siteWoTypeId != null) {
                    // The site is found from the child's first related id and the site type; a
                    // missing site gives a null child list and no model.
                    DomainItem siteDomainItem = DomainItem.findByRelatedIdAndType(siteId, siteWoTypeId);
                    List<DomainItem> rtuDomainItems = siteDomainItem == null ? null : DomainItem.findChildren(siteDomainItem.getId());
                    if (rtuDomainItems != null && rtuDomainItems.size() > 0) {
                        // The first child of the site supplies the external id; the other
                        // constructor values are the fixed 0, the form's date and an empty string.
                        BatteryReplacementModel batteryReplacementModel = new BatteryReplacementModel(rtuDomainItems.get(0).getExternalDomainItemId(), 0, valuesMap.get("replacement_date"), "");
                        batteryReplacementModels.add(batteryReplacementModel);
                    }
                }
            }
        }
    }

    /**
     * Replaces the live positioning tables with the temp DB contents inside one transaction across
     * both tpsdk files; any exception is logged and becomes FAILURE.
     */
    protected SimpleTaskResult copyPositioningConfigTables() {
        try {
            // Construct the list of database file names to get the DB lock for:
            List<String> databaseNames = new ArrayList<>();
            // Both temp and live file names are listed because the callable reads from one and
            // writes to the other.
            databaseNames.add("tpsdk_temp.db");
            databaseNames.add("tpsdk.db");

            // Invoke the callable on the cross-thread normal locking mechanism
            return DatabaseManager.getInstance().callInTransactionOnDatabases(databaseNames, new Callable<SimpleTaskResult>() {
                @Override
                public SimpleTaskResult call() throws Exception {

                    // The live tables are cleared first (tempDb false), so after the copy they
                    // hold only the rows that were in the temp DB.
                    deletePositioningConfigData(false);

                    // Tables are copied in POSITIONING_CONFIG_TABLES order and the first failed
                    // copy is returned at once, skipping the rest.
                    for (CommonConfigTable table : ConfigData.POSITIONING_CONFIG_TABLES) {
                        SimpleTaskResult syncResult = copyTable(table);
                        if (WebServiceException.ErrorStatus.SUCCESS != syncResult.getStatus()) {
                            return syncResult;
                        }
                    }
                    return SimpleTaskResult.SUCCESS;
                }
            });
        } catch (Exception ex) {
            LogUtils.e("Unexpected error: " + ex.getMessage(), ex);
            return SimpleTaskResult.FAILURE;
        }
    }

    /**
     * Runs a delete on each of the five positioning tables in the DB chosen by tempDb,
     * configuration table first; the return value is the constant 0 whatever was deleted.
     */
    public static int deletePositioningConfigData(boolean tempDb) {
        PositioningConfig.TABLE.delete(tempDb, "", new String[0]);
        CorrectionType.TABLE.delete(tempDb, "", new String[0]);
        ConnectionType.TABLE.delete(tempDb, "", new String[0]);
        NtripServer.TABLE.delete(tempDb, "", new String[0]);
        NtripSource.TABLE.delete(tempDb, "", new String[0]);
        return 0;
    }

    /**
     * Same shape as copyPositioningConfigTables for the single global parameters table, locking
     * the temp and live config files.
     */
    protected SimpleTaskResult copyGlobalParametersTable() {
        try {
            // Construct the list of database file names to get the DB lock for:
            List<String> databaseNames = new ArrayList<>();
            databaseNames.add("config_temp.db");
            databaseNames.add("config.db");

            // Invoke the callable on the cross-thread normal locking mechanism
            return DatabaseManager.getInstance().callInTransactionOnDatabases(databaseNames, () -> {
                // The live table is emptied before the copy, so afterwards it holds just the temp
                // DB rows; a failed copy result is returned as is.
                GlobalParameterTable.TABLE.delete(false, "", new String[0]);
                SimpleTaskResult syncResult = copyTable(GlobalParameterTable.TABLE);
                if (WebServiceException.ErrorStatus.SUCCESS != syncResult.getStatus()) {
                    return syncResult;
                }
                return SimpleTaskResult.SUCCESS;
            });
        } catch (Exception ex) {
            LogUtils.e("Unexpected error: " + ex.getMessage(), ex);
            return SimpleTaskResult.FAILURE;
        }
    }

    /**
     * Downloads users with one synchronous task on the sync thread; a task that cannot be created
     * gives UNKNOWN.
     */
    protected SimpleTaskResult downloadUsers() {

        LogUtils.i("Launching new task to retrieve users");
        Task<SimpleTaskResult> task;
        try {
            task = new UserTask(false);
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        // taskId is set before the blocking run so cancel can reach the task while it runs; every
        // single-task step here follows this order.
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            // A failed status becomes a result carrying any title and message the task packed into
            // its payload.
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + payload + " user(s)");
        }

        // On success the payload is only logged as the user count; the returned result carries
        // just the status.
        return new SimpleTaskResult(status);
    }

    /**
     * Same sequence as downloadUsers for user groups.
     */
    protected SimpleTaskResult downloadUserGroups() {

        LogUtils.i("Launching new task to retrieve user groups");
        Task<SimpleTaskResult> task;
        try {
            task = new UserGroupTask();
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + payload + " user groups(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Empties the user-level config in the temp DB (argument true); if that clear reports failure
     * the step returns FAILURE.
     */
    protected SimpleTaskResult prepareConfigDb() {

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Preparing temp DB...");
        }
        boolean clearOk = ConfigData.clearUserLevelConfig(true);
        if (!clearOk) {
            return SimpleTaskResult.FAILURE;
        }
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Extracts the user name, tenant and subtenant from the token and stores them in the preferences.
     */
    private SimpleTaskResult setUserDetailUsingToken() {
        // Decodes the current token's payload and copies its user name, tenant and sub-tenant into
        // preferences, then clears the password held in State. A token that cannot be decoded
        // gives FAILURE and leaves the preferences untouched.
        Token.Payload payloadDetails;
        try {
            payloadDetails = Token.getPayload(TokenManager.getInstance().getToken());
        } catch (IOException e) {
            LogUtils.e("Cannot get Payload details from token");
            return SimpleTaskResult.FAILURE;
        }
        PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_username.name(), payloadDetails.getUserName());
        PrefUtils.getInstance().setStringPref(State.Prefs.pk_login_tenant.name(), payloadDetails.getTenant());
        PrefUtils.getInstance().setLongPref(State.Prefs.pk_login_subtenant.name(), payloadDetails.getSubTenant());
        State.getInstance().setPassword(null);

        return SimpleTaskResult.SUCCESS;

    }

    /**
     * Copies the completed temp config into the live DB in one transaction across the config and
     * tpsdk files, temp and live; the in-memory config cache is cleared only after a successful
     * copy, so a failed copy leaves the cache as it was.
     */
    protected SimpleTaskResult copyConfigDb(long userId) {

        try {
            // Construct the list of database file names to get the DB lock for:
            List<String> databaseNames = new ArrayList<>();
            // Four files are locked because _copyConfigDb reads the temp pair and writes the live
            // pair.
            databaseNames.add("config_temp.db");
            databaseNames.add("tpsdk_temp.db");
            databaseNames.add("config.db");
            databaseNames.add("tpsdk.db");

            // Invoke the callable on the cross-thread normal locking mechanism
            return DatabaseManager.getInstance().callInTransactionOnDatabases(databaseNames, new Callable<SimpleTaskResult>() {
                @Override
                public SimpleTaskResult call() throws Exception {
                    // Runs inside the transaction, so every delete and insert in _copyConfigDb
                    // shares it.
                    SimpleTaskResult result = _copyConfigDb(userId);
                    // If the sync was successfull, clear the memory cache.
                    if (result.getStatus() == WebServiceException.ErrorStatus.SUCCESS) {
                        ConfigData.clearCache();
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            LogUtils.e("Unexpected error: " + ex.getMessage(), ex);
            return SimpleTaskResult.FAILURE;
        }
    }

    /**
     * Order matters: relationship rows are added to the temp DB first, then live rows that the
     * temp data will replace are deleted, then every config table is copied and a UnityConfigSync
     * row records the sync. Any failing table copy ends the method early with that result.
     */
    private SimpleTaskResult _copyConfigDb(long userId) {

        logElapsed("copyConfigDb: start");

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Copying completed temp DB into the live DB...");
        }

        // Both verify calls write relationship rows to the temp DB and run before any live table
        // is touched.
        verifyOrgUnitRelationShip();
        verifyWorkOrderTypeRelationship();
        // User group tables are cleared wholesale, unlike the scoped deletes that follow.
        ConfigData.deleteUserGroupTables(false);

        // Deletes are scoped to ids found in the temp DB: if it holds actions 4 and 9, only the
        // live form definitions, groups, child groups and roles of actions 4 and 9 are removed,
        // and live rows for other actions stay.
        List<Long> newActionIds = ConfigData.queryAllActionIds(true);
        ConfigData.deleteActionFormDefinitionsForActions(false, newActionIds);
        ConfigData.deleteActionGroupsForActions(false, newActionIds);
        ConfigData.deleteActionChildGroupsForActions(false, newActionIds);
        ConfigData.deleteActionRole(false, newActionIds);

        // Attribute definitions are removed only for forms present in the temp DB.
        List<Long> formDefinitionIds = ConfigData.queryAllFormDefinitionIds(true);
        ConfigData.deleteAttributeDefinitionsForForms(false, formDefinitionIds);

        // Field definitions and coded domain values are keyed by feature layer URL; the set
        // collects the distinct URLs from the temp field definitions, so a URL shared by many
        // fields is passed once.
        List<FieldDefinitionData> newFieldDefinitions = ConfigData.queryAllFieldDefinitions(true);
        Set<String> newFeatureLayerUrls = new HashSet<>();
        String featureLayerUrl;
        for (FieldDefinitionData fieldDefinition : newFieldDefinitions) {
            featureLayerUrl = fieldDefinition.getFeatureLayerUrl();
            newFeatureLayerUrls.add(featureLayerUrl);
        }
        ConfigData.deleteCodedDomainValuesForFeatureLayerDefinition(false, newFeatureLayerUrls);
        ConfigData.deleteFieldDefinitionsForFeatureLayerDefinition(false, newFeatureLayerUrls);

        // Global parameters and module assignments are removed only for this user.
        ConfigData.deleteUserGlobalParametersForUser(false, userId);

        ConfigData.deleteUserModulesForUser(false, userId);

        // Module work order type rows are deleted for the temp DB modules and for this user id,
        // passed as a string; module map layers for those modules go too.
        List<Long> newModuleIds = Module.queryAllModuleIds(true);
        ConfigData.deleteModuleWorkOrderTypesForModules(false, newModuleIds, String.valueOf(userId));
        ConfigData.deleteModuleMapLayersForModules(false, newModuleIds);

        // Status group rows are removed for every work order status id found in the temp DB.
        List<Long> newWorkOrderStatusIds = ConfigData.queryAllWorkOrderStatusIds(true);
        ConfigData.deleteWorkOrderStatusGroupsForWorkOrderStatuses(false, newWorkOrderStatusIds);

        // Work order type ids are gathered from both parent and child module relationships in the
        // temp DB, and status actions for those types are deleted.
        Collection<ModuleWorkOrderTypeData> newModuleWorkOrderTypes = ConfigData.queryModuleParentAndChildWorkOrderTypes(true, newModuleIds);
        Set<Long> newWorkOrderTypeIds = new HashSet<>();
        for (ModuleWorkOrderTypeData moduleWorkOrderType : newModuleWorkOrderTypes) {
            long workOrderTypeId = moduleWorkOrderType.getWorkOrderTypeId();
            newWorkOrderTypeIds.add(workOrderTypeId);
        }
        ConfigData.deleteWorkOrderTypeStatusActionsForWorkOrderTypes(false, newWorkOrderTypeIds);

        // CONFIG_TABLES order is kept; the first failing table ends the method and its result is
        // returned through the transaction.
        for (CommonConfigTable table : ConfigData.CONFIG_TABLES) {
            SimpleTaskResult syncResult = copyTable(table);
            if (WebServiceException.ErrorStatus.SUCCESS != syncResult.getStatus()) {
                return syncResult;
            }
        }

        // Workorder module type relation cleanup in the main DB
        ModuleWorkOrderTypeTable.TABLE.cleanupParentsAndChildren(false);

        // Insert the config sync timestamp

        String dataServiceUrl = State.getInstance().getDataServerUrl();
        // The previous sync record for the user supplies fallbacks: its server version when
        // serverVersionStr is null, and its sub-tenant, carried forward unchanged; with no
        // previous record the sub-tenant is null.
        UnityConfigSync lastSync = ConfigData.queryLastConfigSync(userId);
        String serverVersion = serverVersionStr;
        if ((serverVersion == null) && (lastSync != null)) {
            serverVersion = lastSync.getServerVersion();
        }

        Long subTenant = null;
        if (lastSync != null) {
            subTenant = lastSync.getSubTenant();
        }
        // The record stores the copy time, the current data server URL and NOT_REQUIRED as the
        // upgrade flag.
        UnityConfigSync syncItem = new UnityConfigSync(userId, new Date(), dataServiceUrl, serverVersion, UnityConfigSync.UpgradeRequired.NOT_REQUIRED, subTenant);
        ConfigData.insertSync(syncItem);

        logElapsed("copyConfigDb: end");
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Replaces only this user's module assignments in the live DB with the whole temp
     * UserModuleTable, then clears the config cache whether or not the copy succeeded.
     */
    protected SimpleTaskResult copyUserAssignedModules(long userId) {
        ConfigData.deleteUserModulesForUser(false, userId);
        SimpleTaskResult syncResult = copyTable(UserModuleTable.TABLE);
        ConfigData.clearCache();
        return syncResult;
    }

    /**
     * Reads every row from the temp side of the table (null selection and arguments) and bulk
     * inserts them into the live side. It does not delete first, so callers clear the live rows
     * themselves; only a false bulkInsert counts as failure.
     */
    protected static <T> SimpleTaskResult copyTable(CommonConfigTable<T> table) {
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Copying " + table.getTableName() + " table...");
        }

        logElapsed("copyTable: query: " + table.getTableName());
        List<T> items = table.query(true, (String) null, null);

        logElapsed("copyTable: insert: " + table.getTableName() + " " + items.size());
        // A table with no rows still goes through bulkInsert, with an empty list.
        if (!table.bulkInsert(false, items)) {
            return SimpleTaskResult.FAILURE;
        }
        logElapsed("copyTable: insert complete");
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Removes relationships created on the client, then for every classification in the temp DB
     * whose form definition is also there, hands that form's attributes to
     * validateOrgUnitRelationshipForForm; it always returns SUCCESS.
     */
    protected SimpleTaskResult verifyOrgUnitRelationShip() {
        // Delete the relationships created in the client, then create them again where absent
        ConfigData.deleteRelationshipDataCreatedInClient();
        List<DomainItemClassification> domainItemClassificationList = ConfigData.queryAllDomainItemClassifications(true);
        for (DomainItemClassification domainItemClassification : domainItemClassificationList) {
            // Classifications whose form definition is not in the temp DB are skipped.
            FormDefinitionData formDefinitionData = ConfigData.queryFormDefinition(true, domainItemClassification.getFormDefinition());
            if (formDefinitionData != null) {
                Map<String, AttributeDefinition> attributeDefinitions = AttributeDefinition.findStringMapByFormDefinitionId(true, domainItemClassification.getFormDefinition());
                validateOrgUnitRelationshipForForm(formDefinitionData.getId(), attributeDefinitions);
            }
        }
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Adds work-order-type to assignee relationship rows to the temp DB for every work order type
     * in the temp DB.
     */
    protected void verifyWorkOrderTypeRelationship() {
        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.queryAllWorkOrderTypes(true);
        for (WorkOrderTypeData workOrderTypeData : allWorkOrderTypes) {
            createWorkOrderTypeUserRelationship(workOrderTypeData);
        }
    }

    /**
     * Adds org-unit to assignee relationships for a form when its organisationalUnit attribute has
     * no relationship to its assignedTo attribute yet. One row is created per user of each org
     * unit, both read from the live DB, and all rows go into the temp DB in one bulk insert.
     */
    public void validateOrgUnitRelationshipForForm(Long formDefinitionId, Map<String, AttributeDefinition> attributeDefinitions) {
        AttributeDefinition parentAttributeDefinition = attributeDefinitions.get(DomainItem.Property.organisationalUnit.name());
        AttributeDefinition childAttributeDefinition = attributeDefinitions.get(DomainItem.Property.assignedTo.name());
        // Proceed only if both are available
        if (parentAttributeDefinition == null || childAttributeDefinition == null) {
            return;
        }

        // Any existing relationship whose child id matches the assignedTo attribute means the form
        // is covered and nothing is inserted.
        List<RelationshipJson> relationshipJsons = parentAttributeDefinition.getRelationships();
        boolean relationshipExists = false;
        for (RelationshipJson relationshipJson : relationshipJsons) {
            if (relationshipJson.getChildAttributeDefinitionId() == childAttributeDefinition.getId()) {
                relationshipExists = true;
                break;
            }
        }
        if (!relationshipExists) {
            ArrayList<RelationshipData> relationshipDataList = new ArrayList<>();
            // Example: org units 10 and 11 with three users and no users give three rows, each
            // pairing unit 10 with one user id and taking a new Sequence value as its id.
            List<Long> orgUnitIds = OrganisationalUnit.queryAllOrganisationalUnitIds(false);
            for (Long orgUnitId : orgUnitIds) {
                LinkedHashSet<UserData> userDataSet = UserData.findAllByOrganisationalUnit(false, orgUnitId);
                LogUtils.i("Inserting relationship record for OrgUnit " + orgUnitId + " formDefinitionId " + formDefinitionId + " number of users " + userDataSet.size());
                for (UserData userData : userDataSet) {
                    // Parent and child values are stored as strings of the org unit id and the
                    // user id.
                    RelationshipData relationshipData = new RelationshipData(Sequence.getNextVal(),
                                                                             parentAttributeDefinition.getId(),
                                                                             String.valueOf(orgUnitId),
                                                                             childAttributeDefinition.getId(),
                                                                             String.valueOf(userData.getId()),
                                                                             false);
                    relationshipDataList.add(relationshipData);
                }
            }
            RelationshipTable.TABLE.bulkInsert(true, relationshipDataList);
        }
    }

    /**
     * Looks up the form's attributes in the temp DB and falls back to the live DB when the temp DB
     * has none. It needs both a workOrderType and an assignedTo attribute, then writes one row per
     * user linked to the type, without first checking for existing rows as the org-unit variant
     * does.
     */
    private void createWorkOrderTypeUserRelationship(WorkOrderTypeData workOrderTypeData) {
        Map<String, AttributeDefinition> attributeDefinitions = AttributeDefinition.findStringMapByFormDefinitionId(true, workOrderTypeData.getFormDefinitionId());
        if (attributeDefinitions.isEmpty()) {
            attributeDefinitions = AttributeDefinition.findStringMapByFormDefinitionId(false, workOrderTypeData.getFormDefinitionId());
        }
        AttributeDefinition parentAttributeDefinition = attributeDefinitions.get(DomainItem.Property.workOrderType.name());
        AttributeDefinition childAttributeDefinition = attributeDefinitions.get(DomainItem.Property.assignedTo.name());
        // Proceed only if both are available
        if (parentAttributeDefinition == null || childAttributeDefinition == null) {
            return;
        }

        ArrayList<RelationshipData> relationshipDataList = new ArrayList<>();
        Set<UserData> userDataSet = UserData.findWorkOrderTypeBasedUsers(workOrderTypeData.getId());
        for (UserData userData : userDataSet) {
            RelationshipData relationshipData = new RelationshipData(Sequence.getNextVal(),
                                                                     parentAttributeDefinition.getId(),
                                                                     String.valueOf(workOrderTypeData.getId()),
                                                                     childAttributeDefinition.getId(),
                                                                     String.valueOf(userData.getId()),
                                                                     false);
            relationshipDataList.add(relationshipData);
        }
        // The bulk insert targets the temp DB and runs even when the user set is empty.
        RelationshipTable.TABLE.bulkInsert(true, relationshipDataList);
    }

    /**
     * Turns a failed status into a result whose title and message come from a UiMessage packed in
     * the payload; an empty payload, or one that does not unpack, leaves both null so only the
     * status is carried.
     */
    public static SimpleTaskResult getSyncErrorResult(WebServiceException.ErrorStatus status, String payload) {
        String title = null;
        String message = null;
        if (!TextUtils.isEmpty(payload)) {
            UiMessage uiMessage = UiMessage.unpackFromString(payload);
            if (uiMessage != null) {
                title = uiMessage.getTitle();
                message = uiMessage.getMessage();
            }
        }
        return new SimpleTaskResult(status, title, message);
    }

    /**
     * Asks the server for its version, keeps it in serverVersionStr for the later sync records,
     * and fails with a user-facing mismatch message when State rejects it; the version is saved to
     * preferences only once it passes.
     */
    protected SimpleTaskResult checkServerVersion() {
        LogUtils.i("Launching new task to retrieve server version");
        String taskName = "server version";
        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createServerVersionTask(taskName,
                                                       State.getInstance().getTaskResultStore());
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        String payload = taskResult.getPayload();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, payload);
        }
        // Assigned before validation, so an empty or rejected version still replaces the field's
        // previous value.
        serverVersionStr = payload;
        // A successful response with no version text becomes FAILURE with no UI message.
        if (TextUtils.isEmpty(serverVersionStr)) {
            LogUtils.e("Unexpected empty version from successful server version request");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE);
        } else {
            LogUtils.i("Successfully received server version " + serverVersionStr);
        }
        if (!State.getInstance().checkServerVersionOk(serverVersionStr)) {
            String title = Platform.getInstance().getString(R.string.er_server_version_mismatch_title);
            String appNameAndVersion = Platform.getInstance().getString(R.string.app_name) + " " + Platform.getInstance().getVersion();
            // The message is formatted with the server version and the app name followed by its
            // version.
            String message = Platform.getInstance().getString(R.string.er_server_version_mismatch, serverVersionStr, appNameAndVersion);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, title, message);
        }
        PrefUtils.getInstance().setStringPref(State.Prefs.pk_server_version.name(), serverVersionStr);
        return new SimpleTaskResult(status);
    }

    /**
     * Unlike most steps, success returns the task's own result, keeping its payload.
     */
    protected SimpleTaskResult checkApplicationVersions(long userId) {
        ApplicationVersionsTask task = ApplicationVersionsTask.create("Application versions",
                                                                      State.getInstance().getTaskIdGenerator(),
                                                                      State.getInstance().getTaskResultStore(),
                                                                      userId);
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }
        return taskResult;
    }

    /**
     * Also returns the task's own result on success; the failure path is the same as the other
     * steps.
     */
    protected SimpleTaskResult checkLastUpdateUsers(long userId) {
        ConfigInfoUpdateTask task = ConfigInfoUpdateTask.create("Las Update Users",
                                                                State.getInstance().getTaskIdGenerator(),
                                                                State.getInstance().getTaskResultStore(),
                                                                userId);
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }
        return taskResult;
    }


    /**
     * Downloads global parameters and, on success, stores syncStartDate as their last-update time,
     * so the recorded time is when the sync began rather than when this step ended.
     */
    protected SimpleTaskResult downloadGlobalParameters(long userId) {

        LogUtils.i("Launching new task to retrieve global parameters");
        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createGlobalParameterListTask("global parameter list",
                                                             State.getInstance().getTaskResultStore());
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        // Save the last updated time for global parameters
        PrefUtils.getLocalInstance().setDatePref(State.UserSpecificPrefs.pk_last_update_global_parameters.name(), syncStartDate);

        String payload = taskResult.getPayload();
        // The id list parsed from the payload feeds only the debug count.
        List<Long> statusIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + statusIds.size() + " global parameter(s)");
        }

        return new SimpleTaskResult(status);

    }

    /**
     * Memoises GeodatabaseCache lookups per service URL in the caller's map, so each URL is
     * checked once; downloadEsriFeatureLayerDefs later reads the same map to find the cached
     * services.
     */
    protected boolean isCached(Map<String, Boolean> cachedServices, String serviceUrl) {
        Boolean cached = cachedServices.get(serviceUrl);
        if (cached == null) {
            cached = GeodatabaseCache.getInstance().isCached(serviceUrl);
            cachedServices.put(serviceUrl, cached);
        }
        return cached;
    }

    /**
     * Checks a URL to determine whether it is a Unity service URL or not.
     */
    public boolean isUnityService(String serviceUrl) {
        // A null URL gives false; any other URL must begin with State's data server URL as a plain
        // string prefix.
        boolean isUnityService = false;
        if (serviceUrl != null && serviceUrl.startsWith(State.getInstance().getDataServerUrl())) {
            isUnityService = true;
        }
        return isUnityService;
    }

    /**
     * Fetches definitions for the base map layers in the temp DB, one parallel task per layer, and
     * waits for all of them in getGroupResult. A missing token or a task that cannot be created
     * ends the step with UNKNOWN before the wait.
     */
    protected SimpleTaskResult downloadEsriBaseLayerDefs() {

        // Construct the list of all base map layers that need to be downloaded (from the static map layer table)
        List<MapLayer> allMapLayers = ConfigData.queryAllMapLayers(true);
        // A HashSet, so layers equal by MapLayer.equals are fetched once; only viewable base
        // layers without a web map layer id are added.
        Set<MapLayer> basemapLayers = new HashSet<>();
        for (MapLayer mapLayer : allMapLayers) {
            if (!(MapLayer.MapLayerType.Base == mapLayer.getMapLayerType() && mapLayer.isViewable() && mapLayer.getWebMapLayerId() == null)) {
                continue;
            }
            basemapLayers.add(mapLayer);
        }

        // No base layers is not an error: the step logs a warning and succeeds.
        if (basemapLayers.isEmpty()) {
            LogUtils.w("No basemaps defined in map layer table");
            return SimpleTaskResult.SUCCESS;
        }

        LogUtils.i("Downloading " + basemapLayers.size() + " basemap definition(s)...");

        String taskName = "base layer definition";

        /**
         * create the asynch task for every  basemap layer
         */
        Set<Callback<SimpleTaskResult>> callbacks = new HashSet<>();
        // Each task is started as soon as it is created, so an early return for a later layer
        // leaves the earlier tasks running.
        for (MapLayer mapLayer : basemapLayers) {

            String basemapUrl = mapLayer.getTiledServiceUrl();
            AuthCredentials authCredentials = mapLayer.getAuthCredentials();

            String authToken;

            // Layers without credentials use the ArcGIS Online access token when their service is
            // both secured and IdP-enabled, and no token otherwise.
            if (authCredentials == null) {
                if (mapLayer.getMapService().isSecured() && mapLayer.getMapService().isIdpEnabled()) {
                    // Secured ArcGIS resource, authenticate using the token of ArcGIS Online
                    authToken = BaseAgoUtils.getInstance().getArcGISOnlineAccessToken();
                } else {
                    // Unsecured resources are requested without a token
                    authToken = null;
                }
            } else {
                // Layers with credentials need an entry in authTokenMap; a missing one stops the
                // whole step.
                authToken = authTokenMap.get(authCredentials);
                if (authToken == null) {
                    LogUtils.e("Could not find token for map layer " + mapLayer + " using auth credentials: " + authCredentials);
                    return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
                }
            }

            Task<SimpleTaskResult> task;
            try {
                task = TaskFactory.createOnlineBasemapDefinitionTask(basemapUrl,
                                                                     taskName,
                                                                     State.getInstance().getTaskResultStore(),
                                                                     authToken,
                                                                     mapLayer,
                                                                     true);
            } catch (TaskCreateException e) {
                LogUtils.e("Error starting task: " + e.getMessage(), e);
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }

            // Each basemap task must report at least one id; more than one only logs a warning,
            // none is a permanent error.
            ConfigTaskCallback callback = new ConfigTaskCallback(1);
            callbacks.add(callback);

            // Actual launching of basemap layer definition task for given url
            task.startNewTask(callback);
        }
        return getGroupResult(taskName, callbacks);
    }

    /**
     * Defaults to writing into the temp DB.
     */
    protected SimpleTaskResult downloadEsriFeatureLayerDefs(long userId) {
        return downloadEsriFeatureLayerDefs(userId, true);
    }

    /**
     * Fetches feature layer definitions for the map layers of the user's modules and stores them
     * in the chosen DB. Layers are narrowed to uncached, non-base, non-work layers with unique
     * URLs, one parallel task runs per URL, and only when the whole group succeeds are the old
     * definitions for those URLs replaced.
     */
    protected SimpleTaskResult downloadEsriFeatureLayerDefs(long userId, boolean tempDb) {

        // The user's module ids select the module map layer selections, whose map layer ids in
        // turn select the layers to consider.
        Set<Long> moduleIds = new HashSet<>();
        List<UserModuleData> userModules = ConfigData.queryUserModulesByUserId(tempDb, userId);
        for (UserModuleData userModule : userModules) {
            long moduleId = userModule.getModuleId();
            moduleIds.add(moduleId);
        }

        Set<Long> mapLayerIds = new HashSet<>();
        List<MapLayerSelection> moduleMapLayers = ConfigData.queryModuleMapLayersByModuleIds(tempDb, moduleIds);
        for (MapLayerSelection moduleMapLayer : moduleMapLayers) {
            long mapLayerId = moduleMapLayer.getMapLayer().getId();
            mapLayerIds.add(mapLayerId);
        }

        // cachedServices records per service REST URL whether an offline cache exists; mapLayerMap
        // keeps one layer per layer URL and decides which URLs get a fetch task.
        Map<String, Boolean> cachedServices = new HashMap<>();
        Map<String, MapLayer> mapLayerMap = new HashMap<>();
        Map<MapLayer, MapLayer> mapLayers = ConfigData.queryMapLayers(tempDb, mapLayerIds);

        // Map of layer URL to the web map layer IDs using it

        LinkedListMultimap<String, String> mapLayerWebMapLayerIdMap = LinkedListMultimap.create();
        for (MapLayer mapLayer : mapLayers.values()) {
            String serviceUrl = mapLayer.getMapService().getRestUrl();
            boolean cached = false;
            try {
                // The cache is consulted only for layers without a web map id; any exception, such
                // as from a missing REST URL, leaves the layer treated as uncached.
                cached = (mapLayer.getWebMapLayerId() == null) && isCached(cachedServices, serviceUrl);
            } catch (Exception ignored) {
                // Just in case restUrl is null or cache stuff fails in any reason, just ignore it...
            }

            MapLayer.MapLayerType mapLayerType = mapLayer.getMapLayerType();

            // Ignore cached and other irrelevant layers

            if (!cached && !(MapLayer.MapLayerType.Base == mapLayerType || MapLayer.MapLayerType.FeatureCollection == mapLayerType || MapLayer.MapLayerType.GeoprocessingService == mapLayerType || mapLayer.getId() == WorkOrderConfigurations.getWorkorderMapLayerId() || mapLayer.getId() == InspectionConfigurations.getInspectionMapLayerId() || mapLayer.getId() == ServiceRequestConfigurations.getServiceRequestMapLayerId())) {
                String layerUrl = mapLayer.getLayerUrl();
                // Web map ids are recorded before the duplicate check below, so every web map
                // layer sharing a URL is remembered even though only the first is fetched.
                if (mapLayer.getWebMapLayerId() != null) {
                    mapLayerWebMapLayerIdMap.put(layerUrl, mapLayer.getWebMapLayerId());
                }

                // A second layer with the same URL is logged and skipped; the first one seen keeps
                // the URL, and its web map id is the one stamped on the fetched definition.
                MapLayer tempMapLayer = mapLayerMap.get(layerUrl);
                if (tempMapLayer != null) {
                    LogUtils.e("Duplicate feature layer URL found for map layers " + tempMapLayer + " and " + mapLayer);
                    continue;
                }

                mapLayerMap.put(layerUrl, mapLayer);
            }
        }

        // Update feature layer definitions from any cached services first:
        for (Map.Entry<String, Boolean> cachedService : cachedServices.entrySet()) {
            // Cached services take their definitions from the local geodatabase cache into the
            // same DB, without a network call.
            if (cachedService.getValue()) {
                LogUtils.i("Updating feature definition from offline cache: " + cachedService.getKey());
                GeodatabaseCache.getInstance().updateFeatureLayerDefinition(cachedService.getKey(), tempDb);
            }
        }

        String taskName = "map feature layer definition";
        // Each callback also holds the definitions captured by its task, collected after the whole
        // group finishes.
        Set<FeatureLayerDefinitionCallback> callbacks = new HashSet<>();
        for (Map.Entry<String, MapLayer> entry : mapLayerMap.entrySet()) {

            final String featureLayerUrl = entry.getKey(); // For usage in inner class
            MapLayer mapLayer = entry.getValue();
            String authToken;
            // Layers without a web map id that are not both IdP-enabled and secured use credential
            // tokens; web map layers and IdP-secured layers take the else branch.
            if ((mapLayer.getWebMapLayerId() == null) && !(mapLayer.getMapService().isIdpEnabled() && mapLayer.getMapService().isSecured())) {
                AuthCredentials authCredentials = mapLayer.getAuthCredentials();
                if (authCredentials == null) {
                    // No auth credentials set for the layer - assume public/anon access
                    authToken = null;
                } else {
                    authToken = authTokenMap.get(authCredentials);
                    // A missing token is fatal only for URLs outside the data server, since
                    // fetchLayerDefinition replaces the token for data server URLs anyway.
                    if ((authToken == null) && !featureLayerUrl.startsWith(State.getInstance().getDataServerUrl())) {
                        LogUtils.e("Could not find token for map layer " + mapLayer + " using auth credentials: " + authCredentials);
                        return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
                    }
                }
            } else {
                // Web map layer or IDP-secured layer: fetch authToken via the web map API using the ArcGIS Online access token
                String organisationName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_organisation.name(), null);
                // The organisation and SSO provider names read from preferences select the SSO
                // config whose base URL the web map API is called with.
                Organisation organisationData = DeviceGlobalData.INSTANCE.getOrganisation(organisationName);
                String providerName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_sso_provider_name.name(), null);
                OrganisationSsoConfig selectedOrganisationSsoConfig = ConfigData.getSelectedOrganisationSsoConfig(providerName, organisationData);

                // The ArcGIS Online access token is appended to the layer URL as a token
                // parameter, and fetchAuthToken returns the token then used to read this layer.
                String serverURL = mapLayer.getLayerUrl() + "&token=" + BaseAgoUtils.getInstance().getArcGISOnlineAccessToken();
                Answer<String> newAuthToken = new WebMapAPIService().fetchAuthToken(selectedOrganisationSsoConfig.getBaseUrl(), serverURL);
                authToken = newAuthToken.getValue();
                // A null token is only logged; the fetch still goes ahead without a token.
                if (authToken == null) {
                    LogUtils.e("Could not find token for web map layer " + mapLayer + " using auth credentials");
                }

            }

            Task<SimpleTaskResult> task;
            // Expects one id, supplied by the single dummy id that storeValues below reports.
            FeatureLayerDefinitionCallback callback = new FeatureLayerDefinitionCallback(1);

            // Using a JsonDataStore to store the results as found

            JsonDataStore<FeatureLayerDefinitionJson> jsonDataStore = new JsonDataStore<FeatureLayerDefinitionJson>() {
                // Instead of writing to a table, storeValues hands the parsed definitions to this
                // URL's callback and reports one id, so the callback's count of one is met even
                // when the list is empty.
                @Override
                public String storeValues(List<FeatureLayerDefinitionJson> newValues) {
                    callback.newValues = newValues;
                    List<Long> ids = new ArrayList<>();
                    ids.add(0l); /** Dummy ID so the callback's expected count of one is met */
                    return StringUtils.longListToString(ids);
                }
            };

            try {
                // Creating the task can throw TaskCreateException, which ends the step with
                // UNKNOWN.
                task = new JsonAsyncTask<FeatureLayerDefinitionJson>(taskName, State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore(), jsonDataStore) {

                    @Override
                    protected List<FeatureLayerDefinitionJson> runTask(String dataServiceUrl, Credentials credentials) throws WebServiceException, DataValidationException {
                        try {
                            // Failures here become an empty list, so a bad layer leaves its
                            // definition out without failing the group; a DataValidationException
                            // rethrown by fetchLayerDefinition is caught here as well. An
                            // exception thrown by the retry below is not caught.
                            return fetchLayerDefinition(authToken, credentials);
                        }catch(Exception exception){
                            if(exception instanceof  WebServiceException) {
                                WebServiceException wse = (WebServiceException) exception;
                                // Unauthorized errors get one retry, and only for layers with a
                                // negative id whose URL is on the hosted service domain.
                                if (wse.getErrorStatus().isUnauthorized()) {
                                    LogUtils.e("Web service error fetching map layer: " + featureLayerUrl + " : " + wse.getMessage(), wse);
                                    String layerUrl = mapLayer.getLayerUrl();
                                    if (mapLayer.getId() < 0 && layerUrl.contains("trimbleunity.com")) {
                                        String dataServerUrl = State.getInstance().getDataServerUrl();
                                        try {
                                            URI dataServer = new URI(dataServerUrl);
                                            String deployment = dataServer.getHost().replaceAll("([^.]+).trimbleunity.com", "$1");
                                            String newLayerUrl = layerUrl.replaceAll("(https?://)[^.]+(.trimbleunity.com.*)", "$1" + deployment + "$2");
                                            // The retry happens only when another map layer was
                                            // registered under the rewritten URL and a non-empty
                                            // token exists for its credentials; otherwise control
                                            // falls through to the toast and empty list below.
                                            MapLayer mapLayer1 = mapLayerMap.get(newLayerUrl);
                                            if (mapLayer1 != null) {
                                                AuthCredentials newAuthCredentials = mapLayer1.getAuthCredentials();
                                                if (newAuthCredentials != null) {
                                                    String newAuthToken = authTokenMap.get(newAuthCredentials);
                                                    if (!StringUtils.isNullOrEmpty(newAuthToken)) {
                                                        LogUtils.w("Retrying with credentials from alternative URL: " + newLayerUrl);
                                                        // The retry keeps the task's credentials and uses
                                                        // the other layer's token.
                                                        return fetchLayerDefinition(newAuthToken, credentials);
                                                    }
                                                }
                                            }
                                        } catch (URISyntaxException e) {
                                            LogUtils.w("Unable to parse data server url: " + dataServerUrl + ":" + e.getMessage(), e);
                                            // No recovery, skip
                                            Platform.getInstance().showToast(Platform.getInstance().getString(R.string.sync_layers_error, featureLayerUrl), Toast.LENGTH_LONG);
                                            // A data server URL that does not parse shows the
                                            // layer error toast and returns no definitions for
                                            // this layer.
                                            return new ArrayList<>();
                                        }
                                    }
                                }
                                LogUtils.w("Unable to fetch feature layer definition url: " + wse.getMessage());
                                // Just log which layers fail in case of exception
                                Platform.getInstance().showToast(Platform.getInstance().getString(R.string.sync_layers_error, featureLayerUrl), Toast.LENGTH_LONG);
                                // Any other web service failure, including an unauthorized one
                                // that could not be retried, shows a long toast naming the layer
                                // URL and yields no definitions.
                                return new ArrayList<>();
                            }else{
                                LogUtils.w("Could not fetch feature layer definition for url " + featureLayerUrl );
                                // Exceptions that are not web service exceptions are only logged,
                                // with no toast.
                                return new ArrayList<>();
                            }
                        }
                    }

                    // Requests the layer's JSON definition and returns it as a one-element list,
                    // or an empty list when an IdP-secured layer reports an error or a web map
                    // layer fails validation; other reported errors are thrown as
                    // WebServiceException.
                    private List<FeatureLayerDefinitionJson> fetchLayerDefinition(String pAuthToken, Credentials credentials) throws WebServiceException, DataValidationException {

                        Map<String, String> queryParams = new HashMap<>();
                        queryParams.put("f", "json");
                        // Data server URLs always use the token TokenManager gives for the task's
                        // credentials, replacing the token passed in.
                        if (featureLayerUrl.startsWith(State.getInstance().getDataServerUrl())) {
                            pAuthToken = TokenManager.getInstance().getToken(credentials);
                        }
                        // A null or empty token adds no token parameter; f=json is always sent.
                        if (!TextUtils.isEmpty(pAuthToken)) {
                            queryParams.put("token", pAuthToken);
                        }
                        JsonWebServiceTask<FeatureLayerDefinitionJson> jsonTask = new JsonWebServiceTask<>(FeatureLayerDefinitionJson.class, taskName, featureLayerUrl,
                                                                                                           "", //extraUrlPart
                                                                                                           null, //payload
                                                                                                           pAuthToken, id);
                        List<FeatureLayerDefinitionJson> results = new ArrayList<>();

                        FeatureLayerDefinitionJson featureLayerDef = jsonTask.getJsonObjectResponse(queryParams, null, 0L);

                        // An error can arrive inside a parsed definition, so it is checked before
                        // the definition is used.
                        if (featureLayerDef.isError()) {

                            int code = featureLayerDef.getError().getCode();
                            String message = featureLayerDef.getError().getMessage();
                            LogUtils.d("Error retrieving feature layer definition: " + code + " - " + message + ":" + featureLayerUrl);

                            // For IdP-secured layers the layer's module selections are deactivated
                            // in the target DB and an empty list is returned instead of an
                            // exception.
                            if (mapLayer.getMapService().isIdpEnabled() && mapLayer.getMapService().isSecured()) {

                                LogUtils.e("Making the feature layer inactive... Error retrieving feature layer definition: " + code + " - " + message + ":" + featureLayerUrl);
                                MapLayerSelection.inactivateByMapLayerId(tempDb, mapLayer.getId());

                            } else {

                                // Code 499 becomes UNAUTHORIZED_URL with a user-facing message
                                // naming the URL; any other code becomes FAILURE with text such as
                                // "403- " followed by the server's message.
                                if (featureLayerDef.getError().getCode() == 499) {
                                    String uiTitle = Platform.getInstance().getString(R.string.er_unauthorised_url_title);
                                    String uiMessage = Platform.getInstance().getString(R.string.er_unauthorised_url, featureLayerUrl);
                                    throw new WebServiceException(WebServiceException.ErrorStatus.UNAUTHORIZED_URL, new UiMessage(uiTitle, uiMessage), null, null);
                                } else {
                                    LogUtils.e("Feature Layer definition task request for url -- " + featureLayerUrl + " is unsuccessful with error code --- " + featureLayerDef.getError().getCode() + " and error message from arcgis api --- " + featureLayerDef.getError().getMessage());
                                    throw new WebServiceException(WebServiceException.ErrorStatus.FAILURE, "" + featureLayerDef.getError().getCode() + "- " + featureLayerDef.getError().getMessage());
                                }
                            }
                        } else {
                            // Store the feature layer URL in the JSON
                            featureLayerDef.setWebMapLayerId(mapLayerMap.get(featureLayerUrl).getWebMapLayerId());
                            // The definition is stamped with its URL and with the web map id of
                            // the layer kept for that URL, which the steps after the group use to
                            // find its layer and web map entry.
                            featureLayerDef.setFeatureLayerUrl(featureLayerUrl);
                            try {
                                // Layers whose type is "ArcGISTable" skip validation and are
                                // always kept.
                                if (!mapLayerMap.get(featureLayerUrl).getLayerType().equals("ArcGISTable")) {
                                    featureLayerDef.validate();
                                }
                                results.add(featureLayerDef);
                            } catch (DataValidationException dse) {
                                MapLayer mapLayer2 = mapLayerMap.get(featureLayerUrl);
                                // A web map layer that fails validation is deactivated and
                                // dropped; for any other layer the exception propagates to
                                // runTask.
                                if (mapLayer2.isWebMapLayer()) {
                                    // Ignore DataValidationException errors for web map layers
                                    LogUtils.w("Service does not appear to be a valid ArcGIS Feature Service, ignoring and continuing: " + featureLayerUrl);
                                    // Make the invalid web map layer inactive
                                    MapLayerSelection.inactivateByMapLayerId(tempDb, mapLayer.getId());
                                } else {
                                    // Re-throw exception, will abort sync process
                                    throw dse;
                                }
                            }
                        }
                        return results;
                    }
                };

            } catch (TaskCreateException e1) {
                LogUtils.e("Error starting task: " + e1.getMessage(), e1);
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }

            // Each started fetch updates taskId, so cancel reaches the most recently started one.
            taskId = task.id;
            callbacks.add(callback);
            // Actual launching of feature layer task for given url
            task.startNewTask(callback);
        }

        // Definitions are written only after every task succeeded; a failure, cancellation or
        // timeout returns that result and leaves the stored field definitions as they were.
        SimpleTaskResult result = getGroupResult(taskName, callbacks);

        if (WebServiceException.ErrorStatus.SUCCESS == result.getStatus()) {

            // Collect the layer definitions from all callbacks
            Set<FeatureLayerDefinitionJson> newValues = new HashSet<>();
            // A HashSet, so definitions equal by equals collapse into one.
            for (FeatureLayerDefinitionCallback callback : callbacks) {
                newValues.addAll(callback.newValues);
            }

            // When this map is null the web map styling is skipped, but the copies for other web
            // map ids below are still made.
            Map<String, WebMapLayer> webMapConfig = SyncServiceKt.instance.webMapLayerList;

            // Set the drawing info, min scale and max scale from the web map configuration
            List<String> newFeatureLayerUrls = new ArrayList<>();
            Set<FeatureLayerDefinitionJson> copiedFeatureLayerDefinitions = new HashSet<>();
            for (FeatureLayerDefinitionJson featureLayerDefinitionJson : newValues) {
                // Only definitions from web map layers are styled and duplicated; every
                // definition's URL, web map or not, goes into the list whose old rows are deleted.
                if (mapLayerMap.get(featureLayerDefinitionJson.getFeatureLayerUrl()).getWebMapLayerId() != null) {

                    WebMapLayer webMapLayer = null;

                    if (webMapConfig != null && webMapConfig.get(featureLayerDefinitionJson.getWebMapLayerId()) != null) {

                        // Converting through the shared ObjectMapper turns the stored entry into a
                        // WebMapLayer instance before its layer definition is read.
                        webMapLayer = JsonUtils.getSharedObjectMapper().convertValue(webMapConfig.get(featureLayerDefinitionJson.getWebMapLayerId()), WebMapLayer.class);

                        if (webMapLayer.getLayerDefinition() != null && webMapLayer.getLayerDefinition().getDrawingInfo() != null) {
                            String drawingInfo = BaseMapUtils.getDrawingInfoFromWebmap(webMapLayer);
                            featureLayerDefinitionJson.setDrawingInfoJson(drawingInfo);
                        }

                        // A zero min or max scale in the web map leaves the service's own value in
                        // place.
                        if (webMapLayer.getLayerDefinition() != null && webMapLayer.getLayerDefinition().getMinScale() != 0) {
                            Double minScale = BaseMapUtils.getMinScale(webMapLayer,0.0);
                            featureLayerDefinitionJson.setMinScale(minScale);
                        }

                        if (webMapLayer.getLayerDefinition() != null && webMapLayer.getLayerDefinition().getMaxScale() != 0) {
                            Double maxScale = BaseMapUtils.getMaxScale(webMapLayer,0.0);
                            featureLayerDefinitionJson.setMaxScale(maxScale);
                        }

                    }

                    // When several web map layers share the URL, copies are made for the other ids
                    // so each gets its own definition: ids A, B and C on one URL with the fetched
                    // definition stamped A yield copies for B and C.
                    if(mapLayerWebMapLayerIdMap.get(featureLayerDefinitionJson.getFeatureLayerUrl()).size() > 1) {
                        List<FeatureLayerDefinitionJson> featureLayerDefinitionJsonList = copyFeatureLayerDefinitionJsonForOtherWebmapLayers(featureLayerDefinitionJson, mapLayerWebMapLayerIdMap);
                        copiedFeatureLayerDefinitions.addAll(featureLayerDefinitionJsonList);
                    }
                }
                newFeatureLayerUrls.add(featureLayerDefinitionJson.getFeatureLayerUrl());
            }

            // Copies are added after the loop because adding them inside it would modify the set
            // being iterated.
            newValues.addAll(copiedFeatureLayerDefinitions);

            // Delete any existing data for any updated layers
            ConfigData.deleteFieldDefinitionsForFeatureLayerDefinition(tempDb, newFeatureLayerUrls);
            // Old field definitions and coded domain values for the fetched URLs are removed
            // first, so the inserted trees replace them rather than add to them.
            ConfigData.deleteCodedDomainValuesForFeatureLayerDefinition(tempDb, newFeatureLayerUrls);

            // A failed insert makes the whole step FAILURE even though every fetch succeeded.
            if (!ConfigData.insertFeatureLayerDefinitionTrees(tempDb, newValues)) {
                LogUtils.e("DB error inserting " + newValues.size() + " feature layer definitions");
                return new SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE);
            }
        }

        return result;
    }

    /**
     * Builds a field-by-field copy of the definition for each web map id listed under its URL,
     * skipping any id equal, by Objects.equals, to the one the source definition already carries.
     */
    private List<FeatureLayerDefinitionJson> copyFeatureLayerDefinitionJsonForOtherWebmapLayers(FeatureLayerDefinitionJson featureLayerDefinitionJson, LinkedListMultimap<String, String> multimapList) {
        List<FeatureLayerDefinitionJson> featureLayerDefinitionJsonList = new ArrayList<>();
        // multimapList contains many webmaplayerid with respect to one layerUrl
        List<String> webMapLayerIds = multimapList.get(featureLayerDefinitionJson.getFeatureLayerUrl());
        for (String webMapLayerId : webMapLayerIds) {

            if (!Objects.equals(featureLayerDefinitionJson.getWebMapLayerId(), webMapLayerId)) {
                FeatureLayerDefinitionJson featureLayerDefinitionJsonCopy = new FeatureLayerDefinitionJson();
                featureLayerDefinitionJsonCopy.setFeatureLayerUrl(featureLayerDefinitionJson.getFeatureLayerUrl());
                featureLayerDefinitionJsonCopy.setName(featureLayerDefinitionJson.getName());
                featureLayerDefinitionJsonCopy.setGeometryType(featureLayerDefinitionJson.getGeometryType());
                featureLayerDefinitionJsonCopy.setDrawingInfoJson(featureLayerDefinitionJson.getDrawingInfo());
                featureLayerDefinitionJsonCopy.setDisplayField(featureLayerDefinitionJson.getDisplayField());
                featureLayerDefinitionJsonCopy.setMinScale(featureLayerDefinitionJson.getMinScale());
                featureLayerDefinitionJsonCopy.setMaxScale(featureLayerDefinitionJson.getMaxScale());
                featureLayerDefinitionJsonCopy.setHasAttachments(featureLayerDefinitionJson.isHasAttachments());
                featureLayerDefinitionJsonCopy.setFields(featureLayerDefinitionJson.getField());
                featureLayerDefinitionJsonCopy.setDefaultSubtypeCode(featureLayerDefinitionJson.getDefaultSubtypeCode());
                featureLayerDefinitionJsonCopy.setSubtypeField(featureLayerDefinitionJson.getSubtypeField());
                featureLayerDefinitionJsonCopy.setSubtypes(featureLayerDefinitionJson.getSubtypes());
                featureLayerDefinitionJsonCopy.setWebMapLayerId(webMapLayerId);
                featureLayerDefinitionJsonList.add(featureLayerDefinitionJsonCopy);
            }
        }
        return featureLayerDefinitionJsonList;
    }

    private class FeatureLayerDefinitionCallback extends ConfigTaskCallback {
        /**
         * Starts as an empty list, so collecting from a callback whose task never called
         * storeValues adds nothing.
         */
        private List<FeatureLayerDefinitionJson> newValues = new ArrayList<>();

        private FeatureLayerDefinitionCallback(int expectedCount) {
            super(expectedCount);
        }
    }


    /**
     * Domains are requested for every module id in the temp DB; the returned id list feeds only
     * the debug count.
     */
    protected SimpleTaskResult downloadDomains() {

        LogUtils.i("Launching new task to retrieve domains");

        List<Long> moduleIds = Module.queryAllModuleIds(true);

        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createDomainListTask("domain list",
                                                    State.getInstance().getTaskResultStore(),
                                                    moduleIds);
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        List<Long> domainIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + domainIds.size() + " domains(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Downloads the modules for the user; params, if given, must be a collection.
     *
     * @return the status of the module list task
     */
    protected SimpleTaskResult downloadModules(long userId, Object params) {

        LogUtils.i("Launching new task to retrieve modules");
        // params may be null or any Collection; anything else fails at once. It is passed on as a
        // raw Collection.
        if (params != null && !(params instanceof Collection)) {
            LogUtils.e("Invalid parameters for download applications task." + params);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE);

        }
        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createModuleListTask("module list",
                                                    State.getInstance().getTaskResultStore(),
                                                    userId,
                                                    (Collection) params);
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        List<Long> moduleIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + moduleIds.size() + " module(s)");
        }
        // A user with no modules gets FAILURE with the no-modules title and message even though
        // the request itself succeeded.
        if (moduleIds.isEmpty()) {
            String title = Platform.getInstance().getString(R.string.er_no_modules_title);
            String message = Platform.getInstance().getString(R.string.er_no_modules);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.FAILURE, title, message);
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Fetches shallow classifications pass after pass until the temp DB has none left; each pass
     * fetches all current shallow ones in parallel. The count is re-read after every pass, so ones
     * still or newly shallow go into the next pass, and the first failed pass ends the loop with
     * its result; with none shallow at the start, SUCCESS is returned.
     */
    protected SimpleTaskResult downloadDomainItemClassifications(long userId, Object params) {

        LogUtils.i("Launching new task to retrieve domain item classifications");
        SimpleTaskResult simpleTaskResult = SimpleTaskResult.SUCCESS;
        int shallowCount = DomainItemClassification.getShallowCount(true); //TODO: do this without this method call
        while (shallowCount > 0) {
            LogUtils.i("Retrieving shallow DomainItemClassifications: " + shallowCount);
            simpleTaskResult = _downloadDomainItemClassifications(userId);
            if (simpleTaskResult.isError()) {
                break;
            } else {
                shallowCount = DomainItemClassification.getShallowCount(true);//TODO: do this without this method call
            }
        }
        return simpleTaskResult;
    }

    /**
     * One task per shallow classification, with no count check on its callback; a
     * TaskCreateException returns UNKNOWN, possibly after earlier tasks were already started.
     */
    protected SimpleTaskResult _downloadDomainItemClassifications(long userId) {

        Set<Callback<SimpleTaskResult>> callbacks = new HashSet<>();

        String taskName = "DomainItemClassification";
        try {
            List<DomainItemClassification> domainItemClassificationList = ConfigData.queryAllDomainItemClassifications(true);
            for (DomainItemClassification domainItemClassification : domainItemClassificationList) {
                if (domainItemClassification.isShallow()) {
                    LogUtils.i("Retrieving shallow DomainItemClassification: " + domainItemClassification.getId());
                    Task<SimpleTaskResult> task = new DomainItemClassificationTask(taskName, domainItemClassification.getId(), userId);
                    ConfigTaskCallback callback = new ConfigTaskCallback(-1, -1);
                    callbacks.add(callback);
                    task.startNewTask(callback);
                }
            }
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        return getGroupResult(taskName, callbacks);
    }

    /**
     * Same pass loop for work order types. With no shallow types it returns SUCCESS at once and
     * skips everything below; after a successful run it cleans up module relations and purges
     * invalid types in the temp DB, and the classification ids are updated even when a pass
     * failed.
     */
    protected SimpleTaskResult downloadWorkOrderTypes() {
        SimpleTaskResult simpleTaskResult = null;
        Set<Long> shallow = WorkOrderTypeTable.queryShallow(true); //TODO: do this without this method call
        if (shallow.isEmpty()) {
            return SimpleTaskResult.SUCCESS;
        } else {
            while (!shallow.isEmpty()) {
                LogUtils.i("Retrieving shallow work order types: " + shallow.size());
                simpleTaskResult = _downloadWorkOrderTypes(shallow);
                if (simpleTaskResult.isError()) {
                    break;
                } else {
                    shallow = WorkOrderTypeTable.queryShallow(true);//TODO: do this without this method call
                }
            }
        }

        if (simpleTaskResult != null && !simpleTaskResult.isError()) {
            ModuleWorkOrderTypeTable.TABLE.cleanupParentsAndChildren(true);
            // Purge
            WorkOrderTypeTable.deleteInvalidWorkorderTypes();
        }
        // Update the domain item classification IDs
        WorkOrderTypeTable.updateDIClassificationID(true);
        return simpleTaskResult;
    }

    /**
     * Each task's name carries its id, such as "work order type 42", while the group log uses the
     * plain name.
     */
    protected SimpleTaskResult _downloadWorkOrderTypes(Set<Long> shallow) {

        String taskName = "work order type";
        Set<Callback<SimpleTaskResult>> callbacks = new HashSet<>();
        for (Long workOrderTypeId : shallow) {
            Task<SimpleTaskResult> task;
            try {
                task = TaskFactory.createWorkOrderTypeTask(taskName + " " + workOrderTypeId,
                                                           State.getInstance().getTaskResultStore(),
                                                           workOrderTypeId);
            } catch (TaskCreateException e) {
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }

            ConfigTaskCallback callback = new ConfigTaskCallback(-1, -1);
            callbacks.add(callback);
            task.startNewTask(callback);
        }

        return getGroupResult(taskName, callbacks);
    }

    /**
     * One icon task per module in the temp DB, each expected to report one id; no modules means
     * success without any request.
     */
    protected SimpleTaskResult downloadModuleIcons() {

        List<Long> moduleIds = Module.queryAllModuleIds(true);
        if (moduleIds.isEmpty()) {
            return SimpleTaskResult.SUCCESS;
        }

        String taskName = "module icon";
        Set<Callback<SimpleTaskResult>> callbacks = new HashSet<>();

        for (long moduleId : moduleIds) {
            Task<SimpleTaskResult> task;
            try {
                task = TaskFactory.createModuleIconTask(moduleId,
                                                        taskName,
                                                        State.getInstance().getTaskResultStore());
            } catch (TaskCreateException e) {
                LogUtils.e("Error starting task: " + e.getMessage(), e);
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }

            ConfigTaskCallback callback = new ConfigTaskCallback(1);
            callbacks.add(callback);

            // Actual launching of icon task for given module id
            task.startNewTask(callback);
        }

        return getGroupResult(taskName, callbacks);
    }

    /**
     * Status groups follow the single synchronous task sequence used by downloadUsers.
     */
    protected SimpleTaskResult downloadStatusGroups() {

        LogUtils.i("Launching new task to retrieve status groups");
        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createStatusListTask("status list",
                                                    State.getInstance().getTaskResultStore());
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        List<Long> statusIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + statusIds.size() + " status(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Without an artifacts server URL for the user the step succeeds without downloading anything.
     */
    protected SimpleTaskResult downloadArtifactList(long userId) {
        String artifactsServerUrl = State.getInstance().getArtifactsServerUrl(userId);
        if (TextUtils.isEmpty(artifactsServerUrl)) {
            LogUtils.d("Aborting artifact list download. Artifacts URL is not set");
            return SimpleTaskResult.SUCCESS; // can't download without URL from server
        }

        LogUtils.i("Launching new task to retrieve artifact list");
        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createArtifactListTask("artifact list",
                                                      State.getInstance().getTaskResultStore(),
                                                      artifactsServerUrl,
                                                      userId);
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        List<Long> artifactIds = StringUtils.parseLongList(payload);
        int count = artifactIds.size();
        // The count is logged only when positive.
        if (count > 0 && LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + count + " artifact(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Forwards task progress to EventBus as an event with no result, progress -1, user -1 and
     * runSilently false; the message that includes progress is used when present.
     */
    public static class PublishSyncProgressCallback extends SimpleTaskCallback<SimpleTaskResult> {

        @Override
        public void onTaskProgress(Task.TaskProgress taskProgress) {
            String message = taskProgress.messageWithProgress;
            if (message == null) {
                message = taskProgress.message;
            }
            EventBus.getDefault().post(new SyncProgressEvent(null, message, -1, -1L, false, null));
        }
    }

    /**
     * Keeps no state, so one shared instance serves every artifact download.
     */
    public static final PublishSyncProgressCallback PUBLISH_SYNC_PROGRESS_CALLBACK = new PublishSyncProgressCallback();

    /** Time of the last elapsed-time log */
    protected static long millis;

    /**
     * Downloads the artifacts flagged for auto-download one at a time. An empty list or too little
     * free space ends the step with SUCCESS, and the first failed download returns its status,
     * leaving the remaining artifacts undownloaded.
     */
    protected SimpleTaskResult autoDownloadArtifacts(long userId, SyncTask syncTask) {

        Collection<Artifact> artifacts = State.getInstance().getAvailableArtifactsForAutoDownload();
        if (artifacts.isEmpty()) {
            LogUtils.i("Auto-update found no new artifacts to download.");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }

        // Total size of the artifacts to download
        long totalSizeInBytes = 0;
        for (Artifact artifact : artifacts) {
            if (artifact.getSize() > 0) {
                totalSizeInBytes += artifact.getSize();
            }
        }

        if (!com.welvavex.unity.State.getInstance().checkEnoughSpaceForDownloads(artifacts)) {
            LogUtils.w("Not enough space for basemap auto-update.");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }

        // Proceed with download
        runSilently = false;
        // Posted with runSilently false whatever the set was queued with, using this step's
        // progress message and -1 as the percentage.
        postProgress(runSilently, userId, "", Platform.getInstance().getString(syncTask.getProgressMessageResId()), -1);

        LogUtils.i("Sync auto-downloading " + artifacts.size() + " new/updated artifacts...");
        for (Artifact artifact : artifacts) {
            Credentials credentials = State.getInstance().getArtifactCredentials(artifact);

            // Refresh the artifact when the credentials carry a tenant, then download without credentials
            if (credentials.getTenant() != null) {
                // When the artifact's credentials carry a tenant, the artifact is refreshed with
                // them and then downloaded with null credentials.
                Artifact.refreshArtifact(credentials, artifact);
                credentials = null;
            }

            LogUtils.i("Downloading artifact '" + artifact);
            Task<SimpleTaskResult> task;
            try {
                // A null task is treated like a creation failure.
                task = ArtifactDownloadManager.createArtifactDownloadTask(artifact, credentials, false);
                if (task == null) {
                    return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
                }
            } catch (TaskCreateException e) {
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }
            taskId = task.id;
            // The shared callback relays download progress messages through EventBus.
            task.setCallback(PUBLISH_SYNC_PROGRESS_CALLBACK);

            SimpleTaskResult taskResult = task.runSynchronously();
            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS == status) {
                LogUtils.i("Retrieved artifact '" + artifact + "' with status " + status);
            } else {
                // A failed download returns only its status, without the payload's UI message.
                return new SimpleTaskResult(status);
            }
        }
        return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
    }

    /**
     * Stamps State with the current time as the update sync time; it cannot fail.
     */
    protected SimpleTaskResult finishUpdateDb() {

        LogUtils.i("Sync finalising update DB...");
        State.getInstance().setUpdateSyncTimestamp(new Date());

        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Reports the work orders that State marks as syncing. The set is replaced with an empty one
     * before the task runs, so those ids are not sent again even if the task fails; a creation
     * failure leaves them in place.
     */
    protected SimpleTaskResult syncComplete() {

        Set<Long> syncingWorkOrderIds = State.getInstance().getSyncingWorkOrderIds();
        if (!syncingWorkOrderIds.isEmpty()) {
            Task<SimpleTaskResult> task;
            try {
                task = TaskFactory.createSyncCompleteTask("sync complete",
                                                          State.getInstance().getTaskResultStore(),
                                                          syncingWorkOrderIds);
            } catch (TaskCreateException e) {
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }
            State.getInstance().setSyncingWorkOrderIds(new HashSet<>());
            SimpleTaskResult result = task.runSynchronously();
            return new SimpleTaskResult(result.getStatus());
        }
        return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
    }

    /**
     * Validation data comes from the live DB (argument false): the ids of every known work order
     * type and, per form definition, its attribute definitions.
     */
    protected SimpleTaskResult workOrderPull(long userId) {

        LogUtils.i("Sync pull work orders...");

        Set<Long> validWorkOrderTypeIds = new HashSet<>();
        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.queryAllWorkOrderTypes(false);
        for (WorkOrderTypeData workOrderType : allWorkOrderTypes) {
            validWorkOrderTypeIds.add(workOrderType.getId());
        }

        // Construct the form validation map for the work order pull
        List<FormDefinitionData> allFormDefinitions = ConfigData.queryAllFormDefinitions(false);
        Map<Long, Collection<AttributeDefinition>> formValidationMap = new HashMap<>();
        for (FormDefinitionData formDefinition : allFormDefinitions) {
            long formDefinitionId = formDefinition.getId();
            Collection<AttributeDefinition> attributeDefinitions = ConfigData.queryAttributeDefinitionsForFormDefinition(formDefinitionId);
            formValidationMap.put(formDefinitionId, attributeDefinitions);
        }

        Task<SimpleTaskResult> task;
        try {
            task = TaskFactory.createWorkOrderPullTask("work order pull",
                                                       State.getInstance().getTaskResultStore(),
                                                       validWorkOrderTypeIds,
                                                       formValidationMap,
                                                       userId);
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }

        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        // The payload body carries the type and priority summary as JSON; it is kept in
        // workOrderTypePriorityCount for postResult even when the payload then reports an error.
        String typePrioritySummaryString = taskResult.getPayloadBody();
        SyncSummary syncSummary = null;
        if (typePrioritySummaryString != null) {
            syncSummary = SyncSummary.fromJson(typePrioritySummaryString);
        }
        workOrderTypePriorityCount = syncSummary;
        // A null payload, or one starting with "ERROR", after a successful status is logged as a
        // DB error and reported as UNKNOWN.
        if (payload == null || payload.startsWith("ERROR")) {
            LogUtils.e("DB error from work order pull");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Runs the site pull only when the user has telog work order types; otherwise it logs and
     * succeeds.
     */
    protected SimpleTaskResult telogSitesPull(long userId,Long subTenant){
        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.getTelogWorkOrderTypes(userId);

        if (allWorkOrderTypes.size() > 0) {

            LogUtils.i("Sync pull telog Sites...");
            TelogSitePullTask telogSitePullTask = new TelogSitePullTask(userId, subTenant);
            taskId = telogSitePullTask.id;

            SimpleTaskResult taskResult = telogSitePullTask.runSynchronously();

            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                return getSyncErrorResult(status, taskResult.getPayload());
            }
            return new SimpleTaskResult(status);
        }else{
            LogUtils.i("User does not have sites classification.");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }
    }

    /**
     * Guarded by RTU work order types from the live DB instead of the telog type list used by the
     * other pulls.
     */
    protected SimpleTaskResult telogRTUPull(long userId){
        List<Long> allWorkOrderTypes = ConfigData.queryAllRTUWorkOrderTypes(false,userId );

        if (allWorkOrderTypes.size() > 0) {

            LogUtils.i("Sync pull telog RTUs...");
            TelogRTUPullTask telogRTUPullTask = new TelogRTUPullTask(userId);
            taskId = telogRTUPullTask.id;

            SimpleTaskResult taskResult = telogRTUPullTask.runSynchronously();

            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                return getSyncErrorResult(status, taskResult.getPayload());
            }
            return new SimpleTaskResult(status);
        }else{
            LogUtils.i("User does not have the RTU classification.");
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }
    }

    /**
     * Same guard as telogSitesPull, without logging the skip.
     */
    protected SimpleTaskResult telogSiteTypesPull(long userId){

        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.getTelogWorkOrderTypes(userId);

        if (allWorkOrderTypes.size() > 0) {
            TelogSiteTypesPullTask telogSiteTypesPullTask = new TelogSiteTypesPullTask(userId);
            taskId = telogSiteTypesPullTask.id;

            SimpleTaskResult taskResult = telogSiteTypesPullTask.runSynchronously();

            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                return getSyncErrorResult(status, taskResult.getPayload());
            }
            return new SimpleTaskResult(status);
        }else{
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }
    }

    /**
     * Groups use the same guard and the same result mapping as site types.
     */
    protected SimpleTaskResult telogGroupsPull(long userId){

        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.getTelogWorkOrderTypes(userId);

        if (allWorkOrderTypes.size() > 0) {
            TelogGroupsPullTask telogGroupsPullTask = new TelogGroupsPullTask(userId);
            taskId = telogGroupsPullTask.id;

            SimpleTaskResult taskResult = telogGroupsPullTask.runSynchronously();

            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                return getSyncErrorResult(status, taskResult.getPayload());
            }
            return new SimpleTaskResult(status);
        }else{
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);

        }
    }

    /**
     * Leak alerts are pulled only when leak alert work order types exist in the live DB.
     */
    protected SimpleTaskResult leakAlertsPull(long userId) {

        LogUtils.i("Sync pull Leak alert work orders...");

        List<WorkOrderTypeData> allWorkOrderTypes = ConfigData.queryAllLeakAlertWorkOrderTypes(false);

        if (allWorkOrderTypes.size() > 0) {
            LeakAlertPullTask leakAlertPullTask = new LeakAlertPullTask(userId);
            taskId = leakAlertPullTask.id;

            SimpleTaskResult taskResult = leakAlertPullTask.runSynchronously();

            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                return getSyncErrorResult(status, taskResult.getPayload());
            }
            return new SimpleTaskResult(status);

        }else{
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }
    }

    /**
     * Map layers of type WorkOrderForm keyed by layer URL; when two share a URL the later one
     * replaces the earlier.
     */
    protected static Map<String, MapLayer> queryAllFormMapLayers(boolean tempDb) {
        List<MapLayer> allMapLayers = ConfigData.queryAllMapLayers(tempDb);
        Map<String, MapLayer> assetMapLayers = new HashMap<>();
        for (MapLayer mapLayer : allMapLayers) {
            if (MapLayer.MapLayerType.WorkOrderForm == mapLayer.getMapLayerType()) {
                assetMapLayers.put(mapLayer.getLayerUrl(), mapLayer);
            }
        }
        return assetMapLayers;
    }

    /**
     * Pushes the forms deleted by the user to the server.
     */
    protected SimpleTaskResult deleteFormsPush() {
        // Returns the task's own result on success, payload included.
        DeleteFormsTask task = new DeleteFormsTask("Delete forms",
                                                   State.getInstance().getTaskIdGenerator(),
                                                   State.getInstance().getTaskResultStore());
        taskId = task.id;

        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        return taskResult;
    }

    /**
     * Splits attachments into uploads and remote deletes, both keyed by form id, filling the
     * caller's maps, and skips attachments whose form maps to a CITYWORKS_ACTIVITY work order
     * type. Inactive attachments never sent to the server are deleted locally right away, so this
     * method changes the DB as well as the maps.
     */
    public void prepareAttachments(Map<Long, List<AttachmentData>> remoteAttachmentFilesToSync, Map<Long, List<AttachmentData>> remoteAttachmentServerIdsToDelete) {

        List<AttachmentData> attachmentsToAdd = AttachmentData.findAttachmentsPendingSync();
        int syncCount = 0;
        for (AttachmentData attachment : attachmentsToAdd) {

            long formId = attachment.getFormId();
            DomainItem domainItem = DomainItem.findById(formId);
            // The form id is also used as a domain item id for this lookup; when no domain item is
            // found the attachment is processed normally.
            if (domainItem != null && ConfigData.getWorkOrderTypeSource(domainItem.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY ) {
                // Don't process Cityworks activities
                continue;
            }

            // Lists are created on first use, so a form with three pending attachments ends up
            // with one list of three.
            List<AttachmentData> attachmentFiles = remoteAttachmentFilesToSync.get(formId);
            if (attachmentFiles == null) {
                attachmentFiles = new ArrayList<>();
                remoteAttachmentFilesToSync.put(formId, attachmentFiles);
            }
            attachmentFiles.add(attachment);
            ++syncCount;
        }

        int deleteCount = 0;
        // Inactive attachments of completed forms are the delete candidates.
        List<AttachmentData> attachmentsToDelete = AttachmentData.findInactive(BaseDomainItem.Status.COMPLETE);
        for (AttachmentData attachment : attachmentsToDelete) {

            long formId = attachment.getFormId();
            DomainItem domainItem = DomainItem.findById(formId);
            if (domainItem != null && ConfigData.getWorkOrderTypeSource(domainItem.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY ) {
                // Don't process Cityworks activities
                continue;
            }
            // An active attachment among these results aborts the whole preparation with
            // IllegalArgumentException, which the calling steps do not catch.
            if (attachment.isActive()) {
                throw new IllegalArgumentException("Unexpected active attachment " + attachment + " for formId " + formId + " in attachment push delete");
            }
            // If the attachment has an unsynced status, we just delete it as not yet push to the remote server
            if (attachment.getUnityNotifiedStatus() == AttachmentData.SyncStatus.UNSYNCED) {
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.i("Deleting obsolete local attachment " + attachment + " for formId " + formId);
                }

                // Exactly one row is expected to go; any other count is only logged.
                long attachmentId = attachment.getId();
                int tmpDeleteCount;
                if ((tmpDeleteCount = AttachmentData.delete(formId, attachmentId, BaseDomainItem.Status.COMPLETE)) != 1) {
                    LogUtils.e("Unexpected error deleting attachment " + attachment + " for formId " + formId + " records deleted: " + tmpDeleteCount);
                }
            } else {
                // Attachments already known to the server are queued for remote deletion; the
                // whole AttachmentData is kept, not just its id.
                List<AttachmentData> attachmentIds = remoteAttachmentServerIdsToDelete.get(formId);
                if (attachmentIds == null) {
                    attachmentIds = new ArrayList<>();
                    remoteAttachmentServerIdsToDelete.put(formId, attachmentIds);
                }
                attachmentIds.add(attachment);
                ++deleteCount;
            }
        }
        LogUtils.i("Attachments to upload: " + syncCount + " to delete: " + deleteCount);
    }

    /**
     * If the user has created/updated/deleted attachments for a form since last sync, update the
     * remote server layer via an AGS layer update.
     */
    protected SimpleTaskResult esriAttachmentPush() {

        // Attachments are grouped by form and the forms by map layer before one task pushes the
        // additions and deletions.
        LogUtils.i("Sync push attachments...");

        Map<Long, List<AttachmentData>> remoteAttachmentFilesToSync = new HashMap<>();
        Map<Long, List<AttachmentData>> remoteAttachmentServerIdsToDelete = new HashMap<>();
        prepareAttachments(remoteAttachmentFilesToSync, remoteAttachmentServerIdsToDelete);

        // Form ids from both maps are merged, so a form with both new and deleted attachments is
        // looked up once; with none, no task is created.
        Set<Long> formIds = new HashSet<>();
        formIds.addAll(remoteAttachmentFilesToSync.keySet());
        formIds.addAll(remoteAttachmentServerIdsToDelete.keySet());
        if (formIds.isEmpty()) {
            LogUtils.i("No attachment push required - no new attachments to add or delete");
            return SimpleTaskResult.SUCCESS;
        }

        List<FormData> forms = FormData.findByIdsAndStatus(formIds, BaseDomainItem.Status.COMPLETE);
        // Forms that could not be found are only logged; the push continues with the forms that
        // were found.
        if (forms.size() != formIds.size()) {
            LogUtils.e("Failed to find all forms in the database, expected: " + formIds.size() + " actual: " + forms.size());
        }
        Map<MapLayer, List<FormData>> formDataMap = FormData.getEsriFormInfoMapForAttachments(forms);

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Adding/deleting ESRI attachment info(s) for " + formDataMap.size() + " layer(s)...");
        }

        String taskName = "attachment push";
        Task<SimpleTaskResult> task;
        try {
            task = createMapAttachmentPushTask(taskName, formDataMap, remoteAttachmentFilesToSync, remoteAttachmentServerIdsToDelete);
        } catch (TaskCreateException e) {
            LogUtils.e("Error starting task: " + e.getMessage(), e);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);

        }

        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS == status) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                // The logged counts are forms with changes, since both maps are keyed by form id.
                LogUtils.d("Successfully pushed " + remoteAttachmentFilesToSync.size() + " new and modified attachment(s) and deleted " + remoteAttachmentServerIdsToDelete.size() + " old attachment(s)");
            }
        } else {
            String payload = taskResult.getPayload();
            // A failure is decoded as an Esri error status from the payload and turned into a
            // titled UI message.
            EsriErrorStatus esriErrorStatus = EsriErrorStatus.unpackFromString(status, payload);
            UiMessage uiMessage = BaseUiUtils.getUiMessage(esriErrorStatus);
            return new SimpleTaskResult(status, uiMessage.getTitle(), uiMessage.getMessage());
        }

        return new SimpleTaskResult(status);
    }

    // AWS attachment push task
    protected SimpleTaskResult awsAttachmentPush() {

        // Prepares attachments like esriAttachmentPush, including the local delete of unsynced
        // inactive ones, then returns the upload task's result directly without the UI message
        // mapping.
        LogUtils.i("Sync push aws attachments...");

        Map<Long, List<AttachmentData>> remoteAttachmentFilesToSync = new HashMap<>();
        Map<Long, List<AttachmentData>> remoteAttachmentServerIdsToDelete = new HashMap<>();
        //Prepare all attachemtns against there formIds
        prepareAttachments(remoteAttachmentFilesToSync, remoteAttachmentServerIdsToDelete);

        // Run the attachment upload task
        AttachmentUploadTask task = new AttachmentUploadTask(remoteAttachmentServerIdsToDelete);
        // taskId is recorded before the blocking run so cancel can reach the upload.
        taskId = task.id;
        return task.runSynchronously();
    }

    // AWS telog attachment uplaod task
    protected SimpleTaskResult telogAttachmentsUpload() {

        // Same preparation for the telog attachment upload; the task's result is returned
        // unchanged.
        LogUtils.i("Sync push telog attachments...");

        Map<Long, List<AttachmentData>> remoteAttachmentFilesToSync = new HashMap<>();
        Map<Long, List<AttachmentData>> remoteAttachmentServerIdsToDelete = new HashMap<>();
        //Prepare all attachemtns against there formIds
        prepareAttachments( remoteAttachmentFilesToSync, remoteAttachmentServerIdsToDelete);
        TelogAttachmentUploadTask task = new TelogAttachmentUploadTask(remoteAttachmentServerIdsToDelete);
        taskId = task.id;
        return task.runSynchronously();
    }

    /**
     * Subclass factory for the map attachment push; it receives the forms grouped by map layer
     * plus both maps from prepareAttachments.
     */
    protected abstract Task<SimpleTaskResult> createMapAttachmentPushTask(String taskName, Map<MapLayer, List<FormData>> formDataMap, Map<Long, List<AttachmentData>> remoteAttachmentFilesToSync, Map<Long, List<AttachmentData>> remoteAttachmentServerIdsToDelete);

    /**
     * Asks the data server which attachments exist for the user's work orders and their assets,
     * then stores the returned metadata; a user with no work orders skips the request and
     * succeeds.
     */
    protected SimpleTaskResult awsAttachmentPull(long userId) {
        List<DomainItem> workOrders = WorkData.queryWorkOrdersForUser(userId);
        if (!workOrders.isEmpty()) {
            List<Long> workOrderIds = new ArrayList<>();
            List<Long> workOrderInternalIds = new ArrayList<>();
            for (DomainItem workOrder : workOrders) {
                workOrderIds.add(workOrder.getServerId());
                workOrderInternalIds.add(workOrder.getId());
            }
            // Asset server ids join the work order server ids in one list, so the request carries
            // both under "workOrders".
            workOrderIds.addAll(WorkData.queryAssetServerIdsForWorkOrders(workOrderInternalIds));
            Map<String, List<Long>> pushData = new HashMap<>();
            pushData.put("workOrders", workOrderIds);
            // fetch the current server saved attachemts
            RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate();
            HttpEntity<Map<String, List<Long>>> entity = new HttpEntity<>(pushData);
            // POSTs a body mapping workOrders to the id list to the data server's "attachments"
            // path and reads back a typed list.
            ResponseEntity<List<AvailableAttachmentJson>> availableAttachmentsResponse = restTemplate.exchange(State.getInstance().getDataServerUrl() + "attachments",
                                                                                                               HttpMethod.POST,
                                                                                                               entity,
                                                                                                               new ParameterizedTypeReference<List<AvailableAttachmentJson>>() {
                                                                                                               });
            // Only an exact 200 counts as success.
            if (availableAttachmentsResponse.getStatusCode() != HttpStatus.OK) {
                LogUtils.e("Failed to query attachments (new API): " + availableAttachmentsResponse.getStatusCode());
                return SimpleTaskResult.FAILURE;
            }
            try {
                // Update local attachment database after successfully fecthing the attachments metadata
                storeAwsAttachmentMetaData(availableAttachmentsResponse.getBody(), false);
            } catch (IllegalArgumentException iae) {
                LogUtils.e("Failed to save attachment from server: " + iae.getMessage(), iae);
                // Storage errors become a failed result built from the exception.
                return new SimpleTaskResult(iae);
            } catch (DataStoreException e) {
                LogUtils.e("Failed to save attachment: " + e.getMessage(), e);
                return new SimpleTaskResult(e);
            }
        }
        return SimpleTaskResult.SUCCESS;
    }


    /**
     * @return updated formId list for which new attachemnts has been downloaded
     */
    public List<Long> storeAwsAttachmentMetaData(List<AvailableAttachmentJson> availableAttachments, boolean IsHistoricForm) throws IllegalArgumentException, DataStoreException {
        // For each attachment sent by the server, finds the local form that owns it, then inserts
        // a new record or merges changes into the existing one; the returned list has one entry
        // per input attachment, in order.
        List<Long> formIds = new ArrayList<>();

        for (AvailableAttachmentJson availableAttachment : availableAttachments) {
            Long relatedInternalId;

            // Historic forms skip attachments described as REPORT and look up the owning form by
            // the attachment's related id.
            if (IsHistoricForm) {
                // Avoid Historic report
                if (availableAttachment.getDescription().equals("REPORT")) {
                    continue;
                }
                //Get the form Id and find the internalId for that  formId
                Long l = availableAttachment.getRelatedId();
                FormData formData = FormData.findByFormIdAndWorkOrderIdsAndStatus(l, -9223372036854775698L, BaseDomainItem.Status.COMPLETE);
                relatedInternalId = formData.getId();
            } else {

                // Note that this is not a unique record in the database
                // If this relatedId had a previous global ID, on opening the form in all likelihood this attachemnt id will be replaced by the new global id.
                // When re-syncing however you can also get this relatedId with the new ID.
                relatedInternalId = AttachmentData.findFormId(availableAttachment);
                // When no form matches, the related id is tried as a work order server id and that
                // work order's id becomes the owner, with its type's form definition filled in
                // when the attachment carried 0.
                if (relatedInternalId == null) {
                    //attempt to locate the form instance using workorder serverId supplied in the availabeAttachment
                    DomainItem workOrderData = WorkData.queryWorkOrder(null, availableAttachment.getRelatedId());
                    if (workOrderData != null) {
                        relatedInternalId = workOrderData.getId();
                        if (availableAttachment.getRelatedFormDefinitionId() == 0L) {
                            availableAttachment.setRelatedFormDefinitionId(ConfigData.getWorkOrderType(workOrderData.getWorkOrderTypeId()).getFormDefinitionId());
                        }
                    }
                }
            }

            // Attachments with no local owner are only logged.
            if (relatedInternalId != null) {
                availableAttachment.setRelatedInternalAndroidId(relatedInternalId);
                // Matching is by global id within the owner, so one global id under two forms
                // gives two records.
                AttachmentData attachmentData = AttachmentData.findByGlobalIdAndFormId(availableAttachment.getGlobalId(), relatedInternalId);
                if (attachmentData == null) {
                    attachmentData = new AttachmentData(availableAttachment);
                    attachmentData.setFormId(relatedInternalId);
                    LogUtils.i("Inserting new attachment: " + attachmentData);
                    attachmentData.insert();
                } else {
                    // An existing record is rewritten only when size or name differ; other changed
                    // fields from the server do not trigger an update.
                    if (attachmentData.getSize() != availableAttachment.getSize() || !Objects.equals(attachmentData.getName(), availableAttachment.getName())) {
                        attachmentData.merge(availableAttachment);
                        LogUtils.i("Updating attachment: " + attachmentData);
                        attachmentData.update(true);
                    }
                }
            } else {
                LogUtils.w("Failed to find offline form for attachment that server sent to us: " + availableAttachment);
            }
            // Added for every attachment, including ones with no owner, for which this method
            // never set the value.
            formIds.add(availableAttachment.getRelatedInternalAndroidId());
        }
        return formIds;
    }

    /**
     * Pull all attachment information for synced forms from the remote server layer via an AGS layer query.
     */
    protected SimpleTaskResult esriAttachmentPull() {

        // Queries attachment info from the map layers of every completed form, grouped by layer;
        // with no forms no task is created.
        LogUtils.i("Sync pull attachments...");

        // Avoid trying to retrieve any attachment info for forms we haven't downloaded:
        List<FormData> forms = FormData.findByStatus(BaseDomainItem.Status.COMPLETE);
        Map<MapLayer, List<FormData>> formInfoMap = FormData.getEsriFormInfoMapForAttachments(forms);

        if (formInfoMap.isEmpty()) {
            LogUtils.i("No attachment pull required - no forms in database");
            return SimpleTaskResult.SUCCESS;
        }

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Downloading ESRI attachment info(s) from " + formInfoMap.size() + " layer(s)...");
        }

        String taskName = "attachment pull";
        Task<SimpleTaskResult> task;
        try {
            task = createMapAttachmentPullTask(taskName, formInfoMap);
        } catch (TaskCreateException e) {
            LogUtils.e("Error starting task: " + e.getMessage(), e);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);

        }

        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS == status) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Successfully retrieved ESRI attachment info(s)");
            }
        } else {
            String payload = taskResult.getPayload();
            EsriErrorStatus esriErrorStatus = EsriErrorStatus.unpackFromString(status, payload);
            UiMessage uiMessage = BaseUiUtils.getUiMessage(esriErrorStatus);
            return new SimpleTaskResult(status, uiMessage.getTitle(), uiMessage.getMessage());
        }

        return new SimpleTaskResult(status);
    }


    protected SimpleTaskResult awsAttachmentDownload() {

        LogUtils.i("Sync download aws attachments...");

        // Run the attachment download task
        AttachmentDownloadTask downloadTask = new AttachmentDownloadTask();
        // The download task's result is returned as is, after recording its id for cancel.
        taskId = downloadTask.id;
        return downloadTask.runSynchronously();
    }

    /**
     * Subclass factory for the attachment info query, given the completed forms grouped by map
     * layer.
     */
    protected abstract Task<SimpleTaskResult> createMapAttachmentPullTask(String taskName, Map<MapLayer, List<FormData>> formInfoMap);

    /**
     * Download all synced attachments from the remote server.
     */
    protected SimpleTaskResult esriAttachmentDownload() {

        // Downloads files for synced attachments whose local file is missing, grouped by form and
        // then by map layer, in one task.
        LogUtils.i("Sync download attachments...");

        Map<Long, List<AttachmentData>> attachmentsMap = new HashMap<>();

        List<AttachmentData> syncedAttachments = AttachmentData.findSyncedAttachments();
        for (AttachmentData attachment : syncedAttachments) {

            long formId = attachment.getFormId();
            String filename = attachment.getFilename();
            // Attachments with an empty filename are logged and skipped before any file or DB
            // access.
            if (TextUtils.isEmpty(filename)) {
                // Check to avoid DB issues below
                LogUtils.e("Ignoring unexpected empty filename for attachment " + attachment);
                continue;
            }

            File file = new File(filename);
            // Files already on disk are not downloaded again.
            if (file.exists()) {
                continue;
            }

            List<AttachmentData> attachments = attachmentsMap.get(formId);
            if (attachments == null) {
                attachments = new ArrayList<>();
                attachmentsMap.put(formId, attachments);
            }
            attachments.add(attachment);
        }

        // Get the forms for all of the IDs we've obtained above
        List<FormData> forms = new ArrayList<>();
        int attachmentCount = 0;
        for (Map.Entry<Long, List<AttachmentData>> entry : attachmentsMap.entrySet()) {
            long formId = entry.getKey();
            List<AttachmentData> attachmentList = entry.getValue();
            // The count includes attachments of forms skipped below, so the log can overstate the
            // download.
            attachmentCount += attachmentList.size();
            FormData form = FormData.findByIdAndStatus(formId, BaseDomainItem.Status.COMPLETE);
            // Forms not found or without a server id are left out of the layer map, but their
            // attachments stay in attachmentsMap, which is passed to the task.
            if (form == null) {
                LogUtils.e("Cannot find form " + formId + " in database for attachment download(s)");
                continue;
            }
            if (form.getServerId() == null) {
                // Skip forms without a server ID
                continue;
            }
            forms.add(form);
        }

        Map<MapLayer, List<FormData>> formInfoMap = FormData.getEsriFormInfoMapForAttachments(forms);
        // Nothing left to fetch, including the case where every form lacked a server id, ends the
        // step with SUCCESS.
        if (formInfoMap.isEmpty()) {
            LogUtils.i("No attachment download required - no unsynced attachment info in database");
            return SimpleTaskResult.SUCCESS;
        }

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Downloading " + attachmentCount + " ESRI attachment(s) from " + attachmentsMap.size() + " form(s) in " + formInfoMap.size() + " layer(s)...");
        }

        String taskName = "attachment download";
        Task<SimpleTaskResult> task;
        try {
            task = createMapAttachmentDownloadAsyncTask(taskName, formInfoMap, attachmentsMap);
        } catch (TaskCreateException e) {
            LogUtils.e("Error starting task: " + e.getMessage(), e);
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);

        }

        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS == status) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Successfully downloaded ESRI attachment(s)");
            }
        } else {
            String payload = taskResult.getPayload();
            EsriErrorStatus esriErrorStatus = EsriErrorStatus.unpackFromString(status, payload);
            UiMessage uiMessage = BaseUiUtils.getUiMessage(esriErrorStatus);
            return new SimpleTaskResult(status, uiMessage.getTitle(), uiMessage.getMessage());
        }

        return new SimpleTaskResult(status);
    }

    /**
     * Subclass factory for the file download, given the forms by layer and the attachments by form
     * id.
     */
    protected abstract Task<SimpleTaskResult> createMapAttachmentDownloadAsyncTask(String taskName, Map<MapLayer, List<FormData>> formInfoMap, Map<Long, List<AttachmentData>> attachmentsMap);

    /**
     * Records the work sync with the current data server URL and the server version, "-1" when
     * none is known, then clears the config cache with FilterConfigCache clearing paused and
     * updates the user's logged-in flag.
     */
    protected SimpleTaskResult finishWorkDb(long userId) {
        LogUtils.i("Sync finalising work DB...");
        // Insert the work sync timestamp
        String dataServiceUrl = com.welvavex.unity.State.getInstance().getDataServerUrl();
        WorkSyncData workSyncData = new WorkSyncData(userId, new Date(), dataServiceUrl, serverVersionStr == null ? "-1" : serverVersionStr);
        WorkData.insertSync(workSyncData);

        // Clear the cached config data
        FilterConfigCache.setPauseClearCache(true);
        // Pausing FilterConfigCache clearing around this call keeps the two caches' clears
        // separate; clearing resumes right after.
        ConfigData.clearCache();
        FilterConfigCache.setPauseClearCache(false);
        ConfigData.updateLoggedInFlagInUserAccountTable(userId);
        return SimpleTaskResult.SUCCESS;
    }

    /**
     * Looks up the user's uncached asset layers in the live DB; none means success with no further
     * work.
     */
    protected SimpleTaskResult arcgisCreateLocalGeodatabase(long userId) {

        LogUtils.i("Sync create local ArgGIS database...");

        // Find the uncached asset map layers for the user
        Map<String, Set<MapLayer>> mapLayerMap = com.welvavex.unity.State.getInstance().getUncachedAssetMapLayers(false, userId);
        if (mapLayerMap.isEmpty()) {
            LogUtils.i("No uncached layers");
            return SimpleTaskResult.SUCCESS;
        }

        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Creating local ArcGIS replica for " + mapLayerMap.keySet().size() + " feature service(s)...");
        }

        String taskName = "create local ArcGIS database";
        Task<SimpleTaskResult> task = null;

        if (task != null) {
            taskId = task.id;
            SimpleTaskResult taskResult = task.runSynchronously();
            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                String payload = taskResult.getPayload();
                if (!TextUtils.isEmpty(payload)) {
                    UiMessage uiMessage;
                    if (WebServiceException.ErrorStatus.FAILURE == status) {
                        uiMessage = UiMessage.unpackFromString(payload);
                    } else {
                        EsriErrorStatus esriErrorStatus = EsriErrorStatus.unpackFromString(status, payload);
                        uiMessage = BaseUiUtils.getUiMessage(esriErrorStatus);
                    }
                    return new SimpleTaskResult(status, uiMessage.getTitle(), uiMessage.getMessage());
                }
            }

            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Successfully created local ArcGIS database");
            }
            return new SimpleTaskResult(status);
        } else {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.SUCCESS);
        }
    }

    /**
     * Subclass factory for building a local geodatabase from the uncached layers, keyed by service
     * URL.
     */
    protected abstract Task<SimpleTaskResult> createArcgisCreateLocalGeodatabaseTask(String taskName, Map<String, Set<MapLayer>> mapLayerMap);

    /**
     * Subclass factory for a web map download; tempDb selects which DB it writes to.
     */
    protected abstract Task<SimpleTaskResult> createWebMapDownloadTask(String taskName, long userId, String url, String authToken, String layerName, boolean tempDb);

    /**
     * Records one task's outcome for getGroupResult and checks how many ids the task reports. Each
     * count check is off when not positive: ConfigTaskCallback(1) needs at least one id and warns
     * above one, (-1, 1) needs at least one, and (-1, -1) accepts any count.
     */
    public static class ConfigTaskCallback implements TaskCallback<SimpleTaskResult>, Callback<SimpleTaskResult> {

        private final int expectedCount;
        private final int minCount;
        /**
         * Null until the task finishes or is cancelled; getResult returns it as is.
         */
        protected SimpleTaskResult syncResult = null;

        public ConfigTaskCallback(int expectedCount) {
            this(expectedCount, -1);
        }

        public ConfigTaskCallback(int expectedCount, int minCount) {
            this.expectedCount = expectedCount;
            this.minCount = minCount;
        }

        /**
         * Progress is ignored; only the final result matters.
         */
        @Override
        public void onTaskProgress(Task.TaskProgress taskProgress) {
        }

        @Override
        public void onTaskResult(SimpleTaskResult taskResult) {
            // A failed status is stored with any packed UI message and no count is checked.
            WebServiceException.ErrorStatus status = taskResult.getStatus();
            if (WebServiceException.ErrorStatus.SUCCESS != status) {
                syncResult = getSyncErrorResult(status, taskResult.getPayload());
                return;
            }
            // Ids are parsed from the payload only when at least one count check is on.
            if (expectedCount > 0 || minCount > 0) {
                String payload = taskResult.getPayload();
                List<Long> ids = StringUtils.parseLongList(payload);
                int count = ids.size();
                if (expectedCount > 0) {
                    // Example: expected 1 and a payload listing two ids gives a warning but still
                    // SUCCESS; a payload listing none gives ERROR_PERMANENT.
                    if (count > expectedCount) {
                        LogUtils.w("Expected " + expectedCount + " item(s) but " + count + " found");
                    } else if (count < expectedCount) {
                        LogUtils.e("Expected " + expectedCount + " item(s) but " + count + " found");
                        syncResult = new SimpleTaskResult(WebServiceException.ErrorStatus.ERROR_PERMANENT);
                        return;
                    }
                }
                // A minimum of 1, as downloadScripts uses, fails a task that reports no ids.
                if (minCount > 0) {
                    if (count < minCount) {
                        LogUtils.e("Expected minimum " + minCount + " item(s) but " + count + " found");
                        syncResult = new SimpleTaskResult(WebServiceException.ErrorStatus.ERROR_PERMANENT);
                        return;
                    }
                }
            }
            // Reached only when the status was SUCCESS and every enabled count check passed.
            syncResult = new SimpleTaskResult(status);
        }

        @Override
        public void onTaskCancel() {
            LogUtils.d("onTaskCancel");
            // Cancellation is reported as CANCELLED through getResult.
            syncResult = new SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED);
        }

        @Override
        public SimpleTaskResult getResult() {
            return syncResult;
        }
    }

    /**
     * Polls the combined status of the callbacks every 50 ms until it is non-null, the cancelled
     * flag is set or ten minutes pass. Started tasks are not stopped on timeout; the caller just
     * receives TIMEOUT.
     */
    protected SimpleTaskResult getGroupResult(String taskName, Set<? extends Callback<SimpleTaskResult>> callbacks) {

        int count = callbacks.size();
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Launching " + count + " new task(s) for " + taskName + "(s)");
        }

        // Start time for the timeout, taken before the group is built.
        long start = System.currentTimeMillis();

        // Wait for the group of callbacks or abandon after the timeout period has elapsed
        final long TIMEOUT_MS = 10 * 60 * 1000;
        // The group is given SUCCESS as its default result; how results combine is decided by
        // CallbackGroup.
        CallbackGroup<SimpleTaskResult> groupResult = new CallbackGroup<>(callbacks, SimpleTaskResult.SUCCESS);
        SimpleTaskResult syncResult;

        while ((syncResult = groupResult.getCombinedStatus()) == null) {
            // Checked on every poll, so cancel takes effect within about one 50 ms sleep.
            if (cancelled) {
                break;
            }
            // Ten minutes is 600000 ms, logged as 600 secs when it runs out.
            if (System.currentTimeMillis() - start >= TIMEOUT_MS) {
                break;
            }
            try {
                // An interrupt only cuts one sleep short; the loop continues.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                // Ignore interruption
            }
        }
        // The cancelled flag wins even when every callback has already finished, so a late cancel
        // still yields CANCELLED.
        if (cancelled) {
            syncResult = new SimpleTaskResult(WebServiceException.ErrorStatus.CANCELLED);
        } else if (syncResult == null) {
            // A null combined status after the loop can only mean the timeout elapsed.
            LogUtils.w("Timeout running " + count + " " + taskName + "(s) after " + (TIMEOUT_MS / 1000) + " secs");
            syncResult = new SimpleTaskResult(WebServiceException.ErrorStatus.TIMEOUT);
        }
        if ((WebServiceException.ErrorStatus.SUCCESS == syncResult.getStatus()) && LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("All " + count + " " + taskName + "(s) finished OK");
        }

        return syncResult;

    }

    /**
     * Logs at WARN, so timings appear without DEBUG logging.
     */
    protected static void logElapsed(String message) {
        LogUtils.w(message + " " + getElapsedTime());
    }

    /**
     * Returns the seconds since the previous call and moves the mark; millis is static and starts
     * at 0, so the first call measures from the epoch and all instances share one mark.
     */
    protected static String getElapsedTime() {
        long newMillis = System.currentTimeMillis();
        long elapsed = newMillis - millis;
        millis = newMillis;
        // Two decimals with locale grouping: 1500 ms gives "1.50" and 1234567 ms gives "1,234.57"
        // in an English locale.
        return String.format("%1$,.2f", elapsed / 1000.);
    }

    /**
     * Volatile because cancel runs on another thread while the worker polls it; nothing in this
     * class resets it to false.
     */
    protected volatile boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the flag first, then cancels the last recorded task; with no recorded task only the
     * flag changes.
     */
    public void cancel() {
        cancelled = true;
        if (taskId != -1L) {
            LogUtils.i("Received request to cancel sync service with current task " + taskId);
            // Note that cancelling the task via the task registry is not enough to stop task. The above
            // 'cancelled' flag is used in some cases.
            Task.cancel(taskId);
        }
    }

    /**
     * Downloads positioning configurations and, on success, stores syncStartDate as their
     * last-update time before parsing the payload for the debug count.
     */
    protected SimpleTaskResult downloadPositioningConfiguration() {

        LogUtils.i("Launching new task to retrieve status groups");
        Task<SimpleTaskResult> task;
        try {
            task = new PositioningConfigDownloadTask("positioning configurations",
                                                     State.getInstance().getTaskIdGenerator(),
                                                     State.getInstance().getTaskResultStore());
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        // Save the last updated time for positioning config
        PrefUtils.getLocalInstance().setDatePref(State.UserSpecificPrefs.pk_last_update_positioning_config.name(), syncStartDate);

        String payload = taskResult.getPayload();
        List<Long> statusIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + statusIds.size() + " positioning configuration(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * NTRIP servers follow the same single synchronous task sequence, with no timestamp saved.
     */
    protected SimpleTaskResult downloadNtripServers() {

        LogUtils.i("Launching new task to retrieve ntrip servers");
        Task<SimpleTaskResult> task;
        try {
            task = new NtripServerDownloadTask("ntrip servers",
                                               State.getInstance().getTaskIdGenerator(),
                                               State.getInstance().getTaskResultStore());
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }
        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }

        String payload = taskResult.getPayload();
        List<Long> statusIds = StringUtils.parseLongList(payload);
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + statusIds.size() + " ntrip server(s)");
        }

        return new SimpleTaskResult(status);
    }

    /**
     * One script task per script chain in the temp DB, run in parallel, each required to report at
     * least one id; with no chains the group is empty.
     */
    protected SimpleTaskResult downloadScripts() {

        LogUtils.i("Launching new task to retrieve scripts");
        // Run one task per script chain
        List<ScriptChain> scriptChains = ScriptChain.findAll(true);
        String taskName = "script";
        LogUtils.i("  Requesting " + scriptChains.size() + " script chains from server.");
        Set<Callback<SimpleTaskResult>> callbacks = new HashSet<>();
        for (ScriptChain scriptChain : scriptChains) {
            Task<SimpleTaskResult> task;
            try {
                task = new ScriptDownloadTask("scripts",
                                              State.getInstance().getTaskIdGenerator(),
                                              State.getInstance().getTaskResultStore(), scriptChain.getId());
            } catch (TaskCreateException e) {
                return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
            }
            ConfigTaskCallback callback = new ConfigTaskCallback(-1, 1);
            callbacks.add(callback);
            task.startNewTask(callback);
        }

        return getGroupResult(taskName, callbacks);
    }

    /**
     * Downloads org units and, on success, stores syncStartDate as the users' last-update time and
     * clears the config cache before logging the count.
     */
    protected SimpleTaskResult downloadOrganisationalUnits() {
        LogUtils.i("Launching new task to retrieve organisational units");
        Task<SimpleTaskResult> task;
        try {
            task = new OrganisationalUnitTask();
        } catch (TaskCreateException e) {
            return new SimpleTaskResult(WebServiceException.ErrorStatus.UNKNOWN);
        }

        taskId = task.id;
        SimpleTaskResult taskResult = task.runSynchronously();

        WebServiceException.ErrorStatus status = taskResult.getStatus();
        if (WebServiceException.ErrorStatus.SUCCESS != status) {
            return getSyncErrorResult(status, taskResult.getPayload());
        }
        LogUtils.i("Org units task complete, setting last update users timestamp to: " + syncStartDate);
        // Save the last updated time for users
        PrefUtils.getLocalInstance().setDatePref(State.UserSpecificPrefs.pk_last_update_users.name(), syncStartDate);
        // Clear config cache based on our upcoming config sync
        ConfigData.clearCache();

        String payload = taskResult.getPayload();
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Successfully retrieved " + payload + " organisational unit(s)");
        }

        return new SimpleTaskResult(status);
    }
}
