/*
 * Models a work order or related domain item stored in the workorder table, with parent/child
 * links kept as rows in domainItemRelationship. Constructors build items from sync JSON, from the
 * edit form's DomainItemDetail, or as children derived from selected assets, GIS features and
 * replica items, and static finders read them back with raw SQL. Children are first attached to
 * the TEMP_WORK_ORDER_ID parent. When the real parent is inserted, or updated while COMPLETE,
 * updateWorkOrderId retypes any placeholder children, writes their create audits and re-points the
 * links to the real id. Free-form field values live in a map parsed lazily from valuesJson,
 * extensions and extras round-trip through Jackson JSON strings, and the Property enum maps fixed
 * fields between form column names and server property names.
 */
package com.welvavex.unity.db.work;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.ChildAssetSyncStatus;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.cityworks.renderer.InspectionRenderer;
import com.welvavex.unity.cityworks.renderer.ServiceRequestRenderer;
import com.welvavex.unity.cityworks.renderer.WorkOrderRenderer;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations;
import com.welvavex.unity.cityworks.sql.config.CWEntity;
import com.welvavex.unity.cityworks.sql.work.CWInspectionQueryResults;
import com.welvavex.unity.cityworks.sql.work.CWServiceRequestQueryResults;
import com.welvavex.unity.cityworks.sql.work.CWWorkOrderQueryResults;
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.data.RelatedFeatureListItem;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.WorkOrderStatusData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.db.work.sql.AddressTable;
import com.welvavex.unity.db.work.sql.FormAttributeTable;
import com.welvavex.unity.db.work.sql.FormTable;
import com.welvavex.unity.db.work.sql.WorkOrderTable;
import com.welvavex.unity.db.work.sql.WorkOrderTable.WorkOrderColumn;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.work.AddressJson;
import com.welvavex.unity.json.work.FormJson;
import com.welvavex.unity.json.work.WorkOrderJson;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.audit.AuditType;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.util.Replica;
import com.welvavex.unity.util.ReplicaItem;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.Transform;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.sqlite.database.SQLException;

/**
 * Jackson leaves the valid and jsonDataType properties out in both directions. Because set(String,
 * Object) is the any-setter, other JSON keys with no matching property are stored into the values
 * map rather than dropped.
 */
@JsonIgnoreProperties(ignoreUnknown  = true, value = {"valid", "jsonDataType"})
public class DomainItem extends BaseDomainItem{

    // Reads the extras column in deserializeExtras. Default typing is switched on in the static
    // block so that the type metadata serializeExtras writes, using its own default-typed mapper,
    // can be read back into the original value types.
    private static final ObjectMapper extrasObjectMapper = JsonUtils.createTmpObjectMapper();

    static {
        extrasObjectMapper.enableDefaultTyping();
    }

    /**
     * This id is never a valid id.
     */
    public static final long INVALID_ID =  0L;

    /**
     * Magic id that we use for temporary work order.
     */
    public static final long TEMP_WORK_ORDER_ID =  -9223372036854775688L;

    // Placeholder type id carried by children created before their parent's real child type is
    // applied. updateWorkOrderId matches rows carrying both this and
    // TEMP_CHILD_WORK_ORDER_TYPE_INITIAL_STATUS_ID and replaces them with the configured child
    // type and its initial status.
    public static final long TEMP_CHILD_WORK_ORDER_TYPE_ID =  Long.MIN_VALUE;

    // Placeholder status id paired with TEMP_CHILD_WORK_ORDER_TYPE_ID. Both must match in the
    // retyping WHERE clause, so a child with a real status but a placeholder type is not retyped.
    public static final long TEMP_CHILD_WORK_ORDER_TYPE_INITIAL_STATUS_ID =  Long.MIN_VALUE;

    /**
     * Prefix of attribute column names that are stored as extensions.
     */
    public static final String EXTENSIONS_PREFIX = "extensions.";

    /**
     * Default colour for work order priority
     */
    public static final String WORK_ORDER_PRIORITY_DEFAULT_COLOUR = "#ffc92600";

    public static final Long VEHICLE_FORM_WORKORDER_ID = -9223372036854775708L;

    // Regex-quoted dot for String.split in processExtensionAttribute. A bare "." is a regex
    // matching any character, and splitting on it would leave an empty array instead of the path
    // parts.
    public static final String DOT = Pattern.quote(".");

    public static final String ASSET_COUNT = "assetCount";
    public static final String SINGLE_FIELD_DATE_ONLY = "single_field_date_only";
    public static final String SINGLE_FIELD_DATE= "single_field_date";
    public static final String INSTALLATION_TIME = "installation_time";
    public static final String TELOG_ID = "telogId";
    public static final String TELOG_RTU_STATUS_WITH_MODE = "statusWithMode";
    public static final String TELOG_RTU_SERIAL_NUMBER = "serialNumber";
    public static final String TELOG_RTU_INSTALLED_BY = "installedBy";
    public static final String TELOG_RTU_INSTALLATION_TIME = "installationTime";
    public static final String TELOG_RTU_BATTERY_STATUS = "batteryStatus";
    public static final String TELOG_RTU_REPLACEMENT_DATE = "replacementDate";
    public static final String TELOG_RTU_TIME_OF_LAST_CALL = "timeOfLastCall";
    public static final String TELOG_RTU_PENDING_CHANGES = "pendingChanges";
    public static final String TELOG_RTU_IS_CALLABLE = "isCallable";
    public static final String TELOG_RTU_MODEM_ALWAYS_ON_SUPPORT = "modemAlwaysOnSupport";
    public static final String TELOG_RTU_LAST_CALL_STATUS = "lastCallStatus";

    // Key looked up in a parent item's values by createRelatedDomainItems. When present, its value
    // becomes the child's display type in place of the work order type description.
    public static final String TELOG_SITE_TYPE_KEY = "typeName";

    public static final long TELOG_WORK_ORDER_STATUS_ID = -1;
    public static final long TELOG_WORK_ORDER_STATUS_INSTALLED = 75;
    public static final long TELOG_WORK_ORDER_STATUS_AVAILABLE = 76;

    /**
     * Magic id that we use for a temporary Leak work order.
     * Magic value does not overlap with any other temp work orders from other modules (FMS = TEMP_WORK_ORDER_ID, Vehicle Forms)
     */
    public static final long TEMP_LEAK_WORK_ORDER_ID = -9223372036854775583L;

    private static final long serialVersionUID = 8236637981616160975L;

    protected String externalId;
    protected MapGeometry geometry;

    /**
     * Work order type
     */
    protected long workOrderTypeId;
    // Status id, where -1 means none chosen. The DomainItemDetail constructor swaps -1 for the
    // type's initial status, and getValue and getWorkOrderMapAttributeValue report -1 as null.
    protected long workOrderStatusId;

    /**
     * Values for any non-standard "extra" fields that are not columns in the database table.
     */
    protected Map<String, Object> values;
    // User recorded on the create audit written by insert(AddressData), and stamped as
    // lastUpdatedByUserId by update.
    protected long userId;
    protected long version;

    // The priority, reason and organisational unit ids here, like the createdBy, lastUpdatedBy and
    // assignedTo ids below, treat both null and -1 as no value. getValue maps either one to null.
    private Long workOrderPriorityId;
    private Long workOrderReasonId;
    private Long organisationalUnitId;
    private Long addressId;
    // Cache filled on the first getAddress call from addressId and this item's status. It is
    // transient, so it is left out of Java serialization.
    private transient AddressData address;
    private String notes;

    private Date creationDate;
    private Long createdByUserId;
    private Date lastUpdated;
    private Long lastUpdatedByUserId;
    private Long assignedToUserId;

    /** Map of: parent attribute definition id to the count of related items for that attribute */
    private Map<Long, Integer> relatedItemCounts;
    // Matches the assetCount column computed by findByIdWithRelatedCounts, which counts children
    // whose relatedItemType is GeoServices.
    private String assetCount;
    // Comma-joined address text, matching the addressText column built by
    // findByIdWithRelatedCounts.
    private String addressText;
    // JSON string as produced by serializeExtras; deserializeExtras turns it back into a map.
    protected String extras;

    private Date projectedStartDate;
    private Date projectedEndDate;

    @JsonIgnore
    private Long defaultFormDefinitionId;

    @JsonIgnore
    private boolean isNew;

    // Maps each PhotoAttachmentInfo to its AttachmentData. The DomainItemDetail constructor
    // applies it through map to attachments, signatures and removed attachments.
    public static Transform<PhotoAttachmentInfo, AttachmentData> t = new Transform<PhotoAttachmentInfo, AttachmentData>() {
        @Override
        public AttachmentData transform(PhotoAttachmentInfo arg) {
            return arg.getAttachmentData();
        }
    };

    // Raw JSON of the values map, parsed on the first getValues call. setValuesJson clears values,
    // so the parsed map and this text never disagree.
    private transient String valuesJson;
    // External id and base URL of the item on another service. getDomainItemRestUrl joins them,
    // and findByRelatedIdAndBaseUrl matches on both.
    private String externalDomainItemId;
    private String externalDomainItemURL;
    private String displayName;
    private String displayType;
    // Reference class for audits. A null value makes getReferenceClass fall back to
    // PARENT_AUDIT_REFERENCE_CLASS, while the child constructors set CHILD_AUDIT_REFERENCE_CLASS.
    private String auditReferenceClass;
    // Kind of item this child points at. When it contains GISAssetDomainItemPrefix, relatedItemId1
    // holds the layer URL, a slash and the feature id, which getRelatedId and getRelatedBaseUrl
    // split apart.
    private String relatedItemType;
    private String relatedItemId1;
    private String relatedItemId2;

    @JsonIgnore
    private Long subTenant;

    @JsonIgnore
    private transient AddressData addressData;

    // This extension map and extensionsString form one lazily synced pair: each setter clears the
    // other field, and each getter rebuilds its own side from the other when it is missing.
    private Map<String, ? extends Object> extensions;

    @JsonIgnore
    private String extensionsString;

    // Supplies the address that insert() and update(boolean) write along with this item.
    public void setAddressData(AddressData addressData) {
        this.addressData = addressData;
    }

    // Builds a COMPLETE item from a synced WorkOrderJson with null attachments. Values go through
    // convert using the JSON's type id, so that type must be configured in ConfigData, and values
    // with no attribute definition are dropped. The description is set after conversion, so it is
    // stored even when the form definition has no description attribute.
    public DomainItem(WorkOrderJson modifiedWorkOrder, long currentUserId, long id, Long addressId) {
        this(currentUserId, id,
                modifiedWorkOrder.getId(), modifiedWorkOrder.getVersion(),
                modifiedWorkOrder.getGeometry(),
                modifiedWorkOrder.getExternalId(),  modifiedWorkOrder.getWorkOrderTypeId(), modifiedWorkOrder.getWorkOrderStatusId(),
                modifiedWorkOrder.getWorkOrderPriorityId(), modifiedWorkOrder.getWorkOrderReasonId(),
                modifiedWorkOrder.getOrganisationalUnitId(),
                addressId,
                modifiedWorkOrder.getNotes(), modifiedWorkOrder.getCreationDate(), modifiedWorkOrder.getCreatedByUserId(),
                modifiedWorkOrder.getLastUpdated(), modifiedWorkOrder.getLastUpdatedByUserId(),
                modifiedWorkOrder.getAssignedToUserId(),
                convert(modifiedWorkOrder.getValues(), modifiedWorkOrder.getWorkOrderTypeId()),
                null, null, null);
        set("description", modifiedWorkOrder.getDescription());
        this.setStatus(Status.COMPLETE);

        this.setDisplayName(modifiedWorkOrder.getDisplayName());
        this.setDisplayType(modifiedWorkOrder.getDisplayType());
        this.setRelatedItemId1(modifiedWorkOrder.getRelatedItemId1());
        this.setRelatedItemType(modifiedWorkOrder.getRelatedItemType());
        this.setRelatedItemId2(modifiedWorkOrder.getRelatedItemId2());

    }


    /**
     * Creates a domain item with no extras, related item counts, asset count or address text, marked as new.
     */
    public DomainItem(long currentUserId,  long id,
                      Long serverId, long version,
                      MapGeometry geometry, String externalId, long workOrderTypeId, long workOrderStatusId,
                      Long workOrderPriorityId, Long workOrderReasonId, Long organisationalUnitId,
                      Long addressId,
                      String notes,
                      Date creationDate, Long createdByUserId,
                      Date lastUpdated, Long lastUpdatedByUserId,
                      Long assignedToUserId,
                      Map<String,Object> values,
                      Collection<AttachmentData> attachments, Collection<AttachmentData> signatures,
                      Collection<AttachmentData> removedAttachments) {

        this(currentUserId, id,
                serverId, version,
                geometry, externalId, workOrderTypeId, workOrderStatusId,
                workOrderPriorityId, workOrderReasonId, organisationalUnitId, addressId,
                notes,
                creationDate, createdByUserId,
                lastUpdated, lastUpdatedByUserId,
                assignedToUserId,
                null, // extras
                null, null, null, true,
                values,
                attachments, signatures, removedAttachments);
    }

    // Full constructor; every field is taken as given, including null collections. The id pair and
    // the address id are each passed to AbstractIdentityModel.assertIds.
    public DomainItem(long currentUserId, long id,
                      Long serverId, long version,
                      MapGeometry geometry, String externalId, long workOrderTypeId, long workOrderStatusId,
                      Long workOrderPriorityId, Long workOrderReasonId, Long organisationalUnitId,
                      Long addressId,
                      String notes,
                      Date creationDate, Long createdByUserId,
                      Date lastUpdated, Long lastUpdatedByUserId,
                      Long assignedToUserId,
                      String extras, Map<Long, Integer> relatedItemCounts,
                      String assetCount, String addressText, boolean isNew,
                      Map<String, Object> values,
                      Collection<AttachmentData> attachments, Collection<AttachmentData> signatures,
                      Collection<AttachmentData> removedAttachments) {

        // Sets status COMPLETE and the ids; the assignments below only fill fields.
        this(id, serverId);

        this.userId = currentUserId;
        AbstractIdentityModel.assertIds(id, serverId);

        this.version = version;
        this.geometry = geometry;
        this.externalId = externalId;
        this.workOrderTypeId = workOrderTypeId;
        this.workOrderStatusId = workOrderStatusId;

        this.workOrderPriorityId = workOrderPriorityId;
        this.workOrderReasonId = workOrderReasonId;
        this.organisationalUnitId = organisationalUnitId;
        this.addressId = addressId;

        AbstractIdentityModel.assertIds(addressId, null);

        this.notes = notes;
        this.creationDate = creationDate;
        this.createdByUserId = createdByUserId;
        this.lastUpdated = lastUpdated;
        this.lastUpdatedByUserId = lastUpdatedByUserId;
        this.assignedToUserId = assignedToUserId;
        this.extras = extras;
        this.relatedItemCounts = relatedItemCounts;
        this.assetCount = assetCount;
        this.addressText = addressText;
        this.isNew = isNew;

        this.values = values;
        this.attachments = attachments;
        this.signatures = signatures;
        this.removedAttachments = removedAttachments;

    }


    // Builds a new COMPLETE item from the edit form. Each attribute is routed by its column name
    // to a fixed field, an extension entry or the values map, and then missing user ids, dates and
    // status receive defaults. The address id, extras and default form definition id are taken
    // straight from the detail.
    public DomainItem(DomainItemDetail modifiedWorkOrder, long currentUserId) {

        this(modifiedWorkOrder.getId(), modifiedWorkOrder.getServerId());

        this.userId = currentUserId;

        this.attachments = t.map(modifiedWorkOrder.getAttachments());
        this.signatures = t.map(modifiedWorkOrder.getSignatures());
        this.removedAttachments = t.map(modifiedWorkOrder.getRemovedAttachments());

        this.version = modifiedWorkOrder.getVersion();
        this.geometry = modifiedWorkOrder.getGeometry();

        Collection<CustomFieldData> fields = modifiedWorkOrder.getAttributes().values();
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Setting " + fields.size() + " attribute(s) for work order");
        }

        // Collects extension fields as extension key, then property, then string value. It is
        // installed through setExtensions after the loop, even when empty.
        Map<String, Map<String, Serializable>> extensions = new HashMap<String, Map<String, Serializable>>();

        for (CustomFieldData customFieldData : fields) {

            AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
            String fieldName = attributeDefinition.getColumnName();

            // Column names without a Property entry resolve to unknown. Like every property
            // without its own case below (geometry, displayName and so on), unknown takes the
            // default branch.
            Property property = Property.fromString(fieldName);
            // Address columns are skipped here; the address link is taken from the detail's
            // address id after the loop.
            if (property.isAddress()) {
                continue;
            }

            switch (property) {

            case externalId:
                this.externalId = BaseFormHelper.toStringUpdateField(customFieldData);
                break;

            case workOrderType:
                setWorkOrderTypeId(BaseFormHelper.toLongUpdateField(customFieldData));
                break;
            case workOrderStatus:
                setWorkOrderStatusId(BaseFormHelper.toLongUpdateField(customFieldData));
                break;
            case workOrderPriority:
                this.workOrderPriorityId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            case workOrderReason:
                this.workOrderReasonId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            case organisationalUnit:
                this.organisationalUnitId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            case projectedStartDate:
                this.projectedStartDate = BaseFormHelper.toDateUpdateField(customFieldData);
                break;
            case projectedEndDate:
                this.projectedEndDate = BaseFormHelper.toDateUpdateField(customFieldData);
                break;
            case notes:
                this.notes = BaseFormHelper.toStringUpdateField(customFieldData);
                break;
            case creationDate:
                this.creationDate = BaseFormHelper.toDateUpdateField(customFieldData);
                break;
            case createdBy:
                this.createdByUserId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            case lastUpdated:
                this.lastUpdated = BaseFormHelper.toDateUpdateField(customFieldData);
                break;
            case lastUpdatedBy:
                this.lastUpdatedByUserId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            case assignedTo:
                this.assignedToUserId = BaseFormHelper.toLongUpdateField(customFieldData);
                break;
            default:
                // Extension columns are claimed first. Anything else is stored in values under its
                // column name, but only when its field type is serializable.
                boolean processedExtension = processExtensionAttribute(extensions, customFieldData);
                if (!processedExtension) {
                    set(fieldName, customFieldData);
                }
                break;

            }

        }

        // Null or -1 user ids fall back to the editing user. For example, with createdBy,
        // assignedTo and lastUpdatedBy all left at -1 and currentUserId 42, the item stores 42 as
        // creator, assignee and last updater.
        if (assignedToUserId == null  || assignedToUserId == -1)  {
            assignedToUserId = currentUserId;
        }

        if (createdByUserId == null  || createdByUserId == -1)  {
            createdByUserId = currentUserId;
        }

        if (lastUpdatedByUserId == null  || lastUpdatedByUserId == -1)  {
            lastUpdatedByUserId = currentUserId;
        }

        // One Date instance serves both defaults, so a new item with neither date set gets
        // identical creation and last-updated times.
        Date now = new Date();
        if (creationDate == null) {
            creationDate = now;
        }
        if (lastUpdated == null) {
            lastUpdated = now;
        }

        // -1 means the form left the status empty. The work order type's initial status is used if
        // the type is configured and its initial status is not -1; otherwise -1 is kept.
        if (workOrderStatusId == -1) {
            WorkOrderTypeData wot = ConfigData.getWorkOrderType(workOrderTypeId);
            if (wot != null) {
                long initialStatusId = wot.getInitialStatusId();
                if (initialStatusId != -1) {
                    LogUtils.d("Initial status not specified by user. Defaulting to status " + initialStatusId + " for work order type " + workOrderTypeId);
                    setWorkOrderStatusId(initialStatusId);
                }
            }
        }

        // Nothing set in the loop is overwritten here, since address columns were skipped.
        this.addressId = modifiedWorkOrder.getAddressId();
        // The extras map is stored as its JSON string; a null map stays null.
        setExtras(serializeExtras(modifiedWorkOrder.getExtras()));

        setExtensions(extensions);

        this.defaultFormDefinitionId = modifiedWorkOrder.getFormDefinitionId();

        this.isNew = true;
    }


    // Base constructor that every other constructor chains to. It fixes status COMPLETE before the
    // ids are set.
    public DomainItem(long id, Long serverId) {
        super(Status.COMPLETE);
        this.setId(id);
        this.setServerId(serverId);
    }

    // Makes an unsaved child of a classification-based item, with a new local id from Sequence and
    // no server or external id. Its related type is "Classification:" plus the classification's
    // short code, and relatedItemId1 is the parent's "id" value as text, so a missing value
    // becomes the string "null". The parent's work order type must resolve to a configured type
    // and classification.
    public DomainItem(DomainItem asset, long childWorkOrderTypeId, long initialStatusId) {
        this(Sequence.getNextVal(), null);
        setGeometry(asset.getGeometry());
        setExternalId(null);

        WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(asset.getWorkOrderTypeId());
        DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderTypeData.getDomainItemClassificationId());
        String relatedItemType = ExternalDomainItemPrefix + ":" + domainItemClassification.getShortCode();
        setRelatedItemType(relatedItemType);
        setRelatedItemId1(String.valueOf(asset.get("id")));

        setWorkOrderTypeId(childWorkOrderTypeId);
        setWorkOrderStatusId(initialStatusId);
    }

    // Makes an unsaved child for an asset list item, pointing at the feature through its layer
    // URL. A slash is inserted only when missing, so layer URLs "layer/3" and "layer/3/" with
    // related id 17 both give "layer/3/17".
    public DomainItem(AssetListItem asset, long initialStatusId) {
        this(Sequence.getNextVal(), null);
        setGeometry(asset.getGeometry());
        setExternalId(null);
        setDisplayType(asset.getDisplayType());
        setDisplayName(asset.getDisplayText());
        setWorkOrderTypeId(asset.getWorkOrderTypeId());
        setWorkOrderStatusId(initialStatusId);
        setRelatedItemType(GISAssetDomainItemPrefix);
        if(asset.getFeatureLayerUrl().endsWith("/")) {
            setRelatedItemId1(asset.getFeatureLayerUrl() + asset.getRelatedId());
        } else {
            setRelatedItemId1(asset.getFeatureLayerUrl() + "/" + asset.getRelatedId());
        }
        auditReferenceClass = CHILD_AUDIT_REFERENCE_CLASS;
    }

    // Full child constructor used by the feature and replica factories; values stay null until set
    // is called.
    public DomainItem(long id, Long serverId,
                      MapGeometry geometry, String externalId, String relatedItemType, String relatedItemId1,
                      long workOrderTypeId, long workOrderStatusId,
                      String displayName, String displayType, String auditReferenceClass, String relatedItemId2) {
        this(id, serverId);
        AbstractIdentityModel.assertIds(id, serverId);
        this.setGeometry(geometry);
        this.setExternalId(externalId);
        this.setWorkOrderTypeId(workOrderTypeId);
        this.setWorkOrderStatusId(workOrderStatusId);
        this.setDisplayName(displayName);
        this.setDisplayType(displayType);
        this.setRelatedItemType(relatedItemType);
        this.setRelatedItemId1(relatedItemId1);
        this.setRelatedItemId2(relatedItemId2);
        this.auditReferenceClass = auditReferenceClass;
    }

    public DomainItem(long id, Long serverId, MapGeometry geometry, long workOrderTypeId, String externalId, Map<String, Object> values) {
        this(id, serverId);
        setGeometry(geometry);
        setExternalId(externalId);
        setWorkOrderTypeId(workOrderTypeId);
        this.values = values;
    }

    public DomainItem(long id, Long serverId, MapGeometry geometry) {
        this(id, serverId);
        setGeometry(geometry);
    }
    // Checks for an item whose external domain item id equals the RTU id, under the work order
    // type of the current classification. An empty id, or a classification with no type, gives
    // false.
    public static boolean doesRtuDomainItemExist(String rtuId) {
        if (!TextUtils.isEmpty(rtuId)) {
            WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(
                    State.getInstance().getCurrentClassificationId());
            if (workOrderTypeData != null) {
                long workOrderTypeId = workOrderTypeData.getId();
                return findByRelatedIdAndType(rtuId, workOrderTypeId) != null;
            }
        }
        return false;
    }

    /**
     * Moves the children of a parent to another parent. Children that still have the temporary child type and
     * status get the given child work order type and its initial status, a create audit is written for each child
     * that is not a Cityworks activity child, and the relationship rows are re-pointed to the new parent.
     * @param workOrderId current parent id of the children.
     * @param alternateWorkOrderId parent id the relationships are moved to.
     * @param childWorkOrderType Work order type of the related child
     * @return number of updated relationship rows
     */
    private static int updateWorkOrderId(long workOrderId, long alternateWorkOrderId,
                                         WorkOrderTypeData childWorkOrderType) {
        Date auditDate = new Date();
        // Only rows still carrying both placeholder ids and linked to the old parent are retyped,
        // and only when a child type is configured. Other children keep their type and status.
        if (childWorkOrderType != null) {
            String where =
                    WorkOrderColumn.WORKORDERTYPE_ID + " = ? "
                            + " AND "
                            + WorkOrderColumn.WORKORDERSTATUS_ID + " = ? "
                            + " AND EXISTS ("
                            + "     SELECT 1 FROM domainItemRelationship dir"
                            + "     WHERE workorder.id = dir.childDomainItem"
                            + "       AND dir.parentDomainItem = ? ) ";
            String[] selectionArgs = {String.valueOf(TEMP_CHILD_WORK_ORDER_TYPE_ID),
                    String.valueOf(TEMP_CHILD_WORK_ORDER_TYPE_INITIAL_STATUS_ID),
                    String.valueOf(workOrderId)};
            ContentValues values = new ContentValues();
            DbUtils.put(values, WorkOrderColumn.WORKORDERTYPE_ID, childWorkOrderType.getId());
            DbUtils.put(values, WorkOrderColumn.WORKORDERSTATUS_ID, childWorkOrderType.getInitialStatusId());
            WorkOrderTable.TABLE.update(false, where, selectionArgs, values);
        }

        // Children are read after the retype, so the audit texts show the new status. They are
        // also read while the links still point at the old parent, which is why re-pointing comes
        // last.
        List<DomainItem> assets = findChildren(workOrderId);
        // audit should be generated only for asset domain items, and not CW Activities domain items
        for (DomainItem assetData : assets) {
            // Each audit needs the child's status in ConfigData.workOrderStatuses, because its
            // description forms the text "<display name> - <status description>".
            if (!InspectionsDomainItemUtil.isParentCityworksActivity(assetData)) {
                WorkOrderStatusData status = ConfigData.workOrderStatuses.get(assetData.getWorkOrderStatusId());
                new Audit(CHILD_AUDIT_REFERENCE_CLASS, assetData.getReferenceInternalId(), AuditType.Name.CREATE,
                        State.getInstance().getCurrentUserId(), auditDate, assetData.getDisplayName() + " - " +
                        status.getDescription())
                        .insert();
            }
        }
        // Moves every link of the old parent, whatever its attribute, so findChildren on the old
        // id returns nothing afterwards.
        ContentValues values = new ContentValues();
        DbUtils.put(values, DomainItemRelationship.TABLE.getColumn("parentDomainItem"),
                alternateWorkOrderId);
        return DomainItemRelationship.TABLE.update(false, "parentDomainItem = ?",
                new String[]{String.valueOf(workOrderId)}, values);
    }

    // Inserts several children in one transaction. With overwrite set, children already under
    // TEMP_WORK_ORDER_ID are deleted first. Each asset is then inserted with its map layer's
    // attribute definition as the link's attribute, and extras are written to workOrderId last.
    // Any exception is wrapped in DataStoreException.
    public static Set<DomainItem> insert(final Multimap<DomainItemTypeMapLayer, DomainItem> assets, final long workOrderId,
                                        final long alternateWorkOrderId, final boolean overwrite, final Map<String, Object> extras)
            throws DataStoreException {
        try {
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Set<DomainItem>>() {
                @Override
                public Set<DomainItem> call() throws Exception {

                    if (overwrite) {
                        deleteByParent(TEMP_WORK_ORDER_ID);
                    }

                    Set<DomainItem> failedInserts = new HashSet<DomainItem>();
                    for (Map.Entry<DomainItemTypeMapLayer, DomainItem> entry : assets.entries()) {
                        DomainItem asset = entry.getValue();
                        long result = asset.insert(workOrderId, alternateWorkOrderId, entry.getKey().getAttributeDefinition());
                        // Only Long.MIN_VALUE, insert's signal for an existing child with the same
                        // related item, is collected as a failed insert.
                        if (result == Long.MIN_VALUE) {
                            failedInserts.add(asset);
                        }
                    }
                    if (extras != null) {
                        updateWorkOrderExtras(workOrderId, extras);
                    }

                    return failedInserts;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }

    }

    // Builds unsaved child items for classification-based list items, which callers then insert.
    // Each parent is loaded by id. The child's display name is the parent's external id, and its
    // display type is the parent's TELOG_SITE_TYPE_KEY value or else its work order type
    // description.
    public static List<DomainItem> createRelatedDomainItems(Collection<DomainItemListItem> selectedAssets, long childWorkOrderTypeId, long initialStatusId) {
        List<DomainItem> assetDatas = new ArrayList<DomainItem>();
        for(DomainItemListItem assetItem : selectedAssets) {

            DomainItem parentAssetData = findById(assetItem.getId());
            DomainItem assetData = new DomainItem(parentAssetData, childWorkOrderTypeId, initialStatusId);
            assetData.setDisplayName(parentAssetData.getExternalId());
            if (parentAssetData.get(TELOG_SITE_TYPE_KEY) != null) {
                assetData.setDisplayType((String) parentAssetData.get(TELOG_SITE_TYPE_KEY));
            } else {
                WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(parentAssetData.getWorkOrderTypeId());
                assetData.setDisplayType(workOrderTypeData.getDescription());
            }
            // The new child has no values yet, so a fresh object_guid is always assigned here. The
            // guid later lets updateServerIdForDuplicateWorkOrders match the server's copy to this
            // local row.
            if (assetData.get("object_guid") == null) {
                assetData.set("object_guid", UUID.randomUUID().toString());
            }
            assetDatas.add(assetData);
        }
        return assetDatas;
    }

    // Builds unsaved GIS children for replica items, all placed at one point. When extent is null
    // it is resolved once and reused for every later item: from the first item's feature centre,
    // else the initial map extent, else (0,0) in spatial reference 4326.
    public static List<DomainItem> createDomainItemsForReplicaItems(Collection<ReplicaItem> selectedAssets,
                                                                    long childWorkOrderTypeId, long initialStatusId, MapGeometry extent) {
        List<DomainItem> assetDatas = new ArrayList<DomainItem>();
        for(ReplicaItem replicaItem : selectedAssets) {

            String baseUrl = replicaItem.getTableDetails().getUrl();
            if (extent == null) {
                FeatureDetail featureDetail = Replica.findFeature(replicaItem, State.getInstance().getCurrentModuleId(), null);
                if (featureDetail != null) {
                    extent = featureDetail.getGeometry().getCentreMapGeometry();
                } else {
                    LogUtils.i("Unable to find GIS feature for replica item: " + replicaItem);
                    extent = State.getInstance().getInitialMapExtentGeometry();
                    if (extent == null) {
                        LogUtils.i("Couldn't find initial extent, just creating child work order at (0,0): " + replicaItem);
                        extent = MapGeometry.create(new Point(0.0, 0.0), SpatialReference.create(4326));
                    }
                }
            }
            MapGeometry point = extent.getCentreMapGeometry();
            // relatedItemId1 joins the table URL and item id directly, without the slash check
            // that the feature factories make.
            DomainItem assetData = new DomainItem(Sequence.getNextVal(), null, point, null, GISAssetDomainItemPrefix,
                    (baseUrl + replicaItem.getId()),
                    childWorkOrderTypeId, initialStatusId,
                    replicaItem.getDisplayText1(), replicaItem.getDisplayText2(), CHILD_AUDIT_REFERENCE_CLASS, null);

            // Values are still null on a new child, so a fresh guid is always assigned here.
            if (assetData.get("object_guid") == null) {
                assetData.set("object_guid", UUID.randomUUID().toString());
            }

            assetDatas.add(assetData);
        }
        return assetDatas;
    }

    // Builds unsaved children for selected features. AssetListItem entries use their own
    // constructor and get no attributes or guid. Other features become GIS children named by their
    // layer, placed at their geometry's centre and given a copy of the feature's attributes.
    public static List<DomainItem> createAssetDatas(Collection<FeatureListItem> selectedAssets, long childWorkOrderTypeId, long initialStatusId) {
        List<DomainItem> assetDatas = new ArrayList<DomainItem>();
        Map<Long, String> layerNameMap = new HashMap<Long, String>();
        Envelope extent = new Envelope();
        for(FeatureListItem assetItem : selectedAssets) {

            if (assetItem instanceof AssetListItem) {
                DomainItem assetData = new DomainItem((AssetListItem) assetItem, initialStatusId);
                assetDatas.add(assetData);
            } else {
                // Layer names are cached by map layer id, so each layer's definition is looked up
                // once per call. A missing definition falls back to the map layer label.
                String layerName = layerNameMap.get(assetItem.getFeatureInfo().getMapLayer().getId());
                if (layerName == null) {
                    LogUtils.d("Looking up layer name for URL: " + assetItem.getFeatureInfo().getMapLayer().getLayerUrl());
                    FeatureLayerDefinitionData def = ConfigDataKt.queryFeatureLayerDefinition(false, assetItem.getFeatureInfo().getMapLayer().getLayerUrl(), null);
                    if (def != null) {
                        layerName = def.getName();
                    } else {
                        LogUtils.w("Unable to find layer definition for URL: " + assetItem.getFeatureInfo().getMapLayer().getLayerUrl());
                        layerName = assetItem.getFeatureInfo().getMapLayer().getLabel();
                    }
                    layerNameMap.put(assetItem.getFeatureInfo().getMapLayer().getId(), layerName);
                }
                BaseMapUtils.merge(extent, assetItem.getGeometry());
                MapGeometry point = MapGeometry.create(assetItem.getGeometry().getCentre(), assetItem.getGeometry().getSpatialReference());

                String baseUrl = assetItem.getFeatureInfo().getMapLayer().getLayerUrl();
                String relatedId = String.valueOf(assetItem.getId());
                String relatedItemId;
                // The slash is inserted only when the layer URL lacks one, giving the format that
                // getRelatedId and getRelatedBaseUrl split on.
                if (baseUrl.endsWith("/")) {
                    relatedItemId = baseUrl + relatedId;
                } else {
                    relatedItemId = baseUrl + "/" + relatedId;
                }


                DomainItem assetData = new DomainItem(Sequence.getNextVal(), null, point, null,
                        GISAssetDomainItemPrefix, relatedItemId,
                        childWorkOrderTypeId, initialStatusId,
                        assetItem.getDisplayText(), layerName, CHILD_AUDIT_REFERENCE_CLASS, null);
                // Fills values with an "attributes" map, so values is no longer null. It still
                // holds no object_guid key, so a guid is added below.
                setAttributesForRelatedItem(assetData);
                if (assetData.get("object_guid") == null) {
                    assetData.set("object_guid", UUID.randomUUID().toString());
                }
                assetDatas.add(assetData);
            }
        }
        return assetDatas;
    }

    // Copies the linked feature's current attribute values into the child's values under
    // "attributes", keyed by upper-cased column name. Dates become epoch milliseconds and
    // form-list columns are skipped. The feature and its detail come from BaseFormHelper for the
    // current module.
    private static void setAttributesForRelatedItem(DomainItem assetData) {
        AssetListItem feature = BaseFormHelper.getAssetListItem(assetData, State.getInstance().getCurrentModuleId());
        AssetDetail ad = BaseFormHelper.getInstance().getAssetDetail(feature, State.getInstance().getCurrentModuleId());
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (CustomFieldData field : ad.getAttributes().values()) {
            if (field.getAttributeDefinition().getColumnName().contains("FieldTypeFormList")) {
                continue;
            }
            // Locale.ROOT keeps the upper-casing the same on every device locale; a Turkish
            // locale, for example, would otherwise turn i into a dotted capital I.
            String name = field.getAttributeDefinition().getColumnName().toUpperCase(Locale.ROOT);
            // Example: a date field holding a Date becomes its getTime() long. A null value, or
            // any other field type, is stored unchanged.
            Object value = (field.getValue() != null) && (field.getAttributeDefinition().getFieldType() == FieldType.FieldTypeDate)
                    ? ((Date)field.getValue()).getTime() : field.getValue();
            attributes.put(name, value);
        }
        assetData.set("attributes", attributes);
    }

    /**
     * Create a DomainItem object from the selected Features.
     *
     * @param selectedAssets list of all the selected features
     * @param childWorkOrderTypeId work order type of the created children.
     * @param parentDomainItemTypeId work order type id of the parent domain item
     * @param initialStatusId initial status id.
     * @param defaultReplicaGeometry location used for features without a geometry
     * @return a list of DomainItem, which will be inserted into the table by the caller.
     */
    public static List<DomainItem> createCityworksAssetData(Collection<FeatureListItem> selectedAssets, long childWorkOrderTypeId,
            long parentDomainItemTypeId, long initialStatusId,
            MapGeometry defaultReplicaGeometry) {
        List<DomainItem> assets = new ArrayList<DomainItem>();
        Envelope extent = new Envelope();
        for(FeatureListItem assetItem : selectedAssets) {
            LogUtils.d("Looking up layer name for URL: " + assetItem.getFeatureInfo().getMapLayer().getLayerUrl());
            // The layer name comes from the feature layer definition, or from the map layer label
            // when none is found. Unlike in createAssetDatas, it is not cached between features.
            FeatureLayerDefinitionData def = ConfigDataKt.queryFeatureLayerDefinition(false, assetItem.getFeatureInfo().getMapLayer().getLayerUrl(), null);
            String layerName;
            if (def != null) {
                layerName = def.getName();
            } else {
                LogUtils.w("Unable to find layer definition for URL: " + assetItem.getFeatureInfo().getMapLayer().getLayerUrl());
                layerName = assetItem.getFeatureInfo().getMapLayer().getLabel();
            }

            // the layerName here should be the one corresponding the configuration set-up for Cityworks
            CWEntity cwAsset = CityworksConfig.getCwEntityTypes().get(layerName);
            // A configured Cityworks entity for the layer name replaces it with the entity code,
            // which then serves as display type, entityType and featureType.
            if (cwAsset != null) {
                layerName = cwAsset.getCode();
            }
            // The location falls back from the feature's own centre to the default replica
            // geometry's centre, then to a related feature's geometry. With none of these, the
            // child has no geometry.
            MapGeometry point = null;
            if (assetItem.getGeometry() != null) {
                BaseMapUtils.merge(extent, assetItem.getGeometry());
                point = MapGeometry.create(assetItem.getGeometry().getCentre(), assetItem.getGeometry().getSpatialReference());
            } else if (defaultReplicaGeometry != null) {
                point = defaultReplicaGeometry.getCentreMapGeometry();
            } else if (assetItem instanceof RelatedFeatureListItem) {
                point = ((RelatedFeatureListItem) assetItem).getRelatedGeometry();
            }

            String baseUrl = assetItem.getFeatureInfo().getMapLayer().getLayerUrl();
            String relatedId = String.valueOf(assetItem.getId());
            String relatedItemId;
            // The display name is built from the feature id, for example "Feature 17", rather than
            // from feature text.
            String displayName = "Feature " + assetItem.getId();
            if (baseUrl.endsWith("/")) {
                relatedItemId = baseUrl + relatedId;
            } else {
                relatedItemId = baseUrl + "/" + relatedId;
            }

            DomainItem assetData = new DomainItem(Sequence.getNextVal(), null, point, null,
                    GISAssetDomainItemPrefix, relatedItemId,
                    childWorkOrderTypeId, initialStatusId,
                    displayName, layerName, CHILD_AUDIT_REFERENCE_CLASS, null);

            // The same uid is stored under entityUid and featureUid, and the feature id under
            // entitySid and featureId. ASSET_SYNC_STATUS holds the ADDED enum name as text.
            Object entityUidValue = CommonUtil.getEntityUIDFieldValueForFeature(assetItem);

            assetData.set("entitySid", assetItem.getId());
            assetData.set("parentDomainItemTypeId", parentDomainItemTypeId);
            assetData.set("entityUid", entityUidValue);
            assetData.set("entityType", layerName);
            assetData.set("featureType", layerName);
            assetData.set("featureUid", entityUidValue);
            assetData.set("featureId", assetItem.getId());
            assetData.set("ASSET_SYNC_STATUS", ChildAssetSyncStatus.ADDED.name());

            assets.add(assetData);
        }

        return assets;
    }

    /**
     * Convert synced values to their stored form, dropping values without an attribute definition.
     */
    protected static Map<String, Object> convert(Map<String, Object> values, long workOrderTypeId) {

        // The work order type must be configured, since its form definition supplies the attribute
        // definitions used as the filter.
        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderTypeId);
        Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData.getAttributeDefinitionMap(workOrderType.getFormDefinitionId());

        // LinkedHashMap keeps the synced key order. Each kept value is rewritten by its
        // attribute's base type into the stored string form.
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            AttributeDefinition attributeDefinition = attributeDefinitionMap.get(e.getKey());
            if (attributeDefinition != null) {
                String newValue = attributeDefinition.getBaseAbstractType().fromSyncObject(attributeDefinition, (Serializable)e.getValue());
                ret.put(e.getKey(), newValue);
            }
        }
        return ret;
    }

    // Writes extensions with the shared mapper and no type metadata. A null map gives null, and a
    // write failure is logged and also gives null, so callers cannot tell the two apart.
    public static String serializeExtensions(Map<String, ? extends Object> extensions) {
        if (extensions == null) {
            return null;
        }
        ObjectWriter ow = JsonUtils.getSharedObjectMapper().writer();
        String ser = null;
        try {
            ser = ow.writeValueAsString(extensions);
        } catch (IOException e) {
            LogUtils.e("Error serializing work order extensions: " + e.getMessage(), e);
        }
        return ser;
    }

    // Writes extras with default typing on a fresh mapper, embedding the type metadata that
    // deserializeExtras needs to restore value types. A null map, or a write failure, gives null.
    public static String serializeExtras(Map<String, Object> extras) {
        if (extras == null) {
            return null;
        }
        ObjectMapper tmpObjectMapper = new ObjectMapper();
        tmpObjectMapper.enableDefaultTyping();
        tmpObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ObjectWriter ow = tmpObjectMapper.writer();
        String ser = null;
        try {
            ser = ow.writeValueAsString(extras);
        } catch (IOException e) {
            LogUtils.e("Error serializing work order extras" + e.getMessage(), e);
        }
        return ser;
    }

    // Reads extension JSON into a HashMap with the shared mapper; null text or a parse failure
    // gives null.
    public static Map<String, Object> deserializeExtensions(String extensions) {
        if (extensions == null) {
            return null;
        }
        Map<String,Object> m = null;
        try {
            m = JsonUtils.getSharedObjectMapper().readValue(extensions, HashMap.class);
        } catch (IOException e) {
            LogUtils.e("Error serializing work order extras: " + e.getMessage(), e);
        }
        return m;
    }

    // Reads extras JSON with the default-typed extrasObjectMapper; null text or a parse failure
    // gives null.
    public static Map<String, Object> deserializeExtras(String extras) {
        if (extras == null) {
            return null;
        }
        Map<String,Object> properties = null;
        try {
            properties = extrasObjectMapper.readValue(extras, HashMap.class);
        } catch (IOException e) {
            LogUtils.e("Error deserializing work order extras: " + e.getMessage(), e);
        }
        return properties;
    }

    // Replaces the whole extras column of one work order with the serialized map. The result is
    // WorkData.updateWorkOrder's success flag.
    public static boolean updateWorkOrderExtras(long workOrderId, Map<String, Object> extras) {
        ContentValues values = new ContentValues();
        String ser = serializeExtras(extras);
        DbUtils.put(values, WorkOrderColumn.EXTRAS, ser);
        return WorkData.updateWorkOrder(workOrderId, null, values, null);
    }

    // Stamps the last-updated date and user on one work order row without loading it.
    public static boolean updateLastUpdated(long workOrderId, Date lastUpdated, long lastUpdatedByUserId) {
        ContentValues values = new ContentValues();

        DbUtils.put(values, WorkOrderColumn.LASTUPDATED, lastUpdated);
        DbUtils.put(values, WorkOrderColumn.LASTUPDATEDBYUSER_ID, lastUpdatedByUserId);

        return WorkData.updateWorkOrder(workOrderId, null, values, null);
    }

    // Stores the flag as 1 or 0 in the IS_NEW column.
    public static boolean updateIsNew(long workOrderId, boolean isNew) {
        ContentValues values = new ContentValues();

        DbUtils.put(values, WorkOrderColumn.IS_NEW, isNew ? 1 : 0);

        return WorkData.updateWorkOrder(workOrderId, null, values, null);
    }

    // Handles columns named extensions.<key>.<property> that have a value. For example,
    // "extensions.survey.depth" splits into three parts and stores the field's JSON string under
    // property depth of extension survey; parts after the third are ignored, so "extensions.a.b.c"
    // sets property b. Other names, null values and names with fewer than three parts return
    // false, leaving the caller to store the field in values.
    public static boolean processExtensionAttribute(Map<String, Map<String, Serializable>> extensions,
                                                    CustomFieldData customFieldData) {

        String fieldName = customFieldData.getAttributeDefinition().getColumnName();

        if (fieldName.startsWith(EXTENSIONS_PREFIX) && customFieldData.getValue() != null) {

            String[] extensionPath = fieldName.split(DOT);

            if (extensionPath.length >= 3) {

                String extensionKey = extensionPath[1];

                // Several fields of one extension share its map, which is created on first use.
                Map<String, Serializable> extension = extensions.get(extensionKey);
                if (extension == null) {
                    extension = new HashMap<String, Serializable>();
                    extensions.put(extensionKey, extension);
                }

                String extensionProperty = extensionPath[2];
                extension.put(extensionProperty, BaseFormHelper.toStringJsonField(customFieldData));

                return true;

            } else {
                LogUtils.w("Unsupported extension property name (not enough parts: " + fieldName);
            }

        }

        return false;
    }

    // Builds list items for items found by external domain item id and type, sorted by status
    // description; ids with no match are skipped. Feature info is resolved per item, and if any
    // item's type has none, the whole call returns null rather than a partial list.
    public static List<DomainItemListItem> getDomainItemListItemWithIds(List<String> externalDomainItemIdList, long workOrderTypeId) {
        List<DomainItemListItem> domainItemListItems = new ArrayList<DomainItemListItem>();
        for(String externalDomainItemId : externalDomainItemIdList) {
            DomainItem domainItem = DomainItem.findByRelatedIdAndType(externalDomainItemId, workOrderTypeId);
            if (domainItem != null) {
                Map<String, Object> displayAttributes = new HashMap<String, Object>();
                Map<Long, FeatureInfo> workOrderFeatureInfo = getWorkOrderFeatureInfo(State.getInstance().getCurrentModuleId(), Arrays.asList(domainItem.workOrderTypeId));
                FeatureInfo featureInfo = workOrderFeatureInfo != null ? workOrderFeatureInfo.get(domainItem.getWorkOrderTypeId()) : null;
                if (featureInfo == null) {
                    LogUtils.e("Couldn't find form definition details for work order type: " + domainItem.getWorkOrderTypeId());
                    return null;
                }
                Set<String> displayAttributeNames = featureInfo.getDisplayAttributeNames();
                if (displayAttributeNames != null) {
                    for (String displayAttributeName : displayAttributeNames) {
                        Object displayAttribute = getWorkOrderMapAttributeValue(domainItem, displayAttributeName);
                        displayAttributes.put(displayAttributeName, displayAttribute);
                    }
                } else {
                    LogUtils.e("Feature had no display attributes?!?: " + featureInfo);
                }
                WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(domainItem.getWorkOrderTypeId());
                DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderType.getDomainItemClassificationId());
                FormDefinitionData formDefinition = domainItemClassification != null ? ConfigData.getFormDefinition(domainItemClassification.getFormDefinition()) :
                        ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
                DomainItemListItem domainItemListItem = new DomainItemListItem(featureInfo, domainItem, displayAttributes, formDefinition);
                domainItemListItems.add(domainItemListItem);
            }
        }

        if (!domainItemListItems.isEmpty()) {
            Collections.sort(domainItemListItems, new Comparator<DomainItemListItem>() {
                @Override
                public int compare(DomainItemListItem wo1, DomainItemListItem wo2) {

                    // Both statuses must be configured in ConfigData.workOrderStatuses for this
                    // comparison.
                    WorkOrderStatusData status1 = ConfigData.workOrderStatuses.get(wo1.getWorkOrderStatusId());
                    WorkOrderStatusData status2 = ConfigData.workOrderStatuses.get(wo2.getWorkOrderStatusId());

                    return status1.getDescription().compareTo(status2.getDescription());

                }
            });
        }

        return domainItemListItems;
    }

    /**
     * Get the list items of the work orders of the given module's work order types, optionally limited to a
     * classification and a Cityworks query.
     */
    public static List<DomainItemListItem> getWorkOrders(List<Long> userIds, long moduleId, Long selectedClassificationId, Integer selectedCWViewId) {

        List<Long> workOrderTypeIds = getWorkOrderTypeIdsForModule(moduleId, selectedClassificationId);

        // If there are no parent ids for the current module, then there will be no work orders to show.
        if (workOrderTypeIds.isEmpty()) {

            // No parent types for the module or classification means there is nothing to list.
            return new ArrayList<DomainItemListItem>();

        } else {

            List<DomainItemListItem> domainItemListItems = new ArrayList<DomainItemListItem>();

            Map<Long, FeatureInfo> workOrderFeatureInfo = getWorkOrderFeatureInfo(moduleId, workOrderTypeIds);

            if (workOrderFeatureInfo != null && !workOrderFeatureInfo.isEmpty()) {

                List<DomainItem> workOrders = null;

                List<Integer> cityWorksIds = null;
                boolean isNewSelected = false;
                // A Cityworks view narrows the list to the Cityworks ids saved for that query,
                // chosen by whether the classification is an inspection, work order or service
                // request one. Non-Cityworks classifications ignore the view.
                if (selectedCWViewId != null) {
                    DomainItemClassification classification = DomainItemClassification.get(selectedClassificationId);
                    if (classification != null && classification.isCityworksClassification()) {
                        if( classification.isCityworksInspectionClassification()) {
                            cityWorksIds = CWInspectionQueryResults.getInspectionIds(selectedCWViewId);
                        } else if (classification.isCityworksWorkOrderClassification()) {
                            cityWorksIds = CWWorkOrderQueryResults.getWorkOrderIds(selectedCWViewId);
                        } else if( classification.isCityworksServiceRequestClassification()) {
                            cityWorksIds = CWServiceRequestQueryResults.getServiceRequestIds(selectedCWViewId);
                        }
                        // View id -1 selects new work activities. It sets isNewSelected and
                        // bypasses the empty-result return below.
                        if (selectedCWViewId == -1) {
                            isNewSelected = true;
                        }
                        //If cityWorksIds is still null and the view selected was the New view id, we do nothing and
                        //simply query our DomainItem table to find new work activities. Else we still don't return any
                        if (cityWorksIds != null && cityWorksIds.isEmpty() && selectedCWViewId != -1) {
                            // A known query with no saved ids shows an empty list instead of every
                            // item.
                            return new ArrayList<DomainItemListItem>();
                        }
                    }
                }

                // With no user filter, every item of the types is listed, and the Cityworks ids
                // and the new flag are not applied.
                if( userIds.size() == 0) {
                    workOrders = DomainItemQueryUtil.findWorkOrdersForApplication(workOrderTypeIds);
                } else {
                    workOrders = DomainItemQueryUtil.findWorkOrdersForUsersAndApplication(userIds, workOrderTypeIds, cityWorksIds, isNewSelected);
                }

                if (workOrders != null) {

                    for(DomainItem workOrder : workOrders) {
                        Map<String, Object> displayAttributes = new HashMap<String, Object>();
                        // Items whose type has no feature info are skipped with an error rather
                        // than failing the whole list.
                        FeatureInfo featureInfo = workOrderFeatureInfo.get(workOrder.getWorkOrderTypeId());
                        if (featureInfo == null) {
                            LogUtils.e("Couldn't find form definition details for work order type: " + workOrder.getWorkOrderTypeId());
                            continue;
                        }

                        Set<String> displayAttributeNames = featureInfo.getDisplayAttributeNames();
                        if (displayAttributeNames != null) {
                            for (String displayAttributeName : displayAttributeNames) {
                                Object displayAttribute = getWorkOrderMapAttributeValue(workOrder, displayAttributeName);
                                displayAttributes.put(displayAttributeName, displayAttribute);
                            }
                        } else {
                            LogUtils.e("Feature had no display attributes?!?: " + featureInfo);
                        }
                        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrder.getWorkOrderTypeId());
                        // Telog RTU items are listed only once they have an external domain item
                        // id.
                        if (workOrderType.isTelogRTUWorkOrderType() && workOrder.getExternalDomainItemId() == null) {
                            continue;
                        }
                        DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderType.getDomainItemClassificationId());
                        // The form definition comes from the type's classification when it has
                        // one, otherwise from the type itself.
                        FormDefinitionData formDefinition = domainItemClassification != null ? ConfigData.getFormDefinition(domainItemClassification.getFormDefinition()) :
                                ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
                        DomainItemListItem domainItemListItem = new DomainItemListItem(featureInfo, workOrder, displayAttributes, formDefinition);
                        domainItemListItems.add(domainItemListItem);
                    }
                }

            } else {
                LogUtils.et("No unity domain item map layers found for any unity work order types. Server configuration must be updated to add unity domain item map layer to this app.");
            }

            return domainItemListItems;

        }

    }

    public static List<Long> getWorkOrderTypeIdsForModule(long moduleId) {
        return getWorkOrderTypeIdsForModule(moduleId, null);
    }

    // Null when the item's work order type is not configured.
    public Long getFormDefinitionIdForDomainItem() {
        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(getWorkOrderTypeId());
        return workOrderType != null ? workOrderType.getFormDefinitionId() : null;
    }

    // Collects the module's parent work order types, in the module's configured order, whose
    // classification is the selected one, or any of the module's classifications when none is
    // selected. An empty or missing classification map gives an empty list.
    public static List<Long> getWorkOrderTypeIdsForModule(long moduleId, Long selectedClassificationId) {
        List<Long> workOrderTypeIds = new ArrayList<>();
        List<ModuleWorkOrderTypeData> byModuleId = ConfigData.moduleParentWorkOrderTypes.get(moduleId);
        Map<Long, DomainItemClassification> classifications;
        if (selectedClassificationId == null) {
            classifications = DomainItemClassification.getByModuleId(moduleId);
        } else {
            // The singleton map contains the selected key even if its classification lookup is
            // null, so the filter still matches by id.
            classifications = Collections.singletonMap(selectedClassificationId,
                    DomainItemClassification.get(selectedClassificationId));
        }

        if (classifications != null && !classifications.isEmpty()) {

            for(ModuleWorkOrderTypeData moduleWorkOrderTypeData : byModuleId) {
                WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(moduleWorkOrderTypeData.getWorkOrderTypeId());
                if(workOrderType != null && classifications.containsKey(workOrderType.getDomainItemClassificationId())) {
                    workOrderTypeIds.add(workOrderType.getId());
                }
            }

        }
        return workOrderTypeIds;
    }


    // Finds the child type ids for one domain-items attribute. The attribute's map-layer
    // configuration wins; only when it has no rows does the parent type's single child type, if
    // any, apply. The Set removes repeats.
    public static Collection<Long> getChildDomainItemTypeIds(long parentDomainItemTypeId,
                                                             long fieldTypeDomainItemsAttributeDefinitionId) {

        Set<Long> workOrderTypeIds = new HashSet<>();
        Multimap<Long, DomainItemTypeMapLayer> byTypeAttrIds = DomainItemTypeMapLayer.findByTypeAttribute(parentDomainItemTypeId, fieldTypeDomainItemsAttributeDefinitionId);

        if (!byTypeAttrIds.isEmpty()) {

            for(DomainItemTypeMapLayer domainItemTypeMapLayer : byTypeAttrIds.values()) {
                workOrderTypeIds.add(domainItemTypeMapLayer.getCompatibleDomainItemTypeId());
            }

        } else {

            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(parentDomainItemTypeId);
            if (workOrderTypeData != null && workOrderTypeData.getChildWorkOrderTypeId() != null) {
               workOrderTypeIds.add(workOrderTypeData.getChildWorkOrderTypeId());
            }

        }
        return workOrderTypeIds;
    }

    // Static, so the bad-config warning is logged once per process, not once per type or per call.
    private static boolean warnedBadConfig = false;

    // Resolves one FeatureInfo per work order type, cached by form definition so that types
    // sharing a definition share one instance. The map layer comes from the form definition's
    // selection for the module, else from the module's first WorkOrderDetail layer selection; if
    // neither exists, the whole call returns null. Result keys keep the input order.
    public static Map<Long, FeatureInfo> getWorkOrderFeatureInfo(long moduleId, Collection<Long> workOrderTypeIds) {

        Map<Long, FeatureInfo> formDefinitionFeatureInfo = new LinkedHashMap<>();
        Map<Long, FeatureInfo> workOrderTypeFormDefinitions = new LinkedHashMap<>();

        for (Long workOrderTypeId : workOrderTypeIds) {
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderTypeId);

            MapLayerSelection detailMapLayer = MapLayerSelection.getByFormDefinitionAndModuleId(workOrderType.getFormDefinitionId(),
                    moduleId);
            if (detailMapLayer == null) {
                if (!warnedBadConfig) {
                    LogUtils.w("Bad config, work order form definition's map layer not configured on app.");
                    warnedBadConfig = true;
                }
                Set<MapLayerSelection> workorderDetailMapLayer = State.getInstance().getMapLayerSelections(moduleId, MapLayer.MapLayerType.WorkOrderDetail, true);
                if (workorderDetailMapLayer.isEmpty()) {
                    return null;
                } else {
                    detailMapLayer = workorderDetailMapLayer.iterator().next();
                }
            }

            FeatureInfo featureInfo = formDefinitionFeatureInfo.get(workOrderType.getFormDefinitionId());
            if (featureInfo == null) {
                Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(workOrderType.getFormDefinitionId());
                String geometryFieldName = BaseFormHelper.getGeometryFieldName(workOrderType.getFormDefinitionId(), attributeDefinitions);
                String description = State.getItemType(workOrderType.getFormDefinitionId());
                String labelName = "";
                String rendererJson = "";
                String fallbackRenderer = "";

                String url = detailMapLayer.getMapLayer().getLayerUrl();
                // Inspection, work order and service request layers use built-in renderers with no
                // label field. Other layers take their renderer, fallback renderer and display
                // field from the feature layer definition, which must exist.
                if (detailMapLayer.getMapLayer().getId() == InspectionConfigurations.getInspectionMapLayerId()) {
                    rendererJson = InspectionRenderer.getRenderer();
                } else if (detailMapLayer.getMapLayer().getId() == WorkOrderConfigurations.getWorkorderMapLayerId()) {
                    rendererJson = WorkOrderRenderer.getRenderer();
                } else if (detailMapLayer.getMapLayer().getId() == ServiceRequestConfigurations.getServiceRequestMapLayerId()) {
                    rendererJson = ServiceRequestRenderer.getRenderer();
                } else {
                    FeatureLayerDefinitionData def = ConfigDataKt.getFeatureLayerDefinition(url, null);

                    rendererJson = def.getDrawingInfoJson();
                    fallbackRenderer = def.getFallbackRendererJson();
                    labelName = def.getDisplayFieldName();
                }

                // The field names read by the renderers become the display attributes that the
                // list builders fetch through getWorkOrderMapAttributeValue.
                Set<String> displayAttributeNames = BaseMapUtils.getInstance().getRendererFieldNames(rendererJson, fallbackRenderer);

                featureInfo = new FeatureInfo(detailMapLayer, true, description, labelName,
                        Geometry.Type.Point, geometryFieldName, false, displayAttributeNames, null);

                formDefinitionFeatureInfo.put(workOrderType.getFormDefinitionId(), featureInfo);
            }

            workOrderTypeFormDefinitions.put(workOrderTypeId, featureInfo);
        }


        return workOrderTypeFormDefinitions;
    }

    // Reads a field by its server-side name, for example "work_order_status", resolved through
    // fromGeorestProperty. Id fields report null for -1, and for null where they are nullable.
    // Names with no case of their own, including "external_id" and "creation_date", are looked up
    // in values under the name as given.
    public static Object getWorkOrderMapAttributeValue(DomainItem workOrder, String displayAttributeName) {
        Property property = Property.fromGeorestProperty(displayAttributeName);
        switch (property) {
            case workOrderType:
                return workOrder.getWorkOrderTypeId() == -1 ? null : workOrder.getWorkOrderTypeId();
            case workOrderStatus:
                return workOrder.getWorkOrderStatusId() == -1 ? null : workOrder.getWorkOrderStatusId();
            case workOrderPriority:
                return workOrder.getWorkOrderPriorityId() == null || workOrder.getWorkOrderPriorityId() == -1 ? null : workOrder.getWorkOrderPriorityId();
            case workOrderReason:
                return workOrder.getWorkOrderReasonId() == null || workOrder.getWorkOrderReasonId() == -1 ? null : workOrder.getWorkOrderReasonId();
            case organisationalUnit:
                return workOrder.getOrganisationalUnitId() == null || workOrder.getOrganisationalUnitId() == -1 ? null : workOrder.getOrganisationalUnitId();
            case projectedStartDate:
                return workOrder.getProjectedStartDate();
            case projectedEndDate:
                return workOrder.getProjectedEndDate();
            case notes:
                return workOrder.getNotes();
            case createdBy:
                return workOrder.getCreatedByUserId() == null || workOrder.getCreatedByUserId() == -1 ? null : workOrder.getCreatedByUserId();
            case lastUpdatedBy:
                return workOrder.getLastUpdatedByUserId() == null || workOrder.getLastUpdatedByUserId() == -1 ? null : workOrder.getLastUpdatedByUserId();
            case assignedTo:
                return workOrder.getAssignedToUserId() == null || workOrder.getAssignedToUserId() == -1 ? null : workOrder.getAssignedToUserId();
            default:
                return workOrder.get(displayAttributeName);
        }
    }

    // Works like getWorkOrderMapAttributeValue but is keyed by the Java-side name through
    // fromString, for example "workOrderStatus", and serves externalId from its field.
    public static Object getValue(DomainItem workOrder, String fieldName) {
        Property property = Property.fromString(fieldName);
        switch (property) {
            case externalId:
                return workOrder.getExternalId();
            case workOrderType:
                return workOrder.getWorkOrderTypeId() == -1 ? null : workOrder.getWorkOrderTypeId();
            case workOrderStatus:
                return workOrder.getWorkOrderStatusId() == -1 ? null : workOrder.getWorkOrderStatusId();
            case workOrderPriority:
                return workOrder.getWorkOrderPriorityId() == null || workOrder.getWorkOrderPriorityId() == -1 ? null : workOrder.getWorkOrderPriorityId();
            case workOrderReason:
                return workOrder.getWorkOrderReasonId() == null || workOrder.getWorkOrderReasonId() == -1 ? null : workOrder.getWorkOrderReasonId();
            case organisationalUnit:
                return workOrder.getOrganisationalUnitId() == null || workOrder.getOrganisationalUnitId() == -1 ? null : workOrder.getOrganisationalUnitId();
            case projectedStartDate:
                return workOrder.getProjectedStartDate();
            case projectedEndDate:
                return workOrder.getProjectedEndDate();
            case notes:
                return workOrder.getNotes();
            case createdBy:
                return workOrder.getCreatedByUserId() == null || workOrder.getCreatedByUserId() == -1 ? null : workOrder.getCreatedByUserId();
            case lastUpdatedBy:
                return workOrder.getLastUpdatedByUserId() == null || workOrder.getLastUpdatedByUserId() == -1 ? null : workOrder.getLastUpdatedByUserId();
            case assignedTo:
                return workOrder.getAssignedToUserId() == null || workOrder.getAssignedToUserId() == -1 ? null : workOrder.getAssignedToUserId();
            default:
                return workOrder.get(fieldName);
        }
    }

    @Override
    public String getReferenceClass() {
        if (auditReferenceClass != null) {
            return auditReferenceClass;
        }
        return PARENT_AUDIT_REFERENCE_CLASS;
    }

    // Audits reference the local id, not the server id.
    @Override
    public long getReferenceInternalId() {
        return getId();
    }

    // Groups rows by the query's last column, which findChildrenGroupedByAttribute fills with the
    // link's parentAttributeDefinition; a null attribute becomes the null key. put reads the key
    // from the cursor itself, so getKey returns null.
    private static final KeyGen<Long,DomainItem> DOMAIN_ITEM_ATTRIBUTE_KEY_GEN =
            new KeyGen<Long,DomainItem>(){
                public Long getKey(DomainItem object) { return null; }
                public void put(DomainItem object, Cursor cursor, Multimap<Long,DomainItem> collection){
                    int columnCount = cursor.getColumnCount();
                    if (cursor.isNull(columnCount-1)) {
                        collection.put(null, object);
                    } else {
                        long groupId = cursor.getLong(columnCount-1);
                        collection.put(groupId, object);
                    }
                }
            };


    // Keys children by getRelatedUrl, for the multimap form of findChildren.
    private static final KeyGen<String,DomainItem> DOMAIN_ITEM_KEY_GEN =
            new KeyGen<String,DomainItem>(){
                @Override
                public String getKey(DomainItem object) {
                    return object.getRelatedUrl();
                }
            };

    // Keys rows by their object_guid value; rows with no values or no guid get a null key.
    private static final KeyGen<String,DomainItem> DOMAIN_ITEM_GUID_KEY_GEN =
        new KeyGen<String,DomainItem>(){
            @Override
            public String getKey(DomainItem object) {
                if (object.getValues() != null) {
                    return (String) object.getValues().get("object_guid");
                }
                return null;
            }
        };

    // Keys rows by external domain item id, which may be null.
    private static final KeyGen<String,DomainItem> DOMAIN_ITEM_EXTERNAL_DOMAIN_ITEM_ID_KEY_GEN =
            new KeyGen<String,DomainItem>(){
                @Override
                public String getKey(DomainItem object) {
                    if (object.getExternalDomainItemId() != null) {
                        return object.getExternalDomainItemId();
                    }
                    return null;
                }
            };


    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public MapGeometry getGeometry() {
        return geometry;
    }

    public long getWorkOrderTypeId() {
        return workOrderTypeId;
    }

    public long getWorkOrderStatusId() {
        return workOrderStatusId;
    }

    public void setGeometry(MapGeometry geometry) {
        this.geometry = geometry;
    }

    public void setWorkOrderTypeId(long workOrderTypeId) {
        this.workOrderTypeId = workOrderTypeId;
    }

    public void setWorkOrderStatusId(long workOrderStatusId) {
        this.workOrderStatusId = workOrderStatusId;
    }

    // Goes through getValues, so the first lookup may parse valuesJson.
    public Object get(String key) {
        Map<String, Object> values = getValues();
        return values == null ? null : values.get(key);
    }

    // As the any-getter, every entry is written as a top-level JSON property beside the fixed
    // fields. When values is unset but valuesJson is set, the JSON is parsed and cached. On a
    // parse error a dialog is shown and values stays null, so the next call parses and reports
    // again.
    @JsonAnyGetter
    public Map<String, Object> getValues() {
        if (this.values != null) {
            return this.values;
        } else if (valuesJson != null) {
            TypeReference<Map<String, Object>> t = new TypeReference<Map<String, Object>>() {};
            try {
                values = JsonUtils.getSharedObjectMapper().readValue(valuesJson, t);
            } catch (IOException ioe) {
                String message = "Failed to deserialize work order values from JSON!!! " + ioe.getMessage();
                LogUtils.e(message, ioe);
                BaseUiUtils.getInstance().show(new DialogArgs<>(
                        Platform.getInstance().getString(R.string.er_generic_title),
                        Platform.getInstance().getString(R.string.er_failed_to_deserialized_work_order_value, ioe.getMessage())
                ).setError(true));

            }
            return values;
        }
        return null;
    }

    // Serializes values for storage, leaving out entries whose attribute is a FieldTypeDomainItems
    // field; keys with no attribute definition are kept. Returns null when nothing remains, so an
    // empty map is stored the same as no values. The work order type must be configured.
    public String getValuesAsJsonString() {
        Map<String, Object> tmpValues = getValues();
        if (tmpValues == null || tmpValues.isEmpty()) {
            return null;
        }
        try {
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(getWorkOrderTypeId());
            Map<String, AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitionMap(workOrderType.getFormDefinitionId());

            Map<String, Object> filtered = new HashMap<>();
            for (Map.Entry<String, Object> entry : tmpValues.entrySet()) {
                AttributeDefinition attr = attributeDefinitions.get(entry.getKey());
                if (attr == null || attr.getFieldType() != FieldType.FieldTypeDomainItems) {
                    filtered.put(entry.getKey(), entry.getValue());
                }
            }
            if (filtered.isEmpty()) {
                return null;
            }
            return JsonUtils.getSharedObjectMapper().writeValueAsString(filtered);
        } catch (JsonProcessingException processingException) {
            String message = "Failed to serialize work order values to JSON!!!" + processingException.getMessage();
            LogUtils.e(message, processingException);
            BaseUiUtils.getInstance().show(new DialogArgs<>(
                    Platform.getInstance().getString(R.string.er_generic_title),
                    Platform.getInstance().getString(R.string.er_failed_to_serialized_work_order_value, processingException.getMessage())
            ).setError(true));
            return null;
        }

    }

    // Storing new JSON discards the parsed map, forcing the next getValues call to parse it.
    public void setValuesJson(String values) {
        this.valuesJson = values;
        this.values = null;
    }

    public void set(String key, CustomFieldData customFieldData) {
        // Non-serializable field types are dropped without a trace; serializable ones are stored
        // as their JSON string form.
        if (customFieldData.getAttributeDefinition().getFieldType().isSerializable()) {
            set(key, BaseFormHelper.toStringJsonField(customFieldData));
        }
    }

    // Also Jackson's any-setter for unmatched JSON keys. It creates an insertion-ordered map on
    // first use.
    @JsonAnySetter
    public void set(String key, Object value) {
        if (values == null) {
            values = new LinkedHashMap<String, Object>();
        }
        values.put(key, value);
    }

    // For GIS children, returns the id after the last slash, so "layer/3/17" gives "17". Other
    // related types return relatedItemId1 whole, and items without a related type return null.
    public String getRelatedId() {
        if (relatedItemType != null) {
            if (relatedItemType.contains(GISAssetDomainItemPrefix)) {
                return relatedItemId1.substring(relatedItemId1.lastIndexOf("/") + 1);
            } else {
                return relatedItemId1;
            }
        }
        return null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayType() {
        return displayType;
    }

    // For GIS children, returns everything before the last slash, so "layer/3/17" gives "layer/3";
    // otherwise null.
    public String getRelatedBaseUrl() {
        if (relatedItemType != null) {
            if (relatedItemType.contains(GISAssetDomainItemPrefix)) {
                return relatedItemId1.substring(0, relatedItemId1.lastIndexOf("/"));
            } else {
                return null;
            }
        }
        return null;
    }

    // GIS children use relatedItemId1 as is. Other children prefix it with their type, so type
    // "Classification:X" and id "42" give "Classification:X42". Parent items have no related type
    // and get null after a log line.
    public String getRelatedUrl() {
        if (relatedItemType != null) {
            if (relatedItemType.contains(GISAssetDomainItemPrefix)) {
                return relatedItemId1;
            } else {
                return (relatedItemType + relatedItemId1);
            }
        } else {
            LogUtils.i("Unexpected -- did not expect to be called from parent domain item");
        }
        return null;
    }

    public String getRelatedItemType() {
        return relatedItemType;
    }

    public DomainItem setRelatedItemType(String relatedItemType) {
        this.relatedItemType = relatedItemType;
        return this;
    }

    public String getRelatedItemId1() {
        return relatedItemId1;
    }

    public DomainItem setRelatedItemId1(String relatedItemId1) {
        this.relatedItemId1 = relatedItemId1;
        return this;
    }

    public String getRelatedItemId2() {
        return relatedItemId2;
    }

    public DomainItem setRelatedItemId2(String relatedItemId2) {
        this.relatedItemId2 = relatedItemId2;
        return this;
    }

    public Long getSubTenant() {
        return subTenant;
    }

    public void setSubTenant(Long subTenant) {
        this.subTenant = subTenant;
    }

    // Uses the external URL and id when known, adding a slash only if the URL lacks one. Otherwise
    // it builds the data server's workorders URL from the server id.
    public String getDomainItemRestUrl() {

        // we already know the exact URL
        if (externalDomainItemURL != null) {
            if (externalDomainItemURL.endsWith("/")) {
                return externalDomainItemURL + externalDomainItemId;
            } else {
                return externalDomainItemURL + "/" + externalDomainItemId;
            }
        } else {
            return getDomainItemBaseUrl() + getServerId();
        }

    }

    // The data server URL is joined directly to "workorders/", so it needs its own trailing slash.
    public static String getDomainItemBaseUrl() {
        String serverUrl = State.getInstance().getDataServerUrl();
        return serverUrl + "workorders/";
    }

    public DomainItem setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public DomainItem setDisplayType(String displayType) {
        this.displayType = displayType;
        return this;
    }

    public String getExternalDomainItemId() {
        return externalDomainItemId;
    }

    public void setExternalDomainItemId(String externalDomainItemId) {
        this.externalDomainItemId = externalDomainItemId;
    }


    public String getExternalDomainItemURL() {
        return externalDomainItemURL;
    }

    public void setExternalDomainItemURL(String externalDomainItemURL) {
        this.externalDomainItemURL = externalDomainItemURL;
    }

    // Ids of items that are children of any listed parent, read from the ID column.
    public static List<Long> findChildIds(List<Long> workOrderIds) {
        return findChildIds(WorkOrderColumn.ID, workOrderIds);
    }

    // Returns the chosen column's values for every workorder row linked as a child to any listed
    // parent. The id list is bound through WHERE_TOKENS_PLACEHOLDER.
    public static List<Long> findChildIds(SqliteColumn idColumn, List<Long> workOrderIds) {
        return WorkOrderTable.TABLE.queryIds(false, idColumn,
                " EXISTS ("
                        + "    SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE workorder.id = dir.childDomainItem"
                        + "      AND dir.parentDomainItem"
                        + " IN (" + CommonConfigTable.WHERE_TOKENS_PLACEHOLDER
                        + ")  ) ", workOrderIds);
    }

    // Reverse of findChildIds: rows linked as the parent of any listed child.
    public static List<Long> findParentIds(SqliteColumn idColumn, List<Long> workOrderIds) {
        return WorkOrderTable.TABLE.queryIds(false, idColumn,
                " EXISTS ("
                        + "    SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE workorder.id = dir.parentDomainItem"
                        + "      AND dir.childDomainItem"
                        + " IN (" + CommonConfigTable.WHERE_TOKENS_PLACEHOLDER
                        + ")  )", workOrderIds);
    }

    // Listed ids that take part in no relationship row, as either parent or child.
    public static List<Long> findStandalone(SqliteColumn idColumn, List<Long> workOrderIds) {
        return WorkOrderTable.TABLE.queryIds(false, idColumn,
                " id in (" + CommonConfigTable.WHERE_TOKENS_PLACEHOLDER + ")"
                        + " AND " + "NOT EXISTS ("
                        + "    SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE workorder.id = dir.parentDomainItem"
                        + " OR workorder.id = dir.childDomainItem"
                        + "  )", workOrderIds);
    }

    // The caller's clause must use the wo alias, and its arguments come first. The parent id is
    // appended last because its placeholder follows the caller's clause. Example: where "wo.status
    // = ?" with args ["COMPLETE"] and parent 9 binds ["COMPLETE", "9"].
    public static List<DomainItem> findChildren(long workOrderIdMatch, String where, String[] args) {
        String[] allArgs = new String[args.length + 1];
        System.arraycopy(args, 0, allArgs, 0, args.length);
        allArgs[args.length] = String.valueOf(workOrderIdMatch);

        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false,
                " SELECT wo.*"
                        + "  FROM workorder wo"
                        + "  WHERE " + where
                        + " AND EXISTS ("
                        + "   SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE wo.id = dir.childDomainItem AND "
                        + "    dir.parentDomainItem = ? )",
                allArgs);
    }

    // Items linked as parents of the given child; a child with several parents yields several
    // entries.
    public static List<DomainItem> findParents(long workOrderIdMatch) {
        String[] parentArgs = new String[]{String.valueOf(workOrderIdMatch)};

        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false,
                " SELECT wo.*"
                        + "  FROM workorder wo"
                        + "  WHERE EXISTS ("
                        + "   SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE wo.id = dir.parentDomainItem AND "
                        + "    dir.childDomainItem = ? )"
                , parentArgs
        );
    }

    // -1 means no attribute filter.
    public static List<DomainItem> findChildren(long workOrderIdMatch) {
        return findChildren(workOrderIdMatch, -1);
    }

    public static List<DomainItem> findChildren(long workOrderIdMatch, long attributeDefinitionId) {

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT wo.*")
                .append("  FROM workorder wo")
                .append("  WHERE EXISTS (")
                .append("   SELECT 1 FROM domainItemRelationship dir")
                .append("    WHERE wo.id = dir.childDomainItem AND ")
                .append("    dir.parentDomainItem = ? ");

        String[] args;
        // Restricts the result to links made for one parent attribute. Its argument follows the
        // parent id, matching the placeholder order.
        if (attributeDefinitionId != -1) {
            sb.append(" AND dir.parentAttributeDefinition = ? ");
            args = new String[]{String.valueOf(workOrderIdMatch), String.valueOf(attributeDefinitionId)};
        } else {
            args = new String[]{String.valueOf(workOrderIdMatch)};
        }
        sb.append(")");

        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false, sb.toString(), args);
    }

    // Children of any of the listed parents, with one bound token per id.
    public static List<DomainItem> findChildren(List<Long> workOrderIds) {

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT wo.*")
                .append("  FROM workorder wo")
                .append("  WHERE EXISTS (")
                .append("   SELECT 1 FROM domainItemRelationship dir")
                .append("    WHERE wo.id = dir.childDomainItem AND ")
                .append("    dir.parentDomainItem IN (")
                .append(DbUtils.getWhereTokens(workOrderIds.size()))
                .append(") ");
        String[] args = DbUtils.getSelectionArgs(workOrderIds);
        sb.append(")");

        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false, sb.toString(), args);
    }

    // Children whose link has a non-null linkType; these are the children that
    // deleteCityworksActivityByParent leaves in the workorder table.
    public static List<DomainItem> findCityworksRelatedChildren(long workOrderIdMatch) {

        String[] args = new String[]{String.valueOf(workOrderIdMatch)};

        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false,
                " SELECT wo.*"
                        + "  FROM workorder wo"
                        + "  WHERE EXISTS ("
                        + "   SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE wo.id = dir.childDomainItem AND "
                        + "dir.linkType notnull AND "
                        + "    dir.parentDomainItem = ? )",
                args);
    }

    // The inner join returns one row per link, so a child linked under two attributes appears
    // under both keys. parentAttributeDefinition must stay the last selected column because
    // DOMAIN_ITEM_ATTRIBUTE_KEY_GEN reads the last column; the two nulls sit between it and the
    // workorder columns.
    public static Multimap<Long, DomainItem> findChildrenGroupedByAttribute(long workOrderIdMatch) {

        return WorkOrderTable.TABLE.rawQuery(LinkedListMultimap.<Long, DomainItem>create(), false,
                " SELECT wo.*, null, null, dir.parentAttributeDefinition"
                        + "  FROM workorder wo"
                        + "  INNER JOIN "
                        + "domainItemRelationship dir "
                        + " ON wo.id = dir.childDomainItem"
                        + "    AND dir.parentDomainItem = ?",
                new String[]{String.valueOf(workOrderIdMatch)},
                DomainItem.DOMAIN_ITEM_ATTRIBUTE_KEY_GEN);

    }


    // Adds the parent's children, optionally for one attribute, into the caller's multimap keyed
    // by related URL. Each branch appends the closing parenthesis of EXISTS itself.
    public static Multimap<String, DomainItem> findChildren(Multimap<String, DomainItem> collection, long workOrderIdMatch,
                                                            Long attributeDefinitionId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT wo.*")
                .append("  FROM workorder wo")
                .append("  WHERE EXISTS (")
                .append("   SELECT 1 FROM domainItemRelationship dir")
                .append("    WHERE wo.id = dir.childDomainItem AND ")
                .append("    dir.parentDomainItem = ? ");

        final String[] args;

        if (attributeDefinitionId != null) {
            sb.append(" AND dir.parentAttributeDefinition = ? )");
            args = new String[]{String.valueOf(workOrderIdMatch), attributeDefinitionId.toString()};
        } else {
            sb.append(")");
            args = new String[]{String.valueOf(workOrderIdMatch)};
        }

        return WorkOrderTable.TABLE.rawQuery(collection, false,
                sb.toString(),
                args,
                DOMAIN_ITEM_KEY_GEN);

    }

    // Children of the parent that point at the same related item; insert uses this to refuse
    // duplicates.
    public static List<DomainItem> findChildrenForRelatedItem(long workOrderIdMatch,
                                                              String relatedType, String relatedId) {
        return WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false,
                " SELECT wo.*"
                        + "  FROM workorder wo"
                        + "  WHERE relatedItemType = ? "
                        + "   AND relatedItemId1 = ?"
                        + "    AND EXISTS ("
                        + "   SELECT 1 FROM domainItemRelationship dir"
                        + "    WHERE wo.id = dir.childDomainItem AND "
                        + "    dir.parentDomainItem = ? )",
                new String[]{relatedType, relatedId, String.valueOf(workOrderIdMatch)});
    }

    public static DomainItem findById(long id) {
        return WorkOrderTable.TABLE.querySingleItem("id = ?",
                new String[]{String.valueOf(id)});
    }

    public static List<DomainItem> findByIds(List<Long> ids) {
        return WorkOrderTable.TABLE.query(false, WorkOrderTable.WorkOrderColumn.ID, ids);
    }

    // Ids of rows whose external id is listed and whose stored URL equals baseURL exactly. The URL
    // is appended as the last argument to match the final placeholder. Unlike
    // findByRelatedIdAndBaseUrl, no trailing-slash variant is tried.
    public static List<Long> findIdsByExternalDomainItemIdsAndBaseURL(List<String> externalDomainItemIds, String baseURL) {
        String sql = "SELECT id"
                + " FROM workorder"
                + " where externalDomainItemId"
                + " IN (" + DbUtils.getWhereTokens(externalDomainItemIds.size()) + ")"
                + " AND externalDomainItemUrl = ?";
        final String[] selectionArgs = DbUtils.getSelectionArgs(externalDomainItemIds, Collections.singletonList(baseURL));
        return WorkOrderTable.TABLE.rawQueryIds(false, sql, selectionArgs);
    }

    // Matches the guid anywhere in the values_json text and returns the first row found, or null.
    public static DomainItem findByObjectGuID(String objectGuID) {
        String query = "Select * FROM workorder where values_json LIKE ?";
        ArrayList<DomainItem> domainItemList = WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false, query,
                new String[]{"%" + objectGuID + "%"});
        if (domainItemList.size() > 0) {
            return domainItemList.get(0);
        }
        return null;
    }

    // Accepts either a WorkOrderJson or a DomainItem; any other type, or null, gives false.
    private static boolean hasObjectGuid(Object domainItem) {
        if (domainItem != null) {
            if (domainItem instanceof WorkOrderJson) {
                return ((WorkOrderJson) domainItem).getValues() != null && ((WorkOrderJson) domainItem).getValues().get("object_guid") != null;
            } else if (domainItem instanceof DomainItem) {
                return ((DomainItem) domainItem).getValues() != null && ((DomainItem) domainItem).getValues().get("object_guid") != null;
            }
        }
        return false;
    }

    // Reconciles a work order returned by the server with a local copy found through its
    // object_guid. The local item's server id is set when missing, then those of its address, its
    // guid-matched children without server ids, and their forms. Returns the local item, or null
    // when the JSON has no guid or no local row matches.
    public static DomainItem updateServerIdForDuplicateWorkOrders(WorkOrderJson workOrderJson) {

        if (hasObjectGuid(workOrderJson)) {
            String workOrderObjectGuid = (String) workOrderJson.getValues().get("object_guid");

            DomainItem domainItem = DomainItem.findByObjectGuID(workOrderObjectGuid);

            long domainItemId = 0;
            if (domainItem != null) {
                domainItemId = domainItem.getId();
            }
            if (domainItem != null) {
                if (domainItem.getServerId() == null) {
                    updateLocalDomainItemWithServerId(workOrderJson, domainItem);
                }

                // The address gets a server id only when its COMPLETE row exists and still lacks
                // one.
                AddressData addressData = AddressTable.TABLE.querySingleItem("id = ? AND  status  = ?",
                        new String[]{String.valueOf(domainItem.getAddressId()), Status.COMPLETE.name()});
                if (addressData != null && addressData.getServerId() == null) {
                    updateLocalAddressDataWithServerId(workOrderJson, domainItem);
                }
                // Children are fetched once, before any updates, keyed by guid. Both the
                // related-item arrays and the plain children array are searched.
                Map<String, DomainItem> childrenDomainItemsByGuid = DomainItem.findChildrenWithNoServerIdByGuid(domainItem.getId());
                ArrayList<WorkOrderJson[]> workOrderList = new ArrayList<>();
                if (workOrderJson.get_relatedItems() != null) {
                    workOrderList.addAll(workOrderJson.get_relatedItems().values());
                }
                if (workOrderJson.getChildren() != null) {
                    workOrderList.add(workOrderJson.getChildren());
                }
                for (WorkOrderJson[] childDomainItemList : workOrderList) {
                    for (WorkOrderJson childDomainItem : childDomainItemList) {
                        if (hasObjectGuid(childDomainItem)) {
                            String childDomainItemGuid = (String) childDomainItem.getValues().get("object_guid");
                            DomainItem childItem = childrenDomainItemsByGuid.get(childDomainItemGuid);
                            if (childItem != null) {
                                updateLocalDomainItemWithServerId(childDomainItem, childItem);
                                // Child forms are looked up under the parent's local id passed in,
                                // with the child's status.
                                updateServerIdForForms(childDomainItem, childItem, domainItemId);
                            }
                        }
                    }
                }
                updateServerIdForForms(workOrderJson, domainItem, domainItemId);
                return domainItem;
            }

        }
        return null;
    }

    public static Map<String, DomainItem> findChildrenWithNoServerIdByGuid(long parentId) {
        String query = " SELECT wo.*"
                + "  FROM workorder wo"
                + "  WHERE server_id IS NULL AND "
                + "EXISTS ("
                + "   SELECT 1 FROM domainItemRelationship dir"
                + "    WHERE wo.id = dir.childDomainItem AND "
                + "    dir.parentDomainItem = ?) ";
        String[] args = new String[]{String.valueOf(parentId)};
        return WorkOrderTable.TABLE.rawQuery(new HashMap<String, DomainItem>(), false, query, args, DOMAIN_ITEM_GUID_KEY_GEN);
    }

    // Gives each form JSON's server id to the work order's local forms that have none, when the
    // form's object_guid attribute value equals the JSON's guid. Forms whose definition has no
    // object_guid attribute are skipped, and the local forms are re-read for every form JSON.
    private static void updateServerIdForForms(WorkOrderJson workOrderJson, DomainItem domainItem, long domainItemId) {
        if (workOrderJson.getForms() != null) {
            for (FormJson form : workOrderJson.getForms()) {
                String formObjectGuid = (String) form.getValuesMap().get("object_guid");
                List<FormData> formDatas = FormData.findByWorkOrderIdsAndStatus(new ArrayList<>(Arrays.asList(domainItemId)), domainItem.getStatus());
                for (FormData formData : formDatas) {
                    if (formData.getServerId() == null) {
                        long formDefinitionId = formData.getFormDefinitionId();
                        Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData.getAttributeDefinitionMap(formDefinitionId);
                        AttributeDefinition attributeDefinition = attributeDefinitionMap.get("object_guid");
                        if (attributeDefinition != null) {
                            Long attributeDefinitionId = attributeDefinition.getId();
                            FormAttributeData formAttributeData = FormAttributeData.findByFormIdAndAttributeIdAndStatus(formData.getId(), attributeDefinitionId, Status.COMPLETE);
                            String formDataObjectGuid = formAttributeData.getValue();
                            if (formObjectGuid.equals(formDataObjectGuid)) {
                                updateLocalFormDataWithServerId(domainItemId, form, formData, formDefinitionId);
                            }

                        }
                    }
                }
            }
        }
    }

    // Sets the server id in memory, then pushes the server id and external id through the local id
    // tree via WorkData.
    private static boolean updateLocalDomainItemWithServerId(WorkOrderJson workOrderJson, DomainItem domainItem) {
        domainItem.setServerId(workOrderJson.getId());
        LogUtils.i("Updating domain item id " + domainItem.getId() + "with server id " + workOrderJson.getId());
        return WorkData.updateWorkOrderIdTree(domainItem.getId(), workOrderJson.getId(), workOrderJson.getExternalId());
    }

    // Pushes the JSON address's server id through the local address tree.
    private static boolean updateLocalAddressDataWithServerId(WorkOrderJson workOrderJson, DomainItem domainItem) {
        AddressJson addressJson = workOrderJson.getAddress();
        LogUtils.i("Updating address id " + domainItem.getAddressId() + "with server id " + addressJson.getId());
        return WorkData.updateAddressIdTree(domainItem.addressId, addressJson.getId());
    }

    // The form row is matched by form definition and work order id, not by form id, and gets its
    // server id in the same update as its other columns.
    private static void updateLocalFormDataWithServerId(long domainItemId, FormJson form, FormData formData, long formDefinitionId) {
        ContentValues values = FormTable.TABLE.setItem(formData, true);
        values.put("server_id", form.getId());
        formData.setServerId((form.getId()));
        FormTable.TABLE.updateSingleItem(
                "formdefinition_id = ?"
                        + " AND workorder_id = ?",
                new String[]{String.valueOf(formDefinitionId), String.valueOf(domainItemId)},
                values
        );
    }

    // Loads one item with extra columns. relatedItemCounts is a comma-joined list of
    // attribute_count pairs, such as "12_3,null_1" for three children under attribute 12 and one
    // under none. assetCount counts children whose related type is GeoServices within each
    // attribute group. The left joins mean an item with no children, or no address of matching
    // status, is still returned.
    public static DomainItem findByIdWithRelatedCounts(long id) {

        // Each non-blank address part gets ", " appended, and rtrim strips trailing commas and
        // spaces. For example, address1 "1 Main St" and city "Springfield" with the rest blank
        // give "1 Main St, Springfield". The address is joined only when its status equals the
        // item's.
        List<DomainItem> ret = WorkOrderTable.TABLE.rawQuery(new ArrayList<DomainItem>(), false,
                "select wo.*, children.relatedItemCounts, children.assetCount, \n" +
                        "       rtrim(CASE WHEN address1 IS NULL OR TRIM(address1) = '' THEN '' ELSE address1 || ', ' END ||\n" +
                        "             CASE WHEN address2 IS NULL OR TRIM(address2) = '' THEN '' ELSE address2 || ', ' END ||\n" +
                        "             CASE WHEN address3 IS NULL OR TRIM(address3) = '' THEN '' ELSE address3 || ', ' END ||\n" +
                        "             CASE WHEN address4 IS NULL OR TRIM(address4) = '' THEN '' ELSE address4 || ', ' END ||\n" +
                        "             CASE WHEN address5 IS NULL OR TRIM(address5) = '' THEN '' ELSE address5 || ', ' END ||\n" +
                        "             CASE WHEN address6 IS NULL OR TRIM(address6) = '' THEN '' ELSE address6 || ', ' END ||\n" +
                        "             CASE WHEN city IS NULL OR TRIM(city) = '' THEN '' ELSE city || ', ' END ||\n" +
                        "             CASE WHEN county IS NULL OR TRIM(county) = '' THEN '' ELSE county || ', ' END ||\n" +
                        "             CASE WHEN state IS NULL OR TRIM(state) = '' THEN '' ELSE state || ', ' END ||\n" +
                        "             CASE WHEN postcode IS NULL OR TRIM(postcode) = '' THEN '' ELSE postcode || ', ' END,\n" +
                        "             ', ') addressText, null, ad.*\n" +
                        "from workorder wo\n" +
                        "left outer join (\n" +
                        "  SELECT parentDomainItem, group_concat(parentAttributeDefinition || '_' || relatedItemCount) relatedItemCounts, assetCount\n" +
                        "  FROM (\n" +
                        "    SELECT parentDomainItem, COALESCE(parentAttributeDefinition, 'null') parentAttributeDefinition, count(*) relatedItemCount,\n" +
                        "\t SUM(CASE WHEN exists(SELECT id from workorder WHERE id=childDomainItem AND relateditemtype = \"GeoServices\") THEN 1 ELSE 0 END) assetCount \n" +
                        "    FROM domainItemRelationship dir\n" +
                        "    GROUP BY dir.parentDomainItem, parentAttributeDefinition\n" +
                        "  )\n" +
                        "  GROUP BY parentDomainItem) children\n" +
                        "  on wo.id = children.parentDomainItem\n" +
                        "left outer join address ad\n" +
                        "  on wo.address_id = ad.id AND wo.status = ad.status\n" +
                        "WHERE wo.id = ?",
                new String[]{String.valueOf(id)});

        if (ret.size() > 0) {
            return ret.get(0);
        }
        return null;

    }

    // Despite the name, matches the externalDomainItemId column together with the type id.
    public static DomainItem findByRelatedIdAndType(String relatedId, long workOrderTypeId) {
        return WorkOrderTable.TABLE.querySingleItem(
                WorkOrderTable.WorkOrderColumn.externalDomainItemId + " = ? AND " +
                        WorkOrderTable.WorkOrderColumn.WORKORDERTYPE_ID + " = ? ",
                new String[]{String.valueOf(relatedId), String.valueOf(workOrderTypeId)});
    }

    public static DomainItem findByRelatedIdAndBaseUrl(String relatedId, String relatedBaseUrl) {
        return findByRelatedIdAndBaseUrl(relatedId, relatedBaseUrl,  null);
    }

    // Matches a stored URL with or without a trailing slash, so base "layer/3" also tries
    // "layer/3/". A base that already ends in a slash binds the same value twice, so a stored URL
    // without one is not found. A non-null status adds a status filter.
    public static DomainItem findByRelatedIdAndBaseUrl(String relatedId, String relatedBaseUrl, Status status) {

        String relatedBaseUrlWithTrailingSlash = relatedBaseUrl;
        if (!relatedBaseUrl.endsWith("/")) {
            relatedBaseUrlWithTrailingSlash += "/";
        }
        if (status == null) {
            return WorkOrderTable.TABLE.querySingleItem(
                    "externalDomainItemId = ? AND " +
                            "(externalDomainItemUrl = ? OR " +
                            "externalDomainItemUrl = ?)",
                    new String[]{String.valueOf(relatedId), relatedBaseUrl, relatedBaseUrlWithTrailingSlash });

        } else {
            return WorkOrderTable.TABLE.querySingleItem(
                    "externalDomainItemId = ? AND " +
                            "status = ? AND " +
                            "(externalDomainItemUrl = ? OR " +
                            "externalDomainItemUrl = ?)",
                    new String[]{String.valueOf(relatedId), status.toString(), relatedBaseUrl, relatedBaseUrlWithTrailingSlash});
        }
    }

    // Prefix match on the stored URL; results are keyed by external domain item id.
    public static Map<String, DomainItem> findByBaseUrl(String relatedBaseUrl) {
        return WorkOrderTable.TABLE.query(new HashMap<String, DomainItem>(), false,
                "externalDomainItemUrl LIKE ?",
                new String[]{ relatedBaseUrl + "%"},
                DOMAIN_ITEM_EXTERNAL_DOMAIN_ITEM_ID_KEY_GEN);
    }

    public static DomainItem findByServerId(long serverId) {
        return WorkOrderTable.TABLE.querySingleItem("server_id = ?",
                new String[]{String.valueOf(serverId)});
    }

    @Override
    protected BaseDomainItem _findByIdAndStatus(Long id, Long serverId, Status status) throws DataStoreException {
        return WorkData.queryWorkOrder(id, serverId, status);
    }

    // Uses the address set through setAddressData.
    @Override
    protected void insert() throws DataStoreException {
        insert(addressData);
    }

    // Left empty, so no audit is written for updates.
    @Override
    protected void auditUpdate() {

    }

    // Always offers TEMP_WORK_ORDER_ID as the alternate, so a COMPLETE item adopts children parked
    // under the temporary parent on every update.
    @Override
    protected void update(final boolean filterStatus) throws DataStoreException {
        update(addressData, TEMP_WORK_ORDER_ID, filterStatus);
    }

    @Override
    protected void delete() throws DataStoreException {
        // Deletes only the row that has this item's current status.
        delete(getId(), getStatus());
    }

    /**
     * Delete all work orders with the specified work order type whose sub tenant differs from the one to keep,
     * together with their form attributes, attachments, audits and relationships.
     *
     * @return Number of deleted work orders
     */
    public static int deleteOtherSubTenantByType(Long subTenantToRetain, long workOrderTypeId) {
        // Rows of the type are deleted when their sub tenant differs from the kept one, or is null
        // while a kept one is given. The IS NULL branch is needed because <> with NULL is never
        // true in SQL. Example keeping 5: rows with 7 or null are deleted, and rows with 5 stay.
        String where = WorkOrderColumn.WORKORDERTYPE_ID + " = ?"
                + "   AND ("
                + WorkOrderColumn.subTenant + " <> ? "
                + "      OR ("
                + WorkOrderColumn.subTenant + " IS NULL "
                + " AND ? IS NOT NULL"
                + "))";
        String subTenantToRetainString = subTenantToRetain != null ? subTenantToRetain.toString() : null;
        String[] selectionArgs = new String[]{String.valueOf(workOrderTypeId), subTenantToRetainString, subTenantToRetainString};
        // With no sub tenant to keep, rows of the type with any sub tenant set are deleted, and
        // rows without one stay.
        if (subTenantToRetain == null) {
            where = WorkOrderColumn.WORKORDERTYPE_ID + " = ? AND " + WorkOrderColumn.subTenant + " IS NOT NULL";
            selectionArgs = new String[]{String.valueOf(workOrderTypeId)};
        }

        // The id subquery is reused in each dependent delete, so those run before the workorder
        // rows go. The FORM_ID and formId columns are compared against workorder ids here.
        String selectWorkOrderIdsToDelete = "SELECT " + WorkOrderColumn.ID + " FROM workorder"
                + " WHERE "
                + where;

        // form attribute data
        FormAttributeTable.TABLE.delete(
                FormAttributeTable.FormAttributeColumn.FORM_ID + " IN (" + selectWorkOrderIdsToDelete + ")",
                selectionArgs);

        // attachment data
        AttachmentData.TABLE.delete("formId IN (" + selectWorkOrderIdsToDelete + ")",
                selectionArgs);

        // attachmentFile
        AttachmentFile.deleteAbandoned();

        // audit
        Audit.TABLE.delete("referenceInternalId IN (" + selectWorkOrderIdsToDelete + ")",
                selectionArgs);

        // domainItemRelationship
        String[] dirSelectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length * 2);
        // The relationship delete contains the subquery twice, so its arguments are the list
        // repeated: [type, 5, 5] becomes [type, 5, 5, type, 5, 5].
        System.arraycopy(selectionArgs, 0, dirSelectionArgs, selectionArgs.length, selectionArgs.length);
        DomainItemRelationship.TABLE.delete(
                "childDomainItem IN (" + selectWorkOrderIdsToDelete + ") "
                        + " OR "
                        + "parentDomainItem IN (" + selectWorkOrderIdsToDelete + " )",
                dirSelectionArgs);

        // Returns only the count of deleted workorder rows.
        return WorkOrderTable.TABLE.delete(where, selectionArgs);
    }

    public static int deleteByParent(final long parentId) {
        return deleteByParent(parentId, true);
    }

    /**
     * Delete all work orders which are children of the parent, and the domainItemRelationship rows which dictate this
     * relationship.
     *
     * @return Number of deleted rows
     */
    public static int deleteByParent(final long parentId, final boolean isUnityWo) {
        try {
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Children are deleted before the links because the EXISTS test needs the link
                    // rows.
                    int ret = WorkOrderTable.TABLE.delete(" EXISTS ("
                                    + "   SELECT 1 FROM domainItemRelationship dir"
                                    + "    WHERE workorder.id = dir.childDomainItem AND "
                                    + "    dir.parentDomainItem = ? )",
                            new String[]{String.valueOf(parentId)});
                    //Delete the child relationships
                    DomainItemRelationship.TABLE.delete("parentDomainItem = ?",
                            new String[]{String.valueOf(parentId)});

                    // Prunes the ids in State's modified related list to those still in the
                    // workorder table, saving the list only when its size changed.
                    if (isUnityWo) {
                        List<Long> unityWorkOrderIds = State.getInstance().getModifiedRelatedWorkOrderIds();
                        List<Long> dbWorkOrderIds = WorkOrderTable.TABLE.queryIds(false, WorkOrderColumn.ID, WorkOrderColumn.ID, unityWorkOrderIds);
                        if (unityWorkOrderIds.size() != dbWorkOrderIds.size()) {
                            // Some of the ids no longer exist, so update the list
                            State.getInstance().setModifiedRelatedWorkOrderIds(dbWorkOrderIds);
                        }
                    }
                    return ret;
                }
            });
        } catch (Exception ex) {
            LogUtils.e("Error deleting by parent id: " + parentId, ex);
            // Rethrown as an unchecked SQLException, since the method declares no checked
            // exception.
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Delete the work orders which are children of the Cityworks activity parent and have no link type, and all of
     * the parent's domainItemRelationship rows.
     *
     * @return Number of deleted rows
     */
    public static int deleteCityworksActivityByParent(final long parentId) {
        try {
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Integer>() {
                @Override
                public Integer call() {
                    // Only children whose link has no link type are deleted, yet every link of the
                    // parent is removed afterwards, so linked children stay as rows with no link
                    // to this parent.
                    int ret = WorkOrderTable.TABLE.delete(" EXISTS ("
                                    + "   SELECT 1 FROM domainItemRelationship dir"
                                    + "    WHERE workorder.id = dir.childDomainItem AND "
                                    + "    dir.parentDomainItem = ? AND dir.linkType IS NULL )",
                            new String[]{String.valueOf(parentId)});
                    //Delete the child relationships
                    DomainItemRelationship.TABLE.delete("parentDomainItem = ?",
                            new String[]{String.valueOf(parentId)});
                    return ret;
                }
            });
        } catch (Exception ex) {
            LogUtils.e("CityworksActivity Error deleting by parent id: " + parentId, ex);
            throw new SQLException(ex.getMessage(), ex);
        }
    }

    /**
     * Insert a work order as a child of the parent and create a DomainItemRelationship row, writing a create audit.
     *
     * @return the insert result, or Long.MIN_VALUE if a child with the same related item already exists
     */
    public long insert(long parentId, long alternateWorkOrderId, Long serializedAttribute) {
        return insert(parentId, alternateWorkOrderId, serializedAttribute, true);
    }
    /**
     * Insert a work order as a child of the parent and create a DomainItemRelationship row.
     *
     * @return the insert result, or Long.MIN_VALUE if a child with the same related item already exists under the
     * parent or the alternate parent
     */
    public long insert(long parentId, long alternateWorkOrderId, Long serializedAttribute, boolean shouldAudit) {

        List<DomainItem> existing = null;
        // The duplicate check needs both related fields; without them the item is inserted
        // unchecked.
        if (getRelatedItemType() != null && getRelatedItemId1() != null) {
            existing = findChildrenForRelatedItem(parentId, getRelatedItemType(), getRelatedItemId1());
            // The alternate parent is searched only when the main one has no match and is a
            // different id. For example, a child parked under TEMP_WORK_ORDER_ID is also checked
            // against the real parent passed as the alternate.
            if (existing.isEmpty() && parentId != alternateWorkOrderId) {
                existing.addAll(findChildrenForRelatedItem(alternateWorkOrderId, getRelatedItemType(), getRelatedItemId1()));
            }
        }

        if (existing != null && !existing.isEmpty()) {
            LogUtils.e("Existing child domain item found with same relatedItemId1, existing child: " + existing.get(0).toString()
                    + " this child: " + this.toString() + " relatedItemId1: " + relatedItemId1);
            return Long.MIN_VALUE;
        }

        // -1 is treated as no row inserted; then no link or audit is written, and -1 is returned.
        long result = WorkOrderTable.TABLE.insertOrThrow(this);

        if (result != -1L) {
            // The link row carries the child's status and the attribute it was added under.
            DomainItemRelationship.TABLE.insertOrThrow(false, new DomainItemRelationship()
                    .setParentDomainItem(parentId)
                    .setChildDomainItem(getId())
                    .setParentAttributeDefinition(serializedAttribute)
                    .setStatus(this.getStatus()));
            // No create audit is written under a Cityworks work activity, under
            // TEMP_WORK_ORDER_ID, for non-COMPLETE rows, or when auditing is off. Children parked
            // under the temporary parent get their audit from updateWorkOrderId once the parent is
            // saved.
            if (!CommonUtil.isCityworksWorkActivity()) {
                if (parentId != TEMP_WORK_ORDER_ID && status == Status.COMPLETE &&  shouldAudit) {
                    WorkOrderStatusData status = ConfigData.workOrderStatuses.get(getWorkOrderStatusId());
                    new Audit(CHILD_AUDIT_REFERENCE_CLASS, getReferenceInternalId(),
                        AuditType.Name.CREATE, State.getInstance().getCurrentUserId(),new Date(),
                        getDisplayName() + " - " + status.getDescription()).insert();
                }
            }

        }

        return result;
    }

    // Equal only for the same runtime class and local id; server id, status and other fields are
    // ignored.
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseDomainItem other = (BaseDomainItem) obj;
        return getId() == other.getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, consistent with equals on
        // id.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public String toString() {
        // For example, id 42 with external id "WO-7" prints 42 ('WO-7').
        return getId() + " ('" + externalId + "')";
    }

    public long getUserId() {
        return userId;
    }

    public long getVersion() {
        return version;
    }

    public Long getWorkOrderPriorityId() {
        return workOrderPriorityId;
    }

    public Long getWorkOrderReasonId() {
        return workOrderReasonId;
    }

    public Long getOrganisationalUnitId() {
        return organisationalUnitId;
    }

    public Long getAddressId() {
        return addressId;
    }

    // Loaded once from addressId with this item's status, then cached in the transient field. Null
    // when there is no address id.
    @JsonIgnore
    public AddressData getAddress() {
        if (address == null && addressId != null) {
            address = WorkData.queryAddress(addressId, status);
        }
        return address;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Long getCreatedByUserId() {
        return createdByUserId;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public Long getLastUpdatedByUserId() {
        return lastUpdatedByUserId;
    }

    public boolean isNew() {
        return isNew;
    }
    public void setLastUpdatedByUserId(Long lastUpdatedByUserId) {
        this.lastUpdatedByUserId = lastUpdatedByUserId;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Long getAssignedToUserId() {
        return assignedToUserId;
    }

    public Map<Long, Integer> getRelatedItemCounts() {
        return relatedItemCounts;
    }

    public String getAssetCount() {
        return assetCount;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setWorkOrderPriorityId(Long workOrderPriorityId) {
        this.workOrderPriorityId = workOrderPriorityId;
    }

    public void setWorkOrderReasonId(Long workOrderReasonId) {
        this.workOrderReasonId = workOrderReasonId;
    }

    public void setOrganisationalUnitId(Long organisationalUnitId) {
        this.organisationalUnitId = organisationalUnitId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setCreatedByUserId(Long createdByUserId) {
        this.createdByUserId = createdByUserId;
    }

    public void setAssignedToUserId(Long assignedToUserId) {
        this.assignedToUserId = assignedToUserId;
    }

    public void setRelatedItemCounts(Map<Long, Integer> relatedItemCounts) {
        this.relatedItemCounts = relatedItemCounts;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    // Rebuilds the map from extensionsString when only the string is set.
    public Map<String, ? extends Object> getExtensions() {
        if (extensions == null && extensionsString != null) {
            extensions = deserializeExtensions(extensionsString);
        }
        return extensions;
    }

    // Clearing the string makes getExtensionsString reserialize the new map.
    public void setExtensions(Map<String, ? extends Object> extensions) {
        this.extensions = extensions;
        extensionsString = null;
    }

    // Serializes and caches the map when only the map is set.
    public String getExtensionsString() {
        if (extensionsString == null && extensions != null) {
            extensionsString = serializeExtensions(extensions);
        }
        return extensionsString;
    }

    // Clearing the map makes getExtensions parse the new string.
    public void setExtensionsString(String extensionsString) {
        this.extensionsString = extensionsString;
        this.extensions = null;
    }

    public Date getProjectedStartDate() {
        return projectedStartDate;
    }

    public void setProjectedStartDate(Date projectedStartDate) {
        this.projectedStartDate = projectedStartDate;
    }

    public Date getProjectedEndDate() {
        return projectedEndDate;
    }

    public void setProjectedEndDate(Date projectedEndDate) {
        this.projectedEndDate = projectedEndDate;
    }

    @JsonIgnore
    public void setAuditReferenceClass(String referenceClass) {
        auditReferenceClass = referenceClass;
    }

    public Long getDefaultFormDefinitionId() {
        return defaultFormDefinitionId;
    }

    // Saves a new parent in one transaction. The address row goes first, then this row, then a
    // create audit when COMPLETE, carrying the status description or null if the status is
    // unknown. Next, children parked under TEMP_WORK_ORDER_ID are retyped and moved to this id,
    // Cityworks activity types also move their forms from the temporary id, and attachments are
    // written last. Returns the local id; failures become DataStoreException.
    public long insert(final AddressData addressData) throws DataStoreException {

        try {
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Long>() {
                @Override
                public Long call() throws Exception {
                    if (addressData != null) {
                        addressData.insert();
                    }
                    WorkOrderTable.TABLE.insertOrThrow(DomainItem.this);
                    WorkOrderStatusData status = ConfigData.workOrderStatuses.get(workOrderStatusId);
                    if (getStatus() == Status.COMPLETE) {
                        new Audit(PARENT_AUDIT_REFERENCE_CLASS, getReferenceInternalId(), AuditType.Name.CREATE, userId, new Date(),
                                status == null ? null : status.getDescription()).insert();
                    }
                    WorkOrderTypeData childWorkOrderType = null;
                    WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(getWorkOrderTypeId());
                    if(workOrderType != null && workOrderType.getChildWorkOrderTypeId() != null){
                        childWorkOrderType = ConfigData.getWorkOrderType(workOrderType.getChildWorkOrderTypeId());
                    }
                    // Runs even when the type has no child type; the children then keep their
                    // placeholder type but are still audited and re-linked.
                    updateWorkOrderId(TEMP_WORK_ORDER_ID, getId(), childWorkOrderType);
                    if (ConfigData.getWorkOrderTypeSource(workOrderTypeId) == DomainItemSource.CITYWORKS_ACTIVITY) {
                        FormData.updateFormDomainItemId(TEMP_WORK_ORDER_ID, getId());
                    }
                    DomainItem.this.insertAttachments();
                    return getId();
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    // Builds a version-1 item with no values. Identity, geometry, type and status come from the
    // asset; priority, reason, unit, address, notes, dates and users come from the parent. Status,
    // display fields and relatedItemId1 also come from the asset, but relatedItemType is not
    // copied. A null for either argument gives null.
    public static DomainItem generateChildDomainItem(DomainItem asset, DomainItem parentWorkOrder) {
        if (asset != null && parentWorkOrder != null){
            long userId = parentWorkOrder.getUserId();
            long id = asset.getId();
            Long serverId = asset.getServerId();
            long version = 1;
            MapGeometry geometry = asset.getGeometry();
            String externalId = asset.getExternalId();
            long workOrderTypeId = asset.getWorkOrderTypeId();
            long workOrderStatusId = asset.getWorkOrderStatusId();
            Long workOrderPriorityId = parentWorkOrder.getWorkOrderPriorityId();
            Long workOrderReasonId = parentWorkOrder.getWorkOrderReasonId();
            Long organisationalUnitId = parentWorkOrder.getOrganisationalUnitId();
            Long addressId = parentWorkOrder.getAddressId();
            String notes = parentWorkOrder.getNotes();
            Date creationDate = parentWorkOrder.getCreationDate();
            Long createdByUserId = parentWorkOrder.getCreatedByUserId();
            Date lastUpdated = parentWorkOrder.getLastUpdated();
            Long lastUpdatedByUserId  = parentWorkOrder.getLastUpdatedByUserId();
            Long assignedToUserId = parentWorkOrder.getAssignedToUserId();
            DomainItem domainItem = new DomainItem(userId, id,
                    serverId, version,
                    geometry, externalId, workOrderTypeId, workOrderStatusId,
                    workOrderPriorityId, workOrderReasonId,
                    organisationalUnitId,
                    addressId,
                    notes,
                    creationDate, createdByUserId,
                    lastUpdated, lastUpdatedByUserId,
                    assignedToUserId,
                    null, null, null, null);
            domainItem.setStatus(asset.getStatus());
            domainItem.setDisplayType(asset.getDisplayType());
            domainItem.setDisplayName(asset.getDisplayName());
            domainItem.setRelatedItemId1(asset.relatedItemId1);
            return domainItem;
        }
        return null;
    }

    // Writes each item's full column set matched by id alone: one update per item, with no
    // enclosing transaction and no status filter.
    public static void updateTelogDomainItems(List<DomainItem> domainItemList) {
        for (DomainItem domainItem: domainItemList) {
            WorkOrderTable.TABLE.update("id = ?",
                    new String[]{String.valueOf(domainItem.getId())},
                    WorkOrderTable.TABLE.setItem(domainItem, true));
        }
    }

    // Saves this item in one transaction. It stamps the last-updated time and user before building
    // the row, so both are written in the same update, and restricts the update to the row with
    // this item's status when asked. It then updates the address, adopts parked children and saves
    // attachments. Returns true unless an exception occurs, which is rethrown as
    // DataStoreException.
    public boolean update(final AddressData addressData, final Long alternateWorkOrderId, final boolean filterByStatus) throws DataStoreException {
        try {
            return WorkOrderTable.TABLE.callInTransaction(false, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    setLastUpdated(new Date());
                    setLastUpdatedByUserId(userId);

                    String[] whereClauseArgs;
                    if (filterByStatus) {
                        whereClauseArgs = new String[]{String.valueOf(getId()), status.name()};
                    } else {
                        whereClauseArgs = new String[]{String.valueOf(getId())};
                    }

                    WorkOrderTable.TABLE.updateSingleItem(
                            filterByStatus ? "id = ? AND status = ?"
                                    : "id = ?", whereClauseArgs,
                            WorkOrderTable.TABLE.setItem(DomainItem.this, true));

                    if (addressData != null) {
                        addressData.update();
                    }

                    if (alternateWorkOrderId != null) {
                        WorkOrderTypeData childWorkOrderType = null;
                        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderTypeId);
                        if(workOrderType != null && workOrderType.getChildWorkOrderTypeId() != null){
                            childWorkOrderType = ConfigData.getWorkOrderType(workOrderType.getChildWorkOrderTypeId());
                        }
                        // Parked children are adopted only by a COMPLETE item; other statuses
                        // leave them under the temporary parent.
                        if(DomainItem.this.status == Status.COMPLETE) {
                            updateWorkOrderId(TEMP_WORK_ORDER_ID, getId(), childWorkOrderType);
                        }
                    }

                    saveAttachments(filterByStatus);

                    return true;
                }
            });
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    // Deletes the item's form attributes and attachments for the given status first. Audits are
    // removed only when the COMPLETE row is deleted, and the result is deleteSingleItem's.
    public static boolean delete(long domainItemId, final Status status) {
        String where = WorkOrderColumn.ID + " = ? AND " + WorkOrderColumn.status + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(domainItemId), status.toString()};

        FormAttributeData.delete(domainItemId, status);
        AttachmentData.delete(domainItemId, status);

        if (status == Status.COMPLETE) {
            Audit.deleteByReferenceInternalId(domainItemId);
        }

        return WorkOrderTable.TABLE.deleteSingleItem(where, selectionArgs);
    }


    // Related-type prefixes. GISAssetDomainItemPrefix also appears literally as "GeoServices" in
    // the SQL of findByIdWithRelatedCounts, so both must change together.
    public static final String ExternalDomainItemPrefix = "Classification";
    public static final String GISAssetDomainItemPrefix = "GeoServices";
    public static final String FormItemPrefix = "UnityForm";
    public static final String UnityDomainItemPrefix = "UnityDomainItem";

    // Audit reference classes for child and parent items, written into audits by the insert and
    // relink paths.
    public static final String CHILD_AUDIT_REFERENCE_CLASS = "ChildWorkOrder";
    public static final String PARENT_AUDIT_REFERENCE_CLASS = "WorkOrder";

    // Translates a field's stored value into its DomainValue from the attribute's reference table.
    // Strings and Integers are tried as long keys first, so "3" and 3 both look up 3L. A
    // non-numeric string is tried as a boolean through DomainValueTable, else as itself, and other
    // types such as Long are looked up directly. Returns null when the definition, table or value
    // is missing.
    public DomainValue getProperty(String fieldName) {
        DomainItem domainItem = this;
        Map<String, AttributeDefinition> formDefinitionAttributeDefinition = ConfigData.formDefinitionAttributeDefinitions.get(domainItem.getFormDefinitionIdForDomainItem());
        if (formDefinitionAttributeDefinition != null) {
            AttributeDefinition attrDef = formDefinitionAttributeDefinition.get(fieldName);
            if (attrDef != null) {
                Map<Serializable, DomainValue> domainValueMap = ConfigData.domainValues.get(attrDef.getReferenceDataTable());
                if (domainValueMap != null) {
                    Object attr = DomainItem.getValue(domainItem, fieldName);
                    if (attr != null) {
                        DomainValue domainValue = null;
                        if (attr instanceof String || attr instanceof Integer) {
                            try {
                                long val = Long.parseLong(attr.toString());
                                domainValue = domainValueMap.get(val);
                            } catch (NumberFormatException e) {
                                // Only a String can fail to parse here, so the cast holds.
                                Boolean booleanValue = DomainValueTable.getBooleanValue((String)attr);
                                if (booleanValue != null) {
                                    domainValue = domainValueMap.get(booleanValue);
                                } else {
                                    domainValue = domainValueMap.get(attr);
                                }
                            }
                        } else {
                            domainValue = domainValueMap.get(attr);
                        }
                        return domainValue;
                    }
                }
            }
        }
        return null;
    }


    // Maps fixed fields between three things: name, the Java-side key (the constant's name unless
    // given, like "address.city"); georestName, the server-side key (the constant's name unless
    // given, like "work_order_status"); and an address flag. Names missing from either lookup
    // resolve to unknown.
    public enum Property {
        id, externalId(null, false, "external_id"),
        workOrderType(null, false, "work_order_type"),
        workOrderStatus(null, false, "work_order_status"),
        workOrderPriority(null, false, "work_order_priority"),
        workOrderReason(null, false, "work_order_reason"),
        organisationalUnit(null, false, "organisational_unit"),
        notes,
        creationDate(null, false, "creation_date"),
        createdBy(null, false, "created_by"),
        lastUpdated(null, false, "last_updated"),
        lastUpdatedBy(null, false, "last_updated_by"),
        assignedTo(null, false, "assigned_to"),
        geometry(null, false, "geometry"),
        projectedStartDate(null, false, "projected_start_date"),
        projectedEndDate(null, false, "projected_end_date"),
        address_id("address.id", true),
        address_address1("address.address1", true),
        address_address2("address.address2", true),
        address_address3("address.address3", true),
        address_address4("address.address4", true),
        address_address5("address.address5", true),
        address_address6("address.address6", true),
        address_city("address.city", true),
        address_county("address.county", true),
        address_state("address.state", true),
        address_postCode("address.postCode", true),
        assignedTo_person_first("assignedTo.person.first"),
        displayName,
        displayType,
        statusWithMode,
        timeZoneId,
        inspectionTemplate,
        siteId,
        unknown,
        is_new;

        /**
         * Filled after all constants exist; a name shared by two constants keeps the later one.
         */
        private static final Map<String, Property> lookupString = new HashMap<String, Property>();
        private static final Map<String, Property> lookupStringGeorest = new HashMap<String, Property>();
        static {
            for (Property t : EnumSet.allOf(Property.class)) {
                lookupString.put(t.name, t);
                lookupStringGeorest.put(t.georestName, t);
            }
        }

        public final String name;
        public final String georestName;
        public final boolean address;

        private Property() {
            this(null, false);
        }

        private Property(String name) {
            this(name, false);
        }

        private Property(String name, boolean address) {
            this(name, address, null);
        }

        private Property(String name, boolean address, String georestName) {


            if (name == null) {
                // super.toString() returns the constant's declared name. This enum's own toString
                // returns the name field, which is not yet set during construction.
                this.name = super.toString();
            } else {
                this.name = name;
            }

            this.address = address;

            if (georestName == null) {
                this.georestName = super.toString();
            } else {
                this.georestName = georestName;
            }
        }


        /**
         * Never returns null: unmatched names give unknown, so switches on the result need no null
         * check.
         */
        public static Property fromString(String fieldName) {

            Property t = lookupString.get(fieldName);

            if (t == null) {
                return unknown;
            } else {
                return t;
            }

        }

        public static Property fromGeorestProperty(String fieldName) {

            Property t = lookupStringGeorest.get(fieldName);

            if (t == null) {
                return unknown;
            } else {
                return t;
            }

        }




        /**
         * Returns the Java-side name, so address_city prints as address.city.
         */
        @Override
        public String toString() {
            return name;
        }





        public boolean isAddress() {
            return address;
        }

    }

}
