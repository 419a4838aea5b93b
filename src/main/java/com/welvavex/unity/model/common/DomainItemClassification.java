/*
 * Holds one classification of domain items, read from JSON through Jackson and stored in a SQLite
 * config table. insert writes the classification row and then spreads its JSON-only lists into
 * related tables: work order types, placeholder related classifications, default actions with
 * their roles, and classification roles. Three caches serve lookups by id, by short code and by
 * module, and the module cache also filters by the signed-in user's roles, allowed work order
 * types and Cityworks settings. getDefaultForApp and the action checks read those caches and the
 * per-role action maps in ConfigData, so the config tables must be filled before they are asked.
 */
package com.welvavex.unity.model.common;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.ActionTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.config.ActionJson;
import com.welvavex.unity.json.config.WorkOrderTypeJson;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.json.config.formdefinition.FormOption;
import com.welvavex.unity.json.config.formdefinition.SortConfig;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.userrole.Role;
import com.welvavex.unity.model.userrole.UserRole;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

@SuppressWarnings("squid:S1192")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainItemClassification extends AbstractIdentityModel implements IJsonObject {

    private static final long serialVersionUID = -7705537800853133378L;

    public static final GenericConfigTable<DomainItemClassification> TABLE = new GenericConfigTable<>(DomainItemClassification.class);

    /**
     * Negative ids mark backward-compatible classifications; validate skips any negative id, and
     * isActionAllowedForClassification always allows actions for both of these two ids.
     */
    public static final long BACKWARD_COMPATIBLE_DIC_ID = -1;

    /**
     * getDefaultForApp skips this id, so a module whose only classification is this child has no
     * default.
     */
    public static final long BACKWARD_COMPATIBLE_CHILD_DIC_ID = -2;

    /**
     * Column names written into the raw UPDATE built by updateFormDefinition.
     */
    private static final String FORM_DEFINITION = "formDefinition";

    private static final String ID = "ID";
    public static final String CITYWORKS_INSPECTION_CLASSIFICATION = "Inspections";
    public static final String CITYWORKS_INSPECTION_CHILD_CLASSIFICATION = "Inspection Child";
    public static final String CITYWORKS_WORKORDER_CLASSIFICATION = "Work Orders";
    public static final String CITYWORKS_WORKORDER_CHILD_CLASSIFICATION = "Work Order Child";
    public static final String CITYWORKS_SERVICE_REQUEST_CLASSIFICATION = "Service Requests";
    public static final String CITYWORKS_SERVICE_REQUEST_CHILD_CLASSIFICATION = "Service Request Child";

    @Override
    public String toString() {
        return "DomainItemClassification{" +
                "alias='" + alias + '\'' +
                ", id=" + id +
                '}';
    }

    public static class DomainItemClassificationList extends ArrayList<DomainItemClassification> {

    }

    /**
     * Short codes as stored in the shortCode column; each is* check below compares them ignoring
     * case.
     */
    public enum ShortCodes {
        RTU("RTU"),
        TMO("TMO"),
        TWO("TWO"),
        /**
         * WO is the only code built with external set to false; every other code goes through the
         * one-argument constructor, which passes true.
         */
        WO("WO", false),
        LA("LA"),
        CWW("CWW"),
        CWI("CWI"),
        CWSR("CWSR");

        private String shortCode;
        private boolean external;

        ShortCodes(String shortCode) {
            this(shortCode, true);
        }

        ShortCodes(String shortCode, boolean external) {
            this.shortCode = shortCode;
            this.external = external;
        }

        public String getShortCode() {
            return shortCode;
        }

        public boolean isExternal() {
            return external;
        }

        @Override
        public String toString() {
            return shortCode;
        }
    }

    /**
     * Per-module map of the classifications the current user may see, keyed by classification id,
     * in the module's sortOrder.
     */
    public static final Cache<Long, LinkedHashMap<Long, DomainItemClassification>>
            applicationDomainItemClassificationCache = new Cache<Long, LinkedHashMap<Long, DomainItemClassification>>() {

        @Override
        protected LinkedHashMap<Long, DomainItemClassification> load(Long key) {
            if (key == null) {
                return null;
            } else {
                Collection<DomainItemClassification> classifications
                        = DomainItemClassification.findByModuleId(false, key);
                //if application is RM and contains RTU classification, then apply RTU criteria for every classifications
                // otherwise we don't need to apply any criteria
                boolean isRMApp = false;
                // First pass: a module counts as RM when any of its classifications has the RTU
                // code, and only then does the Cityworks web subscription rule further down
                // exclude codes.
                for (DomainItemClassification classification : classifications) {
                    if (classification.isTelogRTUClassification()) {
                        isRMApp = true;
                        break;
                    }
                }
                LinkedHashMap<Long, DomainItemClassification> classificationMap
                        = new LinkedHashMap<Long, DomainItemClassification>();
                for (DomainItemClassification classification : classifications) {
                    // The module, user name, role list and allowed work order type ids are fetched
                    // again on each pass of this loop, one set of queries per classification.
                    Module application = Module.get(key);
                    //Checks if a at least one role is assigned for this DIC.
                    int sizeOfClassificationRole = DomainItemClassificationRole.
                            findByClassificationId(classification.getId());
                    /**
                     * Checks if the user has role assigned to  particular Classification or not.
                     * If yes the classification will be added to classificationMap.
                     * Subsequently the entire available DIC created,work order type(form defn id) associated
                     * with that modules is fetched,
                     * If the roles attached to Classifications that they have access to
                     * matches with the rolesDIC(Role assigned at classification level).
                     **/
                    String userName = PrefUtils.getInstance().getStringPref(
                            State.Prefs.pk_login_username.name(), null);

                    List<DomainItemClassificationRole> roleClassifications
                            = DomainItemClassificationRole.
                            findClassificationByUserName(userName, false);

                    boolean isRoleAllowedClassification = false;
                    for (DomainItemClassificationRole roleClassification : roleClassifications) {
                        // Matches the user's role-to-classification rows against this
                        // classification by id.
                        if (roleClassification.getClassificationId() == classification.getId()) {
                            isRoleAllowedClassification = true;
                            break;
                        }
                    }


                    /**
                     ** This checks if the user has access to a Cityworks module and    **
                     ** will show all Cityworks classifications regardless if a role   **
                     ** has been assigned to it.                                        **
                     **/
                    if (CityworksConfig.isCityworksModule(application.getId())) {
                        if (classification.isCityworksClassification()) {
                            isRoleAllowedClassification = true;
                        }
                    }

                    /**
                     * The following code will handle the Work Order Type access and filter out
                     * the work orders that the user has access to
                     */
                    List<Long> workOrderTypeIdList =
                            DomainItem.getWorkOrderTypeIdsForModule(key, classification.getId());
                    List<Long> userAllowedWorkOrderTypeIds
                            = ConfigData.findUserAllowedWorkOrderTypeIds(State.getInstance().getCurrentUserId());
                    boolean isUserAllowedWorkOrderTypeForClassification = false;
                    for (Long workOrderTypeId : workOrderTypeIdList) {
                        if (userAllowedWorkOrderTypeIds.contains(workOrderTypeId)) {
                            isUserAllowedWorkOrderTypeForClassification = true;
                            break;
                        }
                    }
                    // if Cityworks web subscription is enabled and it is RM application, then
                    // do not show the below DICs
                    // 1. Work Order Classification(WO)
                    // 2. Telog Work Order Classification(TWO)
                    // 3. Cityworks Classifications(CWW,CWI)
                    boolean cityworksWebSubscriptionEnabled = ConfigData.isCityworksWebSubscriptionEnabledForOrg();
                    boolean shouldAllowClassificationForCityworks = true;
                    // Example: with the subscription on and an RTU classification present, a
                    // classification coded "CWW" is dropped here even if the user holds a role for
                    // it.
                    if (cityworksWebSubscriptionEnabled
                            && isRMApp && (classification.getShortCode().equals(ShortCodes.WO.getShortCode())
                            || classification.getShortCode().equals(ShortCodes.TWO.getShortCode())
                            || classification.getShortCode().equals(ShortCodes.CWW.getShortCode())
                            || classification.getShortCode().equals(ShortCodes.CWI.getShortCode()))) {
                        shouldAllowClassificationForCityworks = false;
                    }

                    // In a Cityworks module the WO and TWO classifications are always hidden, with
                    // or without the subscription.
                    if (CityworksConfig.isCityworksModule(application.getId()) &&
                            (classification.getShortCode().equals(ShortCodes.WO.getShortCode()) ||
                                    classification.getShortCode().equals(ShortCodes.TWO.getShortCode()))
                            ) {
                        shouldAllowClassificationForCityworks = false;
                    }

                    // Included when no role is attached to the classification at all, or the user
                    // matches a role, or an allowed work order type; the Cityworks exclusions
                    // above override all three.
                    if ((sizeOfClassificationRole == 0 || isRoleAllowedClassification
                            || isUserAllowedWorkOrderTypeForClassification)
                            && (shouldAllowClassificationForCityworks)) {
                        classificationMap.put(classification.getId(), classification);
                    }
                }
                return classificationMap;
            }
        }
    };

    /**
     * Caches the classification with a given short code, loaded from the main database by
     * findByShortCode.
     */
    public static final Cache<ShortCodes, DomainItemClassification> domainItemClassificationByShortCodeCache =
    new Cache<ShortCodes, DomainItemClassification>() {
        @Override
        protected DomainItemClassification load(ShortCodes shortCode) {
            if (shortCode == null) {
                return null;
            } else {
                return findByShortCode(false, shortCode.getShortCode());
            }
        }
    };

    /**
     * Caches single classifications by id from the main database; get reads through it.
     */
    public static final Cache<Long, DomainItemClassification> domainItemClassificationCache =
            new Cache<Long, DomainItemClassification>() {
        @Override
        protected DomainItemClassification load(Long key) {
            if (key == null) {
                return null;
            } else {
                return findById(false, key);
            }
        }
    };

    /**
     * Null alias marks a shallow placeholder row, as created by insert for unknown related
     * classifications.
     */
    @Column(type = SqliteType.TEXT)
    private String alias;

    @Column(type = SqliteType.TEXT)
    private String pluralAlias;

    /**
     * Id of the form definition used for items of this classification; updateFormDefinition fills
     * it from a work order type.
     */
    @Column(type = SqliteType.INTEGER)
    private long formDefinition;

    @Column(type = SqliteType.INTEGER)
    private boolean manualCreationAllowed;

    private List<WorkOrderTypeJson> domainItemTypes;

    private List<Long> relatedClassifications;

    @Column(type = SqliteType.INTEGER)
    private long icon;

    public DomainItemClassification() {
    }

    /**
     * pluralAlias and icon are not set by this constructor and keep their defaults, null and 0.
     */
    public DomainItemClassification(long id, String alias, long formDefinition, boolean manualCreationAllowed,
                                    List<WorkOrderTypeJson> domainItemTypes, List<Long> relatedClassifications,
                                    String shortCode, List<ActionJson> defaultActions, List<Role> roles) {
        this.id = id;
        this.alias = alias;
        this.formDefinition = formDefinition;
        this.manualCreationAllowed = manualCreationAllowed;
        this.domainItemTypes = domainItemTypes;
        this.relatedClassifications = relatedClassifications;
        this.shortCode = shortCode;
        this.defaultActions = defaultActions;
        this.roles = roles;
    }

    /**
     * Each of these checks returns false for a null short code; a fresh instance holds "" and also
     * matches none of them.
     */
    public boolean isTelogSiteClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.TMO.getShortCode());
    }

    public boolean isTelogRTUClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.RTU.getShortCode());
    }

    public boolean isLeakAlertClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.LA.getShortCode());
    }

    public boolean isWorkOrderClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.WO.getShortCode());
    }

    public boolean isCityworksInspectionClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.CWI.getShortCode());
    }

    public boolean isCityworksWorkOrderClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.CWW.getShortCode());
    }

    public boolean isCityworksServiceRequestClassification() {
        return shortCode != null && shortCode.equalsIgnoreCase(ShortCodes.CWSR.getShortCode());
    }

    public boolean isTelogClassification() {
        return shortCode != null && (shortCode.equalsIgnoreCase(ShortCodes.TMO.getShortCode())
                || shortCode.equalsIgnoreCase(ShortCodes.RTU.getShortCode()));
    }

    public boolean isCityworksClassification() {
        return (shortCode != null && (shortCode.equalsIgnoreCase(ShortCodes.CWI.getShortCode())
                || shortCode.equalsIgnoreCase(ShortCodes.CWW.getShortCode())
                || shortCode.equalsIgnoreCase(ShortCodes.CWSR.getShortCode())));
    }

    /**
     * Same test as isTelogClassification: true for TMO or RTU.
     */
    public boolean isSiteOrRTUClassification() {
        return shortCode != null && (shortCode.equalsIgnoreCase(ShortCodes.TMO.getShortCode())
                || shortCode.equalsIgnoreCase(ShortCodes.RTU.getShortCode()));
    }


    /**
     * TMO maps to TELOG_SITE and LA to LEAK_ALERT; any other code, RTU included, falls back to
     * UNITY.
     */
    public BaseDomainItem.DomainItemSource getSource() {
        if (isTelogSiteClassification()) {
            return BaseDomainItem.DomainItemSource.TELOG_SITE;
        } else if (isLeakAlertClassification()) {
            return BaseDomainItem.DomainItemSource.LEAK_ALERT;
        } else {
            return BaseDomainItem.DomainItemSource.UNITY;
        }
    }

    @Override
    public boolean isShallow() {
        return alias == null;
    }

    @Override
    public void validate() throws DataValidationException {
        // Negative ids, the backward-compatible ones, and CWI classifications are accepted without
        // checking.
        if(id < 0 || shortCode.equals(ShortCodes.CWI.getShortCode())){
            return;
        }
        List<String> missingFields = new ArrayList<>();
        FormDefinitionData formDefinitionData = ConfigData.queryFormDefinition(true, formDefinition);
        if (formDefinitionData != null) {
            // A form definition whose description equals this fixed string is treated as shallow
            // and rejected at once, with an empty missing-field list.
            final boolean isShallow = formDefinitionData.getDescription().compareTo("342c3226-c192-4c58-8c28-15ec516b5617") == 0;
            if (isShallow) {
                LogUtils.e("A shallow form definition has been detected. FormDefinition id = " + formDefinition);
                throw new DataValidationException(this, missingFields);
            }
            // Attribute definitions keyed by column name; sort and filter options are checked
            // against these keys.
            Map<String, AttributeDefinition> attributeDefinitions =
                    AttributeDefinition.findStringMapByFormDefinitionId(true, formDefinition);
            if (formDefinitionData.getParsedCardConfig() == null) {
                missingFields.add("cardConfig");
            }
            if (formDefinitionData.getParsedSortConfig() == null) {
                missingFields.add("sortConfig");
            } else {
                SortConfig parsedSortConfig = formDefinitionData.getParsedSortConfig();
                // Example: a sortable attribute on column "status" with no attribute definition
                // adds "Sort Config: status".
                validate(attributeDefinitions, missingFields, "Sort Config", parsedSortConfig.getSortableAttributes());
            }
            // Filter JSON that cannot be parsed is logged and recorded as a missing filter config.
            try {
                // Filter config is parsed here from raw JSON, unlike the card and sort configs,
                // which come already parsed.
                FilterConfig parsedFilterConfig = JsonUtils.getSharedObjectMapper().readValue(formDefinitionData.getFilterConfig(), FilterConfig.class);
                if (parsedFilterConfig == null) {
                    missingFields.add("Filter Config");
                } else {
                	// The parsed filter config is stamped with this classification's id before its
                	// attributes are checked.
                	parsedFilterConfig.setFormDefinitionId(this.id);
                    validate(attributeDefinitions, missingFields, "FilterConfig", parsedFilterConfig.getFilterableAttributes());
                }
            } catch (IOException e) {
                LogUtils.e("Not a valid Filter config JSON" + e.getMessage());
                missingFields.add("Filter Config");
            }
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    /**
     * Appends "label: column" for each option whose column has no attribute definition; the
     * "__distance" column is exempt since it has no attribute.
     */
    private void validate(Map<String, AttributeDefinition> attributeDefinitions, List<String> missingFields,
                          String label, Collection<? extends FormOption> options) {
        for (FormOption filterOption : options) {
            AttributeDefinition attributeDefinition = attributeDefinitions.get(filterOption.getColumnName());
            if (attributeDefinition == null && !(filterOption.getColumnName().equals("__distance"))) {
                missingFields.add(label + ": " + filterOption.getColumnName());
            }
        }
    }

    public static int getShallowCount(boolean tempDb) {
        // Counts placeholder rows; the WHERE clause applies the same null-alias rule as isShallow.
        return TABLE.rawQueryForInt(tempDb, "SELECT COUNT(*) FROM domainitemclassification WHERE alias IS NULL", null);
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.DOMAIN_ITEM_CLASSIFICATION;
    }

    @Column(type = SqliteType.TEXT)
    private String shortCode = "";
    /**
     * Neither list is a column; insert turns defaultActions into action, link and action-role rows
     * and roles into classification role rows.
     */
    private List<ActionJson> defaultActions;
    private List<Role>roles;

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPluralAlias() {
        return pluralAlias;
    }

    public void setPluralAlias(String pluralAlias) {
        this.pluralAlias = pluralAlias;
    }

    public long getFormDefinition() {
        return formDefinition;
    }

    public void setFormDefinition(long formDefinition) {
        this.formDefinition = formDefinition;
    }

    public boolean isManualCreationAllowed() {
        return manualCreationAllowed;
    }

    public void setManualCreationAllowed(boolean manualCreationAllowed) {
        this.manualCreationAllowed = manualCreationAllowed;
    }

    public List<WorkOrderTypeJson> getDomainItemTypes() {
        return domainItemTypes;
    }

    public void setDomainItemTypes(List<WorkOrderTypeJson> domainItemTypes) {
        this.domainItemTypes = domainItemTypes;
    }

    public List<Long> getRelatedClassifications() {
        return relatedClassifications;
    }

    public void setRelatedClassifications(List<Long> relatedClassifications) {
        this.relatedClassifications = relatedClassifications;
    }

    public long getIcon() {
        return icon;
    }

    @JsonProperty("icon")
    public void setIcon(JsonNode icon) {
        // The icon JSON is an object keyed by platform id; only the entry for the running platform
        // is read, and with no entry the icon stays unchanged.
        String platformId = String.valueOf(Platform.getInstance().getPlatformName().getId());
        if (icon.has(platformId)) {
            JsonNode mobileIcon = icon.get(platformId);
            // The id node's JSON text is parsed with Long.valueOf, so it has to be a plain number.
            this.icon = Long.valueOf(mobileIcon.get("id").toString());
        }
    }

    @JsonIgnore
    public void setIcon(long icon) {
        this.icon = icon;
    }

    public List<ActionJson> getDefaultActions() {
        return defaultActions;
    }

    public void setDefaultActions(List<ActionJson> defaultActions) {
        this.defaultActions = defaultActions;
    }

    public List<Role> getRoles() {
        return roles;
    }

    public void setRoles(List<Role> roles) {
        this.roles = roles;
    }

    /**
     * Writes this classification and its related rows; any SQLException along the way comes out as
     * DataStoreException, and rows written before it stay unless a caller's transaction rolls
     * back.
     */
    public long insert(boolean tempDb) throws DataStoreException {
        try {
            // CONFLICT_NONE applies no replace or ignore rule, so the behaviour on a duplicate id
            // is left to the table and the database.
            long id = TABLE.insertWithOnConflict(tempDb, this, SQLiteDatabase.CONFLICT_NONE);

            if (this.domainItemTypes != null && domainItemTypes.isEmpty() == false) {
                // Update domainItemTypes for Search queries to work properly.
                for (WorkOrderTypeJson domainItemType : this.domainItemTypes) {
                    String typeIdAsString = String.valueOf(domainItemType.getId());
                    // Existing work order types are relinked to this classification; missing ones
                    // are created with this classification's form definition and id.
                    if (WorkOrderTypeTable.TABLE.exists(tempDb, "_id = ?",
                            new String[] {typeIdAsString})) {
                        ContentValues relationshipValues = new ContentValues();
                        DbUtils.put(relationshipValues,
                                WorkOrderTypeTable.WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID, id);
                        WorkOrderTypeTable.TABLE.update(tempDb,
                                "_id = ?",
                                new String[] { String.valueOf(domainItemType.getId()) }, relationshipValues);
                    } else {
                        WorkOrderTypeData woType = new WorkOrderTypeData(domainItemType.getId());
                        woType.setFormDefinitionId(getFormDefinition());
                        woType.setDomainItemClassificationId(getId());
                        WorkOrderTypeTable.TABLE.insert(tempDb, woType);
                    }
                }
            }

            if (this.relatedClassifications != null) {
                for (Long relatedId : this.relatedClassifications) {
                    // Unknown related ids get a placeholder row holding only the id; that row's
                    // alias is null, so it counts as shallow until the full classification
                    // arrives.
                    DomainItemClassification related = findById(tempDb, relatedId);
                    if (related == null) {
                        related = new DomainItemClassification();
                        related.setId(relatedId);
                        // The recursive insert stops at one level: the placeholder's lists are all
                        // null, so nothing further is written.
                        related.insert(tempDb);
                    }
                }
            }

            if (this.defaultActions != null && !this.defaultActions.isEmpty()) {
                for (ActionJson defaultAction : this.defaultActions) {
                    // The parent id argument is passed as null, so the action row itself is not
                    // tied to a parent; DomainItemClassificationAction records the link to this
                    // classification instead.
                    ActionData action = new ActionData(defaultAction.getId(), defaultAction.getDescription(),
                            defaultAction.getToStatusId(), defaultAction.isSingleFormOnly(),
                            null, defaultAction.getActionType(), defaultAction.getSortOrder());
                    ActionTable.TABLE.insert(tempDb, action);
                    DomainItemClassificationAction dica = new DomainItemClassificationAction(this.getId(),
                            defaultAction.getId());
                    DomainItemClassificationAction.TABLE.insert(tempDb, dica);
                    // Each action role is stored with the role resolved from its internal name
                    // text plus the role's own id.
                    for (Role actionRole : defaultAction.getActionRoles()) {
                        ActionRole ar = new ActionRole(defaultAction.getId(),
                                UserRole.getActualRoleFromRoleText(actionRole.getInternalName()), actionRole.getId());
                        ActionRole.TABLE.insert(tempDb, ar);
                    }
                }
            }
            if (this.roles != null && !this.roles.isEmpty()) {
                for (Role diciRole : this.roles) {
                    // Same mapping as the action roles: role resolved from the internal name text,
                    // plus the role id.
                    DomainItemClassificationRole dicRole = new DomainItemClassificationRole(this.getId(),
                            UserRole.getActualRoleFromRoleText(diciRole.getInternalName()), diciRole.getId());
                    DomainItemClassificationRole.getTABLE().insert(tempDb, dicRole);
                }
            }
            return id;
        } catch (SQLException se) {
            throw new DataStoreException(se);
        }
    }

    /**
     * Inserts every classification in one transaction through callInTransaction and returns their
     * ids in input order; any exception, checked or not, is rethrown as DataStoreException.
     */
    public static List<Long> insertAll(final boolean tempDb, final List<DomainItemClassification> domainItemClassifications)
            throws DataStoreException {
        try {
            return TABLE.callInTransaction(tempDb, new Callable<List<Long>>() {
                @Override
                public List<Long> call()
                        throws Exception {
                    List<Long> ids = new ArrayList<>();
                    for (DomainItemClassification domainItemClassification : domainItemClassifications) {
                        domainItemClassification.insert(tempDb);
                        // The id recorded is the object's own id, not the row id that insert
                        // returns.
                        ids.add(domainItemClassification.getId());
                    }
                    return ids;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    /**
     * Sets formDefinition on the classification linked to the given work order type, found through
     * the subquery on the work order type table.
     */
    public static void updateFormDefinition(boolean tempDb, long formDefinitionId, long workOrderTypeId) {
        String rawQuery = "UPDATE " + TABLE.getTableName() + " SET " + FORM_DEFINITION + " = ?" +
                " WHERE " + ID + " = " +
                "(SELECT " + WorkOrderTypeTable.WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID.name() +
                " FROM " + WorkOrderTypeTable.TABLE.getTableName() +
                " WHERE " + WorkOrderTypeTable.WorkOrderTypeColumn._ID.name() + " = ?)" +
                " AND " + FORM_DEFINITION + " = ?;";
        TABLE.rawQuery(null, tempDb, rawQuery, new String[]{
                String.valueOf(formDefinitionId),
                String.valueOf(workOrderTypeId),
                String.valueOf(Long.MIN_VALUE) });
    }

    public static DomainItemClassification get(Long id) {
        // Reads through domainItemClassificationCache, so a hit does not touch the database.
        return domainItemClassificationCache.get(id);
    }

    public static DomainItemClassification findById(boolean tempDb, long id) {
        return TABLE.querySingleItem(tempDb, "id = ?",
                new String[] { String.valueOf(id) });
    }

    public static DomainItemClassification findByShortCode(boolean tempDb, String shortCode) {
        return TABLE.querySingleItem(tempDb, "shortCode = ?",
                new String[] { shortCode });
    }

    public static List<DomainItemClassification> findByFormDefinitionId(boolean tempDb, long formDefinitionId) {
        String where = "formDefinition = ?";
        String[] whereArgs = { String.valueOf(formDefinitionId) };
        return TABLE.query(tempDb, where, whereArgs);
    }

    public static LinkedHashMap<Long, DomainItemClassification> getByModuleId(Long id) {
        // Cached, role-filtered view; findByModuleId below returns the same module's
        // classifications unfiltered.
        return applicationDomainItemClassificationCache.get(id);
    }

    public static ArrayList<DomainItemClassification> findByModuleId(boolean tempDb, long moduleId) {
        ArrayList<DomainItemClassification> domainItemClassifications = new ArrayList<>();
        // The ORDER BY on the join table's sortOrder sets the insertion order of the cached
        // LinkedHashMap, which getDefaultForApp depends on.
        String sql = "SELECT dic.* FROM domainItemClassification dic "
                + " INNER JOIN module_domainitemclassification dx"
                + " ON dic.id = dx.domainitemclassification_id "
                + " WHERE dx.application_id = ? "
                + " ORDER BY dx.sortOrder ";
        String[] selectionArgs = { String.valueOf(moduleId) };
        TABLE.rawQuery(domainItemClassifications, tempDb, sql, selectionArgs);
        return domainItemClassifications;
    }

    public static Collection<DomainItemClassification> findAll(final boolean tmpDb) {
        return TABLE.rawQuery(new ArrayList<DomainItemClassification>(), tmpDb, "SELECT * FROM " + TABLE.getTableName(), null);
    }
    /**
     * Be sure to perform all db operations on a background thread!
     *
     * @return formDefinition of the default DomainItemClassification for the app, or -1
     *          if there are no DomainItemClassifications for the app.
     */
    public static long getDefaultFormDefinitionForApp(Long moduleId) {
        DomainItemClassification classification = getDefaultForApp(moduleId);
        if (classification != null) {
            return classification.getFormDefinition();
        } else {
            LogUtils.e("Attempted to get default form definition for app, but app did not have any " +
                    "DomainItemClassifications! App id: " + moduleId);
            return -1L;
        }
    }

    /**
     * Be sure to perform all db operations on a background thread!
     *
     * @return The default DomainItemClassification for the app, or null if there are no
     *          DomainItemClassifications for the app other than the backward compatible child
     *          classification. The default is the first DomainItemClassification that is not
     *          the backward compatible child classification.
     */
    public static DomainItemClassification getDefaultForApp(Long moduleId) {
        DomainItemClassification domainItemClassification = null;
        // Uses the user-filtered cache, so the default depends on which classifications this user
        // may see.
        Map<Long, DomainItemClassification> classificationsByApp = getByModuleId(moduleId);
        if (classificationsByApp != null) {
            Collection<DomainItemClassification> classifications = classificationsByApp.values();
            for (DomainItemClassification classification : classifications) {
                // Example: with cached ids in order [-2, 15, 7], -2 is skipped and 15 is returned.
                if (classification.getId() != BACKWARD_COMPATIBLE_CHILD_DIC_ID) {
                    domainItemClassification = classification;
                    break;
                }
            }
        }
        return domainItemClassification;
    }

    /**
     * Check if CWO creation action is allowed for the user at classification level.
     *
     * @return true if "Create Domain Item"/"Create New Work Order" action is allowed for the user,
     * false otherwise.
     */
    public boolean isCWOActionAllowedAtClassificationLevel() {
        return isActionAllowedForClassification(State.ClassificationAction.CREATE_DOMAIN_ITEM) ||
                isActionAllowedForClassification(State.ClassificationAction.CREATE_WORK_ORDER);
    }

    /**
     * Check if CWO creation action is allowed for the user at work order type level.
     *
     * @param woTypeId user selected work order type ID
     * @return true if "Create Domain Item"/"Create New Work Order" action is allowed for the
     * user, false otherwise.
     */
    public boolean isCWOActionAllowedAtWorkOrderTypeLevel(Long woTypeId) {
        return isActionAllowedForWoType(State.ClassificationAction.CREATE_DOMAIN_ITEM, woTypeId) ||
                isActionAllowedForWoType(State.ClassificationAction.CREATE_WORK_ORDER, woTypeId);
    }

    /**
     * Check if specific action is allowed for the user at classification level.
     *
     * @param action user action
     * @return true if action is allowed for the user, false otherwise.
     */
    public boolean isActionAllowedForClassification(State.ClassificationAction action) {
        boolean isActionAvailable = false;
        // TWO, the backward-compatible ids and the three Cityworks codes always pass, with no
        // lookup of role-based actions.
        if (getShortCode().equalsIgnoreCase(ShortCodes.TWO.getShortCode()) ||
                getId() == BACKWARD_COMPATIBLE_DIC_ID ||
                getId() == BACKWARD_COMPATIBLE_CHILD_DIC_ID ||
                getShortCode().equalsIgnoreCase(
                        ShortCodes.CWI.getShortCode()) ||
                getShortCode().equalsIgnoreCase(
                        ShortCodes.CWW.getShortCode()) ||
                getShortCode().equalsIgnoreCase(ShortCodes.CWSR.getShortCode())) {
            isActionAvailable = true;
        } else {
            long classificationId = getId();
            List<DomainItemClassificationAction> availableActions
                    = ConfigData.classificationDefaultActionsForUserRole.get(classificationId);
            for (DomainItemClassificationAction classificationAction : availableActions) {
                if (classificationAction.getActionType().equalsIgnoreCase(action.getValue())) {
                    isActionAvailable = true;
                    break;
                }
            }
        }
        return isActionAvailable;
    }

    /**
     * Check if specific action is allowed for the user at work order type level.
     *
     * @param action user action
     * @return true if action is allowed for the user, false otherwise.
     */
    public boolean isActionAllowedForWoType(State.ClassificationAction action, Long woTypeId) {
        boolean isActionAvailable = false;
        final ArrayList<ActionData> woTypeActionsList = new ArrayList<>();
        // With no type given, the actions of every work order type tied to this classification in
        // the current module are pooled, so one matching type is enough.
        if (woTypeId == null) {
            List<Long> workOrderTypeIds = DomainItem.getWorkOrderTypeIdsForModule(
                    State.getInstance().getCurrentModuleId(), id);
            for (Long domainItemTypeId : workOrderTypeIds) {
                woTypeActionsList.addAll(ConfigData.woTypeDefaultActionsForUserRole.get(domainItemTypeId));
            }
        } else {
            woTypeActionsList.addAll(ConfigData.woTypeDefaultActionsForUserRole.get(woTypeId));
        }
        for (ActionData woTypeAction : woTypeActionsList) {
            // Case-insensitive match of the stored action type against the requested action value,
            // stopping at the first hit.
            if (woTypeAction.getActionType().equalsIgnoreCase(action.getValue())) {
                isActionAvailable = true;
                break;
            }
        }
        return isActionAvailable;
    }
    /**
     * Returns the plural alias when set, otherwise the singular alias, which is null for shallow
     * rows.
     */
    public String getClassificationAliasName() {
        //Plural Alias name is optional, and in that case alias can be shown
        return getPluralAlias() == null ? getAlias() : getPluralAlias();
    }
}
