/*
 * Holds one form definition's settings as read from storage, mostly as raw strings, and turns its
 * config strings into typed objects through the getParsed methods, keeping each result in a
 * matching field for later calls. Identity rests on the numeric id alone, so equals, hashCode and
 * hash-based collections treat two instances with the same id as one. The id-only constructor
 * builds a placeholder that has a fixed marker description and neutral defaults. Filter config
 * parsing also fetches this form's attribute definitions from ConfigData and fills in display
 * names, field types and sub-filter choices for each filterable attribute.
 */
package com.welvavex.unity.db.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldSpinnerItem;
import com.welvavex.unity.json.config.AttachmentConfig;
import com.welvavex.unity.json.config.formdefinition.AccuracyTolerance;
import com.welvavex.unity.json.config.formdefinition.CardConfig;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.json.config.formdefinition.FilterOption;
import com.welvavex.unity.json.config.formdefinition.SortConfig;
import com.welvavex.unity.json.config.formdefinition.TiltTolerance;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeSet;

/**
* POJO class embodying form definition data. Parsed configurations are created lazily and cached.
*/
public class FormDefinitionData implements Serializable {
    private static final long serialVersionUID = -1L;

    public static final String COLUMN_NAME_SUMMARY_JSON = "summary_json";

    /** Form type field value for vehicle crew forms */
    public static final String FORM_TYPE_VEHICLE_CREW = "VehicleCrew";

    /** The ID for the generated work order form definition */
    public static final long WORK_ORDER_FORM_DEFINITION_ID = 4;

    /** The value that indicates there is no spinner item selected */
    public static final String SPINNER_ITEM_NONE_VALUE = "none";

    /**
     * Stored as the description by the id-only constructor; getNameOrDescription returns it for
     * such a placeholder because its name is null.
     */
    public static final String shallowDescription = "342c3226-c192-4c58-8c28-15ec516b5617";

    private final long id;
    private final String description;
    private final long mapLayerId;
    private final String postLoad;
    private final String preSave;
    private final boolean cloneable;
    private final String name;
    private final boolean dataDeletable;
    private final String externalId;
    /** The type of the form, e.g. {@link #FORM_TYPE_VEHICLE_CREW} */
    private final String formType;
    private final String cardConfig;
    private final String sortConfig;
    private final String filterConfig;
    private final String attachmentConfig;
    /**
     * Not final, like accuracyTolerance and displayAttribute: the id-only constructor never
     * assigns these three, and Java requires a final field to be assigned in every constructor, so
     * they stay null there.
     */
    private String tiltTolerance;
    private String accuracyTolerance;
    private final boolean scoringEnabled;
    private final Boolean bulkData;
    private final String onAttributeChanged;
    /**
     * Caches for the getParsed methods; null means not yet parsed, no raw string, or a failed
     * parse, so a failed parse is tried again on the next call.
     */
    private CardConfig parsedCardConfig = null;
    private SortConfig parsedSortConfig = null;
    private FilterConfig parsedFilterConfig = null;
    private AttachmentConfig parsedAttachmentConfig = null;
    private TiltTolerance parsedTiltTolerance = null;
    private AccuracyTolerance parsedAccuracyTolerance = null;

    private final boolean disableDigitization;
    private String displayAttribute;

    /**
     * The only field with a setter; the full constructor may receive null here, while the id-only
     * constructor sets 0.
     */
    private Integer version;

    private static ObjectMapper mapper;

    public FormDefinitionData(long id, String description, long mapLayerId, String postLoad, String preSave, boolean cloneable, String onAttributeChanged,
                    String name, boolean dataDeletable, String externalId, String formType, String cardConfig, String sortConfig, String filterConfig,
                    String attachmentConfig, boolean scoringEnabled, Boolean bulkData, String tiltTolerance, String accuracyTolerance, boolean disableDigitization,
                    String displayAttribute, Integer version) {
        this.id = id;
        this.description = description;
        this.mapLayerId = mapLayerId;
        this.postLoad = postLoad;
        this.preSave = preSave;
        this.cloneable = cloneable;
        this.onAttributeChanged = onAttributeChanged;
        this.name = name;
        this.dataDeletable = dataDeletable;
        this.externalId = externalId;
        this.formType = formType;
        this.cardConfig = cardConfig;
        this.sortConfig = sortConfig;
        this.filterConfig = filterConfig;
        this.attachmentConfig = attachmentConfig;
        this.tiltTolerance = tiltTolerance;
        this.accuracyTolerance = accuracyTolerance;
        this.scoringEnabled = scoringEnabled;
        this.bulkData = bulkData;
        this.disableDigitization = disableDigitization;
        this.displayAttribute = displayAttribute;
        this.version = version;
    }

    /**
     * Builds a placeholder known only by its id: mapLayerId -1, all booleans false, bulkData null,
     * version 0 and the other strings null. The Long argument is unboxed, so passing null throws
     * NullPointerException.
     */
    public FormDefinitionData(Long id) {
        this.id = id;
        this.disableDigitization = false;
        this.description = FormDefinitionData.shallowDescription;
        this.mapLayerId = -1;
        this.postLoad = null;
        this.preSave = null;
        this.cloneable = false;
        this.name = null;
        this.dataDeletable = false;
        this.externalId = null;
        this.formType = null;
        this.cardConfig = null;
        this.sortConfig = null;
        this.filterConfig = null;
        this.attachmentConfig = null;
        this.scoringEnabled = false;
        this.bulkData = null;
        this.onAttributeChanged = null;
        this.version = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // noinspection SimplifiableIfStatement
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        FormDefinitionData that = (FormDefinitionData) o;

        // Only the id is compared, so a placeholder from the id-only constructor equals a fully
        // loaded instance with the same id.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves; e.g. id 4 gives 4,
        // and id 4294967296 (2^32) gives 1.
        return (int) (id ^ (id >>> 32));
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

    public String getNameOrDescription() {
        // Falls back to description when name is null; for an id-only placeholder this yields the
        // marker constant.
        return name == null ? description : name;
    }

    public long getMapLayerId() {
        return mapLayerId;
    }

    public String getPostLoad() {
        return postLoad;
    }

    public String getPreSave() {
        return preSave;
    }

    public boolean isCloneable() {
        return cloneable;
    }

    public String getOnAttributeChanged() {
        return onAttributeChanged;
    }

    public String getName() {
        return name;
    }

    public boolean isDataDeletable() {
        return dataDeletable;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getFormType() {
        return formType;
    }

    public String getCardConfig() {
        return cardConfig;
    }

    public String getSortConfig() {
        return sortConfig;
    }

    public String getFilterConfig() {
        return filterConfig;
    }

    public String getAttachmentConfig() {
        return attachmentConfig;
    }

    public String getTiltTolerance() {
        return tiltTolerance;
    }

    public String getDisplayAttribute() {
        return displayAttribute;
    }

    public String getAccuracyTolerance() {
        return accuracyTolerance;
    }

    public boolean isScoringEnabled() {
        return scoringEnabled;
    }

    /**
     * Unlike the other flags this returns a Boolean, which is null for a placeholder and whenever
     * the full constructor was given null.
     */
    public Boolean isBulkData() {
        return bulkData;
    }

    public boolean isDisableDigitization() {
        return disableDigitization;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public CardConfig getParsedCardConfig() {
        // A non-null cache or a null cardConfig skips parsing. An empty string is still handed to
        // the mapper. On IOException the error is logged and null returned; the cache stays null,
        // so the next call parses and logs again.
        if (parsedCardConfig == null && cardConfig != null) {
            try {
                parsedCardConfig = JsonUtils.getSharedObjectMapper().readValue(cardConfig, CardConfig.class);
            } catch (IOException e) {
                LogUtils.e("Error while parsing cardConfig for form definition: " + getId(), e);
            }
        }

        return parsedCardConfig;
    }

    public SortConfig getParsedSortConfig() {
        // Same lazy parse, cache and retry rules as getParsedCardConfig, applied to sortConfig.
        if (parsedSortConfig == null && sortConfig != null) {
            try {
                parsedSortConfig = JsonUtils.getSharedObjectMapper().readValue(sortConfig, SortConfig.class);
            } catch (IOException e) {
                LogUtils.e("Error while parsing sortConfig for form definition: " + getId(), e);
            }
        }

        return parsedSortConfig;
    }

    public FilterConfig getParsedFilterConfig() {
        // Caches what createParsedFilterConfig returns; from here it is only called when
        // filterConfig is non-null.
        if (parsedFilterConfig == null && filterConfig != null) {
            parsedFilterConfig = createParsedFilterConfig();
        }
        return parsedFilterConfig;
    }

    /**
     * Each call builds and returns a separate FilterConfig without touching the cache, whereas
     * getParsedFilterConfig hands back the cached one.
     */
    public FilterConfig createParsedFilterConfig() {
        FilterConfig tmpParsedFilterConfig = null;
        try {
            tmpParsedFilterConfig = JsonUtils.getSharedObjectMapper().readValue(filterConfig, FilterConfig.class);
            tmpParsedFilterConfig.setFormDefinitionId(id);
            // Attribute definitions for this form keyed by column name; each filter option is
            // matched through its getColumnName value.
            Map<String, AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitionMap(id);
            for (FilterOption filterOption : tmpParsedFilterConfig.getFilterableAttributes()) {
                AttributeDefinition attributeDefinition = attributeDefinitions.get(filterOption.getColumnName());
                // An option without a matching attribute definition is logged and skipped, keeping
                // only what the JSON gave it: no display name, spinner or sub-filter items, and no
                // reset.
                if (attributeDefinition == null) {
                    LogUtils.et("Failed to find attribute definition for columnName: " + filterOption.getColumnName());
                    continue;
                }
                filterOption.setDisplayName(attributeDefinition.getAliasName());
                filterOption.setFieldType(attributeDefinition.getFieldType());
                // Spinner choices come from the attribute definition, with the labels for true and
                // false taken from localized string resources.
                filterOption.setSpinnerItems(
                        attributeDefinition.getSpinnerItems(false, Platform.getInstance().getString(R.string.feature_boolean_label_true), Platform.getInstance()
                                .getString(R.string.feature_boolean_label_false), null));
                // The TreeSet keeps sub-filter items in SubFilterItem's ordering and drops any
                // item that compares equal to one already added.
                TreeSet<SubFilterItem> subFilterItemSet = new TreeSet<>();
                // The "none" choice is added only when the column is not the assignedTo property
                // and spinner items exist; e.g. a column with three distinct spinner items ends
                // with four sub-filter items.
                if (!filterOption.getColumnName().equals(DomainItem.Property.assignedTo.name())) {
                    if (filterOption.getSpinnerItems().size() > 0) {
                        subFilterItemSet.add(new SubFilterItem<String>(Platform.getInstance().getString(R.string.spinner_none), SPINNER_ITEM_NONE_VALUE));
                    }
                }

                for (CustomFieldSpinnerItem spinnerItem : filterOption.getSpinnerItems()) {
                    // The raw Comparable cast means each spinner value must implement Comparable,
                    // or a ClassCastException is thrown.
                    SubFilterItem subFilterItem = new SubFilterItem<>(spinnerItem.getDisplayValue(), (Comparable) spinnerItem.getValue());
                    subFilterItemSet.add(subFilterItem);
                }

                filterOption.setSubFilterItems(subFilterItemSet);
                // Runs last for each option, once its display name, field type, spinner items and
                // sub-filter items are in place.
                filterOption.reset(tmpParsedFilterConfig.getClassificationId());
            }
        } catch (IOException e) {
            LogUtils.e("Error while parsing filterConfig for form definition: " + getId(), e);
            // A read failure yields null instead of a partly built config; getParsedFilterConfig
            // then keeps its cache null and tries again next time.
            return null;
        }
        return tmpParsedFilterConfig;
    }

    public AttachmentConfig getParsedAttachmentConfig() {
        // Parsing is delegated to AttachmentConfig.fromString; its result is kept and reused once
        // non-null.
        if (attachmentConfig != null && parsedAttachmentConfig == null) {
            parsedAttachmentConfig = AttachmentConfig.fromString(attachmentConfig);
        }

        return parsedAttachmentConfig;
    }

    public TiltTolerance getParsedTiltTolerance() {
        // Unlike card and sort configs, an empty string is treated like null here and never
        // parsed.
        if (parsedTiltTolerance == null && !StringUtils.isNullOrEmpty(tiltTolerance)) {
            parsedTiltTolerance = TiltTolerance.fromString(tiltTolerance);
        }

        return parsedTiltTolerance;
    }

    public AccuracyTolerance getParsedAccuracyTolerance() {
        // Same null-or-empty rule as the tilt tolerance.
        if (parsedAccuracyTolerance == null && !StringUtils.isNullOrEmpty(accuracyTolerance)) {
            parsedAccuracyTolerance = AccuracyTolerance.fromString(accuracyTolerance);
        }

        return parsedAccuracyTolerance;
    }
}
