/*
 * Holds the definition of one form attribute, persisted in a config table keyed by form definition
 * and id and mapped to and from JSON with Jackson. Rows are read through TABLE, which flags each
 * instance as coming from the database. After a form's attributes are loaded into a map, deepLoad
 * attaches children to their parents. It also uses getDependencies and initDomainAndRelationships
 * to build each attribute's selectable values and the parent-value filters for dependent fields,
 * rewriting the type to CODED_VALUE when values exist. getSpinnerItems turns those values into
 * spinner entries. The nested Config is parsed lazily from stored JSON text, and
 * SerializedAttributeDefinition lets an attribute read from the database cross a serialisation
 * stream as just its two keys.
 */
package com.welvavex.unity.model.forms;

import android.database.Cursor;

import android.util.Log;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.code.regexp.Pattern;
import com.welvavex.common.Platform;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.InspectionAllAttributes;
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldSpinnerItem;
import com.welvavex.unity.forms.CustomFieldValueInfo;
import com.welvavex.unity.forms.attributetype.BaseAbstractType;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.unity.json.config.RelationshipJson;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapService;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

/**
 * The key pairs form definition with id, so the same id may appear under different forms, and
 * SQLite's ON CONFLICT REPLACE makes re-inserting an existing pair overwrite the stored row
 * instead of failing.
 */
@Table(key = "PRIMARY KEY (formDefinition, id) ON CONFLICT REPLACE")
public class AttributeDefinition extends AbstractModel implements Serializable, Comparable<AttributeDefinition>, IJsonObject {
    private static final long serialVersionUID = -1;


    /**
     * Shared table accessor whose default ordering is sortOrder ascending. The overridden getItem
     * marks every row built from a cursor as fromDatabase, which is what lets
     * SerializedAttributeDefinition store only the keys for such instances and reload them later.
     */
    public static final GenericConfigTable<AttributeDefinition> TABLE = new GenericConfigTable<AttributeDefinition>(AttributeDefinition.class, "sortOrder ASC") {
        @Override
        public AttributeDefinition getItem(Cursor cursor) {
            AttributeDefinition attributeDefinition = super.getItem(cursor);
            attributeDefinition.setFromDatabase(true);
            return attributeDefinition;
        }
    };

    /**
     * Prefix returned by getColumnName when the real column name is empty; the id is appended, so
     * an attribute with id 42 and no column name reports "ANDROID_DUMMY_PLACEHOLDER42".
     */
    public static final String EMPTY_DISPLAY_NAME_PLACEHOLDER = "ANDROID_DUMMY_PLACEHOLDER";

    public static final String SIGNATURE_PREFIX = "sig_";

    public static final String IMAGE_PREFIX = "IMG_";
    public static final String VIDEO_PREFIX = "VID_";
    public static final String OTHER_PREFIX = "DOC_";

    public static final int SPINNER_BUTTON_THRESHOLD = 4;

    /* Persistent properties */
    @Column(type = SqliteType.INTEGER, nullable = false, name = "formdefinition")
    private long formDefinitionId;
    @Column(type = SqliteType.TEXT, nullable = false)
    private String columnName;
    @Column(type = SqliteType.INTEGER)
    private boolean mandatory;
    @Column(type = SqliteType.INTEGER, nullable = false)
    private int length;
    @Column(type = SqliteType.TEXT)
    private String aliasName;
    @Column(type = SqliteType.TEXT, nullable = false)
    private String type;
    @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean editable;
    /**
     * When true, this overrides the stored flags so that isEditable and isEditableInEditMode both
     * return false.
     */
    @JsonProperty("serverControlled")
    @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean serverControlled;
   @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean editableInEditMode;
    @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean visibility;
    @Column(type = SqliteType.INTEGER, nullable = false)
    private int sortOrder;
    @Column(type = SqliteType.TEXT)
    private String defaultValue;
    @Column(type = SqliteType.TEXT)
    private String referenceDataTable;
    @Column(type = SqliteType.TEXT)
    private String dependentChanged;
    /**
     * The same text is read two ways: getParseValueRegexPattern compiles it as a regular
     * expression, while shouldDisplayCode parses it as a JSON object looking for a CodeType entry.
     */
    @Column(type = SqliteType.TEXT)
    private String parseValueRegex;
    @Column(type = SqliteType.INTEGER, nullable = false)
    private boolean cloneable;
    @Column(type = SqliteType.FLOAT)
    private double weighting;
    @Column(type = SqliteType.INTEGER)
    private Long attributeDisplayGroup;
    /**
     * Not a table column. It starts as an empty list so validate can iterate it without a null
     * check; setRelationships replaces it with a fixed-size list view of the given array.
     */
    private List<RelationshipJson> relationships = new ArrayList<>();
    @Column(type = SqliteType.INTEGER)
    private MapService mapService;
    @Column(type = SqliteType.INTEGER)
    private boolean allowMultiSelect;

    /**
     * Filled only by deepLoad, which creates the list when the first child is attached; it stays
     * null for attributes without children.
     */
    private List<AttributeDefinition> children;

    /**
     * Persisted as an integer column. deepLoad replaces whatever instance is set here with the
     * instance held in the loaded map for the same id, so parent and children point at the same
     * objects.
     */
    @Column(type = SqliteType.INTEGER)
    private AttributeDefinition parent;

    /**
     * Defaults to true and is cleared by validate when the type string maps to FieldType.Unknown.
     * Every finder below filters on supported = 1, so such rows are stored but never returned.
     */
    @JsonIgnore
    @Column(type = SqliteType.INTEGER)
    private boolean supported = true;

    /* Transient properties */

    @JsonIgnore
    private Map<Serializable, CustomFieldValueInfo> customFieldValueInfos;
    @JsonIgnore
    private Map<String, Map<Serializable, Set<RelationshipData>>> filteredFieldValues;
    /**
     * Compiled form of parseValueRegex, built on first use by getParseValueRegexPattern and not
     * written to the serialisation stream.
     */
    private transient Pattern parseValueRegexPattern;

    @JsonIgnore
    private String originalType;

    @Column(type = SqliteType.TEXT)
    private String config;

    @JsonIgnore
    private Config parsedConfig = null;


    @JsonIgnore
    private boolean fromDatabase;

    public AttributeDefinition() {

    }


    /**
     * Sets originalType to the same value as type. Parent, children, config and the value maps
     * stay unset, and fromDatabase stays false, so an instance built here is serialised in full by
     * SerializedAttributeDefinition.
     */
    public AttributeDefinition(long id,
                                  long formDefinitionId,
                                  String description,
                                  String columnName,
                                  boolean mandatory,
                                  int length,
                                  String aliasName,
                                  String type,
                                  boolean editable,
                                  boolean editableInEditMode,
                                  boolean serverControlled,
                                  boolean visibility, int sortOrder, String defaultValue, String referenceDataTable, String dependentChanged,
                                  String parseValueRegex,
                                  boolean cloneable,
                                  double weighting,
                                  Long attributeDisplayGroup,
                                  MapService mapService,
                                  boolean allowMultiSelect) {
        super();
        this.id = id;
        this.formDefinitionId = formDefinitionId;
        this.description = description;
        this.columnName = columnName;
        this.mandatory = mandatory;
        this.length = length;
        this.aliasName = aliasName;
        this.type = type;
        this.originalType = type;
        this.editable = editable;
        this.editableInEditMode = editableInEditMode;
        this.serverControlled = serverControlled;
        this.visibility = visibility;
        this.sortOrder = sortOrder;
         this.defaultValue = defaultValue;
        this.referenceDataTable = referenceDataTable;
        this.dependentChanged = dependentChanged;
        this.parseValueRegex = parseValueRegex;
        this.cloneable = cloneable;
        this.weighting = weighting;
        this.attributeDisplayGroup = attributeDisplayGroup;
        this.mapService = mapService;
        this.allowMultiSelect = allowMultiSelect;
    }

    /**
     * Adds formDefinitionId to the base class equality, matching the table key, so attributes with
     * equal ids from different forms are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AttributeDefinition that = (AttributeDefinition) o;
        return formDefinitionId == that.formDefinitionId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit id into an int by xoring its high and low halves, the same mixing
        // Long.hashCode uses, so equal objects keep equal hashes.
        result = 31 * result + (int) (formDefinitionId ^ (formDefinitionId >>> 32));
        return result;
    }

    /**
     * Orders attributes by their sort order. Equal attributes compare as 0 and a null
     * attribute is ordered before any attribute.
     *
     * @param other the attribute to be compared.
     * @return a negative integer, zero, or a positive integer as this attribute
     * is ordered before, equal to, or after the specified attribute.
     */
    @Override
    public int compareTo(AttributeDefinition other) {
        if (other == null) {
            return 1;
        }

        if (this.equals(other)) {
            return 0;
        }

        // Plain subtraction of sort orders, e.g. 3 against 7 gives -4, so this one sorts first;
        // unequal attributes with the same sort order compare as 0.
        return this.sortOrder - other.sortOrder;
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(id, this.columnName);
    }

    public boolean isAllowMultiSelect() {
        return allowMultiSelect;
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }

    public void setFormDefinitionId(long formDefinitionId) {
        this.formDefinitionId = formDefinitionId;
    }

    public String getColumnName() {
        // Never returns an empty or null name; other methods in this class read the raw columnName
        // field directly and so still see the unmodified value.
        return !TextUtils.isEmpty(columnName) ? columnName : (EMPTY_DISPLAY_NAME_PLACEHOLDER + id);
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @JsonIgnore
    public boolean isOldChildRelationshipModel() {
        // Recognises attributes whose column name begins with the fixed marker text; a null name
        // counts as not matching.
        return this.columnName != null && columnName.startsWith("_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS");
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * Use {@link #getFieldType()} in preference.
     */
    @JsonIgnore
    public String getType() {
        return type;
    }

    /**
     * Jackson reads "type" through this setter. Only the first call records originalType; later
     * calls, such as the CODED_VALUE rewrite in initDomainAndRelationships, change type alone.
     */
    @JsonSetter("type")
    public void setType(String type) {
        this.type = type;
        if (this.originalType == null) {
            this.originalType = type;
        }
    }


    public boolean isServerControlled() {
        return serverControlled;
    }

    public void setServerControlled(boolean serverControlled) {
        this.serverControlled = serverControlled;
    }

    @JsonIgnore
    public FieldType getFieldType() {
        // Converts the current type string, which after deepLoad may be CODED_VALUE rather than
        // the original type; validate treats a result of Unknown as unsupported.
        return FieldType.fromString(type);
    }

    @JsonIgnore
    public BaseAbstractType getBaseAbstractType() {
        return getFieldType().getType().getBaseAbstractType();
    }


    /**
     * Serialises the original type under "type", so a rewrite to CODED_VALUE made while loading
     * never leaves the device in JSON.
     */
    @JsonGetter("type")
    public String getOriginalType() {
        return originalType;
    }

    public boolean isEditable() {
        // Work order type fields and server-controlled fields are read-only whatever the stored
        // editable flag says; a null column name skips both checks and returns the stored flag.
        if (this.columnName != null && (this.columnName.equals(DomainItem.Property.workOrderType.name) || this.serverControlled)) {
            return false;
        }
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditableInEditMode() {
        if (this.serverControlled) {
            return false;
        }
        return editableInEditMode;
    }

    public void setEditableInEditMode(boolean editableInEditMode) {
        this.editableInEditMode = editableInEditMode;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValueFiltered() {
        // Position metadata and asset fields never expose a default value; every other type
        // returns the stored default unchanged.
        if (getType().equals(FieldType.FieldTypePositionMetaData.toString()) || getType().equals(FieldType.FieldTypeAssets.toString())) {
            return null;
        }
        return getDefaultValue();
    }


    public String getReferenceDataTable() {
        return referenceDataTable;
    }

    public void setReferenceDataTable(String referenceDataTable) {
        this.referenceDataTable = referenceDataTable;
    }

    public String getDependentChanged() {
        return dependentChanged;
    }

    public void setDependentChanged(String dependentChanged) {
        this.dependentChanged = dependentChanged;
    }

    public String getParseValueRegex() {
        return parseValueRegex;
    }

    public void setParseValueRegex(String parseValueRegex) {
        this.parseValueRegex = parseValueRegex;
    }

    public boolean isCloneable() {
        return cloneable;
    }

    public void setCloneable(boolean cloneable) {
        this.cloneable = cloneable;
    }

    public double getWeighting() {
        return weighting;
    }

    public void setWeighting(double weighting) {
        this.weighting = weighting;
    }

    public Long getAttributeDisplayGroup() {
        return attributeDisplayGroup;
    }

    public void setAttributeDisplayGroup(Long attributeDisplayGroup) {
        this.attributeDisplayGroup = attributeDisplayGroup;
    }

    public List<RelationshipJson> getRelationships() {
        return relationships;
    }

    public void setRelationships(RelationshipJson[] relationships) {
        // Arrays.asList returns a fixed-size view backed by the array, so later attempts to add to
        // or remove from this list throw UnsupportedOperationException.
        this.relationships = Arrays.asList(relationships);
    }

    public MapService getMapService() {
        return mapService;
    }

    public void setMapService(MapService mapService) {
        this.mapService = mapService;
    }

    public Map<Serializable, CustomFieldValueInfo> getCustomFieldValueInfos() {
        return customFieldValueInfos;
    }

    public void setCustomFieldValueInfos(Map<Serializable, CustomFieldValueInfo> customFieldValueInfos) {
        this.customFieldValueInfos = customFieldValueInfos;
    }

    public Map<String, Map<Serializable, Set<RelationshipData>>> getFilteredFieldValues() {
        return filteredFieldValues;
    }

    public void setFilteredFieldValues(Map<String, Map<Serializable, Set<RelationshipData>>> filteredFieldValues) {
        this.filteredFieldValues = filteredFieldValues;
    }

    public void setParseValueRegexPattern(Pattern parseValueRegexPattern) {
        this.parseValueRegexPattern = parseValueRegexPattern;
    }

    /**
     * Compiles lazily and caches the result. The text is first passed through
     * StringUtils.removeUnderscores, with a debug line logged when the length changes. A syntax
     * error is logged and leaves the cache null, so every later call tries to compile again and
     * returns null.
     */
    public Pattern getParseValueRegexPattern() {
        if( parseValueRegexPattern==null && this.parseValueRegex!=null && !this.parseValueRegex.equals("") ) {
            String validRegex = StringUtils.removeUnderscores(this.parseValueRegex);
            if( validRegex.length() != this.parseValueRegex.length() ) {
                if( LogUtils.isLoggable(Log.DEBUG) ) {
                    LogUtils.d("Changed regex pattern from '" + this.parseValueRegex + "' to '" + validRegex + "'");
                }
            }
            try {

                parseValueRegexPattern = Pattern.compile(validRegex);
            } catch (PatternSyntaxException e) {
                LogUtils.e("Invalid regular expression for field " + this + ". Expression is '" + validRegex + "'", e);
            }
        }
        return parseValueRegexPattern;
    }

    /**
     * Use <code>getSpinnerItems</code> to get a list of items to display. This method is useful for
     * quickly and directly retrieving the CustomFieldValueInfo, but it can't display the currently
     * selected value if it is no longer active.
     *
     * @param key
     *
     * @return CustomFieldValueInfo for key, null otherwise.
     */
    public CustomFieldValueInfo getDisplayValue(Serializable key) {
        // Before values are built by deepLoad, this returns null for every key.
        if (this.customFieldValueInfos == null) {
            return null;
        }

        return this.customFieldValueInfos.get(key);
    }

    public List<CustomFieldSpinnerItem> getSpinnerItems(boolean showEmptyItem, String trueDisplay,
        String falseDisplay, Serializable currentSelectedValue) {
        // A null filter set means no relationship filtering is applied.
        return getSpinnerItems(showEmptyItem, null, trueDisplay, falseDisplay, currentSelectedValue);
    }

    /**
     * Matches on the string form of the value, so a Long key 5 matches a relationship whose child
     * value is "5". Returns the first match in set iteration order, or null when either argument
     * is null or nothing matches.
     */
    public static RelationshipData containsValue(Set<RelationshipData> filteredValues, Serializable value) {
        RelationshipData result = null;
        if( value!=null && filteredValues!=null ) {
            for (RelationshipData rd : filteredValues) {
                // Checking for ChildValue because it could be null
                if (rd.getChildValue() != null && rd.getChildValue().equals(value.toString())) {
                    result = rd;
                    break;
                }
            }
        }
        return result;
    }

    public List<CustomFieldSpinnerItem> getSpinnerItems(boolean showEmptyItem, Set<RelationshipData> filteredValues,
                                                        String trueDisplay, String falseDisplay,
                                                        Serializable currentSelectedValue) {
        // Uses the no-argument isMultiSelect, which treats most child attributes as multi-select.
        return getSpinnerItems(showEmptyItem, filteredValues, trueDisplay, falseDisplay, currentSelectedValue, isMultiSelect());
    }

    /**
     * Retrieves a list of <code>CustomFieldSpinnerItem</code> instances to display, keeping the
     * currently selected value even if it is no longer active. The empty item ('please select')
     * is added at the first position when requested.
     *
     * @param showEmptyItem         true indicates the 'Please select' item is to be displayed.
     * @param filteredValues        the relationship values the items are restricted to, or null for no filter.
     * @param trueDisplay           the string to be used for 'true' value of a boolean attribute.
     * @param falseDisplay          the string to be used for 'false' value of a boolean attribute.
     * @param currentSelectedValue  the currently selected value to be used to detect and display
     *                              the currently stored value.
     * @param isMultiSelect         indicates if this field allows multiple selection.
     */
    public List<CustomFieldSpinnerItem> getSpinnerItems(boolean showEmptyItem,
                                                        Set<RelationshipData> filteredValues,
                                                        String trueDisplay,
                                                        String falseDisplay,
                                                        Serializable currentSelectedValue,
                                                        boolean isMultiSelect) {
        final Map<Serializable, CustomFieldValueInfo> customFieldValueInfoMap;
        // Boolean fields with no configured values get a two-entry map keyed by false and true,
        // using the caller's display strings, so a spinner can still be built.
        if (FieldType.FieldTypeBoolean == this.getFieldType()) {
                    // if the application contains a different mapping, use it, otherwise create a dummy table
                    // of Yes/No values for internal use only
                    if(customFieldValueInfos != null && !customFieldValueInfos.isEmpty()) {
                        customFieldValueInfoMap = customFieldValueInfos;
                    } else {
                        customFieldValueInfoMap = new HashMap<>();
                        customFieldValueInfoMap.put(false, new CustomFieldValueInfo(
                                new DomainValue("dummy_boolean_domain", false, falseDisplay)));
                        customFieldValueInfoMap.put(true, new CustomFieldValueInfo(
                                new DomainValue("dummy_boolean_domain", true, trueDisplay)));
                    }
        } else {
            customFieldValueInfoMap = customFieldValueInfos;
        }


        ArrayList<CustomFieldSpinnerItem> items = new ArrayList<>();

        // With no value map at all the list stays empty, apart from the optional empty item; the
        // user branch below also needs a non-null map, although it does not read from it.
        if(customFieldValueInfoMap != null) {
            // Organisational unit fields ignore the value map and list the units found for the
            // current user. An inactive unit is still listed whenever any value is currently
            // selected, not only when that unit is the selection.
            if (columnName.equals(DomainItem.Property.organisationalUnit.name())) {

                LogUtils.d("Filtering 'organisationalUnit' list to present values for user account with id: " + State.getInstance().getCurrentUserId());

                LinkedHashSet<OrganisationalUnit> organisationalUnitSet =
                        OrganisationalUnit.findAllByUserId(false, State.getInstance().getCurrentUserId());
                for (OrganisationalUnit organisationalUnitunitData : organisationalUnitSet) {
                    DomainValue domainValue = new DomainValue("organisational_unit", organisationalUnitunitData.getId(), organisationalUnitunitData.getDescription());
                    if (domainValue.isActive()) {
                        CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue);
                        items.add(new CustomFieldSpinnerItem(organisationalUnitunitData.getId(), customFieldValueInfo));
                    } else {
                        if ((currentSelectedValue != null)) {
                            CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue);
                            items.add(new CustomFieldSpinnerItem(organisationalUnitunitData.getId(), customFieldValueInfo));
                        }
                    }
                }
            } else if ((FieldType.fromString(getOriginalType()) != FieldType.FieldTypeUser) && !columnName.equals("assignedTo")) {
                for (Serializable key : customFieldValueInfoMap.keySet()) {
                    RelationshipData rd=containsValue(filteredValues,key);
                    if (rd!=null || filteredValues==null || key==null) {
                        // Only a matching relationship can mark an item as default, so unfiltered
                        // items are never defaults.
                        boolean isDefault = (rd==null) ? false : rd.isDefaultValue();
                        CustomFieldValueInfo customFieldValueInfo = customFieldValueInfoMap.get(key);

                        // The stored selection is always listed, even if its domain value is now
                        // inactive or missing, so an existing record still shows its value.
                        if ((currentSelectedValue != null) && currentSelectedValue.equals(key)) {
                            // Display currently selected but now inactive option
                            if (shouldDisplayCode()) {
                                items.add(new CustomFieldSpinnerItem(key, customFieldValueInfo, isDefault, true));
                            } else {
                                items.add(new CustomFieldSpinnerItem(key, customFieldValueInfo, isDefault));
                            }
                        } else if( customFieldValueInfo!=null && customFieldValueInfo.getDomainValue()!=null && customFieldValueInfo.getDomainValue().isActive() ) {
                            if (shouldDisplayCode()) {
                                items.add(new CustomFieldSpinnerItem(key, customFieldValueInfo, isDefault, true));
                            } else {
                                items.add(new CustomFieldSpinnerItem(key, customFieldValueInfo, isDefault));
                            }
                        }

                    }
                }
            } else {
                // we use the reference data table 'UserData' to populate the spinner
                LinkedHashSet<UserData> userDataSet = UserData.findAllByApplication(false,
                        State.getInstance().getCurrentModuleId());
                // User fields list users of the current module who are technicians or RTU managers
                // and pass the filter; inactive users appear only while some value is selected.
                for (UserData userData : userDataSet) {
                    RelationshipData rd=containsValue(filteredValues,userData.getId());
                    if( (userData.isTechnician() || userData.isRTUManager()) && (rd!=null || filteredValues==null) ) {
                        boolean isDefault = (rd==null) ? false : rd.isDefaultValue();
                        DomainValue domainValue = new DomainValue(userData.getUsername(), userData.getId(), userData.getDisplayName());
                        if (domainValue.isActive()) {
                            CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue);
                            items.add(new CustomFieldSpinnerItem(userData.getId(), customFieldValueInfo, isDefault));
                        } else {
                            if (((currentSelectedValue != null))) {
                                CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue);
                                items.add(new CustomFieldSpinnerItem(userData.getId(), customFieldValueInfo, isDefault));
                            }
                        }
                    }
                }
            }
        }
        // No empty item for multi-select fields, nor for a work order type with a single option
        showEmptyItem = showEmptyItem && !isMultiSelect && ((items.size() > 1) || (!"workOrderType".equals(columnName)));

        // the empty item is inserted at the first position
        if( showEmptyItem ) {
            // The empty item has a null key and the localised "please select" text, and it is
            // inserted at index 0 only when its domain value reports itself active.
            CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(new DomainValue(null,null,Platform.getInstance().getString(R.string.please_select)),this.filteredFieldValues);
            if( customFieldValueInfo.getDomainValue()!=null && customFieldValueInfo.getDomainValue().isActive() ) {
                items.add(0, new CustomFieldSpinnerItem(null, customFieldValueInfo));
            }
        } else if (LogUtils.isLoggable(Log.VERBOSE)) {
            LogUtils.v("Do not add spinner empty item for '" + columnName + "'");
        }

        return items;
    }

    public JsonDataType getJsonDataType() {
        return JsonDataType.ATTRIBUTE_DEFINITION;
    }

    /**
     * This method will take a sanity check of object so that the object can be persisted safely.
     */
    @Override
    public void validate() throws DataValidationException {

        // Relationship validation runs first, so an exception from a relationship is thrown before
        // this attribute's own checks.
        for (RelationshipJson relationship : relationships) {
            relationship.validate();
        }

        List<String> missingFields = new ArrayList<>();

        // Isolate network fields cannot work without a map service, so its absence is reported as
        // a missing field.
        if (FieldType.FieldTypeIsolateNetwork.toString().equals(this.type) && this.mapService == null) {
            missingFields.add("mapService");
        }

        if (TextUtils.isEmpty(type)) {
            missingFields.add("type");
        }

        // type will either be a native valid type or unknown.
        if (FieldType.fromString(type) == FieldType.Unknown) {
            supported = false;
        }

        // All missing fields are gathered first, so one exception reports every problem, e.g. both
        // "type" and "mapService".
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    /**
     * Returns the attribute's own flag for top-level attributes and for children of a Cityworks
     * costs or tasks parent; any other child, including one whose parent has no config, is treated
     * as multi-select.
     */
    public boolean isMultiSelect() {

        if (this.getParent() != null) {
            Config parentFieldConfig = this.getParent().getConfigObject();
            if (parentFieldConfig != null && (parentFieldConfig.isCityworksCostsParentAttribute() || parentFieldConfig.isCityworksTasksParentAttribute())) {
                return this.allowMultiSelect;
            }
        }

        // child attributes are always multi-select
        return this.getParent() != null || allowMultiSelect;
    }

    /**
     * Outside creation, or for top-level attributes, only the stored flag counts. When creating a
     * child, a parent without config means multi-select, a costs or tasks parent defers to this
     * attribute's flag, and otherwise the parent's overrideChildMultiSelectValue decides, which
     * defaults to true.
     */
    public boolean isMultiSelect(boolean create) {
        if (create && this.getParent() != null) {
            Config parentFieldConfig = this.getParent().getConfigObject();
            if (parentFieldConfig == null) {
                return true;
            }

            // Child of Cityworks Costs or Tasks Parent Attribute
            if (parentFieldConfig.isCityworksCostsParentAttribute() || parentFieldConfig.isCityworksTasksParentAttribute()) {
                return allowMultiSelect;
            }
            return parentFieldConfig.isOverrideChildMultiSelectValue();
        }
        return allowMultiSelect;
    }

    public static List<AttributeDefinition> findByAttributeDisplayGroup(boolean temporary,
        long attributeDisplayGroup) {
        // As with the other finders, only supported and active rows are returned.
        String where = "attributedisplaygroup = ? AND supported = 1 AND active = 1";
        String[] selectionArgs = {String.valueOf(attributeDisplayGroup)};
        return TABLE.query(new ArrayList<AttributeDefinition>(), temporary, where, selectionArgs);
    }

    /**
     * Two updates run in order. The first hides children linked through the relationship table to
     * an inactive parent. The second deactivates attributes whose parent column points at an
     * inactive attribute. The value returned is whatever TABLE.rawQuery yields for the second
     * statement.
     */
    public static List<AttributeDefinition> updateChildAttributesForInactiveParent(boolean temporary) {
        String sqlHideChildAttributesOfInactiveParent =
                "UPDATE attributedefinition SET visibility = 0\n" +
                        "WHERE id IN (\n" +
                        "  SELECT child_attributedefinition_id\n" +
                        "  FROM relationship\n" +
                        "  WHERE parent_attributedefinition_id IN (\n" +
                        "    SELECT id FROM attributedefinition pa WHERE active = 0\n" +
                        "  )\n" +
                        ")";

        TABLE.rawQuery(new ArrayList<AttributeDefinition>(), temporary, sqlHideChildAttributesOfInactiveParent, null);

        String sql =
            "UPDATE attributedefinition SET active = 0\n" +
                "WHERE EXISTS (\n" +
                "  SELECT 1 FROM attributedefinition child\n" +
                "  INNER JOIN attributedefinition parent\n" +
                "    ON child.parent = parent.id\n" +
                "  WHERE parent.active = 0\n" +
                "    AND child.id = attributedefinition.id)";

        return TABLE.rawQuery(new ArrayList<AttributeDefinition>(), temporary, sql, null);
    }

    /**
     * Turns every attribute of the given type in one form on or off at once. The type column is
     * compared with the enum constant's name, and the non-temporary store is always used.
     */
    public static void updateActive(long formDefinitionId, FieldType fieldType, boolean active) {
        String sql = "UPDATE attributedefinition SET active = ? WHERE formDefinition = ? AND type = ?";
        String strActive = active ? "1" : "0";

        TABLE.rawQuery(new ArrayList<AttributeDefinition>(), false,
            sql, new String[]{strActive, String.valueOf(formDefinitionId), fieldType.name()});
    }

    /**
     * Note this returns only active and supported field by default
     */
    public static List<AttributeDefinition> findByFormDefinitionId(boolean temporary, long formDefinitionId) {
        String where = "formdefinition = ? AND supported = 1 AND active = 1";
        String[] selectionArgs = {String.valueOf(formDefinitionId)};
        return TABLE.query(temporary, where, selectionArgs);
    }

    public static AttributeDefinition findByColumnNameAndFormDefinitionId(boolean temporary, String columnName, long formDefinitionId) {
        String where = "columnName = ? AND formdefinition = ? AND supported = 1 AND active = 1";
        String[] selectionArgs = {columnName, String.valueOf(formDefinitionId)};
        return TABLE.querySingleItem(temporary, where, selectionArgs);
    }

    public static List<AttributeDefinition> findByFormDefinitionIds(boolean temporary, List<Long> formDefinitionIds) {
        // The IN clause gets one placeholder per id, filled from the same list, so the two must
        // stay built from the same collection.
        String where = "formdefinition IN (" + DbUtils.getWhereTokens(formDefinitionIds.size()) + ") AND supported = 1 AND active = 1";
        String[] selectionArgs = DbUtils.getSelectionArgs(formDefinitionIds);
        return TABLE.query(temporary, where, selectionArgs);
    }

    public static Map<Long, AttributeDefinition> findMapByFormDefinitionId(boolean temporary, long formDefinitionId) {
        String where = "formdefinition = ? AND supported = 1 AND active = 1";
        String[] selectionArgs = {String.valueOf(formDefinitionId)};
        // The LinkedHashMap keeps the rows in the order the query returns them; this id-keyed map
        // is the shape deepLoad and getDependencies expect.
        return TABLE.query(new LinkedHashMap<Long, AttributeDefinition>(), temporary, where, selectionArgs, new KeyGen<Long, AttributeDefinition>() {

            @Override
            public Long getKey(AttributeDefinition object) {
                return object.getId();
            }
        });
    }

    public static Map<String, AttributeDefinition> findStringMapByFormDefinitionId(boolean temporary, long formDefinitionId) {
        String where = "formdefinition = ? AND supported = 1 AND active = 1";
        String[] selectionArgs = {String.valueOf(formDefinitionId)};
        // Keys come from getColumnName, so attributes without a column name are keyed by the
        // placeholder plus their id.
        return TABLE.query(new LinkedHashMap<String, AttributeDefinition>(), temporary, where, selectionArgs, new KeyGen<String, AttributeDefinition>() {

            @Override
            public String getKey(AttributeDefinition object) {
                return object.getColumnName();
            }
        });
    }

    public static AttributeDefinition findById(boolean temporary, long formDefinitionId, long attributeDefinitionId) {
        // Needs both keys, because an id is unique only within its form definition.
        String where = "id = ? AND supported = 1 AND formDefinition = ? AND active = 1";
        String[] selectionArgs = {String.valueOf(attributeDefinitionId), String.valueOf(formDefinitionId)};
        return TABLE.querySingleItem(temporary, where, selectionArgs);
    }


     /**
      * Matches the raw column name against the names of enum constants for child inspections, work
      * orders and service requests.
      */
     public boolean isCityworksRelatedChildAttribute(){
        return (this.columnName.equals(InspectionAllAttributes.cw_inspections.name())
         || this.columnName.equals(InspectionAllAttributes.cw_workorders.name())
         || this.columnName.equals((WorkorderAllAttributes.cw_servicerequests.name())));
    }

    public boolean isCityworksRelatedServiceRequestChildAttribute(){
        return (this.columnName.equals((WorkorderAllAttributes.cw_servicerequests.name())));
    }

    public boolean isCityworksWorkOrderAssetAttribute(){
        return (this.columnName.equals((WorkorderAllAttributes.assetToInspect.name())));
    }

    public AttributeDefinition getParent(){
        return this.parent;
    }

    public void setParent(AttributeDefinition field){
        this.parent = field;
    }

    public List<AttributeDefinition> getChildren(){
        return children;
    }

    public void setChildren(List<AttributeDefinition> children){
        this.children = children;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    /**
     * Must run once on the full set of a form's loaded attributes: every parent has to be present
     * in the map. Running it again on the same map would append each child to its parent a second
     * time. Dependencies are computed once for the whole map before the loop so that each
     * attribute's filters can see every child field.
     */
    public static void deepLoad(Map<Long, AttributeDefinition> attributeDefinitions) {
        if(attributeDefinitions == null || attributeDefinitions.isEmpty()) return;

        Map<String, Map<String, Map<Serializable, Set<RelationshipData>>>> fieldNameToDependentFieldNameToDependencies = getDependencies(attributeDefinitions);

        for (Map.Entry<Long, AttributeDefinition> entry : attributeDefinitions.entrySet()) {
            AttributeDefinition attributeDefinition = entry.getValue();
            if(attributeDefinition.getParent() != null){
                AttributeDefinition shallowParent = attributeDefinition.getParent();
                AttributeDefinition parent = attributeDefinitions.get(shallowParent.getId());
                List<AttributeDefinition> parentChildren = parent.getChildren();
                if(parentChildren == null){
                    parentChildren = new ArrayList<AttributeDefinition>();
                    parent.setChildren(parentChildren);
                }
                parentChildren.add(attributeDefinition);
                // Points the child at the parent instance from the map, so navigation through
                // parent and children stays within one set of objects.
                attributeDefinition.setParent(parent);
            }
            initDomainAndRelationships(attributeDefinition, fieldNameToDependentFieldNameToDependencies);
        }
    }

    /**
     * Builds the value map for one attribute and stores it together with its dependency filters.
     * Fields of user type read from the "user_account" table. A non-empty map turns the type into
     * CODED_VALUE while originalType keeps the real type. If the map stays empty and the field
     * type is null, nothing is changed on the attribute.
     */
    private static void initDomainAndRelationships(AttributeDefinition attributeDefinition, Map<String, Map<String, Map<Serializable, Set<RelationshipData>>>> allDependencies) {
        Map<Serializable, CustomFieldValueInfo> customFieldValueInfoMap = new LinkedHashMap<>();

        Map<String, Map<Serializable, Set<RelationshipData>>> fieldDependencies
                = allDependencies.get(attributeDefinition.getColumnName());

        FieldType fieldType = attributeDefinition.getFieldType();

        final String referenceDataTable
                = fieldType == FieldType.FieldTypeUser ? "user_account" : attributeDefinition.getReferenceDataTable();

        if (!TextUtils.isEmpty(referenceDataTable)) {
            // Domain values with a null id are skipped with a warning, since the id becomes the
            // map key and the value later stored for the field.
            Collection<DomainValue> baseDomainValues = ConfigData.domainValues.get(referenceDataTable).values();
            if ((FieldType.fromString(attributeDefinition.getOriginalType()) != FieldType.FieldTypeUser) && !attributeDefinition.getColumnName().equals("assignedTo")) {
                for (DomainValue domainValue : baseDomainValues) {
                    Serializable id = domainValue.getId();
                    if( id != null ) {
                        CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue, fieldDependencies);
                        customFieldValueInfoMap.put(id, customFieldValueInfo);
                    } else {
                        LogUtils.w("Ignoring null key for field '" + attributeDefinition + "'");
                    }
                }

            } else {
                // use  the reference data table 'UserData' for populating the spinner
                Config config = attributeDefinition.getConfigObject();
                long currentUserId = State.getInstance().getCurrentUserId();
                long currentModuleId = State.getInstance().getCurrentModuleId();
                LinkedHashSet<UserData> userDataSet = config != null && config.isFilterByApplication() ?
                        UserData.findAllByIdAndApplication(false, currentUserId, currentModuleId) :
                        UserData.findAllById(false, State.getInstance().getCurrentUserId());

                LogUtils.d("AttributeDefinition.initDomainAndRelationships:   " + attributeDefinition + " userDataSet " + userDataSet.size() + " user " + currentUserId + " module " + currentModuleId);
                for (UserData userData : userDataSet) {
                    DomainValue domainValue = new DomainValue(userData.getUsername(), userData.getId(), userData.getDisplayName());
                    CustomFieldValueInfo customFieldValueInfo = new CustomFieldValueInfo(domainValue,fieldDependencies);
                    customFieldValueInfoMap.put(userData.getId(), customFieldValueInfo);
                }
            }
        }

        if (!customFieldValueInfoMap.isEmpty()) {
            // Any field that ends up with selectable values is handled as a coded value from here
            // on, whatever its configured type.
            fieldType = FieldType.CODED_VALUE;
        } else if (fieldType == null) {
            if (LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Ignoring unusable field " + attributeDefinition);
            }
            return;
        }

        // Even an empty map is stored for fields with a usable type, which is why getDisplayValue
        // and getSpinnerItems then see an empty map rather than null.
        attributeDefinition.setCustomFieldValueInfos(customFieldValueInfoMap);
        attributeDefinition.setFilteredFieldValues(fieldDependencies);
        attributeDefinition.setType(fieldType.toString());

    }

    /**
     * Every attribute gets an entry under its column name, even with no relationships, and
     * attributes sharing a column name share one entry. For example, parent "status" with id 10,
     * related to child "cause" with id 11 by parent value "OPEN" and child value "A", yields
     * dependencies["status"]["cause"]["OPEN"] containing that relationship.
     */
    public static Map<String, Map<String, Map<Serializable, Set<RelationshipData>>>> getDependencies(Map<Long, AttributeDefinition> attributeDefinitions) {
            // dependencies : Map(parentFieldName, Map(childFieldName, Map(parentValue, Set(allowed child relationships))))
            Map<String, Map<String, Map<Serializable, Set<RelationshipData>>>> dependencies = new HashMap<>();

        for (AttributeDefinition attributeDefinition : attributeDefinitions.values()) {
            String fieldName = attributeDefinition.getColumnName();
            long id = attributeDefinition.getId();

            Map<String, Map<Serializable, Set<RelationshipData>>> fieldDependencies = dependencies.get(fieldName);
            if (fieldDependencies == null) {
                fieldDependencies = new HashMap<>();
                dependencies.put(fieldName, fieldDependencies);
            }

            // Relationships are looked up by a key built from this attribute's id and raw column
            // name, with an empty third part.
            List<RelationshipData> relationshipDataList = ConfigData.parentAttributeRelationships.get(new Tuple(attributeDefinition.id, attributeDefinition.columnName, ""));

            for (RelationshipData rd : relationshipDataList) {
                long parentAttributeId = rd.getParentAttributeDefinitionId();
                long childAttributeId = rd.getChildAttributeDefinitionId();
                String parentAttributeValue = rd.getParentValue();
                String childValue = rd.getChildValue();
                // Relationships whose recorded parent id differs from this attribute are logged
                // and skipped, as are children not present in the given map.
                if( parentAttributeId!=id ) {
                    LogUtils.e("Ignoring unexpected parentAttributeDefinition " + parentAttributeId + " for attribute " + attributeDefinition);
                    continue;
                }
                AttributeDefinition childField = attributeDefinitions.get(childAttributeId);
                if( childField==null ) {
                    continue;
                }
                String childFieldName = childField.getColumnName();

                Map<Serializable, Set<RelationshipData>> dependency = fieldDependencies.get(childFieldName);

                if (dependency == null) {
                    dependency = new HashMap<>();
                    fieldDependencies.put(childFieldName, dependency);
                }
                Set<RelationshipData> childValues = dependency.get(parentAttributeValue);
                if (childValues == null) {
                    childValues = new HashSet<>();
                    dependency.put(parentAttributeValue, childValues);
                }
                // The bucket for the parent value is created before this check, so a relationship
                // with an empty child value still records the parent value, but with no allowed
                // children.
                if( TextUtils.isEmpty(childValue) ) {
                    continue;
                }
                childValues.add(rd);
            }
        }
        return dependencies;
    }

    public String getConfig(){
        return this.config;
    }

    @JsonIgnore
    public Config getConfigObject(){
        if(parsedConfig == null){
            parsedConfig = parseConfigObject();
        }
        return parsedConfig;
    }

    @JsonIgnore
    private Config parseConfigObject(){
        if(this.config == null || this.config.isEmpty()) return null;

        try {
            // Uses the shared mapper; an I/O or mapping failure is logged below and gives null
            // rather than an exception.
            return JsonUtils.getSharedObjectMapper().readValue(this.config , Config.class);
        } catch (IOException ioe){
            LogUtils.e("Error loading Attribute Definition Config." + ioe.getMessage(), ioe);
        }
        return null;
    }

    @JsonSetter("config")
    public void setConfig(ObjectNode config){
        this.config = config.toString();
        parsedConfig = null;
    }

    public void setConfig(String jsonConfig){
        this.config = jsonConfig;
        parsedConfig = null;
    }

    /**
     * Stores the serialised text and caches the given object itself, so later changes to that
     * object show through getConfigObject but are not reflected in the stored text.
     */
    public void setConfig(Config config) throws JsonProcessingException {
        this.config = JsonUtils.getSharedObjectMapper().writeValueAsString(config);
        parsedConfig = config;
    }

    private boolean isFromDatabase() {
        return fromDatabase;
    }

    /**
     * Private, but reachable from TABLE.getItem and SerializedAttributeDefinition because they are
     * nested in this class.
     */
    private AttributeDefinition setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        return this;
    }

    /**
     * Per-attribute options read from the config JSON. Most flags default to visible or allowed,
     * and Type, Min and Max are mapped from capitalised JSON keys.
     */
    public static class Config implements Serializable {
        /**
         * Read by initDomainAndRelationships to limit user fields to users of the current module.
         */
        private boolean filterByApplication;
        private boolean isAddButtonVisible = true;
        private boolean isDeleteButtonVisible = true;

        private boolean canSelectDomainItems = false;
        private boolean forceDefault = false;
        
        /**
         * Consulted only by isMultiSelect(true) for children of a parent that is neither a costs
         * nor a tasks attribute; true makes those children multi-select.
         */
        private boolean overrideChildMultiSelectValue = true;

        /**
         * Either flag makes both isMultiSelect variants fall back to the child's own
         * allowMultiSelect flag.
         */
        private boolean isCityworksCostsParentAttribute = false;
        private boolean isCityworksTasksParentAttribute = false;

        public boolean isSingleChildAttributeValue() {
            return isSingleChildAttributeValue;
        }

        public void setSingleChildAttributeValue(boolean singleChildAttributeValue) {
            isSingleChildAttributeValue = singleChildAttributeValue;
        }

        private boolean isSingleChildAttributeValue = false;

        @JsonProperty("summaryDisplayFields")
        private List<String> summaryDisplayFields;



        private boolean isDisplayableInList = true;
        private boolean isEditButtonVisible = true;

        private boolean canViewDetailScreen = true;

        private long siteId;

        @JsonProperty("Type")
        private String type = null;
        @JsonProperty("Min")
        private Integer minValue = null;
        @JsonProperty("Max")
        private Integer maxValue = null;

        private String startDateColumnName = null;

        public Config() {

        }

        public List<String> getSummaryDisplayFields() {
            return summaryDisplayFields;
        }

        public void setSummaryDisplayFields(List<String> summaryDisplayFields) {
            this.summaryDisplayFields = summaryDisplayFields;
        }

        public boolean isFilterByApplication() {
            return filterByApplication;
        }

        public void setFilterByApplication(boolean filterByApplication) {
            this.filterByApplication = filterByApplication;
        }

        public boolean isAddButtonVisible() {
            return isAddButtonVisible;
        }

        public void setAddButtonVisible(boolean addButtonVisible) {
            isAddButtonVisible = addButtonVisible;
        }

        public boolean isDeleteButtonVisible() {
            return isDeleteButtonVisible;
        }

        public void setDeleteButtonVisible(boolean deleteButtonVisible) {
            isDeleteButtonVisible = deleteButtonVisible;
        }

        public boolean isEditButtonVisible() {
            return isEditButtonVisible;
        }

        public void setEditButtonVisible(boolean editButtonVisible) {
            isEditButtonVisible = editButtonVisible;
        }

        public boolean isCanSelectDomainItems() {
            return canSelectDomainItems;
        }

        public Config setCanSelectDomainItems(boolean canSelectDomainItems) {
            this.canSelectDomainItems = canSelectDomainItems;
            return this;
        }

        public boolean isCityworksCostsParentAttribute() {
            return isCityworksCostsParentAttribute;
        }

        public void setCityworksCostsParentAttribute(boolean cityworksCostsParentAttribute) {
            isCityworksCostsParentAttribute = cityworksCostsParentAttribute;
        }

        public boolean isCityworksTasksParentAttribute() {
            return isCityworksTasksParentAttribute;
        }

        public void setCityworksTasksParentAttribute(boolean cityworksTasksParentAttribute) {
            isCityworksTasksParentAttribute = cityworksTasksParentAttribute;
        }

        public boolean isForceDefault() {
            return forceDefault;
        }

        public Config setForceDefault(boolean forceDefault) {
            this.forceDefault = forceDefault;
            return this;
        }

        public boolean isDisplayableInList() {
            return isDisplayableInList;
        }

        public void setDisplayableInList(boolean displayableInList) {
            isDisplayableInList = displayableInList;
        }

        public boolean isOverrideChildMultiSelectValue() {
            return overrideChildMultiSelectValue;
        }

        public void setOverrideChildMultiSelectValue(boolean overrideChildMultiSelectValue) {
            this.overrideChildMultiSelectValue = overrideChildMultiSelectValue;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Integer getMinValue() {
            return minValue;
        }

        public void setMinValue(Integer value) {
            this.minValue = value;
        }

        public Integer getMaxValue() {
            return maxValue;
        }

        public void setMaxValue(Integer value) {
            this.maxValue = value;
        }

        public long getSiteId() {
            return siteId;
        }

        public void setSiteId(long siteId) {
            this.siteId = siteId;
        }

        public boolean isCanViewDetailScreen() {
            return canViewDetailScreen;
        }

        public void setCanViewDetailScreen(boolean canViewDetailScreen) {
            this.canViewDetailScreen = canViewDetailScreen;
        }

        public String getStartDateColumnName() {
            return startDateColumnName;
        }

        public void setStartDateColumnName(String startDateColumnName) {
            this.startDateColumnName = startDateColumnName;
        }

    }

    public static class SerializedAttributeDefinition implements Serializable {

        private static final long serialVersionUID = -6681516784387455798L;

        /**
         * 'transient' keyword implicitly means this value will is set to default (i.e. null) on
         * de-serialisation, but the attributeDefinition instance can be set on serialisation WITHOUT any
         * being saved to serialisation stream.
         */
        private transient AttributeDefinition transientAttributeDefinition;

        /**
         * The 'attributeDefinition' instance is only set, and so saved to the serialisation stream,
         * for an AttributeDefinition not from database.
         */
        private AttributeDefinition attributeDefinition;

        private long id;
        private long formDefinitionId;

        /**
         * A database instance keeps only its id and form definition id, which are written to the
         * stream; any other instance is written in full. A null argument leaves both ids at 0.
         */
        public SerializedAttributeDefinition(AttributeDefinition attributeDefinition) {
            this.transientAttributeDefinition = attributeDefinition;
            if( this.transientAttributeDefinition!=null ) {
                if (attributeDefinition.isFromDatabase()) {
                    this.id = attributeDefinition.getId();
                    this.formDefinitionId = attributeDefinition.getFormDefinitionId();
                } else {
                    this.attributeDefinition = attributeDefinition;
                }
            }
        }

        /**
         * After deserialisation the transient field is null, so the attribute is resolved once
         * from ConfigData by form definition id and then id, and cached. A missing form is logged
         * and yields null; an id absent from the map also yields null, and both cases retry on the
         * next call.
         */
        public AttributeDefinition getAttributeDefinition() {
            if(transientAttributeDefinition == null) {
                if (attributeDefinition == null) {
                    Map<Long, AttributeDefinition> attributeDefinitionMap = ConfigData.getAttributeDefinitionMapById(formDefinitionId);

                    if ( attributeDefinitionMap != null) {
                        this.transientAttributeDefinition = attributeDefinitionMap.get(id);
                    } else {
                        LogUtils.e("SerializedAttributeDefinition Failed to find form definition in DB: " + formDefinitionId);
                        transientAttributeDefinition = null;
                    }
                } else {
                    transientAttributeDefinition = this.attributeDefinition;
                }
            }

            return transientAttributeDefinition;
        }
    }


    /**
     * Returns true only when the current classification is a Cityworks one, parseValueRegex holds
     * a JSON object, and its CodeType entry equals "code". Non-JSON text or a missing key ends in
     * the catch block, which logs at debug level and leaves the result false.
     */
    public boolean shouldDisplayCode() {
        boolean displayCode = false;
        // check if current classification is cityworks or not.
        DomainItemClassification currentDomainItemClassification = DomainItemClassification.get(com.welvavex.unity.State.getInstance().getCurrentClassificationId());
        //  Information to display code or description depends on parseValueRegex if it is not empty.
        if(currentDomainItemClassification!=null && currentDomainItemClassification.isCityworksClassification() && this.getParseValueRegex() !=null) {
            try {
                HashMap<String, Serializable> map =
                        JsonUtils.getSharedObjectMapper().readValue(getParseValueRegex(), HashMap.class);
                if (!map.isEmpty()) {
                   Serializable  codeType =  map.get("CodeType");
                   if(codeType.equals("code")) {
                       displayCode =true;
                   }
                }
            } catch (Exception ex) {
                LogUtils.d("Cannot set Code as description from ParseValueRegex " + ex.getMessage());
            }
        }
        return displayCode;
    }
}
