package com.welvavex.unity.db.config;

import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.LogUtils;

import java.io.Serializable;

/**
 * POJO class embodying a global parameter. All fields are final as this is an immutable object.
 */
public class GlobalParameterData implements Serializable {
    private static final long serialVersionUID = -1L;

    public static final String SERVER_OVERRIDE_PREFIX = "FORCE_";
    /**
     * Names of known global parameters. An instance carries one name, with its value held as text
     * in val.
     */
    public static final String LOCATION_TRACKING_ENABLED = "GPS_EnableGPSTracking";
    /** How often to get a new location in normal circumstances. */
    public static final String LOCATION_TRACKING_INTERVAL_SECONDS = "GPS_TrackingInterval";
    public static final String LOCATION_SHUTDOWN_TIMEOUT_SECONDS = "LOCATION_SHUTDOWN_TIMEOUT_SECONDS";
    public static final String MOBILE_SESSION_TIMEOUT_SECONDS = "MOBILE_SESSION_TIMEOUT_SECONDS";
    public static final String AUTO_SYNC_DELAY_SECONDS = "AUTO_SYNC_DELAY_SECONDS";
    public static final String Application_Service_UpdatesUrl = "Application_Service_UpdatesUrl";
    public final static String INITIAL_MAP_EXTENT = "Map.Initial Extent";
    public final static String MAP_COORDINATE_SYSTEM = "Map.Coordinate System";
    public static final String GEODATABASE_USE_INTERNAL_STORAGE = "GEODATABASE_USE_INTERNAL_STORAGE";
    public static final String STORAGE_TYPE = "STORAGE_TYPE";
    public static final String UNIT_OF_MEASUREMENT = "UNIT_OF_MEASUREMENT";
    public static final String ATTACHMENT_STORAGE_BASE_URL = "ATTACHMENT_STORAGE_BASE_URL";
    public static final String DEFAULT_ATTACHMENT_CONFIG = "DEFAULT_ATTACHMENT_CONFIG";

    // The following global params are used to manage app's external storage directory structure
    public static final String APP_STORAGE_TYPE = "APP_STORAGE_TYPE";
    public static final String GEODATABASE_STORAGE_TYPE = "GEODATABASE_STORAGE_TYPE";
    public static final String APP_STORAGE_MAPS_DIR = "APP_STORAGE_MAPS_DIR";
    public static final String APP_STORAGE_GEODATABASES_DIR = "APP_STORAGE_GEODATABASES_DIR";
    public static final String APP_STORAGE_REPLICAS_DIR = "APP_STORAGE_REPLICAS_DIR";

    public static final String TELOG_DHS_TWA_URL = "TELOG_DHS_TWA_URL";
    /** Contains custom mobile web pages */
    public static final String MOBILE_WEBVIEWS_URL = "MOBILE_WEBVIEWS_URL";
    /** The URL of the mobile measurement service */
    public static final String MOBILE_MEASUREMENT_URL = "MOBILE_MEASUREMENT_URL";

    /** The URL to an external domain which provides codes lookup */
    public static final String EXTERNAL_DOMAIN_ITEMS_URL = "EXTERNAL_DOMAIN_ITEMS_URL";
    /** The regex used to detect external web map service URLs. */
    public static final String KOOP_MAP_SERVICE_URL_REGEX = "KOOP_MAP_SERVICE_URL_REGEX";

    /** The Gainsight configuration details */
    public static final String GAINSIGHT_SETTINGS = "GAINSIGHT_SETTINGS";

    /** The GS mobile product tag key */
    public static final String GAINSIGHT_MOBILE_PRODUCT_TAG_KEY = "GAINSIGHT_MOBILE_PRODUCT_TAG_KEY";

    /** The Cityworks API URL */
    public static final String CITYWORKS_API_URL = "CITYWORKS_API_URL";

    /** The refresh interval in seconds after which the org details are refreshed in background from the server. */
    public static final String ORGANISATION_REFRESH_SECONDS = "ORGANISATION_REFRESH_SECONDS";

    public static final String DISABLE_DATUM_TRANSFORMATION = "DISABLE_DATUM_TRANSFORMATION";

    /** Indicates if the action ordering is enabled */
    public static final String ENABLE_ACTION_ORDERING = "ENABLE_ACTION_ORDERING";

    public static final String SUB_TENANT_CAPABILITY_ENABLED = "SUB_TENANT_CAPABILITY_ENABLED";

    /** Allows opting out of the datum transformation fix */
    public static final String DATUM_TRANSFORMATION_FIX_OPT_OUT_UM_3585 = "DATUM_TRANSFORMATION_FIX_OPT_OUT_UM-3585";

    /** The parameters indicating the default APN used with Telog devices and the credentials */
    public static final String TELOG_DEFAULT_APN = "TELOG_DEFAULT_APN";
    public static final String TELOG_DEFAULT_APN_USERNAME = "TELOG_DEFAULT_APN_USERNAME";
    public static final String TELOG_DEFAULT_APN_PASSWORD = "TELOG_DEFAULT_APN_PASSWORD";

    /** The parameter is a combination of an id and name separated with colon (:) and used to indicate a special icon after the work order title attribute on
     * the map, to indicate the work order is not related to the current account.
     * Format ID:Text
     * Example: 1:Cityworks*/
    public static final String OTHER_APPS_WORKORDER_ICON_INDICATOR = "OTHER_APPS_WORKORDER_ICON_INDICATOR";

    public static final String WEB_MAP_UPDATE_INTERVAL_MINS = "WEB_MAP_UPDATE_INTERVAL_MINS";

    /** The grace period in days after which the attachment staged for deletion is deleted  */
    public static final String ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS  = "ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS";

    /** The cache refresh interval for the cityworks assets map items */
    public static final String CITYWORKS_MOBILE_MAP_CACHE_REFRESH_INTERVAL = "CITYWORKS_MOBILE_MAP_CACHE_REFRESH_INTERVAL";

    /**
     * The fields are final and there are no setters, so an instance never changes after
     * construction.
     */
    private final long id;
    private final String description;

    private final String name;
    private final String val;
    private final AbstractModel userAccount;
    private final Long application;

    public GlobalParameterData(long id, String description, String name, String val, AbstractModel userAccount, Long application) {
        this.id = id;
        this.description = description;
        this.name = name;
        this.val = val;
        this.userAccount = userAccount;
        this.application = application;
    }

    /**
     * Equality uses only the name. Two parameters with the same name but a different id, value,
     * account or application compare equal, so a set keeps only the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // noinspection SimplifiableIfStatement
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        GlobalParameterData that = (GlobalParameterData) o;

        // name is dereferenced without a null check, so an instance with a null name throws
        // NullPointerException here and in hashCode.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, which keeps it consistent with equals.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(id, name);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    public AbstractModel getUserAccount() {
        return userAccount;
    }

    public Long getApplication() {
        return application;
    }
}
