/*
 * Maps a module's configuration to the "application" table through GenericConfigTable and also
 * carries JSON-only data such as per-platform filters, web map settings and map layers. The JSON
 * array setters drop null entries, and setMapLayers also drops layers meant for other platforms.
 * getFilter picks the Android entry from the platform filter map and keeps it in the filter
 * column, which is stored as JSON text through getAppFilterForDB and setAppFilterFromDB. validate
 * checks child objects and, for servers older than 4.0, writes default classification, form and
 * attribute rows. The static finders query the same table, and the modules cache loads entries
 * through findById on the non-temp database.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.Platform;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.data.LoadableCache;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.sql.FormDefinitionTable;
import com.welvavex.unity.db.config.sql.UserModuleTable;
import com.welvavex.unity.json.config.AppFilter;
import com.welvavex.unity.json.config.FormDefinitionJson;
import com.welvavex.unity.json.config.WorkOrderTypeJson;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *
 *Class Represents an Unity Module
 */
public class Module extends AbstractModel implements IJsonObject {

    private static final long serialVersionUID = 605925242408230239L;

    public static final String DEFAULT_SCREEN_MAP = "map";

    /**
     * Key that getFilter reads from platformFilters; it is fixed, unlike the runtime platform id
     * that setMapLayers compares against.
     */
    public static final long PLATFORM_ID_ANDROID = 3L;

    /**
     * "id ASC" is the default order that findModulesForUser appends to its raw query through
     * getDefaultSortOrder.
     */
    public static final GenericConfigTable<Module> TABLE =
            new GenericConfigTable<>(Module.class, "id ASC", "application");

    @Column(type = INTEGER, nullable = false)
    private boolean enabled;

    @Column(type = TEXT)
    private String defaultScreen;

    @Column(type = INTEGER, nullable = false)
    private int configVersion;

    /**
     * Starts true, so a module stays visible unless the stored column or setVisible turns it off.
     */
    @Column(type = INTEGER, nullable = false)
    private boolean visible = true;

    private String status;

    /**
     * Web Map configuration information for this module.
     */
    @JsonProperty("webMapConfig")
    private transient Map<String, Object> webMapConfig;

    /**
     * Filled through setMapLayers and checked one by one in validate; it is not a column.
     */
    private List<MapLayerSelection> mapLayerSelections = new ArrayList<>();

    private List<WorkOrderTypeJson> workOrderTypes = new ArrayList<>();

    /**
     * No setter here; validate replaces it with a fresh list when it is null or empty on a pre-4.0
     * server.
     */
    private List<DomainItemClassification> visibleDIClassifications =
            new ArrayList<>();

    /**
     * JSON "filters" map keyed by platform id; transient, and only read through getFilter.
     */
    @JsonProperty("filters")
    private transient Map<Long, AppFilter> platformFilters;

    /**
     * Hidden from JSON and stored as one TEXT column through the named getter and setter, which
     * turn it to and from JSON text.
     */
    @JsonIgnore
    @Column(type=TEXT, getter="getAppFilterForDB", setter="setAppFilterFromDB",
            accessorType = String.class)
    private AppFilter filter;

    @Column(type = INTEGER)
    private Long subTenant;

    @Column(type = TEXT)
    private String shortCode;

    /**
     * Defaults to false; validate forces it to true for the "RMO" module on servers older than
     * 5.3.
     */
    @Column(type = INTEGER, nullable = false)
    private boolean rmEnabled = false;

    public static String MODULE_PUBLISHED_STATUS = "Published";

    public Module() {
        super();
    }

    /**
     * Only these four fields are set; the others keep their defaults, for example visible true and
     * empty work order and map layer lists.
     */
    public Module(long moduleId, String description,
            boolean enabled, String defaultScreen) {

        this.id = moduleId;
        this.description = description;
        this.enabled = enabled;
        this.defaultScreen = defaultScreen;

    }

    @Override
    @JsonIgnore
    public JsonDataType getJsonDataType() {
        return JsonDataType.MODULE;
    }

    /**
     * Validates map layers and work order types first, then checks the id, then may write default
     * rows, and throws only at the very end, so any inserts already done stay in place even when
     * the exception is thrown.
     */
    @Override
    public void validate() throws DataValidationException {

        for (MapLayerSelection mapLayerSelection : mapLayerSelections) {
            mapLayerSelection.validate();
        }

        for (WorkOrderTypeJson workOrderTypeJson : workOrderTypes) {
            workOrderTypeJson.validate();
        }

        // Gathers every failing field name so that one exception can report all of them.
        List<String> missingFields = new ArrayList<>();
        if ((this.id == null) || (this.id < 0)) {
            missingFields.add("id");
        }

        // Determine if we have missing visible classifications (servers
        // before 4.0)
        float serverVersion = -1;
        int serverMinor = 0;
        try {
            // Only major and minor are kept, e.g. "4.2.1" gives major 4 and minor 2. The "-1"
            // default, or any unparsable value, leaves serverVersion at -1, so an unknown server
            // is treated as older than both 4.0 and 5.3.
            String version = PrefUtils.getInstance().getStringPref(State.Prefs.pk_server_version.name(), "-1");
            String[] numbers = version.split("\\.");
            if (numbers.length > 1) {
                serverMinor = Integer.parseInt(numbers[1]);
            }
            // Minor is parsed before major, so a version such as "4.x" throws at the minor part
            // and leaves serverVersion at -1.
            serverVersion = Float.parseFloat(numbers[0]);
        }
        catch(NumberFormatException e){
            LogUtils.e("Error on parse server version: " + e.getMessage(), e);
        }

        // A pre-4.0 server with no visible classifications gets the default work order
        // classification -1, the module link to it, and the child work order classification -2
        // with its form and attributes.
        if (((visibleDIClassifications == null)
                || (visibleDIClassifications.isEmpty())) && serverVersion < 4.0f) {
            visibleDIClassifications = new ArrayList<>();
            // Only create the -1 classification if it does not exist yet
            if (DomainItemClassification.findById(true, -1L) == null) {
                // The default classification takes this module's work order types; if -1 already
                // exists, nothing is added and visibleDIClassifications stays empty.
                DomainItemClassification domainItemClassification =
                        new DomainItemClassification(-1,
                                Platform.getInstance().getString(R.string.feature_description_work_order), Long.MIN_VALUE,
                                true, workOrderTypes, null, "", new ArrayList<>(),
                                new ArrayList<>());
                // If this insert fails, the field is reported as missing, but the module link to
                // -1 is still inserted below.
                try {
                    domainItemClassification.insert(true);
                    // Add the classification to the module's list
                    visibleDIClassifications.add(domainItemClassification);
                } catch (DataStoreException se) {
                    LogUtils.e("Error saving form: " + se.getMessage(), se);
                    missingFields.add("visibleDIClassifications");
                }
            }

            // Update the link table to the new default classification
            Module_DomainItemClassification.TABLE.insert(true,
                    new Module_DomainItemClassification(getId()
                            , -1l, 0));

            // Now create the default form definition for child work orders,
            // unless the -2 classification already exists
            if (DomainItemClassification.findById(true, -2L) == null) {
                // First create the form definition for child work orders
                String childWorkOrderLabel = Platform.getInstance().getString(R.string.feature_description_child_work_order);

                // Four fixed attributes for classification -2 with ids 1 to 4; Name and Type are
                // mandatory strings of size 255, and Status and assignedTo are optional and tied
                // to their reference names.
                addAttributeDefinition(-2l, 1l
                        , "Name", "displayName", FieldType.FieldTypeString,
                        null, 255, true);
                addAttributeDefinition(-2l, 2l
                        , "Type", "displayType", FieldType.FieldTypeString,
                        null, 255, true);
                addAttributeDefinition(-2l, 3l
                        , "Status", "workOrderStatus", FieldType.FieldTypeString,
                        "work_order_status", 10, false);
                addAttributeDefinition(-2l, 4l
                        , "assignedTo", "assignedTo", FieldType.FieldTypeUser,
                        "assignedToUserId", 10, false);

                // Form definition -2 for child work orders uses the localised label as both its
                // description and its title, with the default child sort and filter settings.
                FormDefinitionTable.TABLE.insert(true, new FormDefinitionData(-2l,
                        childWorkOrderLabel, -1l, null, null, false,
                        null, childWorkOrderLabel, true,
                        null, null, null, FormDefinitionJson.DEFAULT_CHILD_SORT_CONFIG, FormDefinitionJson.DEFAULT_CHILD_FILTER_CONFIG,
                        null, false, false, null, null, false, null, 0));

                // The child classification is neither added to visibleDIClassifications nor linked
                // to this module.
                DomainItemClassification childDomainItemClassification =
                        new DomainItemClassification(-2,
                                childWorkOrderLabel, -2l, true,
                                null, null, "", null, null);
                try {
                    childDomainItemClassification.insert(true);
                } catch (DataStoreException se) {
                    LogUtils.e("Error saving form: " + se.getMessage(), se);
                    missingFields.add("visibleDIClassifications");
                }

            }
        }

        // Servers before 5.3 do not flag RM for the RMO module, so set it here
        if((serverVersion < 5f || (serverVersion == 5f && serverMinor < 3)) && "RMO".equals(shortCode)){
            // Examples: "5.2" gives 5 and 2, so RM is enabled; "4.9" enables it; "5.3" does not;
            // an unknown version (-1) enables it.
            setRmEnabled(true);
        }


        if(!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    /**
     * Builds an attribute whose label and description are both the given text, with fixed flags,
     * and inserts it with the same leading true that validate's findById(true, ...) checks use.
     */
    public void addAttributeDefinition(long classificationId, long id, String description
            , String columnReference, FieldType fieldType, String referenceName, int displaySize, boolean mandatory) {
        AttributeDefinition ad = new AttributeDefinition(
                id, classificationId,
                description, columnReference, mandatory,
                displaySize, description,
                fieldType.toString(),
                true, false, false,
                true,
                0, null,
                referenceName,
                null,
                null, false,
                0, 2l,
                null, false);
        AttributeDefinition.TABLE.insert(true, ad);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDefaultScreen() {
        return defaultScreen;
    }

    public void setDefaultScreen(String defaultScreen) {
        this.defaultScreen = defaultScreen;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Module setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public List<MapLayerSelection> getMapLayerSelections() {
        return mapLayerSelections;
    }

    public void setMapLayerSelections(List<MapLayerSelection> mapLayerSelections) {
        this.mapLayerSelections = mapLayerSelections;
    }

    /**
     * Returns the same list as getMapLayerSelections.
     */
    public List<MapLayerSelection> getMapLayers() {
        return mapLayerSelections;
    }

    /**
     * Replaces the list. Null selections and selections without a layer are skipped with a
     * warning. A layer is kept when its platform id list is empty or contains this platform's id;
     * for example, ids [1, 2] on a platform with id 3 drop the layer.
     */
    public void setMapLayers(MapLayerSelection[] mapLayerSelections) {
        this.mapLayerSelections = new ArrayList<>();
        if (mapLayerSelections != null) {
            // Boxed as Long so that contains compares against the Long platform ids; a boxed
            // Integer would never be equal to them.
            Long platformId = (long) Platform.getInstance().getPlatformName().getId();
            for (MapLayerSelection mapLayerSelection : mapLayerSelections) {
                if (mapLayerSelection == null) {
                    LogUtils.w("Ignoring null mapLayerSelector in Module JSON");
                }
                else  {
                    MapLayer mapLayer = mapLayerSelection.getMapLayer();
                    if (mapLayer == null) {
                        LogUtils.w("Ignoring null mapLayer in Module JSON");
                    }
                    else {
                        List<Long> platformIds = mapLayer.getPlatformIds();
                        if (platformIds.isEmpty() || platformIds.contains(platformId)) {
                            this.mapLayerSelections.add(mapLayerSelection);
                        }
                    }
                }
            }
        }
    }

    public List<WorkOrderTypeJson> getWorkOrderTypes() {
        return workOrderTypes;
    }

    /**
     * A null array leaves an empty list, and null entries are skipped with a warning.
     */
    public void setWorkOrderTypes(WorkOrderTypeJson[] workOrderTypeJsons) {
        this.workOrderTypes = new ArrayList<>();
        if (workOrderTypeJsons != null) {
            for (WorkOrderTypeJson workOrderTypeJson : workOrderTypeJsons) {
                if (workOrderTypeJson == null) {
                    LogUtils.w("Ignoring null workOrderType in Module JSON");
                }
                else {
                    this.workOrderTypes.add(workOrderTypeJson);
                }
            }
        }
    }

    public List<DomainItemClassification> getVisibleDIClassifications() {
        return visibleDIClassifications;
    }

    public Map<Long, AppFilter> getPlatformFilters() {
        return platformFilters;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Module setPlatformFilters(Map<Long, AppFilter> platformFilters) {
        this.platformFilters = platformFilters;
        return this;
    }

    /**
     * A filter already set, for example from the database column, wins. Otherwise the Android
     * entry is taken from platformFilters and kept, so later changes to platformFilters no longer
     * affect the result.
     */
    public AppFilter getFilter() {
        if ((filter == null) && (platformFilters != null)) {
            filter = platformFilters.get(PLATFORM_ID_ANDROID);
        }
        return filter;
    }

    /**
     * Returns null when there is neither a stored filter nor an Android entry, which leaves the
     * TEXT column empty.
     */
    public String getAppFilterForDB() {
        AppFilter appFilter = getFilter();
        if (appFilter != null) {
            return appFilter.toJson();
        }
        else {
            return null;
        }
    }

    /**
     * A null or empty string leaves any existing filter in place.
     */
    public Module setAppFilterFromDB(String filterStr) {
        if (TextUtils.isEmpty(filterStr)) {
            return this;
        }

        filter = AppFilter.fromString(filterStr);

        return this;

    }

    public Map<String, Object> getWebMapConfig() {
        return webMapConfig;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public Long getSubTenant() { return subTenant; }

    public void setSubTenant(final Long subTenant) { this.subTenant = subTenant; }

    public boolean isRmEnabled() {
        return rmEnabled;
    }

    public void setRmEnabled(boolean rm) {
        this.rmEnabled = rm;
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(id, description);
    }

    /**
     * Returns the modules linked to userId through useraccount_application. The user id is bound
     * as a query parameter, and the LinkedHashMap keeps the id ascending order of the query.
     */
    public static Map<Long, Module> findModulesForUser(boolean isTemp, long userId) {

        String where = "EXISTS (SELECT 1 FROM useraccount_application um "
                + " WHERE m.id = um."
                + UserModuleTable.UserModuleColumn.APPLICATION_ID + "   AND "
                + UserModuleTable.UserModuleColumn.USERACCOUNT_ID + " = ?)";

        String query = "select m.* from " + TABLE.getTableName() + " m\n"
                + " WHERE " + where + " order by " + TABLE.getDefaultSortOrder();
        String[] selectionArgs = new String[] { String.valueOf(userId) };

        return TABLE.rawQuery(new LinkedHashMap<>(), isTemp, query, selectionArgs,
                new AbstractIdentityModel.AbstractIdentityModelKeyGen());
    }

    /**
     * retrieve a flat list containing the ids of all <code>Modules</code>.
     *
     * @param isTemp
     *            true to query the temporary database
     * @return a list of <code>Module</code> ids.
     */
    public static List<Long> queryAllModuleIds(boolean isTemp) {
        // a flat list
        return TABLE.queryIds(isTemp, null,
                null, "id");
    }

    /**
     * retrieve a flat list containing all <code>Modules</code> containing the shortcode "CWM".
     * This shortcode is used to represent the default Cityworks module
     *
     * @return a list of <code>Module</code>'s.
     */
    public static List<Module> queryCityworksModule(boolean isTemp) {
        // a flat list
        return TABLE.query(
                isTemp,
                "shortCode = ? COLLATE NOCASE",
                new String[]{"CWM"}
        );
    }
    /**
     * Cache of modules by id, loaded on demand.
     */
    public static final Cache<Long, Module> modules = new LoadableCache<>(k -> findById(false, k));
    /**
     * A cache miss loads the module with findById on the non-temp database.
     */
    public static Module get(Long id) {
        return modules.get(id);
    }

    /**
     * Reads at most one row by id from the chosen database.
     */
    public static Module findById(boolean isTemp, long id) {
        String where = "id = ?";
        String[] where_args = {String.valueOf(id)};

        return TABLE.querySingleItem(isTemp, where, where_args);
    }

    /**
     * Checks whether the module is a webgis-enabled module
     *
     * @param moduleId the module id
     * @return whether webgis web map is enabled for this module
     */
    public static boolean isWebGISModule(long moduleId) {
        // True only when a web map config exists, has a web map id and is enabled.
        ModuleWebMapConfig moduleWebMapConfig = ModuleWebMapConfig.get(moduleId);
        return moduleWebMapConfig != null
                && moduleWebMapConfig.getWebMapId() != null
                && moduleWebMapConfig.isWebMapEnabled();
    }

    /**
     * Checks whether the module is a cityworks-enabled module
     *
     * @param moduleId the module id
     * @return whether webgis web map is enabled for this cityworks module
     */
    public static boolean isCityworksWebGISModule(long moduleId) {
        ModuleWebMapConfig moduleWebMapConfig = ModuleWebMapConfig.get(moduleId);
        if (moduleWebMapConfig != null
                && moduleWebMapConfig.getWebMapId() != null
                && moduleWebMapConfig.isWebMapEnabled()) {
            // The Cityworks check runs only after all three web map conditions hold.
            return CityworksConfig.isCityworksModule(moduleId);
        }else{
            return false;
        }
    }
}
