/*
 * Holds process-wide session and configuration state for the client: the current user, module and
 * classification, work-order counts, search results, sync status, and storage locations resolved
 * from preferences and per-user global parameters. One StateKt instance is stored through
 * setInstance and read back through getInstance, which many methods use instead of this.
 * Construction runs database and storage-preference migration, installs directory and geoid
 * factories, and subscribes to the default EventBus so counts, filter totals and sync results stay
 * current. A session runs from setLoggedIn, which records the user and timeouts, to logout, which
 * stops services and clears tokens, caches and user databases.
 */
package com.welvavex.unity;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.cityworks.api.CityworksTokenManager;
import com.welvavex.common.Platform;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.db.NamedDatabaseHelper;
import com.welvavex.common.db.TPSDKDatabaseHelper;
import com.welvavex.common.db.global.DeviceGlobalDatabaseHelper;
import com.welvavex.common.location.GeoidCalculator;
import com.welvavex.common.location.IGeoidCalculatorFactory;
import com.welvavex.common.location.PositioningConfigUtils;
import com.welvavex.common.model.global.DeviceUsers;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FormDetail;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.DatabaseHelper;
import com.welvavex.unity.db.SyncSummary;
import com.welvavex.unity.db.TaskPersistence;
import com.welvavex.unity.db.config.BasemapDefinitionData;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.ConfigDatabaseHelper;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemUtil;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.db.work.sql.WorkDatabaseHelper;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.location.BaseLocationTrackingService;
import com.welvavex.unity.location.BaseTPSDKManager;
import com.welvavex.unity.location.BreadcrumbManager;
import com.welvavex.unity.location.UnityGeoidCalculator;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.MapFeatureTaskResult;
import com.welvavex.unity.map.MapQueryTaskResult;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.ModuleWebMapConfig;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.ui.AppLaunchedChecks;
import com.welvavex.unity.util.Tuple;
import com.welvavex.unity.util.UploadUtil;
import com.welvavex.unity.util.UserIdHelper;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.unity.ws.SyncProgressEvent;
import com.welvavex.unity.ws.SyncService;
import com.welvavex.unity.ws.SyncServiceKt;
import com.welvavex.unity.ws.TokenManager;
import com.welvavex.util.android.FileErrorCode;
import com.welvavex.util.android.PackageUtils;
import com.welvavex.util.android.RegexFileFilter;
import com.welvavex.util.android.data.VersionNumber;
import com.welvavex.util.android.task.SimpleTaskResultStore;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GenerateGeodatabase;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Application state management.
 *
 */
public class State {

	/**
	 * Default returned by getDirectoryServerUrl whenever the pk_directory_server_url preference
	 * holds no value.
	 */
	public static final String PROD_DIRECTORY_URL = "https://directory.example/connectService/";

	public static final String DEV_DIRECTORY_URL = "https://directory.dev.example/connectService/";

	/**
	 * The minimum supported server version.
	 */
	private static final VersionNumber MIN_SUPPORTED_SERVER = VersionNumber.parse("1.7");

	/**
	 * The maximum supported server version.
	 */
	private static final VersionNumber MAX_SUPPORTED_SERVER = VersionNumber.parse("20.0.99");

	/**
	 * The highest client protocol version supported by this client.
	 */
	private static final String CLIENT_PROTOCOL_VERSION = "1.6";

	/**
	 * Seconds after which the location service is shut down; read from a global parameter on login.
	 */
	private static long locationShutdownTimeoutSeconds = 300;

	/**
	 * Current version of the stored preferences.
	 */
	private static final long PREFS_VERSION = 1;

	/**
	 * Id used for the negative work order referenced by the unassigned form printing work order
	 */
	public static final long HISTORIC_FORM_WORK_ORDER_ID = -9223372036854775698L;

	/**
	 * Min supported dynamically created item form definition REST services.
	 */
	public static final float DIC_SUPPORTED_SERVER_VERSION = 4.0f;

	/**
	 * Min supported subtenant REST services.
	 */
	public static final float SUBTENANT_SUPPORTED_SERVER_VERSION = 5.3f;

	public static final String DMS_DESTINATION = "dms.example/4020";

	/**
	 * State instance for the running application.
	 */
	private static StateKt state;

	/**
	 * Sets the Application state instance. The state must have been initialised.
	 */
	public static void setInstance(StateKt state) {
		// The field is static, so each call replaces the instance that every getInstance caller
		// sees; the constructor does not register itself, so this must be called separately after
		// construction.
		State.state = state;
	}

	/**
	 * Returns the application state instance.
	 */
	public static StateKt getInstance() {
		// Returns null until setInstance has been called; many methods here, including static
		// ones, go through this rather than this.
		return state;
	}

	/**
	 * Each %s is filled positionally by String.format; this template takes a base URL, map layer
	 * id, site name, then start and end date-times, in that order.
	 */
	public static final String MEASUREMENT_GRAPH_URL_TEMPLATE = "%s/measurementGraph?mapLayerId=%s&siteName=%s&startDateTime=%s&endDateTime=%s";
	public static final String TELOG_MEASUREMENT__OLD_GRAPH_URL_TEMPLATE = "%s/?siteId=%s&startDateTime=%s&endDateTime=%s";
	/**
	 * Takes seven arguments in order: base URL, site id, start and end date-times, then the
	 * selected and the visible measurement id lists.
	 */
	public static final String TELOG_MEASUREMENT_GRAPH_URL_TEMPLATE = "%s/telog-measurements/index.html?siteId=%s&startDateTime=%s&endDateTime=%s&selectedMeasurementIds=%s&visibleMeasurementIds=%s";
	/**
	 * Unlike the other templates it has no base URL placeholder, so it takes only the site id and
	 * the start and end date-times.
	 */
	public static final String TELOG_MEASUREMENT_GRAPH_URL_TEMPLATE_DEFAULT = "https://measurements.example/?siteId=%s&startDateTime=%s&endDateTime=%s";
	public static final String TELOG_MEASUREMENT_GRAPH = "TELOG_MEASUREMENT";

	/**
	 * When true, init skips the database migration step; it has to be set before a State is
	 * constructed to have any effect.
	 */
	public static boolean isUnitTest = false;

	/**
	 * Sentinel for no logged-in user: logout resets the current user to it, onWorkOrdersUpdated
	 * skips negative ids, and getGlobalParameter turns it into a null user for the lookup.
	 */
	public static final long NO_USER_ID = -1;

	/**
	 * Sentinel set by logout; getMapLayerSelections treats it as a request for the selections of
	 * all modules rather than one.
	 */
	public static final long NO_MODULE_ID = -1;

	/**
	 * Per-instance result store for map query tasks; logout empties it so results from one session
	 * are not served in the next.
	 */
	public final TaskResultStore<MapQueryTaskResult> MAP_QUERY_RESULT_STORE = new SimpleTaskResultStore<>();

	/**
	 * Per-instance result store for feature detail tasks, emptied on logout together with the map
	 * query store.
	 */
	public final TaskResultStore<MapFeatureTaskResult> FEATURE_DETAIL_RESULT_STORE = new SimpleTaskResultStore<>();

	/**
	 * The device-global database helper is created first, then init runs migration, which copies
	 * organisation tables into the global database and reads device users and organisations from
	 * it.
	 */
	public State() {
		new DeviceGlobalDatabaseHelper();
		init();

		// Named databases resolve their folder through this factory at each call, so they follow
		// the Replica artifact type's storage directory even if its storage type changes later.
		NamedDatabaseHelper.fileFactory = new NamedDatabaseHelper.FileFactory() {
			@Override
			public File getDirectory() {
				return ArtifactType.Type.Replica.getDir();
			}
		};

		// Registration is what makes the @Subscribe methods below receive work-order, filter and
		// sync events; without it counts and last-sync data would never update from events.
		EventBus.getDefault().register(this);

		// Positioning obtains a UnityGeoidCalculator for each positioning configuration it passes
		// to this factory.
		BaseTPSDKManager.getInstance().configure(new IGeoidCalculatorFactory() {
			@Override
			public GeoidCalculator createGeoidCalculator(PositioningConfig positioningConfig) {
				return new UnityGeoidCalculator(positioningConfig);
			}
		});
		// Installs a new breadcrumb manager as the shared instance, replacing any earlier one.
		BreadcrumbManager.setInstance(new BreadcrumbManager());
	}

	/**
	 * Any login type other than the two literals compared here, including null, returns false
	 * before the database is touched; otherwise the module needs a web map config that carries a
	 * web map id.
	 */
	public boolean shouldCreateWebMapShim(Long moduleId, Boolean tempdb) {
		if (!("Arcgis Enterprise".equals(getLoginType()) || "Arcgis Online".equals(getLoginType()))) {
			return false;
		}
		ModuleWebMapConfig moduleWebMapConfig = ModuleWebMapConfig.findModuleWebMapConfigForModuleId(moduleId, tempdb);

		return moduleWebMapConfig != null && moduleWebMapConfig.getWebMapId() != null;
	}

	/**
	 * Builds one FeatureInfo per requested work order type id, all pointing at the first viewable
	 * work order detail layer of the module. Types sharing a form definition share one FeatureInfo
	 * object: types 5 and 7 both using form definition 12 give two entries holding the same
	 * instance. The result keeps the order of workOrderTypeIds.
	 */
	public Map<Long, FeatureInfo> getWorkOrderFeatureInfo(final long moduleId, Collection<Long> workOrderTypeIds) {
		// Get the set of work order feature layer selections
		Set<MapLayerSelection> workOrderMapLayerSelections = State.getInstance()
				.getMapLayerSelections(moduleId, MapLayer.MapLayerType.WorkOrderDetail, true);
		// No work order layer configured gives null rather than an empty map, so callers must
		// check for null.
		if (workOrderMapLayerSelections.isEmpty()) {
			return null;
		}
		// TODO: Multiple work order layers?  For now just use the first one we find...
		MapLayerSelection workOrderMapLayerSelection = workOrderMapLayerSelections.iterator().next();
		// Selections come back in a LinkedHashSet, so the first one is the first in configuration
		// order and the choice is stable between calls.
		if (workOrderMapLayerSelections.size() > 1) {
			LogUtils.w(workOrderMapLayerSelections.size() + " work order layers are configured, only the first " +
					workOrderMapLayerSelection + " will be used");
		}
		// Cache keyed by form definition id, so the attribute, geometry-field, layer-definition
		// and renderer lookups run once per form definition rather than once per type.
		Map<Long, FeatureInfo> formDefinitionFeatureInfo = new LinkedHashMap<>();
		Map<Long, FeatureInfo> workOrderTypeFormDefinitions = new LinkedHashMap<>();

		for (Long workOrderTypeId : workOrderTypeIds) {
			WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrderTypeId);
			FeatureInfo featureInfo = formDefinitionFeatureInfo.get(workOrderTypeData.getFormDefinitionId());

			// check to see if we can reuse a feature info from the same form type string
			long formDefinitionId = workOrderTypeData.getFormDefinitionId();
			// The description is looked up on every pass, including when a cached FeatureInfo is
			// reused; getItemType yields an empty string when the form has neither name nor
			// description.
			String description = getItemType(formDefinitionId);

			if (featureInfo == null) {
				// TODO: remove hard coded Point geometry???
				Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(workOrderTypeData.getFormDefinitionId());
				String geometryFieldName = BaseFormHelper.getGeometryFieldName(workOrderTypeData.getFormDefinitionId(), attributeDefinitions);
				// A missing geometry field is only logged; the FeatureInfo is still built with
				// that empty or null field name.
				if (TextUtils.isEmpty(geometryFieldName)) {
					LogUtils.e("No geometry field for work order form definition");
				}
				// The layer definition is found by the selected layer's URL; the same layer
				// definition therefore serves every form definition in this call.
				String layerUrl = workOrderMapLayerSelection.getMapLayer().getLayerUrl();
				FeatureLayerDefinitionData featureLayerDefinition =
						ConfigDataKt.getFeatureLayerDefinition(layerUrl, null);
				Set<String> displayAttributeNames = BaseMapUtils.getInstance().getRendererFieldNames(
						featureLayerDefinition.getDrawingInfoJson(),
						featureLayerDefinition.getFallbackRendererJson()
				);

				// Geometry type is fixed to Point for every entry, whatever the form definition's
				// geometry field holds.
				featureInfo = new FeatureInfo(workOrderMapLayerSelection, true, description,
						featureLayerDefinition.getDisplayFieldName(), Geometry.Type.Point,
						geometryFieldName, false, displayAttributeNames, null);

				// cache the feature info per form definition id
				formDefinitionFeatureInfo.put(workOrderTypeData.getFormDefinitionId(), featureInfo);
			}
			// Every requested type id gets an entry, whether its FeatureInfo was just built or
			// taken from the cache.
			workOrderTypeFormDefinitions.put(workOrderTypeId, featureInfo);
		}

		// Return the map
		return workOrderTypeFormDefinitions;
	}


	/**
	 * Returns the form definition's name or description, or an empty string after logging an error
	 * when that is null, so callers never get null from here; the form definition itself must
	 * exist.
	 */
	public static String getItemType(long formDefinitionId) {
		FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinitionData.getNameOrDescription() != null) {
			return formDefinitionData.getNameOrDescription();
		}
		LogUtils.e("Form definition with no name or description." + formDefinitionData.getId());
		return "";
	}

	/**
	 * Constructs config helpers for both values of their flag, then the work and local helpers and
	 * the positioning SDK helper, and clears the Sequence cache so no cached sequence values carry
	 * over from earlier databases.
	 */
	public void initialiseDatabaseHelpers() {
		new ConfigDatabaseHelper(false);
		new ConfigDatabaseHelper(true);
		new WorkDatabaseHelper();
		new DatabaseHelper();
		TPSDKDatabaseHelper.init(true);
		Sequence.clearCache();
	}

	/**
	 * Created lazily on first request and then reused for the life of this State.
	 */
	private TaskPersistence taskPersistence;

	/**
	 * Lazy creation means the first caller, from any path, builds the TaskPersistence; later
	 * callers share it.
	 */
	public TaskPersistence getTaskResultStore() {
		if (taskPersistence == null) {
			taskPersistence = new TaskPersistence();
		}

		return taskPersistence;
	}


	/**
	 * Returns the same TaskPersistence object as getTaskResultStore, so task ids and task results
	 * come from one store.
	 */
	public TaskIdGenerator getTaskIdGenerator() {
		return getTaskResultStore();
	}


	/**
	 * The only check made here is the system date check, and its result is returned unchanged.
	 */
	public boolean preFlightChecks() {
		return AppLaunchedChecks.checkSystemDate();
	}


	/**
	 * Preference keys stored per user.
	 */
	public enum UserSpecificPrefs {
		/**
		 * Keys are stored by name(), mostly through PrefUtils.getLocalInstance(), the per-user
		 * store; renaming a constant loses access to any value saved under the old name.
		 */
		pk_modified_work_orders,
		pk_modified_related_work_orders,
		pk_modified_forms,
		pk_syncing_work_orders,
		pk_last_update_global_parameters,
		pk_last_update_users,
		pk_last_update_positioning_config,
		pk_user_role_changed,
		pk_positioning_configuration,
		pk_telog_show_diagnostic_measurements,
		pk_last_update_check_for_webmap,
		pk_cityworks_insp_start_status,
		pk_cityworks_insp_end_status,
		pk_cityworks_wo_start_status,
		pk_cityworks_wo_end_status,
		pk_cityworks_service_request_start_status,
		pk_cityworks_service_request_complete_status,
		pk_last_update_check_for_cityworks_map_cache,
		pk_cityworks_modified_domain_items,
		pk_last_update_asset_types

	}

	/**
	 * These preferences should not be duplicated - these preferences can be uses for logged out or when logged in too (across users)
	 */
	public enum Prefs {

		/**
		 * The organisation of the Unity-compatible service to which the user has
		 * previously logged in.
		 */
		pk_login_organisation,

		/**
		 * Read by getDataServerUrl only when no organisation name is known.
		 */
		pk_data_server_url,

		/**
		 * Holds the date of the last update sync; clearUpdateSyncTimestamp writes null to it.
		 */
		pk_update_sync_timestamp,

		/**
		 * Login tenant; getCredentials replaces it with the organisation's tenant when an
		 * organisation is recorded.
		 */
		pk_login_tenant,

		/**
		 * Login username; also read during migration to mark which migrated user logged in last.
		 */
		pk_login_username,

		/**
		 * Stored as a long where -1 means no subtenant, which getCredentials and
		 * getArtifactCredentials turn into null.
		 */
		pk_login_subtenant,

		/**
		 * Legacy storage type; init reads it by the literal string and copies its integer value
		 * into every artifact type's storage preference.
		 */
		pk_app_storage_type,

		/**
		 * The maps, geodatabases and replicas folder keys are filled once by getStorageFolder from
		 * global parameters when no value is stored.
		 */
		pk_maps_folder,

		pk_geodatabases_folder,

		pk_replicas_folder,

		/**
		 * The server to used for development / testing rather than that configured
		 * by the global directory
		 */
		pk_dev_artifact_server_url,

		/**
		 * Overrides PROD_DIRECTORY_URL when a value is stored.
		 */
		pk_directory_server_url,

		/**
		 * When non-empty, replaces CLIENT_PROTOCOL_VERSION in getClientProtocolVersion.
		 */
		pk_dev_client_protocol_version,

		pk_auto_sync_enable,

		pk_arcgis_online_username,

		pk_arcgis_online_password,

		pk_arcgis_online_url,

		/**
		 * When true, checkServerVersionOk accepts any server version without parsing it.
		 */
		pk_dev_ignore_server_version,

		pk_app_version,

		/**
		 * Read once into the useMetric field with a default of true; clearUseMetric forces the
		 * next read.
		 */
		pk_units_metric,

		pk_azure_sso_user_id,

		pk_azure_sso_displayable_id,

		pk_azure_sso_refresh_token,


		/**
		 * The values of the auto sync prefs.
		 */
		AUTO_SYNC_WIFI_ONLY,

		AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS,

		AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS,

		VERSION,

		pk_dev_password,

		pk_copy_database,

		pk_debug_logging,

		pk_dev_attachment_auto_download,

		pk_distance_measurement_unit,

		/**
		 * Reads as -1 until checkAndUpdatePreferences has run its one-time migration and written
		 * PREFS_VERSION.
		 */
		pk_prefs_version,

		pk_server_version,

		/**
		 * logout sets this back to false.
		 */
		pk_is_support_org,

		pk_support_user_id,

		pk_ago_encryption_secret_below_marshmello,

		pk_ago_credentials,

		/**
		 * Login type text; shouldCreateWebMapShim compares it against two literal values.
		 */
		pk_login_type,

		pk_cityworks_spatial_reference_id,

		/**
		 * Also read during database migration as the provider name for every migrated device user.
		 */
		pk_login_sso_provider_name,

		pk_cityworks_current_username,

		pk_cityworks_current_employee_sid,

		pk_dev_auto_login,

		pk_telog_wkid,

		pk_empower_barcodescanner_default_scanner,

		pk_empower_barcodescanner_enablebeeps,

		pk_empower_barcodescanner_timeout,

		pk_telog_temperature_unit,

		pk_telog_flowmeter_unit,

		pk_telog_readings_format,

		pk_telog_switch_open,

		pk_telog_switch_closed,

		pk_telog_invert_event_data_chart,

		pk_pole_height,

		pk_on_screen_keyboard_override,

		pk_on_screen_keyboard_enabled
	}

	/**
	 * Starts as NO_USER_ID and returns to it on logout; counts are recalculated only for
	 * non-negative ids.
	 */
	private long currentUserId = NO_USER_ID;
	/**
	 * Defaults to 0 until set; logout sets it to NO_MODULE_ID.
	 */
	private long currentModuleId;
	/**
	 * Null means no classification is selected; the setters post a sticky change event only when
	 * the value changes.
	 */
	private Long currentClassificationId;

	/**
	 * Latest counts from recalculateWorkOrderCounts; null before the first recalculation and after
	 * logout, in which case the count getters return 0 or null.
	 */
	private AppCounts appCounts;
	/**
	 * Item counts from the latest filter event per classification id; clearFilteredCount swaps in
	 * a new map rather than clearing this one.
	 */
	private Map<Long, Integer> filteredCounts = new HashMap<>();
	/**
	 * Null means the preference has not been read yet.
	 */
	private Boolean useMetric = null;

	public boolean isAutoPan() {
		return autoPan;
	}

	public void setAutoPan(boolean autoPan) {
		this.autoPan = autoPan;
	}

	protected boolean hasShownNoLocationProviderWarning;
	/**
	 * Backs isAutoPan; getMapDefaults reads it to decide whether to fall back to the work order's
	 * geometry, and logout resets it to false.
	 */
	public boolean autoPan;
	private SyncSummary syncSummary;

	private SearchType searchType;

	private final Map<String, BasemapDefinitionData> localBasemapDefinitionCache = new HashMap<>();
	/**
	 * Folder name used both to detect an existing external attachments folder and to build the
	 * attachments path.
	 */
	public static final String ATTACHMENT_RELATIVE_DIR = "attachments";

	public long getCurrentUserId() {
		return currentUserId;
	}

	@Subscribe(priority = 10) // Ensure the typewise counts are calculated before lower-priority subscribers run
	public void onWorkOrdersUpdated(WorkOrdersUpdatedEvent woue) {
		long userId = getCurrentUserId();
		// Skips the recount while no user is logged in, since NO_USER_ID is -1.
		if (userId >= 0) {
			recalculateWorkOrderCounts(userId);
		}
	}

	/**
	 * Walks each module of the user and, for each work order type in it, adds that type's active
	 * counts under the module id and the type's classification. A type appearing in two modules is
	 * counted in both. Types with no active work orders are skipped. The user must have an entry
	 * in ConfigData.userModules.
	 */
	public AppCounts recalculateWorkOrderCounts(long userId) {
		Collection<Module> modules = ConfigData.userModules.get(userId).values();
		Map<Long, DomainItemCounts> typeCounts = DomainItemUtil.findActiveWorkOrderCountsForUser(userId);
		AppCounts appCounts = new AppCounts();
		for (Module module : modules) {
			List<Long> moduleWorkOrderTypeDatas = DomainItem.getWorkOrderTypeIdsForModule(module.getId());
			for (Long workOrderTypeId : moduleWorkOrderTypeDatas) {
				DomainItemCounts typeCount = typeCounts.get(workOrderTypeId);
				if (typeCount != null) {
					Long classification = ConfigData.getWorkOrderType(workOrderTypeId).getDomainItemClassificationId();
					appCounts.add(module.getId(), classification, typeCount);
				}
			}
		}

		// The field is replaced in one assignment after the object is fully built, rather than
		// filled in place.
		this.appCounts = appCounts;
		return appCounts;
	}

	public AppCounts getAppCounts() {
		return appCounts;
	}

	/**
	 * Looks up the current module's counts; null while counts have not been computed.
	 */
	public DomainItemCounts getAppCountsForCurrentModule() {
		return getAppCounts(getCurrentModuleId());
	}

	/**
	 * The id is a module id, matching the key recalculateWorkOrderCounts uses when adding counts;
	 * null is returned before the first recalculation.
	 */
	public DomainItemCounts getAppCounts(Long id) {
		if (appCounts != null) {
			return appCounts.get(id);
		}
		return null;
	}

	/**
	 * Zero both when counts are not computed and when the module has no entry.
	 */
	public int getTotalCountForModule(Long moduleId) {
		DomainItemCounts counts = getAppCounts(moduleId);
		if (counts != null) {
			return counts.getTotalCount();
		}
		return 0;
	}

	/**
	 * Zero both when counts are not computed and when the module has no entry.
	 */
	public int getNewCountForModule(Long moduleId) {
		DomainItemCounts counts = getAppCounts(moduleId);
		if (counts != null) {
			return counts.getNewCount();
		}
		return 0;
	}

	/**
	 * Sums module totals over every module id in appCounts except the excluded ones: modules 1, 2
	 * and 3 with totals 4, 0 and 6 and exclusion [3] give 4. Returns 0 before any counts exist.
	 */
	public int getTotalCountForModules(List<Long> excludedModuleIds) {
		if (appCounts != null) {
			return appCounts.getAppIds().stream()
					.filter(id -> !excludedModuleIds.contains(id))
					.mapToInt(this::getTotalCountForModule)
					.sum();
		}
		return 0;
	}

	/**
	 * Same filtering and summing as getTotalCountForModules, but over the new-item counts.
	 */
	public int getNewCountForModules(List<Long> excludedModuleIds) {
		if (appCounts != null) {
			return appCounts.getAppIds().stream()
					.filter(id -> !excludedModuleIds.contains(id))
					.mapToInt(this::getNewCountForModule)
					.sum();
		}
		return 0;
	}


	@Subscribe(priority = 10)
	public void onDomainItemsFilteredEvent(DomainItemsFilteredEvent dife) {
		if (dife.getDomainItemClassification() != null) {
			filteredCounts.put(dife.getDomainItemClassification(), dife.getItemCount());
		}
	}

	@Subscribe
	public void onSyncCompleteEvent(SyncCompleteEvent sce) {
		lastSyncDateMillis = new java.util.Date().getTime();
		lastSyncResult = sce.getSyncResult().getStatus();
	}

	/**
	 * Null when no filter event has reported this classification since the last clear.
	 */
	public Integer getFilteredCount(long domainItemClassification) {
		return filteredCounts.get(domainItemClassification);
	}

	/**
	 * Starts a new empty map, dropping every recorded filtered count.
	 */
	public void clearFilteredCount() {
		filteredCounts = new HashMap<>();
	}

	private long lastSyncDateMillis;
	private WebServiceException.ErrorStatus lastSyncResult;
	public long getLastSyncDateMillis() {
		return lastSyncDateMillis;
	}

	public WebServiceException.ErrorStatus getLastSyncResult() {
		return lastSyncResult;
	}


	/**
	 * The user id is stored before the background task is scheduled, because onWorkOrdersUpdated
	 * reads the current user id. The recount runs on a background thread via Platform, so
	 * getAppCounts may still return null right after this returns.
	 */
	public void setLoggedIn(long userId) {
		LogUtils.i("User logged in: " + userId);
		setCurrentUserId(userId);
		SyncService.loggedIn = true;
		// Session timeout comes from MOBILE_SESSION_TIMEOUT_SECONDS, or 120 seconds when absent or
		// unparseable.
		SyncService.mobileSessionTimeoutSeconds = getMobileSessionTimeoutSeconds(userId);

		// Overwrites the static field, so the value applies process-wide until the next login.
		locationShutdownTimeoutSeconds = getLocationShutdownTimeoutSeconds(userId);
		Platform.getInstance().background(new Runnable() {
			@Override
			public void run() {
				onWorkOrdersUpdated(null); // Calculate counts
			}
		});
		LogUtils.i("User logged in complete, timeout: " + SyncService.mobileSessionTimeoutSeconds +
				" location timeout: " + locationShutdownTimeoutSeconds);
	}

	/**
	 * Plain assignment with a log line; unlike setLoggedIn it recalculates nothing and touches no
	 * service state.
	 */
	public void setCurrentUserId(long currentUserId) {
		LogUtils.i("setCurrentUserId: " + currentUserId);
		this.currentUserId = currentUserId;
	}

	public long getCurrentModuleId() {
		return currentModuleId;
	}

	/**
	 * Returns this so setters can be chained; unlike setCurrentClassificationId it posts no event.
	 */
	public State setCurrentModuleId(long currentModuleId) {
		this.currentModuleId = currentModuleId;
		return this;
	}

	public Long getCurrentClassificationId() {
		return currentClassificationId;
	}

	/**
	 * A sticky event is posted only on a real change: null to 5, 5 to 6 or 5 to null post; 5 to 5
	 * or null to null do not. Because the event is sticky, subscribers registering later still
	 * receive the latest one.
	 */
	public State setCurrentClassificationId(Long classificationId) {
		Long oldClassification = currentClassificationId;
		currentClassificationId = classificationId;
		if ((classificationId != null && !classificationId.equals(oldClassification)) || // Changed to non-null
				classificationId == null && oldClassification != null) {
			EventBus.getDefault().postSticky(new DomainItemClassificationChangedEvent(classificationId));
		}
		return this;
	}

	/**
	 * Same change test as setCurrentClassificationId, but the event also carries the external
	 * domain item id; when the classification is unchanged the id is dropped and no event is
	 * posted.
	 */
	public State setCurrentClassificationIdAndSelectDomainItem(Long classificationId, String externalDomainItemId) {
		Long oldClassification = currentClassificationId;
		currentClassificationId = classificationId;
		if ((classificationId != null && !classificationId.equals(oldClassification)) || // Changed to non-null
				classificationId == null && oldClassification != null) {
			EventBus.getDefault().postSticky(new DomainItemClassificationChangedEvent(classificationId, externalDomainItemId));
		}
		return this;
	}

	/**
	 * Uses the organisation name recorded in DeviceGlobalData, which may be empty and then selects
	 * the preference fallback.
	 */
	public String getDataServerUrl() {
		String organisationName = DeviceGlobalData.INSTANCE.getOrganisationName();
		return getDataServerUrl(organisationName);
	}

	/**
	 * With an organisation name the URL comes from that organisation's record, or an empty string
	 * when it is unknown; without one the pk_data_server_url preference is used, which may be
	 * null. A non-empty result always ends in a slash, so a value ending in /app becomes .../app/.
	 */
	public String getDataServerUrl(String organisationName) {
		String result;
		if (TextUtils.isEmpty(organisationName)) {
			result = PrefUtils.getInstance().getStringPref(Prefs.pk_data_server_url.name(), null);
		} else {
			Organisation organisation =
					DeviceGlobalData.INSTANCE.getOrganisation(organisationName);
			result = organisation == null ? "" : organisation.getUrl();
		}

		// add a trailing slash to force treat it as a directory
		if (!TextUtils.isEmpty(result) && !result.endsWith("/")) {
			result += "/";
		}

		return result;
	}

	/**
	 * Picks the current module's default base layer. Non-web-GIS modules take the first Base
	 * layer. Web GIS modules first look for a Base layer with a web map layer id and an online
	 * basemap definition for its tiled service URL; failing that, the second loop below may still
	 * pick one.
	 */
	public MapLayer getDefaultBaseMapLayer() {
		MapLayer basemapLayer = null;
		Collection<MapLayerSelection> allMapLayersForModule = ConfigData.getMapLayersByModuleId(currentModuleId);
		for (MapLayerSelection mapLayer : allMapLayersForModule) {
			//TODO:  Do we need to check for Online/offline layer here?
			if (MapLayer.MapLayerType.Base == mapLayer.getMapLayer().getMapLayerType()) {
				if (!Module.isWebGISModule(currentModuleId) ||
						(mapLayer.getMapLayer().getWebMapLayerId() != null
								&& ConfigData.urlOnlineBasemapDefinition.get(mapLayer.getMapLayer().getTiledServiceUrl()) != null)) {
					basemapLayer = mapLayer.getMapLayer();
					break;
				}
			}
		}
		// The break runs after the first Base layer whether or not it was taken, so that layer is
		// chosen only when it has no web map layer id; otherwise the result stays null.
		if (basemapLayer == null && Module.isWebGISModule(currentModuleId)) {
			for (MapLayerSelection mapLayer : allMapLayersForModule) {
				if (MapLayer.MapLayerType.Base == mapLayer.getMapLayer().getMapLayerType()) {
					if (mapLayer.getMapLayer().getWebMapLayerId() == null) {
						basemapLayer = mapLayer.getMapLayer();
					}
					break;
				}
			}
		}
		return basemapLayer;
	}

	/**
	 *
	 * Search enum represents what type of item the user is searching for.
	 */
	public enum SearchType {
		/**
		 * Each constant carries an explicit scope index equal to its declaration position, 0 to 2.
		 */
		WORKORDERS(0),
		ADDRESS(1),
		ASSETS(2);

		private int scopeIndex;

		SearchType(int index) {
			scopeIndex = index;
		}

		public int getScopeIndex() {
			return scopeIndex;
		}

	}


	/**
	 * Defines the type of items to be searched
	 * @return SearchType
	 */
	public SearchType getSearchType() {
		// Defaults to WORKORDERS until set; setting null restores that default.
		if (searchType == null) {
			return SearchType.WORKORDERS;
		}
		return searchType;
	}

	public void setSearchType(SearchType searchType) {
		this.searchType = searchType;
	}

	private Map<String, List> locationSearchResults = new HashMap<>();

	/**
	 * Returns the location search results, creating an empty map if none exists.
	 */
	public Map<String, List> getLocationSearchResults() {
		// Never returns null; the field is initialised at construction, so the map normally
		// already exists.
		if (locationSearchResults == null) {
			locationSearchResults = new HashMap<>();
		}
		return locationSearchResults;
	}

	/**
	 * Null clears the stored results; a non-null map is merged in, so keys absent from the
	 * argument keep their old lists and matching keys are overwritten. logout passes null.
	 */
	public void setLocationSearchResults(Map<String, List> locationSearchResults) {
		if (locationSearchResults == null) {
			this.locationSearchResults.clear();
		} else {
			this.locationSearchResults.putAll(locationSearchResults);
		}
	}

	/**
	 * Null when no update sync time has been stored.
	 */
	public Date getLastUpdateSyncTimestamp() {
		return PrefUtils.getInstance().getDatePref(Prefs.pk_update_sync_timestamp.name(), null);
	}

	public void setUpdateSyncTimestamp(Date value) {
		PrefUtils.getInstance().setDatePref(Prefs.pk_update_sync_timestamp.name(), value);
	}

	public void clearUpdateSyncTimestamp() {
		setUpdateSyncTimestamp(null);
	}

	/**
	 * The modified, related and form id lists live in the per-user local preference store, so each
	 * user has separate lists.
	 */
	public Collection<Long> getModifiedWorkOrderIds() {
		return PrefUtils.getLocalInstance().getLongListPref(UserSpecificPrefs.pk_modified_work_orders.name());
	}

	public void setModifiedWorkOrderIds(Collection<Long> workOrderIds) {
		PrefUtils.getLocalInstance().setLongListPref(UserSpecificPrefs.pk_modified_work_orders.name(), workOrderIds);
	}

	public List<Long> getModifiedRelatedWorkOrderIds() {
		return PrefUtils.getLocalInstance().getLongListPref(UserSpecificPrefs.pk_modified_related_work_orders.name());
	}

	public void setModifiedRelatedWorkOrderIds(List<Long> workOrderIds) {
		PrefUtils.getLocalInstance().setLongListPref(UserSpecificPrefs.pk_modified_related_work_orders.name(), workOrderIds);
	}

	public Collection<Long> getModifiedFormIds() {
		return PrefUtils.getLocalInstance().getLongListPref(UserSpecificPrefs.pk_modified_forms.name());
	}

	public void setModifiedFormIds(Collection<Long> formIds) {
		PrefUtils.getLocalInstance().setLongListPref(UserSpecificPrefs.pk_modified_forms.name(), formIds);
	}

	/**
	 * Stored as a set, unlike the modified lists, so duplicates collapse when written.
	 */
	public Set<Long> getSyncingWorkOrderIds() {
		return PrefUtils.getLocalInstance().getLongSetPref(UserSpecificPrefs.pk_syncing_work_orders.name());
	}

	public void setSyncingWorkOrderIds(Collection<Long> workOrderIds) {
		PrefUtils.getLocalInstance().setLongSetPref(UserSpecificPrefs.pk_syncing_work_orders.name(), workOrderIds);
	}

	/**
	 * Writes back a copy with the id appended only when it is absent, so this method never adds
	 * duplicates and the list keeps the order of first modification.
	 */
	public void addModifiedWorkOrderId(long workOrderId) {
		Collection<Long> modifiedWorkOrderIds = getModifiedWorkOrderIds();
		if (!modifiedWorkOrderIds.contains(workOrderId)) {
			List<Long> newModifiedWorkOrderIds = new ArrayList<Long>(modifiedWorkOrderIds);
			newModifiedWorkOrderIds.add(workOrderId);
			setModifiedWorkOrderIds(newModifiedWorkOrderIds);
		}
	}

	/**
	 * Same append-if-absent rule as addModifiedWorkOrderId, applied to the related work order
	 * list.
	 */
	public void addModifiedRelatedWorkOrderId(long workOrderId) {
		Collection<Long> modifiedWorkOrderIds = getModifiedRelatedWorkOrderIds();
		if (!modifiedWorkOrderIds.contains(workOrderId)) {
			List<Long> newModifiedWorkOrderIds = new ArrayList<Long>(modifiedWorkOrderIds);
			newModifiedWorkOrderIds.add(workOrderId);
			setModifiedRelatedWorkOrderIds(newModifiedWorkOrderIds);
		}
	}

	/**
	 * Same append-if-absent rule, applied to the modified form list.
	 */
	public void addModifiedFormId(long formId) {
		Collection<Long> modifiedFormIds = getModifiedFormIds();
		if (!modifiedFormIds.contains(formId)) {
			List<Long> newModifiedFormIds = new ArrayList<Long>(modifiedFormIds);
			newModifiedFormIds.add(formId);
			setModifiedFormIds(newModifiedFormIds);
		}
	}

	/**
	 * Removes every occurrence of each given id and writes the list back even when nothing
	 * matched; the list returned by the getter is changed in place, so it must be modifiable.
	 */
	public void removeModifiedRelatedWorkOrderId(List<Long> workOrderIdmatches) {
		List<Long> modifiedWorkOrderIds = getModifiedRelatedWorkOrderIds();
		modifiedWorkOrderIds.removeAll(workOrderIdmatches);
		setModifiedRelatedWorkOrderIds(modifiedWorkOrderIds);
	}

	public void removeModifiedFormIds(List<Long> formIdsMatch) {
		// getLongListPref returns a List, which is why this cast holds; the ids are removed and
		// the remainder written back.
		List<Long> modifiedFormIds = (List<Long>) getModifiedFormIds();
		modifiedFormIds.removeAll(formIdsMatch);
		setModifiedFormIds(modifiedFormIds);
	}


	/**
	 * Returns this for chaining; logout clears the summary to null.
	 */
	public State setSyncSummary(SyncSummary syncSummary) {
		this.syncSummary = syncSummary;
		return this;
	}

	public SyncSummary getSyncSummary() {
		return syncSummary;
	}


	/**
	 * The tenant starts from the login preference but is replaced by the recorded organisation's
	 * tenant, which also supplies the SSO flag. A stored subtenant of -1 becomes null. Password
	 * and support token come from this instance's fields, not from preferences.
	 */
	public Credentials getCredentials() {
		String tenant = PrefUtils.getInstance().getStringPref(Prefs.pk_login_tenant.name(), null);
		Long subTenant = PrefUtils.getInstance().getLongPref(Prefs.pk_login_subtenant.name(), -1L);
		if (subTenant == -1) { // Note the special value -1.
			subTenant = null;
		}
		String username = PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name(), null);
		String password = getPassword();
		String ssoUsername = null;
		String supportToken = null;
		boolean ssoEnabled = false;
		Organisation organisationData = DeviceGlobalData.INSTANCE.getOrganisation();
		if (organisationData != null) {
			ssoEnabled = organisationData.isSso();
			tenant = organisationData.getTenant();
		}
		ssoUsername = PrefUtils.getInstance().getStringPref(Prefs.pk_azure_sso_user_id.name(), null);
		supportToken = getSupportToken();
		return new Credentials(username, password, tenant, subTenant, ssoEnabled, ssoUsername, supportToken);
	}

	/**
	 * Removes the stored credentials.
	 */

	public void removeCredentials() {
		// Clears the in-memory password on the shared instance and writes null to the tenant,
		// subtenant and username preferences; the support token, SSO user id and login type are
		// left as they are.
		getInstance().setPassword(null);
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_tenant.name(), null);
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_subtenant.name(), null);
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_username.name(), null);
	}


	/**
	 * Clears the password hash of the user currently stored in the prefsUtils
	 */
	private void clearPwdHash() {
		//Get the current username from prefs
		String username = PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name(), null);
		//Get the user from cache
		UserData user =  ConfigData.nameUsers.get(username);
		//Clear the password hash
		user.updatePwdHash();
		//Clear config user cache
		ConfigData.clearUserCache();
	}

	/**
	 * Logout the user
	 */
	public void logout(boolean cancelSync) {
		// Delegates with clearPwdHash false, so the user's stored password hash is kept.
		logout(cancelSync, false);
	}

	/**
	 * Logout the user
	 * @param cancelSync - currently unused
	 * @param clearPwdHash - clear password hash of the user in db.
	 */
	public void logout(boolean cancelSync, boolean clearPwdHash) {

		// The hash is cleared first, while the username preference and the config user cache it
		// relies on are still in place.
		if (clearPwdHash) {
			//Clear the password hash of the current user
			clearPwdHash();
		}

		// Removing the sticky sync events stops screens opened after logout from receiving the
		// previous session's sync result or progress.
		EventBus.getDefault().removeStickyEvent(SyncCompleteEvent.class);
		EventBus.getDefault().removeStickyEvent(SyncProgressEvent.class);

		getInstance().setSyncSummary(null);
		DomainItemClassification.applicationDomainItemClassificationCache.clear();
		GenerateGeodatabase.getInstance().resetGeoDatabaseGenerationStatusFlag();
		setAutoPan(false);
		setLocationSearchResults(null);
		// Auto sync is stopped and the SSO and online-account helpers log out before the
		// support-organisation flag is reset.
		SyncManager.getInstance().stopAutoSync();
		BaseAzureUtils.getInstance().logout();
		PrefUtils.getInstance().setBooleanPref(Prefs.pk_is_support_org.name(), false);

		BaseAgoUtils.getInstance().logout();

		// Runs only while the user database helpers are initialised; they stay so until
		// deInitializeUserHelpers at the end of this method, and the current user id is still set
		// at this point.
		if (CommonDatabaseHelper.isUserHelperInitialized()) {
			ConfigData.deleteUserPreferenceLike(getInstance().getCurrentUserId(), null, "PREF_LAYER_SELECTION_PREFIXforms"); //clear pref on logout
		}
		// cancel the foreground location tracking service
		BaseLocationTrackingService.INSTANCE.cancel();

		LogUtils.i("Token removed during logout.");
		// Both token stores are emptied, so the next session has to obtain new tokens.
		TokenManager.getInstance().deleteToken();
		TokenManager.didReceiveUnAuthorizedException.set(false);

		CityworksTokenManager.INSTANCE.deleteToken();

		String userName =  PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name(), null);

		// The positioning warning flags are reset only when a username is stored and user helpers
		// are up, letting the next session show those warnings again.
		if (userName != null && CommonDatabaseHelper.isUserHelperInitialized()) {
			PositioningConfigUtils.getInstance().setWarnedMissingGeoidGridFile(false);
			PositioningConfigUtils.getInstance().setWarnedNoRTXOffshore(false);
		}

		MAP_QUERY_RESULT_STORE.clearAll();
		FEATURE_DETAIL_RESULT_STORE.clearAll();

		SyncService.loggedIn = false;
		SyncServiceKt.instance.cancel();

		// Identity is reset only here, after the preference deletion above has used the current
		// user id.
		setCurrentUserId(NO_USER_ID);
		setCurrentModuleId(NO_MODULE_ID);
		appCounts = null;
		lastSyncResult = null;
		lastSyncDateMillis = 0;
		supportToken = null;
		// Cookies can be cleared only when the default handler is a java.net.CookieManager; any
		// other handler, or none, is left untouched and only logged.
		if (CookieHandler.getDefault() instanceof CookieManager) {
			LogUtils.d("Clearing all cookies on logout");
			((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		} else {
			LogUtils.w("Failed to clear cookies on logout.");
		}
		BaseGlobalLocationListener.destroy();
		SyncManager.getInstance().releaseLock();

		// User database helpers are closed last, after every step above that reads user data.
		CommonDatabaseHelper.deInitializeUserHelpers();
	}

	/**
	 * Held only in memory by this class; getCredentials and getArtifactCredentials read it through
	 * getPassword.
	 */
	public String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * In-memory support token read into both credential builders; logout sets it to null.
	 */
	private String supportToken;

	public String getSupportToken() {
		return supportToken;
	}

	public void setSupportToken(String supportToken) {
		this.supportToken = supportToken;
	}

	/**
	 * Enum of possible storage types for various app artifacts.
	 */
	public enum StorageType {

		/**
		 * The id is the stored integer form, and both internal types share one label resource;
		 * UNKNOWN (-1) marks unrecognised input and getStorageDir maps it to internal private
		 * storage.
		 */
		INTERNAL_PRIVATE(0, R.string.storage_internal),

		INTERNAL_PUBLIC(1, R.string.storage_internal),

		SD_CARD(2, R.string.storage_sdcard),

		UNKNOWN(-1, 0);

		public final int id;
		public final int resourceString;

		/**
		 * Maps 0, 1 and 2 to their types and anything else, including -1, to UNKNOWN.
		 */
		public static StorageType fromLong(long id) {
			if (id == INTERNAL_PRIVATE.id) {
				return INTERNAL_PRIVATE;
			} else if (id == INTERNAL_PUBLIC.id) {
				return INTERNAL_PUBLIC;
			} else if (id == SD_CARD.id) {
				return SD_CARD;
			} else {
				return UNKNOWN;
			}
		}

		/**
		 * Accepts a numeric id such as "2" (SD_CARD) or an exact constant name such as "SD_CARD";
		 * null or any other text gives UNKNOWN rather than throwing.
		 */
		public static StorageType fromString(String s) {
			try {
				int id = Integer.parseInt(s);
				return fromLong(id);
			} catch (NumberFormatException nfe) {
				//try to convert
				try {
					return valueOf(s);
				} catch (Exception e) {
					return UNKNOWN;
				}
			}
		}

		private StorageType(int id, int resourceString) {
			this.id = id;
			this.resourceString = resourceString;
		}
	}

	/**
	 * Starts from the artifact type's default. A FORCE_APP_STORAGE_TYPE_<id> parameter that parses
	 * to a known type wins and returns at once. Otherwise an APP_STORAGE_TYPE_<id> parameter
	 * replaces the default, then a stored preference under the same name replaces that. Example:
	 * default INTERNAL_PRIVATE, parameter "1", preference 2 gives SD_CARD.
	 */
	public StorageType getStorageType(ArtifactType.Type artifactType) {

		LogUtils.d("getStorageType: " + artifactType);

		StorageType storageType = artifactType.getDefaultStorageType();
		String name = "FORCE_APP_STORAGE_TYPE_" + artifactType.getId();
		String param = getGlobalParameter(name, getCurrentUserId());
		// Only when the FORCE parameter is empty does the name switch to APP_STORAGE_TYPE_; a
		// present but unparseable FORCE value keeps the FORCE_ name for the preference check
		// below.
		if (TextUtils.isEmpty(param)) {
			//name is e.g. APP_STORAGE_TYPE_
			name = "APP_STORAGE_TYPE_" + artifactType.getId();
			param = getGlobalParameter(name, getCurrentUserId());
		}

		if (!TextUtils.isEmpty(param)) {
			LogUtils.d("getStorageType: " + name + " found global parameter with value " + param);
			if (name.startsWith("FORCE_")) {
				LogUtils.d("getStorageType: " + name + " global parameter set to override parsing and returning if valid");
				StorageType tmpStorageType = StorageType.fromString(param);
				if (tmpStorageType != StorageType.UNKNOWN) {
					LogUtils.d("getStorageType: " + artifactType + " returning: " + tmpStorageType);
					return tmpStorageType;
				}

			} else {
				LogUtils.d("getStorageType: " + name + " global parameter not set to override parsing and continuing");
				StorageType tmpStorageType = StorageType.fromString(param);
				if (tmpStorageType != StorageType.UNKNOWN) {
					storageType = tmpStorageType;
				}
			}
		}
		// The preference key is whichever name was looked up last; preferences hold the numeric
		// id, so -1 or any unknown id leaves the earlier choice in place.
		if (PrefUtils.getInstance().containsPref(name)) {
			LogUtils.d("getStorageType: " + name + " preference defined, parsing and continuing");
			StorageType tmpStorageType = StorageType.fromLong(PrefUtils.getInstance().getLongPref(name, StorageType.UNKNOWN.id));
			if (tmpStorageType != StorageType.UNKNOWN) {
				storageType = tmpStorageType;
			}
		}
		LogUtils.d("getStorageType: " + artifactType + " returning: " + storageType);
		return storageType;
	}

	private StorageType getGeodatabaseStorageType() {
		return getStorageType(ArtifactType.Type.ArcgisMobileReplica);
	}

	private File getGeodatabaseStorageDir() {
		return getStorageDir(getGeodatabaseStorageType());
	}

	public File getStorageDir(ArtifactType.Type artifactType) {
		return getStorageDir(getStorageType(artifactType));
	}

	/**
	 * UNKNOWN takes the default branch, the internal private document root.
	 */
	public File getStorageDir(StorageType storageType) {
		File storageDir;
		switch (storageType) {
			case INTERNAL_PRIVATE:
				storageDir = Platform.getInstance().getInternalDocumentRoot();
				break;

			case INTERNAL_PUBLIC:
				storageDir = Platform.getInstance().getExternalDocumentRoot();
				break;

			case SD_CARD:
				storageDir = Platform.getInstance().getRemoveableDocumentRoot();
				break;

			default:
				storageDir = Platform.getInstance().getInternalDocumentRoot();
		}
		return storageDir;
	}

	// Default the storage folder for Maps to the client's remembered setting
	// or failing that from an optional Global Parameter, otherwise default to <storage root>/Maps
	public String getMapsFolder() {
		return getStorageFolder(Prefs.pk_maps_folder, "APP_STORAGE_MAPS_DIR", DEFAULT_MAPS_DIR_PATH);
	}

	public String getGeodatabasesFolder() {
		return getStorageFolder(Prefs.pk_geodatabases_folder, "APP_STORAGE_GEODATABASES_DIR", DEFAULT_GEODATABASES_DIR_PATH);
	}

	public String getReplicasFolder() {
		return getStorageFolder(Prefs.pk_replicas_folder, "APP_STORAGE_REPLICAS_DIR", DEFAULT_REPLICAS_DIR_PATH);
	}

	/**
	 * A stored preference wins; if none exists, a global parameter of the given name is used and
	 * saved into the preference, so later parameter changes no longer apply. With neither, the
	 * default path such as /Maps is returned but not saved, so the parameter is tried again next
	 * time.
	 */
	private String getStorageFolder(Prefs pref, String globalParameterName, String defaultValue) {
		String folder = PrefUtils.getInstance().getStringPref(pref.name(), defaultValue);
		if (!PrefUtils.getInstance().containsPref(pref.name())) {
			String folderFromGlobalParams = getGlobalParameter(globalParameterName, getCurrentUserId());
			if (folderFromGlobalParams != null) {
				folder = folderFromGlobalParams;
				PrefUtils.getInstance().setStringPref(pref.name(), folderFromGlobalParams);
			}
		}
		return folder;
	}

	public static final String DEFAULT_MAPS_DIR_PATH = "/Maps";
	public static final String DEFAULT_GEODATABASES_DIR_PATH = "/geodb";
	public static final String DEFAULT_REPLICAS_DIR_PATH = "/replica";

	public String getMapsDirPath() {
		return getDirPath(ArtifactType.Type.BasemapCache, getMapsFolder());
	}

	/**
	 * Normalises the folder to start and end with a slash, so Maps becomes /Maps/. It tries to
	 * create that path as given only when its parent is writable, then prefixes the artifact
	 * type's storage root unless already present and creates that directory: root /data/docs and
	 * /Maps/ give /data/docs/Maps/. Failures are only logged, so the returned path may not exist.
	 */
	public String getDirPath(ArtifactType.Type artifactType, String mapsDirPath) {

		if (!mapsDirPath.endsWith("/")) {
			mapsDirPath += "/";
		}

		if (!mapsDirPath.startsWith("/")) {
			mapsDirPath = "/" + mapsDirPath;
		}

		File file = new File(mapsDirPath);

		if (!file.exists()) {
			// We don't have this directory yet.  However, we might be in a
			// situation where we can't make a directory from '/', so test to see
			// have permissions on the parent directory so that we can create
			// a new directory in case we just haven't made it yet.
			if (file.getParentFile() != null &&
					file.getParentFile().canWrite()) {
				if (!file.mkdirs()) {
					LogUtils.w("Error from mkdirs() on " + file);
				}
			}
		}

		// The prefix test lets callers pass a path already inside the storage root without the
		// root being doubled.
		String prefix = getStorageDir(artifactType).getAbsolutePath();
		if (!mapsDirPath.startsWith(prefix)) {
			mapsDirPath = prefix + mapsDirPath;
		}

		file = new File(mapsDirPath);
		if (!file.exists() && !file.mkdirs()) {
			LogUtils.w("Error from mkdirs() on " + file);
		}
		return mapsDirPath;
	}

	public File getAttachmentsDir() {
		return getAttachmentsDir(false);
	}

	/**
	 * Builds <base>/attachments, and with tmp true <base>/attachments/tmp, creating each level
	 * when missing; mkdirs failures are logged and the path is returned anyway.
	 */
	public File getAttachmentsDir(boolean tmp) {
		File base = getAttachmentsBaseDir();
		File result = new File(base, ATTACHMENT_RELATIVE_DIR);
		if (!result.exists() && !result.mkdirs()) {
			LogUtils.w("Error from mkdirs() on " + result);
		}

		if (tmp) {
			result = new File(result, "tmp");

			if (!result.exists() && !result.mkdirs()) {
				LogUtils.w("Error from mkdirs() on " + result);
			}
		}
		return result;
	}

	/**
	 * The external root is used only on Android and only when it already holds an attachments
	 * folder; in every other case the internal root is returned.
	 */
	public File getAttachmentsBaseDir() {
		// Check the external document root first
		File base = Platform.getInstance().getExternalDocumentRoot();
		if (Platform.getInstance().getPlatformName() == Platform.PlatformName.Android &&
				new File(base, ATTACHMENT_RELATIVE_DIR).exists()) {
			return base;
		} else {
			return Platform.getInstance().getInternalDocumentRoot();
		}
	}

	/**
	 * The geodatabases folder under the storage root for the mobile replica artifact type, created
	 * when missing.
	 */
	public File getOfflineGeodatabaseDir() {
		File result = new File(getOfflineGeodatabasePath());
		if (!result.exists() && !result.mkdirs()) {
			LogUtils.w("Error from mkdirs() on " + result);
		}

		return result;
	}

	public String getOfflineGeodatabasePath() {
		return getOfflineGeodatabaseStorageDir().getAbsolutePath();
	}

	private File getOfflineGeodatabaseStorageDir() {
		// new File(parent, child) joins the folder under the storage root, so the default /geodb
		// yields <root>/geodb rather than an absolute /geodb.
		return new File(getGeodatabaseStorageDir(), getGeodatabasesFolder());
	}

	/**
	 * getDirPath guarantees a trailing slash, so appending ggf gives <root>/Maps/ggf with the
	 * default folder, under the geoid grid file type's storage root.
	 */
	public String getOfflineGeoidGridFilePath() {
		return getDirPath(ArtifactType.Type.GeoidGridFile, getMapsFolder()) + "ggf";
	}

	/**
	 * If a replica folder exists at <external root>/replica and differs from the resolved path, it
	 * is deleted through FileUtils before the new path is returned; the new path itself is not
	 * created here.
	 */
	public String getReplicaPath() {
		// Remove the previous replica path in the public folder
		File oldPath = new File(Platform.getInstance().getExternalDocumentRoot(), "replica");
		File newPath = new File(getStorageDir(ArtifactType.Type.Replica), getReplicasFolder());
		if (oldPath.exists() && !oldPath.equals(newPath)) {
			FileUtils.getInstance().delete(oldPath);
		}
		return newPath.getAbsolutePath();
	}

	public File getOfflineFeatureCollectionDir() {
		// The maps path from getMapsDirPath ends with a slash, so plain concatenation gives
		// <maps>/features.
		File result = new File(getMapsDirPath() + "features");
		if (!result.exists() && !result.mkdirs()) {
			LogUtils.w("Error from mkdirs() on " + result);
		}
		return result;
	}

	/**
	 * Returns true only when FileUtils reports SUCCESS; getting the directory first creates it
	 * when absent, so the delete always has a target.
	 */
	public boolean clearAllOfflineFeatureCollections() {
		boolean fileErrorCode;
		File dir = getOfflineFeatureCollectionDir();

		LogUtils.d("Deleting feature collection directory '" + dir.getPath() + "'...");
		FileErrorCode retVal = FileUtils.getInstance().delete(dir);
		fileErrorCode = (retVal == FileErrorCode.SUCCESS);
		return fileErrorCode;
	}

	/**
	 * Clears the local geodatabase directory.
	 */
	public boolean clearAllOfflineGeodatabases() {
		// Same pattern as the feature collection clear: the folder is created if missing, deleted,
		// and true means FileUtils reported SUCCESS.
		boolean fileErrorCode;
		File offlineGeodatabaseDir = getOfflineGeodatabaseDir();
		LogUtils.d("Deleting local GeoDb directory '" + offlineGeodatabaseDir.getPath() + "'...");
		FileErrorCode retVal = FileUtils.getInstance().delete(offlineGeodatabaseDir);
		fileErrorCode = (retVal == FileErrorCode.SUCCESS);
		return fileErrorCode;
	}

	/**
	 * Lists the basemap cache tpk files in the maps directory.
	 *
	 * @return the list of the files found in the Maps directory.
	 */
	public File[] listOfflineMapFiles() {
		return listOfflineMapFiles(getMapsDirPath());
	}

	/**
	 * Lists the basemap cache tpk files in the maps directory.
	 *
	 * @return the list of the files found in the Maps directory.
	 */
	public File[] listOfflineMapFiles(String mapsDirPath) {
		// A missing folder gives an empty array; File.listFiles can still return null when the
		// path exists but is not a readable directory. Only names matching the basemap cache file
		// name pattern are listed.
		File mapsDir = new File(mapsDirPath);
		if (!mapsDir.exists()) {
			return new File[0];
		}

		return mapsDir.listFiles(
			new RegexFileFilter(Artifact.getFileNameRegex(ArtifactType.Type.BasemapCache, null)));
	}


	public static String getGlobalParameter(String name) {
		// Uses the current user, so the answer depends on whether someone is logged in.
		return getGlobalParameter(name, getInstance().getCurrentUserId());
	}

	/**
	 * NO_USER_ID is passed to the lookup as a null user; null is returned when the parameter does
	 * not exist.
	 */
	public static String getGlobalParameter(String name, long userId) {
		GlobalParameterData globalParameter = ConfigData.getGlobalParameter(userId == State.NO_USER_ID ? null : userId, name);
		return globalParameter == null ? null : globalParameter.getVal();
	}

	public String getSsoExchangeTokenUrl() {
		String organisationName = DeviceGlobalData.INSTANCE.getOrganisationName();
		return getSsoExchangeTokenUrl(organisationName);
	}
	/**
	 * The name is only tested for emptiness; the URL comes from the organisation DeviceGlobalData
	 * currently holds, and is empty when there is none.
	 */
	public String getSsoExchangeTokenUrl(String organisationName) {
		String result = "";
		if (!TextUtils.isEmpty(organisationName)) {
			Organisation organisation = DeviceGlobalData.INSTANCE.getOrganisation();
			result = organisation == null ? "" : organisation.getSsoTokenExchangeUrl();
		}
		return result;
	}

	/**
	 * Get the artifacts server URL from the dev preference, the global parameters or the default.
	 *
	 * @param userId The user Id for which we are looking at the config cache.
	 * @return The server URL.
	 */
	public String getArtifactsServerUrl(Long userId) {
		// Order of precedence: developer preference, then Application_Service_UpdatesUrl from the
		// temporary config store, then from the permanent store, then a fixed default. Whichever
		// source wins, the result ends with a slash.
		String result = null;

		String devArtifactServerUrl = PrefUtils.getInstance().getStringPref(Prefs.pk_dev_artifact_server_url.name(), null);
		if (!TextUtils.isEmpty(devArtifactServerUrl)) {
			LogUtils.i("Found dev artifacts URL: " + devArtifactServerUrl);
			result = devArtifactServerUrl;
		} else {
			GlobalParameterData parameter = ConfigData.queryGlobalParameter(true, userId, "Application_Service_UpdatesUrl");
			if (parameter == null || TextUtils.isEmpty(parameter.getVal())) {
				LogUtils.i("Didn't find artifacts URL in temp database, trying permanent database...");
				parameter = ConfigData.getGlobalParameter(userId, "Application_Service_UpdatesUrl");
			}
			if (parameter != null && !TextUtils.isEmpty(parameter.getVal())) {
				LogUtils.i("Found global parameter URL: " + parameter.getVal());
				result = parameter.getVal();
			} else {
				result = "https://artifact.example/";
				LogUtils.i("Inferred artifacts URL: " + result);
			}
		}

		if (result != null && !result.endsWith("/")) {
			result += "/";
		}
		return result;
	}

	/**
	 * Uses the stored directory preference when present, otherwise PROD_DIRECTORY_URL.
	 */
	public String getDirectoryServerUrl() {
		return PrefUtils.getInstance().getStringPref(Prefs.pk_directory_server_url.name(), PROD_DIRECTORY_URL);
	}

	public String getArtifactsUsername() {
		return "mobileuser";
	}

	public String getArtifactsPassword() {
		return "ARTIFACTS_PASSWORD_PLACEHOLDER";
	}

	/**
	 * External artifacts get credentials with every field null except the SSO flag. For others,
	 * the tenant comes from the recorded organisation or else the tenant preference; with a tenant
	 * the user's login details are used and a subtenant of -1 becomes null, without one the fixed
	 * artifact account is used instead.
	 */
	public Credentials getArtifactCredentials(Artifact artifact) {
		String username = null;
		String ssoUsername = null;
		String password = null;
		String tenant = null;
		Long subTenant = null;
		String supportToken = null;
		boolean ssoEnabled = false;

		Organisation organisationData = DeviceGlobalData.INSTANCE.getOrganisation();
		if (organisationData != null) {
			ssoEnabled = organisationData.isSso();
		}
		if (artifact == null || !artifact.isExternal()) {
			if(organisationData != null){
				tenant = organisationData.getTenant();
			}else {
				tenant = PrefUtils.getInstance().getStringPref(Prefs.pk_login_tenant.name(), null);
			}
			if (tenant != null) {
				ssoUsername = PrefUtils.getInstance().getStringPref(Prefs.pk_azure_sso_user_id.name(), null);
				username = PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name(), null);
				subTenant = PrefUtils.getInstance().getLongPref(Prefs.pk_login_subtenant.name(), -1L);
				if(subTenant==-1){ // -1 means no subtenant
					subTenant=null;
				}
				password = getInstance().getPassword();
				supportToken = getInstance().getSupportToken();
			} else {
				username = getArtifactsUsername();
				password = getArtifactsPassword();
			}
		}
		return new Credentials(username, password, tenant, subTenant, ssoEnabled, ssoUsername, supportToken);
	}

	/**
	 * Returns the client protocol version advertized by this client.
	 */
	public String getClientProtocolVersion() {
		// An empty preference counts as unset, giving CLIENT_PROTOCOL_VERSION.
		String result = PrefUtils.getInstance().getStringPref(Prefs.pk_dev_client_protocol_version.name(), null);
		if (TextUtils.isEmpty(result)) {
			result = CLIENT_PROTOCOL_VERSION;
		}
		return result;
	}

	/**
	 * Running totals for one volume: free bytes are read once when the volume is first seen, and
	 * required bytes add up across every artifact type stored there.
	 */
	private static final class StorageStats {
		StorageType storageType;
		long freeBytes;
		long requiredBytes;
	}

	/**
	 * Sums sizes per artifact type, ignoring artifacts with zero or negative size, then checks
	 * those totals against free space.
	 */
	public boolean checkEnoughSpaceForDownloads(Collection<Artifact> artifacts) {
		Map<ArtifactType.Type, Long> totalSizeInBytes = new LinkedHashMap<>();
		for (Artifact artifact : artifacts) {
			if (artifact.getSize() > 0) {
				Long size = totalSizeInBytes.get(artifact.getArtifactType());
				if (size == null) {
					size = 0L;
				}
				size += artifact.getSize();
				totalSizeInBytes.put(artifact.getArtifactType(), size);
			}

		}

		return checkEnoughSpaceForBasemapDownloads(totalSizeInBytes);
	}

	/**
	 * Volumes are told apart by their total size in bytes, so types whose storage dirs report the
	 * same total are pooled. Example: 300 MiB and 200 MiB on a volume with 550 MiB free need 300 +
	 * 200 + 100 buffer = 600 MiB, so the check fails. Every short volume is logged before false is
	 * returned.
	 */
	public boolean checkEnoughSpaceForBasemapDownloads(Map<ArtifactType.Type, Long> totalSizeInBytes) {
		boolean diskSpaceOk = true;
		Map<Long, StorageStats> sizes = new HashMap<>();
		for (Map.Entry<ArtifactType.Type, Long> entry : totalSizeInBytes.entrySet()) {
			ArtifactType.Type type = entry.getKey();
			long typeSize = entry.getValue();

			if (typeSize > 0) {
				File storageDir = State.getInstance().getStorageDir(type);
				long volumeSize = FileUtils.getInstance().getTotalSpaceBytes(storageDir);
				StorageStats storageStats = sizes.get(volumeSize);
				if (storageStats == null) {
					long freeSpaceBytes = FileUtils.getInstance().getRemainingSpaceBytes(storageDir);
					storageStats = new StorageStats();
					storageStats.freeBytes = freeSpaceBytes;
					storageStats.requiredBytes = typeSize;
					storageStats.storageType = State.getInstance().getStorageType(type);
					sizes.put(volumeSize, storageStats);
				} else {
					storageStats.requiredBytes += typeSize;
				}
			}
		}

		for (StorageStats storageStats : sizes.values()) {
			// 100 * 1024 * 1024 is 104857600, which fits in int arithmetic before being widened to
			// long.
			long buffer = 100 * 1024 * 1024; // 100MB
			if (storageStats.requiredBytes + buffer > storageStats.freeBytes) {
				diskSpaceOk = false;
				LogUtils.w("Not enough space for install. " + storageStats.requiredBytes + " required but only " + storageStats.freeBytes + " remaining on '" + storageStats.storageType + "'");
			}
		}

		return diskSpaceOk;
	}

	/**
	 * Stores null rather than removing the key; getLocalBasemapDefinition treats null as a miss
	 * and extracts again.
	 */
	public void clearLocalBasemapDefinition(String localBasemapFileUrl) {
		localBasemapDefinitionCache.put(localBasemapFileUrl, null);
	}

	public BasemapDefinitionData getLocalBasemapDefinition(String basemapName) {
		String tpkFileName;
		if (basemapName.toLowerCase().endsWith(".tpk")) {
			tpkFileName = basemapName;
		} else {
			// Query latest basemap definitions
			Map<String, Artifact> latestArtifacts = queryLatestBasemapArtifacts();
			Artifact latestArtifact = latestArtifacts.get(basemapName);
			if (latestArtifact == null) {
				LogUtils.e("Cannot find selected artifact '" + basemapName +
						"' in DB. Use default basemap instead.");
				return null;
			}
			tpkFileName = latestArtifact.getFileName();
		}

		File mapFile = new File(getInstance().getMapsDirPath(), tpkFileName);
		if (!mapFile.exists()) {
			LogUtils.e("Selected local map file '" + mapFile + "' does not exist");
			return null;
		}

		String localBasemapFileUrl = "file://" + mapFile.getPath();

		BasemapDefinitionData localBasemapDefinition = localBasemapDefinitionCache.get(localBasemapFileUrl);
		if (localBasemapDefinition == null) {
			LogUtils.i("Storing basemap definition for file '" + localBasemapFileUrl + "'");
			localBasemapDefinition = BaseMapUtils.getInstance().extractLocalBasemapDefinitionFromFile(localBasemapFileUrl);
			if (localBasemapDefinition == null) {
				LogUtils.e("Can't load basemap definition for file '" + localBasemapFileUrl + "'");
				return null;
			}

			localBasemapDefinitionCache.put(localBasemapFileUrl, localBasemapDefinition);
		}

		return localBasemapDefinition;
	}

	public Map<String, Artifact> queryLatestBasemapArtifacts() {
		return queryLatestArtifacts(ArtifactType.Type.BasemapCache);
	}

	/**
	 * Groups artifacts by name and keeps, for each name, the one with the highest release version
	 * per PackageUtils.compareTo. Only a strictly lower version is skipped, so when versions are
	 * equal the later artifact in the list replaces the earlier one.
	 */
	private Map<String, Artifact> queryLatestArtifacts(ArtifactType.Type artifactType) {
		Map<String, Artifact> latestArtifacts = new HashMap<String, Artifact>();
		List<Artifact> artifacts = Artifact.findByType(artifactType);
		if (artifacts.isEmpty()) {
			return latestArtifacts;
		}

		for (Artifact tempArtifact : artifacts) {
			String name = tempArtifact.getName();
			Artifact artifact = latestArtifacts.get(name);
			if (artifact == null) {
				latestArtifacts.put(name, tempArtifact);
			} else {
				String oldVersion = artifact.getReleaseVersion();
				String newVersion = tempArtifact.getReleaseVersion();

				if (PackageUtils.compareTo(newVersion, oldVersion) < 0) {
					continue;
				}
				latestArtifacts.put(name, tempArtifact);
			}
		}
		return latestArtifacts;
	}


	/**
	 * An empty result is returned directly, without querying the network state; otherwise the
	 * latest artifacts are filtered for manual download on the current network type.
	 */
	public Collection<Artifact> getAvailableArtifactsForManualDownload(ArtifactType.Type artifactType, boolean skipDismissed) {
		Map<String, Artifact> latestArtifacts = queryLatestArtifacts(artifactType);
		if (latestArtifacts.isEmpty()) {
			return latestArtifacts.values();
		}
		BaseNetworkUtils.NetworkType networkType = BaseNetworkUtils.getInstance().getNetworkState();
		return Artifact.findArtifactsForUpdate(latestArtifacts.values(), skipDismissed, networkType, Artifact.DownloadType.manual);
	}

	public Collection<Artifact> getAvailableArtifactsForAutoDownload() {
		// Passes null as the artifact type, and dismissed artifacts are not skipped for automatic
		// downloads.
		Map<String, Artifact> latestArtifacts = queryLatestArtifacts(null);
		if (latestArtifacts.isEmpty()) {
			return latestArtifacts.values();
		}
		BaseNetworkUtils.NetworkType networkType = BaseNetworkUtils.getInstance().getNetworkState();
		return Artifact.findArtifactsForUpdate(latestArtifacts.values(), false, networkType, Artifact.DownloadType.auto);
	}

	/**
	 * Keeps only offline asset layers whose service has no replica file in the offline geodatabase
	 * folder.
	 */
	public Map<String, Set<MapLayer>> getUncachedAssetMapLayers(boolean tempDb, long userId) {
		Map<String, Set<MapLayer>> allLayers = getAssetMapLayers(tempDb, false, userId);
		return findUncachedLayers(allLayers);
	}

	/**
	 * As getUncachedAssetMapLayers, but online layers that come from a web map are also
	 * considered.
	 */
	public Map<String, Set<MapLayer>> getUncachedAssetMapLayersIncludingWebMapLayers(boolean tempDb, long userId) {
		Map<String, Set<MapLayer>> allLayers = getAssetMapLayers(tempDb, true, userId);
		return findUncachedLayers(allLayers);
	}

	/**
	 * One filter object is reused, its pattern reset for each service URL; a null listing counts
	 * as uncached just as an empty one does.
	 */
	private Map<String, Set<MapLayer>> findUncachedLayers(Map<String, Set<MapLayer>> allLayers) {
		Map<String, Set<MapLayer>> uncachedLayers = new HashMap<>();
		File offlineGeodatabaseDir = State.getInstance().getOfflineGeodatabaseDir();
		RegexFileFilter filter = new RegexFileFilter();
		for (String featureServiceUrl : allLayers.keySet()) {
			String fileNameRegex = Artifact.getFileNameRegex(ArtifactType.Type.ArcgisMobileReplica, featureServiceUrl);
			filter.setRegex(fileNameRegex);
			File[] files = offlineGeodatabaseDir.listFiles(filter);
			if (files == null || files.length == 0) {
				uncachedLayers.put(featureServiceUrl, allLayers.get(featureServiceUrl));
			}
		}
		return uncachedLayers;
	}

	/**
	 * Offline layers are always kept; online layers only when includeOnlineWebMapLayer is true and
	 * they carry a web map layer id. Layers are grouped into sets by service URL, so several
	 * layers of one service share one key.
	 */
	public Map<String, Set<MapLayer>> getAssetMapLayers(boolean tempDb, boolean includeOnlineWebMapLayer, long userId) {
		List<MapLayer> allMapLayers = MapLayer.findAssetMapLayers(tempDb, true, userId);
		Map<String, Set<MapLayer>> mapLayerMap = new HashMap<>();
		for (MapLayer mapLayer : allMapLayers) {
			if (!mapLayer.isOnline() || (includeOnlineWebMapLayer && mapLayer.getWebMapLayerId() != null)) {
				String serviceUrl = mapLayer.getServiceUrl();
				Set<MapLayer> mapLayers = mapLayerMap.get(serviceUrl);
				if (mapLayers == null) {
					mapLayers = new HashSet<>();
					mapLayerMap.put(serviceUrl, mapLayers);
				}
				mapLayers.add(mapLayer);
			}
		}
		return mapLayerMap;
	}

	/**
	 * Linked map and sets keep configuration order both across services and within each one, even
	 * though the declared return type is HashMap.
	 */
	public HashMap<String, Set<MapLayerSelection>> getAssetMapLayerSelections(long moduleId) {
		Collection<MapLayerSelection> allMapLayers =
				getMapLayerSelections(moduleId, MapLayer.MapLayerType.ASSET, true);
		LinkedHashMap<String, Set<MapLayerSelection>> mapLayerMap = new LinkedHashMap<>();
		for (MapLayerSelection mapLayer : allMapLayers) {
			String serviceUrl = mapLayer.getMapLayer().getServiceUrl();
			Set<MapLayerSelection> mapLayers = mapLayerMap.get(serviceUrl);
			if (mapLayers == null) {
				mapLayers = new LinkedHashSet<>();
				mapLayerMap.put(serviceUrl, mapLayers);
			}
			mapLayers.add(mapLayer);
		}
		return mapLayerMap;
	}


	/**
	 * NO_MODULE_ID selects from all selections, queried with false; a null type matches every
	 * type, and viewableOnly drops layers that are not viewable. The result keeps the order of the
	 * source collection.
	 */
	public Set<MapLayerSelection> getMapLayerSelections(long moduleId,
														final MapLayer.MapLayerType mapLayerTypeMatch, final boolean viewableOnly) {
		Collection<MapLayerSelection> allMapLayers;
		if (moduleId == State.NO_MODULE_ID) {
			allMapLayers = ConfigData.queryAllMapLayerSelections(false);
		} else {
			allMapLayers = ConfigData.getMapLayersByModuleId(moduleId);
		}
		Set<MapLayerSelection> result = new LinkedHashSet<>();
		for(MapLayerSelection mapLayer : allMapLayers) {
			if (mapLayerTypeMatch == null || mapLayerTypeMatch == mapLayer.getMapLayer().getMapLayerType()) {
				if (!viewableOnly || mapLayer.getMapLayer().isViewable()) {
					result.add(mapLayer);
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if the client allows the version of the server referenced
	 * by {@code serverVersionStr} to be used.
	 */
	public boolean checkServerVersionOk(String serverVersionStr) {
		// A parse failure rejects the server. Both bounds are inclusive, since only versions
		// strictly below MIN_SUPPORTED_SERVER or strictly above MAX_SUPPORTED_SERVER are refused.
		boolean ignoreServerVersion = PrefUtils.getInstance().getBooleanPref(Prefs.pk_dev_ignore_server_version.name(), false);
		if (ignoreServerVersion) {
			LogUtils.w("Server version check is disabled!");
			return true;
		}

		VersionNumber serverVersion;
		try {
			serverVersion = VersionNumber.parse(serverVersionStr);
		} catch (IllegalArgumentException e) {
			LogUtils.e("Cannot parse version string: " + e.getMessage(), e);
			return false;
		}

		if (serverVersion.compareTo(MIN_SUPPORTED_SERVER) < 0) {
			LogUtils.e("Server version " + serverVersion + " for '" + getDataServerUrl() + "' is too old for client " +
					Platform.getInstance().getVersionAndBuild() + ". Supported range is " + MIN_SUPPORTED_SERVER +
					" to " + MAX_SUPPORTED_SERVER);
			return false;
		}

		if (serverVersion.compareTo(MAX_SUPPORTED_SERVER) > 0) {
			LogUtils.e("Server version " + serverVersion + " for '" + getDataServerUrl() + "' is too new for client " +
					Platform.getInstance().getVersionAndBuild() + ". Supported range is " + MIN_SUPPORTED_SERVER +
					" to " + MAX_SUPPORTED_SERVER);
			return false;
		}

		return true;
	}

	/**
	 * The parameter is parsed as an int and widened; an empty value or one that fails to parse
	 * falls back to 120 seconds, the latter after an error log.
	 */
	public long getMobileSessionTimeoutSeconds(long userId) {
		String val = getGlobalParameter("MOBILE_SESSION_TIMEOUT_SECONDS", userId);
		if (!TextUtils.isEmpty(val)) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				LogUtils.e("Invalid int '" + val + "' for global parameter '" +
						"MOBILE_SESSION_TIMEOUT_SECONDS" + "'", e);
			}
		}
		return 120L;
	}

	/**
	 * Copy the existing DB to sd card.
	 *
	 * @return true if the copy was successful; otherwise false.
	 */
	public boolean copyDBFilesToSdCard() {
		// If the backup file does not exist nothing is copied and true is still returned;
		// otherwise it is copied under the same name to the external document root and false means
		// a non-SUCCESS code.
		boolean result = true;
		File file = UploadUtil.createBackup();
		if (file.exists()) {
			File outFile = new File(Platform.getInstance().getExternalDocumentRoot(), file.getName());
			if (FileUtils.getInstance().copyFile(file, outFile, true, null, null) != FileErrorCode.SUCCESS) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Cached after the first read so later calls skip the preference store; clearUseMetric forces
	 * a reread.
	 */
	public boolean isUseMetric() {
		if (useMetric == null) {
			useMetric = PrefUtils.getInstance().getBooleanPref(Prefs.pk_units_metric.name(), true);
		}
		return useMetric;
	}

	public void clearUseMetric() {
		useMetric = null;
	}

	/**
	 * The value read at the last login, or 300 before any login.
	 */
	public long getLocationShutdownTimeoutSeconds() {
		return locationShutdownTimeoutSeconds;
	}

	/**
	 * Same parsing rules as the session timeout, with a 300-second fallback.
	 */
	private long getLocationShutdownTimeoutSeconds(long userId) {
		String val = getGlobalParameter("LOCATION_SHUTDOWN_TIMEOUT_SECONDS", userId);
		if (!TextUtils.isEmpty(val)) {
			try {
				return Integer.parseInt(val);
			} catch (NumberFormatException e) {
				LogUtils.e("Invalid int '" + val + "' for global parameter '" +
						"LOCATION_SHUTDOWN_TIMEOUT_SECONDS" + "'", e);
			}
		}
		return 300L;
	}

	/**
	 * Returns the module's selection for the form definition's map layer only when that layer
	 * exists in the module, is a work order detail or work order form layer, has a non-negative
	 * layer index and is viewable; each failure is logged and gives null. A negative map layer id
	 * means none is configured.
	 */
	public MapLayerSelection getValidMapLayerSelectionForFormDefinition(long moduleId,
			FormDefinitionData formDefinition) {
		long mapLayerId = formDefinition.getMapLayerId();
		if (mapLayerId < 0) {
			LogUtils.e("No MapLayerSelection defined for form definition " + formDefinition);
			return null;
		}

		Collection<MapLayerSelection> allMapLayers = ConfigData.getMapLayersByModuleId(moduleId);
		MapLayerSelection mapLayer = null;
		for (MapLayerSelection tempMapLayer : allMapLayers) {
			if (mapLayerId ==
					tempMapLayer.getMapLayer().getId())
			{
				mapLayer = tempMapLayer;
				break;
			}
		}

		if (mapLayer == null) {
			LogUtils.e("MapLayer " + mapLayerId +
					" for form definition " + formDefinition + " was not defined for module " + moduleId +
					" (perhaps MapLayer: " + mapLayerId + " is not visible?)");
			return null;
		}

		MapLayer.MapLayerType mapLayerType = mapLayer.getMapLayer().getMapLayerType();
		if (MapLayer.MapLayerType.WorkOrderDetail != mapLayerType &&
				MapLayer.MapLayerType.WorkOrderForm != mapLayerType) {
			LogUtils.e("MapLayer " + mapLayer + " for form definition " + formDefinition +
					" has incorrect type " + mapLayerType);
			return null;
		} else if (mapLayer.getMapLayer().getLayerIndex() < 0) {
			LogUtils.e("MapLayer " + mapLayer + " for form definition " + formDefinition +
							" has no layerId");
			return null;
		} else if (!mapLayer.getMapLayer().isViewable()) {
			LogUtils.e("MapLayer " + mapLayer + " for form definition " + formDefinition +
					" is not viewable");
			return null;
		}

		return mapLayer;
	}

	/**
	 * Returns the Unity-configured initial map extent, or null if none is configured.
	 *
	 * The extent is a string in the format &lt;xmin&gt;,&lt;ymin&gt; &lt;xmax&gt;,&lt;ymax&gt;.
	 */
	public Envelope getInitialMapExtent() {
		// Splits on a single space and then each half on a comma: "10,20 30,40" gives xmin 10,
		// ymin 20, xmax 30, ymax 40. A value not in exactly this shape throws from the indexing or
		// number parsing instead of returning null.
		GlobalParameterData parameter =
				ConfigData.getGlobalParameter(getInstance().getCurrentUserId(), "Map.Initial Extent");
		if (parameter != null && !TextUtils.isEmpty(parameter.getVal())) {
			LogUtils.i("Found global parameter " + parameter.getName() + "; value: " + parameter.getVal());
			String initialExtent = parameter.getVal();
			String[] strArray = initialExtent.split(" ");
			String[] extentArray1 = strArray[0].split(",");
			String[] extentArray2 = strArray[1].split(",");
			return new Envelope(Double.parseDouble(extentArray1[0]), Double.parseDouble(extentArray1[1]),
					Double.parseDouble(extentArray2[0]), Double.parseDouble(extentArray2[1]));
		}
		return null;
	}

	/**
	 * Returns the Unity-configured initial map extent in the configured spatial reference,
	 * or null if either of the extent or spatial reference are unavailable.
	 */
	public MapGeometry getInitialMapExtentGeometry() {
		// The spatial reference id is whatever follows the last colon, so "EPSG:27700" gives 27700
		// and a value with no colon is used whole. Any failure once an extent is found falls
		// through to the warning and null.
		Envelope initialExtent = getInitialMapExtent();
		if (initialExtent != null) {
			GlobalParameterData parameter =
					ConfigData.getGlobalParameter(getInstance().getCurrentUserId(), "Map.Coordinate System");
			if (parameter != null && !TextUtils.isEmpty(parameter.getVal())) {
				LogUtils.i("Found global parameter " + parameter.getName() + "; value: " + parameter.getVal());
				String spatialReferenceString = parameter.getVal();
				String spatialReferenceId = spatialReferenceString.replaceAll(".*:", "");
				try {
					int wkid = Integer.parseInt(spatialReferenceId);
					SpatialReference spatialReference = SpatialReference.create(wkid);
					if (spatialReference != null) {
						return MapGeometry.create(initialExtent, spatialReference);
					}
				} catch (NumberFormatException nfe) {
					LogUtils.w("Unable to parse SRID from string: " + spatialReferenceString);
				}
			}

			// If we got this far, then we didn't read the necessary global parameters properly,
			// so log a warning suggesting clearing the config cache
			LogUtils.w("Unable to find configured spatial reference global parameter, try clearing config cache: " +
					"Map.Coordinate System");
		}
		return null;
	}

	/**
	 * Calculates the default map geometry and current work order id from a modified feature
	 * and associated data.
	 *
	 * @param modifiedFeature the modified feature being inserted or updated.
	 * @param customFieldData the custom field data being saved to the selected feature layer.
	 * @param isCreate        true if this is an insert create operation, false if it is an update.
	 */
	public static Tuple<MapGeometry, Long, Void> getMapDefaults(FeatureDetail modifiedFeature,
			CustomFieldData customFieldData, boolean isCreate) {
		// Geometry fields hold a JSON geometry string; other fields are cast to position metadata,
		// converted when non-null.
		MapGeometry defaultGeometry = null;
		if (customFieldData.getAttributeDefinition().getFieldType() == FieldType.FieldTypeGeometry) {
			String geometryStr = (String) customFieldData.getValue();
			defaultGeometry = MapGeometry.parseJsonGeometry(geometryStr);
		} else {
			BasePositionMetaData positionMetaData = (BasePositionMetaData) customFieldData.getValue();
			if (positionMetaData != null) {
				defaultGeometry = positionMetaData.toMapGeometry();
			}
		}

		// Long.MIN_VALUE is the sentinel for no work order. For a form it becomes the linked work
		// order, whose own geometry is used when auto-pan is off and the field gave none; a
		// missing work order makes the whole result null. For an existing domain item it becomes
		// the item's id.
		long workOrderId = Long.MIN_VALUE;
		if (modifiedFeature instanceof FormDetail) {
			FormDetail formDetail = (FormDetail) modifiedFeature;
			workOrderId = formDetail.getLinkedWorkOrderId();
			if (!State.getInstance().isAutoPan() && defaultGeometry == null) {
				DomainItem domainItem = WorkData.queryWorkOrder(workOrderId);
				if (domainItem == null) {
					LogUtils.e("No domain item with id " + workOrderId + " found for form");
					return null;
				}
				defaultGeometry = domainItem.getGeometry();
			}
		} else if (modifiedFeature instanceof DomainItemDetail) {
			if (!isCreate) {
				workOrderId = modifiedFeature.getId();
			}
		}

		return new Tuple<>(defaultGeometry, workOrderId, null);
	}

	/**
	 * Migrates the modified work order preferences after an app upgrade.
	 *
	 */
	private void updatePreferencesOnUpgrade() {
		// Derives the other per-user lists from the stored modified work orders: their child work
		// orders become the related list, and completed forms of both the children and the work
		// orders themselves become the modified form list. With no modified work orders the
		// related list is left alone, and the form list is written only when non-empty.
		List<Long> modifiedWorkorderList = PrefUtils.getLocalInstance().getLongListPref(UserSpecificPrefs.pk_modified_work_orders.name());

		LogUtils.i("modified workorder ids" + modifiedWorkorderList.toString());
		List<Long> formIds = new ArrayList<>();
		if (modifiedWorkorderList.size() > 0) {
			//Find child work orders
			List<Long> childIds = DomainItem.findChildIds(modifiedWorkorderList);

			LogUtils.i("modified child ids" + childIds.toString());

			//set modified related work order ids
			setModifiedRelatedWorkOrderIds(childIds);


			//Add the completed forms of the child work orders
			formIds.addAll(FormData.findFormIdsForWorkOrderIdAndStatus(childIds, BaseDomainItem.Status.COMPLETE));

			LogUtils.i("modified child form ids" + formIds.toString());

		}
		formIds.addAll(FormData.findFormIdsForWorkOrderIdAndStatus(modifiedWorkorderList, BaseDomainItem.Status.COMPLETE));

		if (formIds.size() > 0) {

			//set list of modified form ids
			setModifiedFormIds(formIds);
		}

		LogUtils.i("modified form ids" + formIds.toString());
	}

	/**
	 * Copy the existing DB from sd card to private storage.
	 *
	 * @return true if the copy was successful; otherwise false.
	 */
	public static boolean copyDBFilesFromSdCard() {

		//Close the DB connection to release the lock
		try {
			// The database manager is closed first so its files can be overwritten; a close
			// failure is logged and the restore goes on.
			DatabaseManager.getInstance().close();
		} catch (Exception ex) {
			LogUtils.w("Failed to close database, ignoring and continuing." +
					ex.getMessage(), ex);
		}

		//Get all the db file names
		List<File> fileNames = DatabaseManager.getInstance().getDatabaseFiles();
		//Add the extra files to restore
		for (String prefFile : Platform.getInstance().getExtraFilesToRestore()) {
			fileNames.add(new File(prefFile));
		}

		// Each database file, plus the platform's extra restore files, is overwritten from a
		// same-named file in the external document root when present; missing backups are skipped
		// and do not make the result false.
		boolean result = true;
		//Now restore them one by one
		for (File outFile : fileNames) {
			//Copy the backup from the external document root
			File inFile = new File(Platform.getInstance().getExternalDocumentRoot(),outFile.getName());
			if(inFile.exists()) {
				LogUtils.w("Copying file from SD card to private storage: " + inFile.getAbsolutePath());
				if (FileUtils.getInstance().copyFile(inFile, outFile, true, null, null) != FileErrorCode.SUCCESS) {
					result = false;
				}
				LogUtils.w("Copying file from SD card to private storage successful.");
			}else{
				LogUtils.w("Not copying file from SD card to private storage as it doesn't exist: " + inFile.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Database migration is skipped in unit tests. The legacy pk_app_storage_type value, when it
	 * parses as an int, is written as a long under every artifact type's storage parameter name,
	 * which getStorageType reads back. The legacy key is not removed, so the copy repeats on each
	 * construction; parse or type errors are swallowed.
	 */
	private void init() {
		if(!isUnitTest) {
			migrateTheDatabasesToNewStructure();
		}
		// Copy the legacy app storage type preference to each artifact type's storage preference.
		try {
			String appStorage = PrefUtils.getInstance().getStringPref("pk_app_storage_type", null);
			if (appStorage != null) {
				int appStorageId = Integer.parseInt(appStorage);
				for (ArtifactType.Type type : ArtifactType.Type.values()) {
					PrefUtils.getInstance().setLongPref(type.getStorageTypeParameterName(), appStorageId);
				}
			}
		} catch (ClassCastException | NumberFormatException e) {
		}

	}

	/**
	 * Runs only while the work and config databases still exist in the parent directory.
	 * Organisation tables move from the config database to the global one and are dropped from
	 * config. With logged-in users and a current organisation, connect.db tables are copied, each
	 * user is recorded as a device user under the first organisation, and databases move into
	 * per-user directories.
	 */
	private void migrateTheDatabasesToNewStructure() {
		// TODO: Add migration check from the global DB
		if (DatabaseManager.getInstance().isWorkAndConfigDbExistInParentDirectory()) {
			new ConfigDatabaseHelper(false);
			copyOrganisationTablesToGlobalDb();
			deleteOrganisationTablesInConfigDb();
			List<UserData> loggedInUsers = UserData.findAllLoggedInUsers();
			List<Organisation> currentOrganisation = DeviceGlobalData.INSTANCE.queryCurrentOrganisation();
			if (!loggedInUsers.isEmpty() && !currentOrganisation.isEmpty()) {
				DatabaseManager.getInstance().copyConnectDbTablesToGlobalDatabase("connect.db");
				Organisation organisation = currentOrganisation.get(0);
				for (UserData user : loggedInUsers) {
					String providerName = PrefUtils.getInstance().getStringPref(Prefs.pk_login_sso_provider_name.name(), null);
					String username = PrefUtils.getInstance().getStringPref(Prefs.pk_login_username.name(), null);
					int lastLoggedIn = 0;
					// Comparison ignores case, and only the user matching the stored username is
					// marked as last logged in; every user gets the same stored SSO provider name.
					if (username.equalsIgnoreCase(user.getUsername())) {
						lastLoggedIn = 1;
					}
					DeviceUsers deviceUser = new DeviceUsers(organisation.getDescription(), user.getUsername(), lastLoggedIn, providerName);
					DeviceUsers.getTABLE().insert(deviceUser);
				}
				DatabaseManager.getInstance().moveDatabasesToUserDirectories();
			}
		}
	}

	/**
	 * IF EXISTS makes the drops succeed even when the tables are already gone.
	 */
	private void deleteOrganisationTablesInConfigDb() {
		SQLiteDatabase configDatabase = DatabaseManager.getInstance().get("config.db").getWritableDatabase();
		configDatabase.execSQL("DROP TABLE IF EXISTS organisation");
		configDatabase.execSQL("DROP TABLE IF EXISTS organisation_ssoconfig");
		LogUtils.i("tables(organisation) deleted from config database");

	}

	/**
	 * Attaches the config database file to the global connection as config_copy_db, copies both
	 * tables with their columns renamed (clientid to client_id, authorityurl to authority_url and
	 * so on), and detaches in finally so the attachment does not outlive a failed insert. Source
	 * _id values are copied as they are.
	 */
	public void copyOrganisationTablesToGlobalDb() {
		LogUtils.i("Started copying organisation and organisation_ssoconfig tables into global database");

		final String insertIntoOrganisationQuery ="INSERT INTO " +
				"main.organisation (_id, description, url, tenant, sso, client_id, authority_url, sso_token_exchange_url, sso_resource, last_refresh) " +
				"SELECT _id, description, url, tenant, sso, clientid, authorityurl, ssotokenexchangeurl, ssoresource, last_refresh  " +
				"FROM config_copy_db.organisation";

		final String insertIntoOrgSsoConfigQuery ="INSERT INTO " +
				"main.organisation_ssoconfig(organisation_desc, client_id, provider_name, provider_type, base_url, active, idp_id) " +
				"SELECT organisation_desc, client_id, provider_name, provider_type, base_url, active, idp_id " +
				"FROM config_copy_db.organisation_ssoconfig";
		// The config helper is constructed with false, as in migrateTheDatabasesToNewStructure,
		// only to find the file path.
		String configDbPath = new ConfigDatabaseHelper(false).getFile().getAbsolutePath();

		SQLiteDatabase globalDatabase = DatabaseManager.getInstance().get("global.db").getWritableDatabase();
		globalDatabase.execSQL("ATTACH DATABASE'" + configDbPath + "' AS config_copy_db");
		try {
			globalDatabase.execSQL(insertIntoOrganisationQuery);
			globalDatabase.execSQL(insertIntoOrgSsoConfigQuery);
		} finally {
			globalDatabase.execSQL("DETACH " + "config_copy_db");
		}
		LogUtils.i("tables(organisation, organisation_ssoconfig) copied into global database");

	}


	/**
	 * Migrates the preferences to the database if the preferences version has not been set yet.
	 */
	public void checkAndUpdatePreferences() {
		// -1 means the version was never written. The database migration runs before the upgrade
		// step that reads per-user preferences, and the version is written last, so an exception
		// part-way leaves the whole migration to run again next time.
		if (PrefUtils.getInstance().getLongPref(Prefs.pk_prefs_version.name(), -1) == -1) {

			//Migrate from plist / property list to database
			Platform.getInstance().migratePreferencesToDB();

			//perform app upgrade related changes with respect to preference
			updatePreferencesOnUpgrade();

			//update pref version number so that the migration is not repeated
			PrefUtils.getInstance().setLongPref(Prefs.pk_prefs_version.name(), PREFS_VERSION);

		}
	}

	/**
	 * Whether CWO actions are allowed at the level of the current classification.
	 */
	public boolean isCWOActionAllowedForCurrentClassification(){
		// False when no classification is current or it cannot be found.
		DomainItemClassification currentClassification = DomainItemClassification.get(
				getCurrentClassificationId());

		if (currentClassification != null) {
			return currentClassification.isCWOActionAllowedAtClassificationLevel();
		}

		return false;
	}

	public boolean isActionAllowedForClassification(ClassificationAction action) {
		return isActionAllowedForClassification(action, getCurrentClassificationId());
	}

	/**
	 * A null id falls back to the current classification. EDIT is refused outright for RTU and
	 * site classifications before the classification's own rules are consulted; an unknown
	 * classification gives false.
	 */
	public boolean isActionAllowedForClassification(ClassificationAction action, Long classificationId) {
		if (classificationId == null) {
			classificationId = currentClassificationId;
		}
		DomainItemClassification currentClassification = DomainItemClassification.get(classificationId);
		if (currentClassification != null) {
			if (ClassificationAction.EDIT == action &&
					(currentClassification.isTelogRTUClassification() ||
					currentClassification.isTelogSiteClassification())) {
				return false;
			}
			return currentClassification.isActionAllowedForClassification(action);
		}
		return false;
	}

	/**
	 * Uses only the current classification, with the same EDIT refusal, then defers to its
	 * per-work-order-type rules.
	 */
	public boolean isActionAllowedForWoType (ClassificationAction action, Long woType) {
		DomainItemClassification currentClassification = DomainItemClassification.get(getCurrentClassificationId());
		if (currentClassification != null) {
			if (ClassificationAction.EDIT == action &&
					(currentClassification.isTelogRTUClassification() ||
					currentClassification.isTelogSiteClassification())) {
				return false;
			}
			return currentClassification.isActionAllowedForWoType(action, woType);
		}
		return false;
	}

	/**
	 * Several values use spaces where the constant names use underscores, for example VIEW_ON_MAP
	 * is "VIEW ON MAP" while CREATE_DOMAIN_ITEM keeps its underscores, so name() and getValue()
	 * differ for those constants.
	 */
	public enum ClassificationAction {
		EDIT("EDIT"),
		ASSIGN("ASSIGN"),
		DELETE("DELETE"),
		VIEW_ON_MAP("VIEW ON MAP"),
		CREATE_DOMAIN_ITEM("CREATE_DOMAIN_ITEM"),
		CREATE_WORK_ORDER("CREATE WORK ORDER"),
		VIEW_MEASUREMENT("VIEW MEASUREMENT");

		String value;

		ClassificationAction(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Deletion is offered only when the linked work order is assigned to the current user, the
	 * form definition allows data deletion, and DELETE is allowed for the current classification
	 * or for the linked work order's type. An unassigned work order gives false.
	 */
	public boolean shouldShowDeleteOption(Long linkedWorkOrderId, Long formDefinitionId) {
		Long assignedToUserId = UserIdHelper.getAssignedToUserId(linkedWorkOrderId);
		if (assignedToUserId != null && assignedToUserId == currentUserId) {
			FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
			DomainItem linkedDomainItem = DomainItem.findById(linkedWorkOrderId);
			if (formDefinitionData.isDataDeletable() &&
					(getInstance().isActionAllowedForClassification(
							State.ClassificationAction.DELETE) ||
							getInstance().isActionAllowedForWoType(
									State.ClassificationAction.DELETE,
									linkedDomainItem.getWorkOrderTypeId())
					)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Stores the login type read by getLoginType and shouldCreateWebMapShim, plus the SSO provider
	 * name; resetLoginPrefs writes null to both.
	 */
	public void setLoginPrefs(String loginType, String ssoProviderName) {
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_type.name(), loginType);
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_sso_provider_name.name(), ssoProviderName);
	}

	public void resetLoginPrefs() {
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_type.name(), null);
		PrefUtils.getInstance().setStringPref(Prefs.pk_login_sso_provider_name.name(), null);

	}

	public String getLoginType() {
		return PrefUtils.getInstance().getStringPref(Prefs.pk_login_type.name(), null);
	}

	/**
	 * Returns an empty string rather than null when no name has been stored.
	 */
	public String getCurrentCityworksLoginName() {
		return PrefUtils.getInstance().getStringPref(Prefs.pk_cityworks_current_username.name(), "");
	}

	public void setCurrentCityworksLoginName(String currentCityworksLoginName) {
		PrefUtils.getInstance().setStringPref(Prefs.pk_cityworks_current_username.name(), currentCityworksLoginName);
	}

	/**
	 * Returns 0 when no employee id has been stored.
	 */
	public Long getCurrentCityworksEmployeeSid() {
		return PrefUtils.getInstance().getLongPref(Prefs.pk_cityworks_current_employee_sid.name(), 0L);
	}

	public void setCurrentCityworksEmployeeSid(Long currentCityworksEmployeeSid) {
		PrefUtils.getInstance().setLongPref(Prefs.pk_cityworks_current_employee_sid.name(), currentCityworksEmployeeSid);
	}

	/**
	 * Reads OTHER_APPS_WORKORDER_ICON_INDICATOR without a user id; valueOf is case-sensitive, so
	 * only exactly NONE, OPEN or NEW match, and anything else or absence gives NONE.
	 */
	private OtherAppsWorkOrderIndicator getOtherAppsWorkOrderIndicator() {
		GlobalParameterData parameterData = ConfigData.getGlobalParameter(false, null, "OTHER_APPS_WORKORDER_ICON_INDICATOR");

		if (parameterData != null && parameterData.getVal() != null) {
			try {
				return OtherAppsWorkOrderIndicator.valueOf(parameterData.getVal());
			} catch (IllegalArgumentException ex) {
				return OtherAppsWorkOrderIndicator.NONE;
			}
		}
		return OtherAppsWorkOrderIndicator.NONE;
	}

	/**
	 * Counts across every module except the current one: NEW checks for any new items, OPEN for
	 * any items at all. Current module 1 with new counts only in module 1 gives false. Before
	 * counts exist the sums are 0, so the result is false.
	 */
	public boolean showOtherAppsWorkOrderIndicator() {
		OtherAppsWorkOrderIndicator indicator = getOtherAppsWorkOrderIndicator();

		if (indicator == OtherAppsWorkOrderIndicator.NEW) {
			return getNewCountForModules(Collections.singletonList(State.getInstance().getCurrentModuleId())) > 0;
		} else if (indicator == OtherAppsWorkOrderIndicator.OPEN) {
			return getTotalCountForModules(Collections.singletonList(State.getInstance().getCurrentModuleId())) > 0;
		}
		return false;
	}

	/**
	 * Constant names are matched against the global parameter text, so renaming one changes which
	 * parameter values are recognised.
	 */
	public enum OtherAppsWorkOrderIndicator {
		NONE, OPEN, NEW
	}

}
