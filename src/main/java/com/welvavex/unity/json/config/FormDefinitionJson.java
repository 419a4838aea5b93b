/*
 * Holds a form definition read from JSON and, through validate, fills in defaults and inserts
 * synthetic fields before the definition is used. Configuration blobs (card, sort, filter, tilt,
 * accuracy, attachment) arrive as JSON nodes through the @JsonProperty setters and are kept as
 * their JSON text, while String overloads hidden from JSON let code set them directly. validate
 * runs each attribute definition's own checks and builds a default display group when there are
 * none. It then adds child work order summary, forms, photos and last-call-status fields depending
 * on form id, classification, storage and platform. Finally it fills empty configs, reports
 * missing required fields together and infers scoringEnabled. The attribute and display-group
 * lists are mutable and handed out directly by their getters.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welvavex.common.Platform;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionCardConfig;
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionFilterConfig;
import com.welvavex.unity.cityworks.inspections.filtersortandcardconfig.InspectionSortConfig;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.json.SimpleJsonObject;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Unknown JSON properties are dropped on read, and valid and jsonDataType are neither read nor
 * written; jsonDataType is fixed by getJsonDataType anyway.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"valid", "jsonDataType"})
public class FormDefinitionJson extends SimpleJsonObject
{
    private static final long serialVersionUID = -1L;
    public static String DEFAULT_CARD_CONFIG;
    public static String DEFAULT_SORT_CONFIG;
    public static String DEFAULT_CHILD_DOMAIN_ITEM_SORT_CONFIG;
    public static String DEFAULT_FORM_SORT_CONFIG;
    public static String DEFAULT_CHILD_SORT_CONFIG;
    public static String DEFAULT_FILTER_CONFIG;
    public static String DEFAULT_CHILD_FILTER_CONFIG;

    // Loads the bundled configs once at class load, so the platform instance must be available
    // before this class is first touched. validate copies the card, sort and filter defaults into
    // empty configs.
    static
    {
        DEFAULT_CARD_CONFIG = Platform.getInstance().loadResourceAsString("cardConfig.json");
        DEFAULT_SORT_CONFIG = Platform.getInstance().loadResourceAsString("sortConfig.json");
        DEFAULT_CHILD_DOMAIN_ITEM_SORT_CONFIG = Platform.getInstance().loadResourceAsString("childDomainItemSortConfig.json");
        DEFAULT_FORM_SORT_CONFIG = Platform.getInstance().loadResourceAsString("formSortConfig.json");
        DEFAULT_CHILD_SORT_CONFIG = Platform.getInstance().loadResourceAsString("childSortConfig.json");
        DEFAULT_FILTER_CONFIG = Platform.getInstance().loadResourceAsString("filterConfig.json");
        DEFAULT_CHILD_FILTER_CONFIG = Platform.getInstance().loadResourceAsString("childFilterConfig.json");
    }

    private boolean active = false;
    // -1 means no map layer; setMapLayer writes -1 when given null.
    private long mapLayerId = -1;
    private String postLoad = null;
    private String preSave = null;
    private List<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();
    private List<AttributeDisplayGroupJson> attributeDisplayGroups = new ArrayList<AttributeDisplayGroupJson>();
    private boolean cloneable = false;
    private String onAttributeChanged;
    private String name;
    private boolean dataDeletable;
    private String externalId;
    private String cardConfig;
    private String sortConfig;
    private String filterConfig;
    private String attachmentConfiguration;
    // null means not set. postProcessScoringEnabled resolves it to true or false at the end of a
    // successful validate.
    private Boolean scoringEnabled = null;
    private Boolean bulkData = null;
    private String tiltTolerance;
    private String accuracyTolerance;
    // Starts as false rather than null, unlike scoringEnabled and bulkData.
    private Boolean disableDigitization = false;

    private String displayAttribute;
    private Integer version;
    private String formType;


    public String getDisplayAttribute() {
        return displayAttribute;
    }

    public void setDisplayAttribute(String displayAttribute) {
        this.displayAttribute = displayAttribute;
    }

    public String getFormType()
    {
        return formType;
    }

    public void setFormType(String formType)
    {
        this.formType = formType;
    }

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.FORM_DEFINITION;
    }

    @Override
    public void validate() throws DataValidationException
    {
        // Only the form with id 4 gets the work order handling below: the child work order mapping
        // and the inserted summary and forms fields.
        boolean workOrderFormDefinition = getId() == 4L;
        boolean hasFieldTypeForms = false;
        boolean hasFieldTypeChildWorkOrdersSummary = false;
        String photosFieldName = FieldType.FieldTypePhotos.toString();
        boolean hasPhotosType = false;

        // Only the first classification found decides whether this is an inspection form, which
        // later selects the inspection card, sort and filter configs.
        List<DomainItemClassification> formClassifications = DomainItemClassification.findByFormDefinitionId(true, getId());
        boolean isCityworksInspectionForm =
            (formClassifications.size() > 0) && formClassifications.get(0).isCityworksInspectionClassification();
        List<Long> attributeDefinitionIds = new ArrayList<Long>();

        for (AttributeDefinition attributeDefinition : attributeDefinitions)
        {
            // Each definition validates itself first, so a bad definition throws before any
            // synthetic field is added.
            attributeDefinition.validate();
            if (workOrderFormDefinition)
            {
                if (!hasFieldTypeForms)
                {
                    // Guarded so that once a forms-type field is found, later definitions cannot
                    // reset the flag to false.
                    hasFieldTypeForms = attributeDefinition.getType().equals(FieldType.FieldTypeForms.toString());
                }
                if (attributeDefinition.getType().equals(FieldType.FieldTypeChildWorkOrders.toString()))
                {
                    // Map the child work orders field type onto a domain items field
                    attributeDefinition.setType(FieldType.FieldTypeDomainItems.toString());
                    // The mapped field gets this fixed column name. The summary field inserted
                    // later uses the same name with "summary" appended.
                    attributeDefinition.setColumnName("_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS");
                }

                if (!hasFieldTypeChildWorkOrdersSummary)
                {
                    String options = attributeDefinition.getParseValueRegex();
                    // A domain items field counts as the summary when its parse value regex is
                    // empty or exactly "summary". This includes a field just mapped from child
                    // work orders whose regex is empty.
                    hasFieldTypeChildWorkOrdersSummary = attributeDefinition.getType().equals(FieldType.FieldTypeDomainItems.toString())
                                                      && ((TextUtils.isEmpty(options) || "summary".equals(options)));
                }
            }
            // Evaluates as (not yet found and the type is photos) or the form is an RTU form.
            // Either case sets the flag, so an RTU form never gets the photos field inserted
            // further down.
            if (!hasPhotosType && attributeDefinition.getType().equals(photosFieldName) || ConfigData.isRTUForm(true, getId()))
            {
                hasPhotosType = true;
            }
            // Ids are collected in definition order for the default display group built after the
            // loop.
            attributeDefinitionIds.add(attributeDefinition.getId());
        }

        // Without display groups, put all attribute definitions into a single display group
        if (attributeDisplayGroups.size() == 0)
        {
            // For form id 7 this group gets id 9223372036854775800 (Long.MAX_VALUE - 7), one above
            // the id the attachments group below would get for the same form.
            AttributeDisplayGroupJson displayGroup = new AttributeDisplayGroupJson();
            // Very large id derived from the form id, so it stays the same for the same form
            displayGroup.setId(Long.MAX_VALUE - getId());
            displayGroup.setSortOrder(0);
            displayGroup.setDescription("General Information");
            displayGroup.setAttributeDefinitions(attributeDefinitionIds.toArray(new Long[attributeDefinitionIds.size()]));
            attributeDisplayGroups.add(displayGroup);
        }
        for (AttributeDisplayGroupJson attributeDisplayGroup : attributeDisplayGroups)
        {
            // Runs after the default group is added, so that group is checked too. Groups added
            // later in this method are not validated here.
            attributeDisplayGroup.validate();
        }

        if (workOrderFormDefinition)
        {
            if (!hasFieldTypeChildWorkOrdersSummary)
            {
                LogUtils.d("Insert field FieldTypeChildWorkOrdersSummary into work order form definition.");
                AttributeDefinition a = new AttributeDefinition();
                a.setType(FieldType.FieldTypeDomainItems.toString());
                // Synthetic fields use fixed ids near Long.MAX_VALUE: 9223372036854775806 for the
                // summary, 9223372036854775805 for forms and 9223372036854775802 for last call
                // status. Only the photos id also subtracts the form id.
                a.setId(9223372036854775806L);
                a.setDescription("work_order_child_work_orders");
                a.setVisibility(true);
                a.setSortOrder(100);
                //Set the parse value regex to display the child domain items' summary
                a.setParseValueRegex("summary");
                a.setColumnName("_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS" + "summary");
                attributeDefinitions.add(a);

                // Index 0 is always present here because the code above guarantees at least one
                // display group. The new id is appended to that first group's id list.
                attributeDisplayGroups.get(0).getAttributeDefinitionIds().add(a.getId());
            }
            if (!hasFieldTypeForms)
            {
                LogUtils.d("Insert field FieldTypeForms into work order form definition.");
                AttributeDefinition a = new AttributeDefinition();
                a.setType(FieldType.FieldTypeForms.toString());
                a.setId(9223372036854775805L);
                a.setDescription("work_order_forms");
                a.setVisibility(true);
                a.setSortOrder(101);
                attributeDefinitions.add(a);

                attributeDisplayGroups.get(0).getAttributeDefinitionIds().add(a.getId());
            }
        }

        // Check whether the form belongs to the Telog site classification.
        DomainItemClassification siteClassification = DomainItemClassification.findByShortCode(true, DomainItemClassification.ShortCodes.TMO.getShortCode());
        // Fall back to the live classifications if nothing is found in the local table
        if (siteClassification == null) {
            // Runs only when the first lookup found nothing.
            siteClassification = DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.TMO.getShortCode());
        }
        // True only when this form is the one assigned to the TMO classification.
        boolean telogSiteClassification = (siteClassification != null) && (getId() == siteClassification.getFormDefinition());

        // Add a photos field to forms that don't have one yet.
        if (!hasPhotosType && !"VehicleCrew".equals(getFormType())
                && (AttachmentData.isAmazonS3Storage(true)
                        || (AttachmentData.isAmazonS3Storage(false))
                        || telogSiteClassification
                        || (!workOrderFormDefinition && (Platform.getInstance().getPlatformName() == Platform.PlatformName.Android))))
        {
            // Reached when no photos field exists, the form type is not VehicleCrew, and one of
            // the following holds: S3 storage is reported for either argument, the form is the TMO
            // form, or the platform is Android and the form is not form 4.
            LogUtils.d("Insert field FieldTypePhotos into a form definition.");
            AttributeDefinition a = new AttributeDefinition();
            a.setEditable(true);
            a.setEditableInEditMode(true);
            a.setType(FieldType.FieldTypePhotos.toString());
            // For form id 7 this gives 9223372036854775797, so each form's photos field has its
            // own id.
            a.setId(9223372036854775804L - getId());
            a.setDescription(photosFieldName);
            a.setVisibility(true);
            a.setSortOrder(500);
            a.setSupported(true);
            a.setActive(true);
            attributeDefinitions.add(a);
            AttributeDisplayGroupJson attributeDisplayGroupJson = new AttributeDisplayGroupJson();
            // One below the default group id for the same form; for form id 7 that is
            // 9223372036854775799.
            attributeDisplayGroupJson.setId(Long.MAX_VALUE - getId() - 1);
            attributeDisplayGroupJson.setDescription(Platform.getInstance().getString(R.string.attachments_tab));
            attributeDisplayGroupJson.setAttributeDefinitions(new Long[]{a.getId()});
            // Places the attachments group after every existing one. With sort orders 0 and 3 it
            // gets 4; with only the default group at 0 it gets 1.
            int sortOrder = 0;
            for (AttributeDisplayGroupJson displayGroup : attributeDisplayGroups) {
                if (displayGroup.getSortOrder() > sortOrder) {
                    sortOrder = displayGroup.getSortOrder();
                }
            }
            attributeDisplayGroupJson.setSortOrder(sortOrder + 1);
            attributeDisplayGroups.add(attributeDisplayGroupJson);
        }

        // This one form id is forced to bulk data regardless of what the JSON held.
        if (getId() == 20683195L)
        {
            setBulkData(true);
        }

        // Only the TMO form without its own attachment configuration gets these limits and the
        // last call status field. Because this block sets attachmentConfiguration, a second
        // validate on the same object skips it.
        if (telogSiteClassification && (attachmentConfiguration == null))
        {
            attachmentConfiguration = "\n" +
                    "            {\n" +
                    "              \"video\": {\n" +
                    "                \"maxNumber\": -1,\n" +
                    "                \"maxSizeMB\": 25.0,\n" +
                    "                \"durationMinutes\": 3,\n" +
                    "                \"autoDownloadMaxSizeMB\": 0.0\n" +
                    "              },\n" +
                    "              \"photo\": {\n" +
                    "                \"maxNumber\": -1,\n" +
                    "                \"maxSizeMB\": 25.0,\n" +
                    "                \"autoDownloadMaxSizeMB\": 0.0\n" +
                    "              },\n" +
                    "              \"other\": {\n" +
                    "                \"maxNumber\": -1,\n" +
                    "                \"maxSizeMB\": 25.0,\n" +
                    "                \"autoDownloadMaxSizeMB\": 0.0\n" +
                    "              },\n" +
                    "              \"maxTotalSizeMB\": 0.0\n" +
                    "            }            \n" +
                    "        ";

            // Multiply sort orders by 10 to leave room for the inserted field.
            for (AttributeDefinition attributeDefinition : attributeDefinitions)
            {
                // Scaling by 10 opens gaps, so the fixed order 45 below falls between original
                // orders 4 and 5, now 40 and 50. Fields inserted earlier in this method are scaled
                // too; a photos field at 500 becomes 5000.
                attributeDefinition.setSortOrder(attributeDefinition.getSortOrder() * 10);
            }
            String fieldName = Platform.getInstance().getString(R.string.rtu_last_call_status);
            AttributeDefinition a = new AttributeDefinition();
            a.setEditable(false);
            a.setEditableInEditMode(false);
            a.setType(FieldType.FieldTypeString.toString());
            a.setId(9223372036854775802L);
            a.setDescription(fieldName);
            a.setAliasName(fieldName);
            a.setVisibility(true);
            a.setActive(true);
            // Set after the scaling loop, so 45 stays unscaled.
            a.setSortOrder(45);
            a.setColumnName("lastCallStatus");
            attributeDefinitions.add(a);
            // Goes into the first display group, which always exists at this point.
            attributeDisplayGroups.get(0).getAttributeDefinitionIds().add(a.getId());
        }

        // Null and empty strings are both replaced. Inspection forms take the inspection config
        // and all other forms the bundled default; the sort and filter configs below follow the
        // same rule.
        if (cardConfig == null || cardConfig.isEmpty()) {
            if (!isCityworksInspectionForm) {
                cardConfig = DEFAULT_CARD_CONFIG;
            } else {
                cardConfig = InspectionCardConfig.getConfig();
            }
        }
        if (sortConfig == null || sortConfig.isEmpty()) {
            if (!isCityworksInspectionForm) {
                sortConfig = DEFAULT_SORT_CONFIG;
            } else {
                sortConfig = InspectionSortConfig.getConfig();
            }
        }
        if (filterConfig == null || filterConfig.isEmpty()) {
            if (!isCityworksInspectionForm) {
                filterConfig = DEFAULT_FILTER_CONFIG;
            } else {
                filterConfig = InspectionFilterConfig.getConfig();
            }
        }

        // Missing fields from the superclass check and from this class are gathered so that one
        // exception reports them all.
        List<String> missingFields = new ArrayList<String>();
        try
        {
            // check the fields in the super class.
            super.validate();
        }
        catch(DataValidationException e)
        {
            missingFields.addAll(e.getMissingFields());
        }

        if (TextUtils.isEmpty(getDescription()))
        {
            missingFields.add("description");

        }

        if (attributeDefinitions.isEmpty())
        {
            missingFields.add("attributeDefinitions");

        }
        if (!missingFields.isEmpty())
        {
            // Thrown only after all defaults and synthetic fields have been added, so a failed
            // validate still leaves this object modified.
            throw new DataValidationException(this, missingFields);
        }

        // Reached only when validation passes.
        postProcessScoringEnabled();
    }

    // Infers scoringEnabled when it has not been set.
    public void postProcessScoringEnabled()
    {
        // An explicit true or false is left alone. null becomes true when onAttributeChanged has
        // text, and false when it is null or empty.
        if (scoringEnabled == null)
        {
            // For FDs that had this flag missing, we infer from FD attributes
            if (TextUtils.isEmpty(onAttributeChanged))
            {
                scoringEnabled = false;
            }
            else
            {
                scoringEnabled = true;
            }
        }
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public long getMapLayerId()
    {
        return mapLayerId;
    }

    // Only the layer's id is kept; null maps to -1.
    public void setMapLayer(SimpleJsonObject mapLayer)
    {
        mapLayerId = (mapLayer == null ? -1 : mapLayer.getId());
    }

    public String getPostLoad()
    {
        return postLoad;
    }

    public void setPostLoad(String postLoad)
    {
        this.postLoad = postLoad;
    }

    public String getPreSave()
    {
        return preSave;
    }

    public void setPreSave(String preSave)
    {
        this.preSave = preSave;
    }

    // Returns the live list that validate appends to, so changes made by callers affect this
    // object.
    public List<AttributeDefinition> getAttributeDefinitions()
    {
        return attributeDefinitions;
    }

    // A null array gives an empty list, and null entries are skipped with a warning, so the list
    // never holds null.
    public void setAttributeDefinitions(AttributeDefinition[] attributeDefinitionsArray)
    {
        // create a copy because it will get modified
        attributeDefinitions = new ArrayList<AttributeDefinition>();
        if (attributeDefinitionsArray != null)
        {
            for (AttributeDefinition attributeDefinition : attributeDefinitionsArray)
            {
                if (attributeDefinition == null)
                {
                    LogUtils.w("Ignoring null attributeDefinition in FormDefinitionJson");
                }
                else
                {
                    attributeDefinitions.add(attributeDefinition);
                }
            }
        }
    }

    // Returns the live list; validate may add a default group and an attachments group to it.
    public List<AttributeDisplayGroupJson> getAttributeDisplayGroups()
    {
        return attributeDisplayGroups;
    }

    // Same null handling as setAttributeDefinitions: a null array gives an empty list and null
    // entries are dropped.
    public void setAttributeDisplayGroups(AttributeDisplayGroupJson[] attributeDisplayGroupsArray)
    {
        // create a copy because it will get modified
        attributeDisplayGroups = new ArrayList<AttributeDisplayGroupJson>();
        if (attributeDisplayGroupsArray != null)
        {
            for (AttributeDisplayGroupJson attributeDisplayGroup : attributeDisplayGroupsArray)
            {
                if (attributeDisplayGroup == null)
                {
                    LogUtils.w("Ignoring null attributeDisplayGroup in FormDefinitionJson");
                }
                else
                {
                    attributeDisplayGroups.add(attributeDisplayGroup);
                }
            }
        }
    }

    public boolean isCloneable()
    {
        return cloneable;
    }

    public void setCloneable(boolean cloneable)
    {
        this.cloneable = cloneable;
    }

    public String getOnAttributeChanged()
    {
        return onAttributeChanged;
    }

    public void setOnAttributeChanged(String onAttributeChanged)
    {
        this.onAttributeChanged = onAttributeChanged;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isDataDeletable() {
        return dataDeletable;
    }

    public void setDataDeletable(boolean dataDeletable)
    {
        this.dataDeletable = dataDeletable;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
    public String getCardConfig() {
        return cardConfig;
    }

    public Boolean isScoringEnabled()
    {
        return scoringEnabled;
    }

    public void setScoringEnabled(Boolean scoringEnabled)
    {
        this.scoringEnabled = scoringEnabled;
    }

    public Boolean isBulkData()
    {
        return bulkData;
    }

    public void setBulkData(Boolean bulkData)
    {
        this.bulkData = bulkData;
    }

    // Stores the node's JSON text, so an object config is kept as its serialized string and
    // returned as such by getCardConfig.
    @JsonProperty("cardConfig")
    public void setCardConfig(JsonNode cardConfig) {
        this.cardConfig = cardConfig.toString();
    }


    @JsonIgnore
    public void setCardConfig(String cardConfig)
    {
        this.cardConfig = cardConfig;
    }
    public String getSortConfig() {
        return sortConfig;
    }

    // Appends a "__distance" entry to the incoming node itself before storing it as text, when the
    // node contains a "sortableAttributes" array. The String overload adds no such entry, so
    // defaults set in validate are stored as given.
    @JsonProperty("sortConfig")
    public void setSortConfig(JsonNode sortConfig)
    {
        // Add a Distance sort attribute
        JsonNode sortableAttributes = (sortConfig == null) ? null : sortConfig.get("sortableAttributes");

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();

        objectNode.put("columnName", "__distance");
        objectNode.put("displayName", "Distance");
        // The distance entry is appended to the node passed in, so it appears in the stored text.
        // When sortableAttributes is absent or not an array, nothing is added.
        if (sortableAttributes instanceof ArrayNode)
        {
            ((ArrayNode) sortableAttributes).add(objectNode);
        }
        // A missing or JSON null node leaves sortConfig null, which validate later replaces with a
        // default.
        this.sortConfig = (sortConfig == null || sortConfig.isNull()) ? null : sortConfig.toString();

    }

    @JsonIgnore
    public void setSortConfig(String sortConfig) {
        this.sortConfig = sortConfig;
    }

    public String getFilterConfig()
    {
        return filterConfig;
    }

    @JsonProperty("filterConfig")
    public void setFilterConfig(JsonNode filterConfig) {
        // Stores the node's JSON text without adding any entry, unlike the sort config setter.
        this.filterConfig = filterConfig.toString();
    }

    @JsonIgnore
    public void setFilterConfig(String filterConfig) {
        this.filterConfig = filterConfig;
    }

    @JsonProperty("tiltTolerance")
    public void setTiltTolerance(JsonNode tiltTolerance)
    {
        // Stores the node's JSON text, so a numeric 5 is kept as "5", while a string node keeps
        // its surrounding quotes.
        this.tiltTolerance = tiltTolerance.toString();
    }

    @JsonIgnore
    public void setTiltTolerance(String tiltTolerance)
    {
        this.tiltTolerance = tiltTolerance;
    }

    public String getTiltTolerance()
    {
        return tiltTolerance;
    }

    @JsonProperty("accuracyTolerance")
    public void setAccuracyTolerance(JsonNode accuracyTolerance)
    {
        // Same conversion as tiltTolerance: the node's JSON text, quotes included for string
        // nodes.
        this.accuracyTolerance = accuracyTolerance.toString();

    }

    @JsonIgnore
    public void setAccuracyTolerance(String accuracyTolerance)
    {
        this.accuracyTolerance = accuracyTolerance;
    }

    public String getAccuracyTolerance()
    {
        return accuracyTolerance;
    }

    public String getAttachmentConfiguration()
    {
        return attachmentConfiguration;
    }

    public Boolean getDisableDigitization() {
        return disableDigitization;
    }

    @JsonProperty("disableDigitization")
    public void setDisableDigitization(Boolean disableDigitization) {
        this.disableDigitization = disableDigitization;
    }

    @JsonIgnore
    public void setAttachmentConfiguration(String attachmentConfiguration)
    {
        this.attachmentConfiguration = attachmentConfiguration;
    }

    @JsonProperty("attachmentConfiguration")
    public void setAttachmentConfiguration(JsonNode attachmentConfiguration)
    {
        // A null node leaves any earlier value unchanged, so validate can still fill in the
        // built-in configuration for the TMO form.
        if (attachmentConfiguration != null )
            this.attachmentConfiguration = attachmentConfiguration.toString();
    }

}
