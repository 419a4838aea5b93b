/*
 * Builds the editable in-memory models behind forms, work orders (domain items) and assets, and
 * saves them again. Loading turns stored rows and config into a FormDetail, DomainItemDetail or
 * AssetDetail that holds CustomFieldPage tabs and a CustomFieldData map keyed by column name, and
 * adds synthetic tabs whose attribute ids count down from Long.MAX_VALUE. Saving goes the other
 * way: each field is turned into a string by its type, then written as FormData rows plus per-user
 * template values, and a sticky FormSavedEvent is posted. Validation writes its results into
 * public static maps and scroll fields that callers read afterwards. Instance methods need the
 * platform subclass registered through setInstance, and applyFilter's cascades are bounded by the
 * instance's filterStack.
 */
package com.welvavex.unity.forms;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.common.UnityActivityLinkType;
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes;
import com.welvavex.unity.cityworks.costs.CostsConfig;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate;
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase;
import com.welvavex.unity.cityworks.workorders.CustomFieldConfig;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.CityworksAssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormDefinitionListItem;
import com.welvavex.unity.data.FormDetail;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.MapState;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.ActionFormDefinitionData;
import com.welvavex.unity.db.config.AttributeDisplayGroupData;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.WorkOrderTypeStatusActionData;
import com.welvavex.unity.db.config.sql.ActionFormDefinitionTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeStatusActionTable;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.db.work.FormAttributeData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.db.work.sql.WorkOrderTable;
import com.welvavex.unity.forms.attributetype.BaseAbstractType;
import com.welvavex.unity.forms.attributetype.TypeCodedValue;
import com.welvavex.unity.forms.events.FormModifiedEvent;
import com.welvavex.unity.forms.events.FormSavedEvent;
import com.welvavex.unity.json.config.AttachmentConfig;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.json.work.FormJson;
import com.welvavex.unity.json.work.telog.TelogSiteType;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.common.ChildAttributeData;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.model.work.IsolationTraceExtras;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.script.FormScripting;
import com.welvavex.unity.script.json.scriptchain.Action;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.map.ShowMapFeatureEvent;
import com.welvavex.unity.util.Pair;
import com.welvavex.unity.util.ReplicaItem;
import com.welvavex.unity.util.STuple;
import com.welvavex.util.TargetScreenStateEvent;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.Transform;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Static helpers work without an instance, while the instance methods rely on the subclass for
 * screen launching and geodatabase lookups. T is the type of the activity argument that
 * launchAction receives.
 */
public abstract class BaseFormHelper<T> {
    /**
     * Process-wide registration slot: getInstance returns null until setInstance has been called,
     * and later calls replace the registered helper.
     */
    private static BaseFormHelper instance;
    private static CustomFieldData customFieldDataEntry;

    /**
     * The caller chooses TS freely and the raw stored helper is returned unchecked, so nothing
     * verifies that its type argument matches.
     */
    public static <TS> BaseFormHelper<TS> getInstance() {
        return instance;
    }

    public static void setInstance(BaseFormHelper instance) {
        BaseFormHelper.instance = instance;
    }

    /**
     * Stateless shared transform that wraps each AttachmentData in a PhotoAttachmentInfo. It is
     * applied through map(...) to the attachment, signature and removed-attachment query results
     * throughout this class.
     */
    protected static final Transform<AttachmentData, PhotoAttachmentInfo> dataToInfo = new Transform<AttachmentData, PhotoAttachmentInfo>() {
        @Override
        public PhotoAttachmentInfo transform(final AttachmentData arg) {
            return new PhotoAttachmentInfo(arg);
        }
    };

    /**
     * The set is empty, so the contains check in getCustomFieldType never matches and only
     * FieldType.valueOf decides that method's result.
     */
    private static final Set<String> IGNORED_ATTRIBUTE_TYPES = new HashSet<>(Arrays.asList(
    ));

    /**
     * Matching against these names is exact and case-sensitive, because HashSet.contains relies on
     * String.equals; "ObjectId" would not match "objectid".
     */
    public static final Set<String> IGNORED_ATTRIBUTE_NAMES = new HashSet<>(Arrays.asList(
            "globalid",
            "objectid"
    ));

    /**
     * createEmptyForm removes attributes with these exact keys when it builds a form for the TMO
     * classification's form definition, so they appear neither in the map nor on the single page.
     */
    public static final Set<String> IGNORED_ATTRIBUTE_NAMES_RTU = new HashSet<>(Arrays.asList(
            "x",
            "y",
            "status",
            "isInactive",
            "alarmActive",
            "workOrderType"
    ));

    /**
     * getLastUpdatedFieldName returns this name only when an attribute has this exact column and
     * is of type FieldTypeDate.
     */
    public static final String LAST_UPDATE_DATE_COLUMN = "last_update_date";

    /**
     * checkRequiredFields compares these two columns outside the CityWorks classification. The
     * start date is captured while scanning pages in order, so it is seen only when its field
     * comes before the end date field.
     */
    private static final String PROJECTED_START_DATE = "projectedStartDate";
    private static final String PROJECTED_END_DATE = "projectedEndDate";

    /**
     * Holds epoch milliseconds from when the helper was constructed; it is protected, so
     * subclasses can read or update it.
     */
    protected long lastExternalProcessLaunchTime = (new Date()).getTime();

    /**
     * Maps the column name of each failing field to its alias name. checkRequiredFields clears it
     * before scanning and setInlineError adds to it, so it describes only the most recent check.
     */
    public static Map<String, String> missingCustomFieldColumnNamesErrorMsgMap = new LinkedHashMap<>();
    /**
     * Receives the same entries as the map above, but nothing in this class clears it, so within
     * this class its entries only accumulate from one check to the next.
     */
    public static Map<String, String> tempMissingCustomFieldColumnNamesErrorMsgMap = new LinkedHashMap<>();
    /**
     * Maps each page index to its failing-field count, including pages with zero errors;
     * checkRequiredFields clears it and rebuilds it on every run.
     */
    public static Map<Integer, Integer> missingCustomFieldPageErrorMap = new LinkedHashMap<>();
    /**
     * Holds the page and column of the first failing field, which callers can scroll to.
     * checkRequiredFields resets both to null, while expandSelectedValues and
     * validateElmDateFields set only the column name.
     */
    public static Integer firstScrollPage = null;
    public static String firstScrollFieldColumnName = null;
    public static String signatureError = null;

    /**
     * Tags placed on DialogArgs by the dialog methods below, identifying which prompt a dialog
     * result belongs to.
     */
    public static final String DIALOG_TAG_COPY_FORM_DATA = "DIALOG_TAG_COPY_FORM_DATA";
    public static final String DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT = "DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT";
    public static final String DIALOG_TAG_EDIT_DRAFT = "DIALOG_TAG_EDIT_DRAFT";
    public static final String DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT = "DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT";
    public static final String DIALOG_TAG_RTU_UNSAVED_CHANGES_DIALOG = "DIALOG_TAG_RTU_UNSAVED_CHANGES_DIALOG";

    /**
     * Generate the filename for an attachment.
     */
    public static File generateAttachmentFilename(final long formId, final String name) {
        // A null or empty name cannot produce a file, so null is returned and callers must be
        // ready for it.
        if(TextUtils.isEmpty(name)) {
            LogUtils.e("Cannot derive a File for the attachment without a name");
            return null;
        }
        /* Only the simple file name is used, so that the attachment is stored in the form's
        attachments directory */
        String unqualifiedName = FileUtils.getInstance().getUnqualifiedFilename(name);
        // A name that carried directory parts is only logged; processing continues with the
        // shortened name, so the file always sits directly in the form's own directory.
        if(!unqualifiedName.equals(name)) {
            LogUtils.e("Unexpected fully-qualified path '" + name +
                    "' from ArcGIS AttachmentInfo converted to simple name '" + unqualifiedName + "'");
        }
        // If stripping leaves nothing usable, null is returned as well.
        if(TextUtils.isEmpty(unqualifiedName)) {
            LogUtils.e("Cannot derive a File for attachment '" + name + "' without a simple name");
            return null;
        }

        final File attachmentsBaseDir = State.getInstance().getAttachmentsDir();
        // Each form gets a subdirectory named by its numeric id; for example, form 42 stores its
        // attachments under attachmentsDir/42.
        final File formAttachmentsDir = new File(attachmentsBaseDir, String.valueOf(formId));

        // A failed mkdirs is only logged and the File is still returned, so the error only
        // surfaces when something later writes to that path.
        if (!formAttachmentsDir.exists() && !formAttachmentsDir.mkdirs() ) {
            LogUtils.e( "Unable to create directory for attachments for form: " + formAttachmentsDir.getPath() );
        }
        final File attachmentFile = new File(formAttachmentsDir, unqualifiedName);
        if(LogUtils.isLoggable(Log.VERBOSE)) {
            LogUtils.v("Derived attachment filename: '" + attachmentFile.getPath() + "' for attachment " + name + " on form " + formId);
        }
        return attachmentFile;
    }

    /**
     * Builds the sync payload for one form from its COMPLETE attribute rows. The rows are keyed by
     * column name and converted by each type's fromDatabaseStringToSyncObject; the payload id is
     * the server id when known and the local id otherwise.
     */
    public static FormJson getPushRequestFormJson(final FormData formData) {
        long formId = formData.getId();

        long formDefinitionId = formData.getFormDefinitionId();
        Map<String, Serializable> jsonFields = new HashMap<>();
        Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId);
        AttributeDefinition summaryJsonAttribute = null;
        for (AttributeDefinition attributeDefinition : attributeDefinitions) {
            // Attributes that have a parent are not sent as top-level payload fields.
            if(attributeDefinition.getParent()!=null) {
                continue;
            }
            // The "workorder" column is never put in the payload.
            if(attributeDefinition.getColumnName().equals("workorder")) {
                continue;
            }

            // Attributes of unknown type, and those whose FieldType reports itself not
            // serializable, are left out.
            FieldType fieldType = getCustomFieldType(attributeDefinition);
            if (fieldType == null || !fieldType.isSerializable()) {
                continue;
            }

            long attributeDefinitionId = attributeDefinition.getId();
            String fieldName = attributeDefinition.getColumnName();
            // Only the COMPLETE copy is read, so draft values are never pushed. A field with no
            // stored row is left out entirely rather than sent as null.
            FormAttributeData formAttribute = FormAttributeData.findByFormIdAndAttributeIdAndStatus(formId, attributeDefinitionId, BaseDomainItem.Status.COMPLETE);
            if(formAttribute == null) {
                continue;
            }
            // The name match is case-insensitive. A null objectId is dropped, while other null
            // values still pass through the type conversion and are put in the payload.
            if(fieldName.equalsIgnoreCase("objectId") && formAttribute.getValue() == null) {
                continue;
            }else {
                String strVal = formAttribute.getValue();
                Serializable serializable = attributeDefinition.getBaseAbstractType().fromDatabaseStringToSyncObject(attributeDefinition, strVal);
                jsonFields.put(fieldName, serializable);
                // Remembers the summary_json definition so that the parsed summary from FormData
                // can replace the stored string after the loop.
                if ("summary_json".equals(fieldName)) {
                    summaryJsonAttribute = attributeDefinition;
                }
            }
        }
        // Hack to stuff the summary json from the formData into FormJson.
        if(!TextUtils.isEmpty(formData.getSummaryJson()) && summaryJsonAttribute != null && summaryJsonAttribute.getFieldType() == FieldType.FieldTypeJson) {
            try {
                Summary summary = JsonUtils.getSharedObjectMapper().readValue(formData.getSummaryJson(), Summary.class);
                jsonFields.put("summary_json", summary);
            } catch(IOException e) {
                LogUtils.et("Failed to deserialize summary_json: " + e.getMessage(), e);
            }
        }
        // A form the server has not yet assigned an id to (serverId null) is sent under its local
        // id.
        return new FormJson(formData.getServerId() == null ? formData.getId() : formData.getServerId(), formDefinitionId, jsonFields );
    }


    /**
     * Looks up a FieldType by enum constant name and returns null, not an exception, for an
     * unknown type string; "FieldTypeString" gives FieldTypeString, while "foo" gives null and
     * logs a warning.
     */
    public static FieldType getCustomFieldType(final AttributeDefinition attributeDefinition) {
        final String fieldType = attributeDefinition.getType();
        if(IGNORED_ATTRIBUTE_TYPES.contains(fieldType)) {
            return null;
        }
        try {
            return FieldType.valueOf(fieldType);
        } catch(IllegalArgumentException | NullPointerException ex) {
            LogUtils.w("Unknown attribute type '" + fieldType + "'");
            return null;
        }

    }

    /**
     * Returns the column name of the first attribute whose type string equals FieldTypeGeometry,
     * in the collection's iteration order, or null when there is none. formDefinitionId is used
     * only in the log message.
     */
    public static String getGeometryFieldName(final long formDefinitionId, final Collection<AttributeDefinition> attributeDefinitions) {
        String result = null;
        for(final AttributeDefinition attributeDefinition : attributeDefinitions) {
            String fieldType = attributeDefinition.getType();
            if (!FieldType.FieldTypeGeometry.toString().equals(fieldType)) {
                    continue;
            }
            result = attributeDefinition.getColumnName();
            if(LogUtils.isLoggable(Log.VERBOSE)) {
                LogUtils.v("Form definition " + formDefinitionId + " has geometry field '"+result+"'");
            }
            break;
        }
        return result;
    }

    /**
     * Produces the update-string form of a value. Empty strings become null for string and
     * coded-value fields, dates become epoch milliseconds (a Date at 1000 ms gives "1000"), and
     * all other types use String.valueOf (true gives "true").
     */
    public static String toStringUpdateField(final CustomFieldData customFieldData) {
        final Serializable value = customFieldData.getValue();

        if(value == null) {
            return null;
        }

        final AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
        final FieldType fieldType = attributeDefinition.getFieldType();
        // The definition must have a FieldType, since switching on a null enum throws
        // NullPointerException.
        switch(fieldType) {
            case FieldTypeString:
                // String and coded-value fields must hold a String here, or the cast throws
                // ClassCastException.
                String strVal = (String) value;
                if ("".equals(strVal)) {
                    return null;
                } else {
                    return strVal;
                }

            case CODED_VALUE:
                strVal = (String) value;
                if ("".equals(strVal)) {
                    return null;
                } else {
                    return strVal;
                }
            // Both date-based types must hold a java.util.Date before getTime() is taken.
            case FieldTypeDate:
            case FieldTypeTimestampSignature:
                return String.valueOf(((Date) value).getTime());
            case FieldTypeBoolean:
                return String.valueOf(value);

            default:
                return String.valueOf(value);
        }
    }

    /**
     * Extracts a single id. A Long is returned as is, and a Collection or Object[] yields its
     * first element only when that element is a Long. Everything else yields -1, including null,
     * empty containers and non-Long first elements; [7L, 9L] gives 7, ["7"] gives -1.
     */
    public static long toLongUpdateField(final CustomFieldData customFieldData) {
        if(customFieldData.getValue() instanceof Long) {
            return (Long) customFieldData.getValue();
        } else if (customFieldData.getValue() instanceof Collection<?>) {
            final Collection<?> collection = (Collection<?>)customFieldData.getValue();
            if(!collection.isEmpty()) {
                final Object obj = collection.iterator().next();
                if (obj instanceof Long) {
                    return (Long) obj;
                }
            }
        }
        else if(customFieldData.getValue() instanceof Object[]) {
            final Object array[] = (Object[])customFieldData.getValue();
            if(array.length > 0) {
                final Object obj = array[0];
                if (obj instanceof Long) {
                    return (Long) obj;
                }
            }
        }

        return -1L;
    }

    /**
     * Date and timestamp-signature fields return their stored Date. A null value gives null, and
     * any other field type gives null after logging an error.
     */
    public static Date toDateUpdateField(final CustomFieldData customFieldData) {
        final Serializable value = customFieldData.getValue();
        if(value == null) {
            return null;
        }
        final AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
        final FieldType fieldType =  attributeDefinition.getFieldType();
        switch(fieldType) {
            case FieldTypeDate:
            case FieldTypeTimestampSignature:
                return (Date)value;
            default:
                LogUtils.e("Can't convert type " + fieldType + " to Date");
        }
        return null;
    }

    /**
     * This overload passes no relationships, so every asset becomes a plain AssetListItem and
     * never a CityworksAssetListItem.
     */
    public static List<AssetListItem> getAssetListItems(final Collection<? extends DomainItem> assets, final long moduleId) {
        return getAssetListItems(assets, moduleId, null);
    }

    /**
     * Builds one list item per related asset, in input order, and skips assets that lack a
     * relatedItemType. It attaches FeatureInfo when the asset's layer is among the module's
     * selected asset layers. The form definition comes from the type's classification when there
     * is one, and from the work order type otherwise.
     */
    public static List<AssetListItem> getAssetListItems(final Collection<? extends DomainItem> assets, final long moduleId,
                                                        final List<DomainItemRelationship> domainItemRelationship) {
        // The module's asset map layers are fetched once, then searched linearly for each asset.
        final Set<MapLayerSelection> assetMapLayers = State.getInstance().getMapLayerSelections(moduleId, MapLayer.MapLayerType.ASSET, false);
        final List<AssetListItem> assetListItems = new ArrayList<>();
        for(final DomainItem asset : assets) {
            FeatureInfo featureInfo = null;
            if(asset.getRelatedItemType() == null) {
                LogUtils.i("Did not expect a Related Domain Item with no relatedItemType value. related domain item id --> "+asset.getId());
                continue;
            }
            // relatedItemId1 is cut at its last '/' to give the layer URL, so
            // ".../FeatureServer/3/17" becomes ".../FeatureServer/3". The id must contain a '/',
            // otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
            if (asset.getRelatedItemType().contains("GeoServices")) {
                String featureLayerUrl = asset.getRelatedItemId1().substring(0, asset.getRelatedItemId1().lastIndexOf("/"));
                MapLayerSelection mapLayerSelection = null;
                for (MapLayerSelection tempMapLayerSelection : assetMapLayers) {
                    if (featureLayerUrl.equals(tempMapLayerSelection.getMapLayer().getLayerUrl())) {
                        mapLayerSelection = tempMapLayerSelection;
                        break;
                    }
                }

                // If no selected layer has that URL, featureInfo stays null, and getAssetDetails
                // later treats the item as non-spatial.
                if (mapLayerSelection != null) {
                    FeatureLayerDefinitionData featureLayerDefinition = ConfigDataKt.getFeatureLayerDefinition(featureLayerUrl,
                            mapLayerSelection.getMapLayer().getWebMapLayerId());

                    if (featureLayerDefinition != null) {
                        Geometry.Type geometryType =
                                BaseMapUtils.toGeometryType(featureLayerDefinition.getGeometryTypeStr());
                        Set<String> displayAttributeNames = BaseMapUtils.getInstance().getRendererFieldNames
                                (featureLayerDefinition.getDrawingInfoJson(),
                                        featureLayerDefinition.getFallbackRendererJson());
                        featureInfo = new FeatureInfo(mapLayerSelection, false, featureLayerDefinition.getName(), featureLayerDefinition.getDisplayFieldName(),
                                geometryType, null, false, displayAttributeNames, null);
                    }
                }
            }

            final String description = asset.getExternalId();
            final long workOrderStatusId = asset.getWorkOrderStatusId();
            // The status category is found by status id in the mobile status group map, and is
            // null when that id belongs to no group.
            WorkOrderStatusGroupData.Name assetStatusCategory = ConfigData.getMobileStatusGroups().get(workOrderStatusId);
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(asset.getWorkOrderTypeId());
            // getWorkOrderType is dereferenced directly, so the type must exist in config; a
            // classification's form definition takes precedence over the type's own.
            DomainItemClassification domainItemClassification = DomainItemClassification.get(workOrderType.getDomainItemClassificationId());
            FormDefinitionData formDefinition = null;
            if(domainItemClassification != null) {
                formDefinition = ConfigData.getFormDefinition(domainItemClassification.getFormDefinition());
            } else {
                formDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
            }

            // The richer item, which carries the activity link type, is built only when
            // relationships were supplied and the related type is recognised by
            // isRelatedCityworksAssetItem.
            if(InspectionsDomainItemUtil.isRelatedCityworksAssetItem(asset.getRelatedItemType()) && domainItemRelationship != null) {
                UnityActivityLinkType activityLinkType = CommonUtil.findActivityLinkType(domainItemRelationship,
                        asset.getId());
                CityworksAssetListItem cwAssetListItem = new CityworksAssetListItem(featureInfo, asset.getGeometry(), asset.getId(), description, workOrderStatusId, asset.getWorkOrderTypeId(),
                        assetStatusCategory, asset.getDisplayName(), asset.getDisplayType(), asset.getServerId(),asset,formDefinition, activityLinkType);
                assetListItems.add(cwAssetListItem);
            }
            else {
                final AssetListItem assetListItem = new AssetListItem(featureInfo, asset.getGeometry(), asset.getId(), description, workOrderStatusId, asset.getWorkOrderTypeId(),
                        assetStatusCategory, asset.getDisplayName(), asset.getDisplayType(), asset.getServerId(),asset,formDefinition);
                assetListItems.add(assetListItem);
            }

        }
        return assetListItems;
    }

    /**
     * Loads the COMPLETE copy first and falls back to DRAFT, so an item stored in both states
     * opens as its complete version.
     */
    public static DomainItemDetail workOrderToFeature(final long workOrderId, long moduleId) {

        DomainItem domainItem = WorkData.queryWorkOrder(workOrderId, null, BaseDomainItem.Status.COMPLETE);
        if(domainItem == null) {
            domainItem = WorkData.queryWorkOrder(workOrderId, null, BaseDomainItem.Status.DRAFT);
        }

        return workOrderToFeature(domainItem, moduleId);

    }

    /**
     * Loads exactly the requested status copy. A missing row flows on as null, and the overload
     * below then returns null.
     */
    public static DomainItemDetail workOrderToFeature(final long workOrderId, long moduleId, BaseDomainItem.Status status) {

        DomainItem domainItem = WorkData.queryWorkOrder(workOrderId, null, status);
        return workOrderToFeature(domainItem, moduleId);

    }

    /**
     * Assembles a DomainItemDetail from a stored item: pages, the attribute map, attachment lists
     * and synthetic tabs chosen by the type. It returns null when the item, its form definition or
     * required feature info is missing.
     */
    public static DomainItemDetail workOrderToFeature(DomainItem workOrderData, long moduleId) {

        if(workOrderData == null) {
            LogUtils.e("Work order could not be loaded");
            return null;
        }

        // ConfigData.getWorkOrderType is used without a null check, so the item's type must be
        // present in config.
        WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderData.getWorkOrderTypeId());
        final FormDefinitionData workOrderFormDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
        if(workOrderFormDefinition == null) {
            LogUtils.e("Work order form definition was not found");
            return null;
        }

        final long id = workOrderData.getId();
        String externalId = workOrderData.getExternalId();
        // The external id doubles as the display description, with a null id shown as "".
        final String description = externalId == null ? "" : externalId;

        Map<Long, FeatureInfo> featureInfos = DomainItem.getWorkOrderFeatureInfo(moduleId, Collections.singleton(workOrderData.getWorkOrderTypeId()));

        // Types for which isTelogSiteWorkorderType() is true may lack feature info; every other
        // type needs a FeatureInfo entry for its type id.
        if (!workOrderType.isTelogSiteWorkorderType() && (featureInfos == null || featureInfos.isEmpty())) {
            LogUtils.e("Work order feature info was not found");
            return null;
        }

        final List<CustomFieldPage> pages = makePages(workOrderFormDefinition, workOrderData.getWorkOrderTypeId());

        // Values are read from the item and its address. For CITYWORKS_WORKORDER and
        // CITYWORKS_SERVICEREQUEST sources, this call may also add category custom fields and
        // pages.
        Map<String, CustomFieldData> attributeMap = getAttributesMapFromWorkOrder(workOrderFormDefinition, workOrderData,
                workOrderData.getAddress(), pages);

        if(ConfigData.getWorkOrderTypeSource(workOrderData.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.TELOG_SITE) {
            // For TELOG_SITE sources the rtuSerialNumber entry is taken out of the attribute map
            // after it has been built.
            attributeMap.remove("rtuSerialNumber");
        }

        // The number of COMPLETE forms linked to this item decides below whether a Forms tab is
        // added.
        int formCount = FormData.countByWorkOrderId(id, BaseDomainItem.Status.COMPLETE);
        if (workOrderType.getChildWorkOrderTypeId() != null) {
            // A child-work-orders tab is added only when the type names a child work order type,
            // and only if no list attribute already covers it.
            createChildWorkOrderTypeAttribute(pages, attributeMap, workOrderType.getId());
        }

        // The Forms tab is a synthetic attribute with id Long.MAX_VALUE - 3 and sort order 100. It
        // is appended as the last page and holds no stored value. It is skipped in a work activity
        // context or when no complete forms exist.
        if (!CommonUtil.isCityworksWorkActivity() && formCount > 0) {
            String fieldName = FieldType.FieldTypeFormList.toString();
            pages.add(new CustomFieldPage(Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_forms), Collections.singletonList(fieldName), false));
            AttributeDefinition attributeDefinition = new AttributeDefinition();
            attributeDefinition.setType(FieldType.FieldTypeFormList.toString());
            attributeDefinition.setId(Long.MAX_VALUE - 3);
            attributeDefinition.setDescription(fieldName);
            attributeDefinition.setVisibility(true);
            attributeDefinition.setSortOrder(100);
            attributeDefinition.setColumnName(fieldName);
            attributeMap.put(fieldName, new CustomFieldData(attributeDefinition, null));
        }

        // Attachment lists are queried by the item's own id and status, the same lookups
        // createEditableForm performs for forms.
        List<PhotoAttachmentInfo> attachmentInfos = dataToInfo.map(
            AttachmentData.findAttachmentsNotSignaturesByFormIdAndStatus(workOrderData.getId(), workOrderData.getStatus()), new ArrayList<PhotoAttachmentInfo>());

        List<PhotoAttachmentInfo> signatureInfos = dataToInfo.map(
                AttachmentData.findSignaturesByFormIdAndStatus(workOrderData.getId(), workOrderData.getStatus()), new ArrayList<PhotoAttachmentInfo>());

        List<PhotoAttachmentInfo> removedAttachments = dataToInfo.map(
                AttachmentData.findByFormIdAndStatusAndInactive(workOrderData.getId(), workOrderData.getStatus()), new ArrayList<PhotoAttachmentInfo>());
        // For the COMPLETE view, draft attachments that have no complete counterpart are added to
        // the removed list as well.
        if(workOrderData.getStatus() == BaseDomainItem.Status.COMPLETE) {
            removedAttachments.addAll(
                    dataToInfo.map(AttachmentData.findDraftAttachmentsWithNoComplete(workOrderData.getId())));
        }
        DomainItemDetail domainItemDetail;
        // There are three result shapes. Telog site types get alarms and measurements tabs and no
        // FeatureInfo. RTU types get battery fields with null attachment lists. All other types
        // get their FeatureInfo and all three attachment lists.
        if(workOrderType.isTelogSiteWorkorderType()) {
            // The site id must be numeric in the item's values under telogId; otherwise neither
            // tab is added and only an error is logged.
            Object siteIdObj = workOrderData.get("telogId");
            if(siteIdObj instanceof Number) {
                long siteId = ((Number)siteIdObj).longValue();

                // The alarms tab is left out on macOS and Windows, while the measurements tab is
                // added on every platform.
                if (!Platform.isMacOS() && !Platform.isWindows()) {
                    String alarmsTabTitle = Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_alarms);
                    createTelogAlarmsAttribute(alarmsTabTitle, siteId, pages, attributeMap);
                }
                String measurementsTabTitle = Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_measurements);
                createTelogMeasurementsAttribute(measurementsTabTitle, siteId, pages, attributeMap);
            } else {
                LogUtils.et("Failed to find site id for Telog site");
            }

            domainItemDetail = new DomainItemDetail(workOrderData, null, description, pages,
                    attributeMap, attachmentInfos, signatureInfos, removedAttachments,
                    workOrderFormDefinition.getId(), workOrderData.getValues(), workOrderData.getExternalDomainItemId());
        }
        else if(workOrderType.isTelogRTUWorkOrderType()) {
            createBatteryStatusAndReplacementDate(workOrderData, pages, attributeMap);
            domainItemDetail = new DomainItemDetail(workOrderData, featureInfos.get(workOrderType.getId()),
                    description, pages, attributeMap, null,
                    null, null, workOrderFormDefinition.getId(),
                    workOrderData.getValues(), workOrderData.getExternalDomainItemId());
        } else {
            domainItemDetail = new DomainItemDetail(workOrderData, featureInfos.get(workOrderType.getId()),
                    description, pages, attributeMap, attachmentInfos,
                    signatureInfos, removedAttachments, workOrderFormDefinition.getId(),
                    workOrderData.getValues(), workOrderData.getExternalDomainItemId());
        }
        return domainItemDetail;
    }

    /**
     * Returns early if a list-style FieldTypeDomainItems attribute already has domain item type
     * map layers for this type. Otherwise it appends a page holding one editable synthetic list
     * attribute with id Long.MAX_VALUE - 1 and no value.
     */
    protected static void createChildWorkOrderTypeAttribute(List<CustomFieldPage> pages, Map<String, CustomFieldData> attributeMap, long workOrderTypeId) {
        //create the attribute manually for older servers that do not have this attribute enabled
        for(CustomFieldData customFieldData : attributeMap.values()) {
            if(customFieldData.getAttributeDefinition().getFieldType() == FieldType.FieldTypeDomainItems) {
                // The string "list" in parseValueRegex marks the multi-item variant, and the
                // synthetic attribute below is given the same marker so it passes this same check.
                if("list".equals(customFieldData.getAttributeDefinition().getParseValueRegex())) {
                    Multimap<Long, DomainItemTypeMapLayer> domainItemTypeMapLayerMultimap =
                            DomainItemTypeMapLayer.findByTypeAttribute(workOrderTypeId,
                                    customFieldData.getAttributeDefinition().getId());
                    if(!domainItemTypeMapLayerMultimap.values().isEmpty()) {
                        //the attribute is already there
                        return;
                    }
                }
            }
        }

        // This fixed column name keys the synthetic attribute on both the page and the map.
        String fieldName = "_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS";
        pages.add(new CustomFieldPage(Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_child_work_orders), Collections.singletonList(fieldName), false));
        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.setEditable(true);
        attributeDefinition.setEditableInEditMode(true);
        attributeDefinition.setType(FieldType.FieldTypeDomainItems.toString());
        attributeDefinition.setId(Long.MAX_VALUE - 1L);
        attributeDefinition.setDescription(fieldName);
        attributeDefinition.setVisibility(true);
        attributeDefinition.setSortOrder(100);
        attributeDefinition.setColumnName(fieldName);

        attributeDefinition.setParseValueRegex("list");

        attributeMap.put(attributeDefinition.getColumnName(), new CustomFieldData(attributeDefinition, null));
    }

    /**
     * Reads one form value from a domain item by mapping the column name to a DomainItem.Property.
     * Ids of -1 become null so the field reads as unset, address columns give null when there is
     * no address, and unlisted columns are resolved through extensions or raw values.
     */
    public static Serializable getDomainItemFormValue(DomainItem domainItem, AddressData address, AttributeDefinition attributeDefinition) {
        DomainItem.Property property = DomainItem.Property.fromString(attributeDefinition.getColumnName());

        switch(property) {
            case geometry:
                return domainItem.getGeometry() == null ? null :
                        domainItem.getGeometry().formatJsonGeometry();
            case externalId:
                return domainItem.getExternalId();
            case organisationalUnit:
                // Boxed ids are compared after a null check: null stays null, -1 becomes null and
                // other ids pass through. For example, organisationalUnit -1 gives null and 12
                // gives 12.
                return domainItem.getOrganisationalUnitId() != null
                        && domainItem.getOrganisationalUnitId() == -1L ? null :
                        domainItem.getOrganisationalUnitId();
            case workOrderType:
                // Primitive long ids cannot be null, so only the -1 sentinel is mapped to null.
                return domainItem.getWorkOrderTypeId() == -1L ? null :
                        domainItem.getWorkOrderTypeId();
            case workOrderStatus:
                return domainItem.getWorkOrderStatusId() == -1L ? null :
                        domainItem.getWorkOrderStatusId();
            case workOrderReason:
                return domainItem.getWorkOrderReasonId() != null &&
                        domainItem.getWorkOrderReasonId() == -1L ? null :
                        domainItem.getWorkOrderReasonId();
            case workOrderPriority:
                return domainItem.getWorkOrderPriorityId() != null &&
                        domainItem.getWorkOrderPriorityId() == -1L ? null :
                        domainItem.getWorkOrderPriorityId();
            case creationDate:
                return domainItem.getCreationDate();
            case createdBy:
                return domainItem.getCreatedByUserId() != null && domainItem.getCreatedByUserId() == -1L ? null :
                        domainItem.getCreatedByUserId();
            case lastUpdated:
                return domainItem.getLastUpdated();
            case lastUpdatedBy:
                return domainItem.getLastUpdatedByUserId() != null && domainItem.getLastUpdatedByUserId() == -1L ? null :
                        domainItem.getLastUpdatedByUserId();
            case assignedTo:
                return domainItem.getAssignedToUserId() != null && domainItem.getAssignedToUserId() == -1L ? null :
                        domainItem.getAssignedToUserId();
            case notes:
                return domainItem.getNotes();
            case projectedStartDate:
                return domainItem.getProjectedStartDate();
            case projectedEndDate:
                return domainItem.getProjectedEndDate();
            case address_address1:
                return address == null ? null : address.getAddress1();
            case address_address2:
                return address == null ? null : address.getAddress2();
            case address_address3:
                return address == null ? null : address.getAddress3();
            case address_address4:
                return address == null ? null : address.getAddress4();
            case address_address5:
                return address == null ? null : address.getAddress5();
            case address_address6:
                return address == null ? null : address.getAddress6();
            case address_city:
                return address == null ? null : address.getCity();
            case address_county:
                return address == null ? null : address.getCounty();
            case address_state:
                return address == null ? null : address.getState();
            case address_postCode:
                return address == null ? null : address.getPostCode();
            case displayName:
                return domainItem.getDisplayName();
            case displayType:
                return domainItem.getDisplayType();
            case statusWithMode:
                // These three properties are held as objects in the item's property map; the form
                // stores only their id, or null when the property is absent.
                return domainItem.getProperty(property.name()) != null ? domainItem.getProperty(property.name()).getId() : null;
            case timeZoneId:
                return domainItem.getProperty(property.name()) != null ? domainItem.getProperty(property.name()).getId() : null;
            case inspectionTemplate:
                return domainItem.getProperty(property.name()) != null ? domainItem.getProperty(property.name()).getId() : null;
            default:
                return getExtensionOrJsonValue(attributeDefinition, domainItem);
        }
    }

    /**
     * Only columns that land on the unknown property are read, raw from the item's values; every
     * known property returns null. The case-insensitive check returns the type id for a
     * workOrderType column that reached the unknown case.
     */
    public static Serializable getTelogSiteWorkOrderFormValue(DomainItem workOrder, AttributeDefinition attributeDefinition) {
        DomainItem.Property property = DomainItem.Property.fromString(attributeDefinition.getColumnName());

        switch(property) {
            case unknown:
                if(attributeDefinition.getColumnName().equalsIgnoreCase(DomainItem.Property.workOrderType.name())) {
                    return workOrder.getWorkOrderTypeId();
                } else {
                    return (Serializable) workOrder.get(attributeDefinition.getColumnName());
                }
            default:
                return null;
        }
    }

    /**
     * Resolves a column either as an extensions entry of the form extensions.<name>.<property>,
     * read from the item's extensions map, or as a raw value from the item, whose String form is
     * parsed by the attribute's type.
     */
    private static Serializable getExtensionOrJsonValue(AttributeDefinition attributeDefinition, DomainItem workOrder) {
        Object value = null;
        String key = attributeDefinition.getColumnName();
        if(key.startsWith("extensions.")) {
            // A three-part key such as extensions.pump.rating reads extensions["pump"]["rating"];
            // parts after the third are ignored, and fewer than three parts is only logged.
            String[] extensionPath = key.split(DomainItem.DOT);
            if(extensionPath.length < 3) {
                LogUtils.e("Unsupported extension property name (not enough parts): " + key);
            } else {
                String extensionKey = extensionPath[1];
                if(workOrder.getExtensions() != null) {
                    Object extension = workOrder.getExtensions().get(extensionKey);
                    if(extension instanceof Map) {
                        Map extensionMap = (Map)extension;
                        String extensionProperty = extensionPath[2];
                        value = extensionMap.get(extensionProperty);
                        // A Serializable value, or a null one, returns immediately, so a null
                        // extension property never falls through to the raw lookup below.
                        if(value instanceof Serializable || value == null) {
                            return (Serializable)value;
                        } else {
                            LogUtils.e("Unexpected value in extension property: " + key + " value: " + value);
                        }
                    } else if(extension != null) {
                        LogUtils.e("Unexpected value in extension: " + key + " value: " + extension);
                    }
                }
            }
        }

        // The raw lookup runs for plain keys, and for extension keys whose extensions map or named
        // extension was missing or not a Map.
        if(value == null) {
            value = workOrder.get(key);
            if(value instanceof String) {
                value = attributeDefinition.getBaseAbstractType().fromStringJsonField(attributeDefinition, (String)value);
            } else if(value != null && (!(value instanceof Serializable) || !attributeDefinition.getBaseAbstractType().valid((Serializable)value))) {
                LogUtils.e("Unexpected type for value of work order field: " + attributeDefinition.getColumnName() +
                " expected String (we store all values as Strings internally in sqlite) found type: " + value.getClass());
            }
        }
        if(value instanceof Serializable || value == null) {
            return (Serializable)value;
        } else {
            LogUtils.e("Unexpected value in extension property: " + key + " value: " + value);
            return null;
        }
    }

    /**
     * Builds the column-name to CustomFieldData map in attribute-definition order, using a
     * LinkedHashMap. Category custom fields are added first for CITYWORKS_WORKORDER and
     * CITYWORKS_SERVICEREQUEST sources, and cost visibility is adjusted for the three sourced
     * types.
     */
    private static Map<String, CustomFieldData> getAttributesMapFromWorkOrder(final FormDefinitionData formDefinition, final DomainItem workOrder,
                                                                              AddressData address, final List<CustomFieldPage> pages) {

        final Collection<AttributeDefinition> allAttributes = getAttributeDefinitionsForForm(formDefinition);

        // The definitions are copied into a mutable list, and that list is what
        // addCustomFieldAttributes receives, so anything it adds stays out of the collection
        // returned by getAttributeDefinitionsForForm.
        List<AttributeDefinition> attributeDefinitions = new ArrayList<>(allAttributes);

        BaseDomainItem.CityworksDomainItemSource workOrderTypeSource = CityworksConfig.getWorkOrderTypeSource(
                workOrder.getWorkOrderTypeId());
        if(workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
            // The category id comes from the item's values under woCustFieldCatId (or
            // reqCustFieldCatId below) and may be null.
            Object woCustFieldCatId = workOrder.getValues().get("woCustFieldCatId");
            CustomFieldConfig.INSTANCE.addCustomFieldAttributes(woCustFieldCatId, attributeDefinitions, pages, formDefinition.getId());
        }
        else if(workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
            Object requestCustFieldCatId = workOrder.getValues().get("reqCustFieldCatId");
            CustomFieldConfig.INSTANCE.addCustomFieldAttributes(requestCustFieldCatId, attributeDefinitions, pages, formDefinition.getId());
        }

        final boolean isTelogSite = ConfigData.getWorkOrderTypeSource(workOrder.getWorkOrderTypeId()) ==
                BaseDomainItem.DomainItemSource.TELOG_SITE;

        Object telogSiteTypeName = workOrder.get("typeName");
        TelogSiteType telogSiteType = getTelogSiteType(isTelogSite, telogSiteTypeName);

        Map<String, CustomFieldData> attributes = new LinkedHashMap<>();
        for(AttributeDefinition attributeDefinition : attributeDefinitions) {

            Serializable value = getDomainItemFormValue(workOrder, address, attributeDefinition);

            // Site-type labels are written onto the AttributeDefinition object itself, so the
            // changed alias remains on that object after this call.
            if(isTelogSite) {
                updateTelogCustomFieldLabels(telogSiteType, attributeDefinition, formDefinition.getId());
            }

            CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);

            // Cost attribute visibility depends on the work order only for inspection, work order
            // and service request sources.
            if(workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION ||
               workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER||
               workOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
                CommonUtil.setVisibilityForCostAttributes(customFieldData, workOrder);
            }
            attributes.put(attributeDefinition.getColumnName(), customFieldData);
        }

        return attributes;
    }

    /**
     * Returns the first site type matching the item's typeName; it returns null when the item is
     * not a site, has no name, or nothing matches.
     */
    private static TelogSiteType getTelogSiteType(boolean isTelogSite, Object telogSiteTypeName) {
        if(isTelogSite && telogSiteTypeName != null) {
            List<TelogSiteType> telogSiteTypeList =
                    TelogSiteType.findByName(telogSiteTypeName.toString());
            return telogSiteTypeList != null && telogSiteTypeList.size() > 0 ?
                    telogSiteTypeList.get(0) : null;
        }
        else
            return null;
    }

    /**
     * For userField1 through userField5, sets the alias to the site type's label when that label
     * is non-empty, and otherwise restores the alias from a fresh lookup of the definition by id.
     * This keeps an earlier label from remaining on the same object. Other columns are untouched.
     */
    private static void updateTelogCustomFieldLabels(TelogSiteType telogSiteType,
                                                     AttributeDefinition attributeDefinition, Long formDefinitionId) {
        switch (attributeDefinition.getColumnName()) {
            case "userField1": {
                String aliasName;
                if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField1Label())) {
                    aliasName = telogSiteType.getUserField1Label();
                } else {
                    // Without a usable site label, the alias is re-read from the definition stored
                    // for this form and id, whose result is dereferenced directly.
                    AttributeDefinition originalAttributeDefinition = AttributeDefinition.findById(false,
                            formDefinitionId, attributeDefinition.getId());
                    aliasName = originalAttributeDefinition.getAliasName();
                }
                attributeDefinition.setAliasName(aliasName);
                break;
            }
            case "userField2": {
                String aliasName;
                if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField2Label())) {
                    aliasName = telogSiteType.getUserField2Label();
                } else {
                    AttributeDefinition originalAttributeDefinition = AttributeDefinition.findById(false,
                            formDefinitionId, attributeDefinition.getId());
                    aliasName = originalAttributeDefinition.getAliasName();
                }
                attributeDefinition.setAliasName(aliasName);
                break;
            }
            case "userField3": {
                String aliasName;
                if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField3Label())) {
                    aliasName = telogSiteType.getUserField3Label();
                } else {
                    AttributeDefinition originalAttributeDefinition = AttributeDefinition.findById(false,
                            formDefinitionId, attributeDefinition.getId());
                    aliasName = originalAttributeDefinition.getAliasName();
                }
                attributeDefinition.setAliasName(aliasName);
                break;
            }
            case "userField4": {
                String aliasName;
                if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField4Label())) {
                    aliasName = telogSiteType.getUserField4Label();
                } else {
                    AttributeDefinition originalAttributeDefinition = AttributeDefinition.findById(false,
                            formDefinitionId, attributeDefinition.getId());
                    aliasName = originalAttributeDefinition.getAliasName();
                }
                attributeDefinition.setAliasName(aliasName);
                break;
            }
            case "userField5": {
                String aliasName;
                if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField5Label())) {
                    aliasName = telogSiteType.getUserField5Label();
                } else {
                    AttributeDefinition originalAttributeDefinition = AttributeDefinition.findById(false,
                            formDefinitionId, attributeDefinition.getId());
                    aliasName = originalAttributeDefinition.getAliasName();
                }
                attributeDefinition.setAliasName(aliasName);
                break;
            }
        }
    }

    /**
     * Display groups define the tabs. Leak-alert types always get a single titled "General" page.
     * Forms without groups get a single untitled page listing every field, sorted by
     * AttributeDefinition's natural order.
     */
    public static List<CustomFieldPage> makePages(final FormDefinitionData formDefinition, long workOrderTypeId) {
        final long formDefinitionId = formDefinition.getId();
        WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrderTypeId);
        final Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData.getAttributeDefinitionMap(formDefinitionId);
        final List<AttributeDisplayGroupData> attributeDisplayGroups = ConfigData.getAttributeDisplayGroupsByFormDefinitionId(formDefinitionId, attributeDefinitionMap, workOrderTypeId);
        if(workOrderTypeData != null && workOrderTypeData.isLeakAlertWorkorderType()) {
            // The leak-alert check comes before the group check, so a leak-alert type ignores any
            // display groups it has.
            return makeSinglePage(attributeDefinitionMap, Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_general, "General"));
        }
        // if there are no attribute display groups, put all fields on a single page.
        if(attributeDisplayGroups.isEmpty()) {
            return makeSinglePage(attributeDefinitionMap, null);
        }

        final List<CustomFieldPage> result = new ArrayList<>();
        for(final AttributeDisplayGroupData attributeDisplayGroup : attributeDisplayGroups) {
            String groupName = attributeDisplayGroup.getDescription();
            // Each group becomes one page in group order, using the two-argument CustomFieldPage
            // constructor, while the synthetic tabs pass false as a third argument.
            result.add(new CustomFieldPage(groupName, attributeDisplayGroup.getFieldNames()));
        }

        return result;
    }

    /**
     * Map.values() is a view backed by the config map, so iteration follows that map's order and
     * callers should not remove from it.
     */
    public static Collection<AttributeDefinition> getAttributeDefinitionsForForm(final FormDefinitionData formDefinition) {
        final Map<String, AttributeDefinition> attributeDefinitionMap = ConfigData.getAttributeDefinitionMap(formDefinition.getId());
        return attributeDefinitionMap.values();
    }

    /**
     * Replaces every value in the map with its definition's filtered default, parsed by the field
     * type; existing values are discarded.
     */
    public static void setDefaultValuesForChildAttributes(Map<String, CustomFieldData> attributes) {
        for(CustomFieldData customFieldData: attributes.values()) {
            Serializable value = customFieldData.getAttributeDefinition().getBaseAbstractType().fromStringJsonField(
                    customFieldData.getAttributeDefinition(),
                    customFieldData.getAttributeDefinition().getDefaultValueFiltered());
            customFieldData.setValue(value);
        }
    }

    /**
     * featureInfo is null when the module has no entry for this type, and createEmptyWorkOrder
     * passes it on unchanged; the type itself must exist in config.
     */
    public static DomainItemDetail createEmptyWorkOrderForWorkOrderType(long moduleId, long workOrderTypeId, boolean quickFill) {
        final Map<Long, FeatureInfo> featureInfos = DomainItem.getWorkOrderFeatureInfo(moduleId,
                Collections.singleton(workOrderTypeId));
        final FeatureInfo featureInfo = featureInfos.get(workOrderTypeId);
        final WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderTypeId);
        final long formDefinitionId = workOrderType.getFormDefinitionId();

        return createEmptyWorkOrder(featureInfo, formDefinitionId, workOrderType, quickFill);
    }

    /**
     * Create an empty work order without specific asset data
     */
    private static DomainItemDetail createEmptyWorkOrder(final FeatureInfo featureInfo, final long formDefinitionId,
                                                         final WorkOrderTypeData workOrderTypeData, final boolean quickFill) {
        final FormDefinitionData workOrderFormDefinition = ConfigData.getFormDefinition(formDefinitionId);
        if(workOrderFormDefinition == null) {
            LogUtils.e("Work order form definition was not found");
            return null;
        }

        // Sequence.getNextVal is called again in the constructor call below for another id
        // argument, so each new work order uses two sequence values.
        final long workOrderId = Sequence.getNextVal();

        if(LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Assigning new work order to ID " + workOrderId);
        }
        final String description = "";

        Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId);
        // getDefaultValues puts an entry for every column (except a priority that fails to parse),
        // which gives quick fill keys to overwrite.
        final Map<String, String> valuesMap = getDefaultValues(workOrderTypeData.getId(), attributeDefinitions);

        // Quick fill overwrites defaults with the current user's template values for this form
        // definition, but only for keys already in valuesMap.
        if (quickFill) {
            copyPreviousFormValues(formDefinitionId, State.getInstance().getCurrentUserId(), valuesMap);
        }

        List<CustomFieldPage> pages = makePages(workOrderFormDefinition, workOrderTypeData.getId());
        Map<String, CustomFieldData> attributes = getAttributesMapFromJsonValues(workOrderFormDefinition, valuesMap);

        // Only CITYWORKS_ACTIVITY sources are pre-filled from templates. Inspection types get the
        // template id in inspectionTemplate; other activity types get applyToEntity from the work
        // order template plus any category custom fields.
        if(ConfigData.getWorkOrderTypeSource(workOrderTypeData.getId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
            //This block happens only the first time the work order is being created.
            if(CityworksConfig.getWorkOrderTypeSource(workOrderTypeData.getId()) ==
                    BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                CustomFieldData inspectionTemplate = attributes.get(DomainItem.Property.inspectionTemplate.name());
                if(inspectionTemplate != null) {
                    CWInspectionTemplate cwTemplate = CWInspectionTemplate.Companion.findByUnityId(workOrderTypeData.getId());
                    if(cwTemplate != null) {
                        inspectionTemplate.setValue(Long.valueOf(cwTemplate.getInspTemplateId()),false);
                    }
                }
            } else {
                CustomFieldData workorderEntityType = attributes.get(WorkorderAllAttributes.applyToEntity.name());
                if(workorderEntityType != null) {
                    CWWOTemplateBase woTemplateBase = CWWOTemplateBase.Companion.findByWorkOrderTypeId(workOrderTypeData.getId());
                    if(woTemplateBase != null) {
                        workorderEntityType.setValue(woTemplateBase.getApplyToEntity(),false);
                    }
                }

                CustomFieldConfig.INSTANCE.addCustomFieldAttributes(attributes, pages, valuesMap,
                        workOrderTypeData.getId(), formDefinitionId);
            }
        }

        // workOrderType is filled with this type's id only when it is still null after defaults
        // and quick fill.
        if(workOrderTypeData != null) {
            CustomFieldData workOrderField = attributes.get(DomainItem.Property.workOrderType.name());
            if(workOrderField!=null && workOrderField.getValue()==null) {
                workOrderField.setValue(Long.valueOf(workOrderTypeData.getId()), false);
            }

            if(workOrderTypeData.getChildWorkOrderTypeId() != null) {
                createChildWorkOrderTypeAttribute(pages, attributes, workOrderTypeData.getId());
            }
        }

        // A new work order starts in COMPLETE status, with the pages and attributes built above
        // and description "".
        return new DomainItemDetail(featureInfo, null,
                workOrderId, null, description, pages, attributes, null, null, null,
                Sequence.getNextVal(), workOrderFormDefinition.getId(),
                workOrderTypeData.getId(), null, BaseDomainItem.Status.COMPLETE,
                false, null, null);
    }

    /**
     * Parses each column's stored string through its type. A column absent from valuesMap is
     * parsed from null, so every definition still gets an entry, in definition order.
     */
    public static Map<String, CustomFieldData> getAttributesMapFromJsonValues(final FormDefinitionData formDefinition, final Map<String, String> valuesMap) {
        final Collection<AttributeDefinition> customFields = getAttributeDefinitionsForForm(formDefinition);
        final Map<String, CustomFieldData> attributes = new LinkedHashMap<>();
        for (final AttributeDefinition attributeDefinition : customFields) {
            final String fieldName = attributeDefinition.getColumnName();
            final String strVal = valuesMap.get(fieldName);
            final Serializable value = attributeDefinition.getBaseAbstractType().fromStringJsonField(attributeDefinition, strVal);
            final CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);
            attributes.put(fieldName, customFieldData);
        }
        return attributes;

    }

    /**
     * Get the default values for the attributes of a form type.
     *
     * @param domainItemTypeId - DomainId Type identifier, or null if not known
     * @param attributeDefinitions - the definitions of the fields
     * @return the default values for the fields
     */
    public static Map<String, String> getDefaultValues(Long domainItemTypeId, Collection<AttributeDefinition> attributeDefinitions) {
        final Map<String, String> result = new HashMap<>();

        // The priority special case applies only to CITYWORKS_WORKORDER types; a null type id
        // skips it, as createEmptyForm does.
        boolean isCityworksWorkOrder = domainItemTypeId != null &&
                CityworksConfig.getWorkOrderTypeSource(domainItemTypeId) ==
                BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER;

        for (AttributeDefinition attributeDefinition : attributeDefinitions) {
            if(isCityworksWorkOrder && attributeDefinition.getColumnName().equals("priority")) {
                try {
                    // For those types, the priority column's parseValueRegex holds a JSON object
                    // keyed by type id strings; {"15": 3} gives type 15 the default "3". A parse
                    // failure or missing key throws, is caught, and leaves priority out of the
                    // map.
                    HashMap priorityMap = JsonUtils.getSharedObjectMapper().readValue(attributeDefinition.getParseValueRegex(),
                            HashMap.class);
                    Serializable priorityValue = (Serializable) priorityMap.get(String.valueOf(domainItemTypeId));
                    result.put(attributeDefinition.getColumnName(), priorityValue.toString());
                } catch (Exception e) {
                    LogUtils.e("Cannot set default priority value for cityworks template" + e.getMessage());
                }
            }
            else {
                // Every other column maps to its filtered default. That default may be null, and
                // the key is still present.
                result.put(attributeDefinition.getColumnName(), attributeDefinition.getDefaultValueFiltered());
            }
        }

        return result;
    }

    /**
     * Finds the map layer for a form definition and builds FeatureInfo from the layer's feature
     * layer definition. It returns null when no layer is found, when the definition is missing
     * (except on the inspection layer), or when the geometry type is unknown.
     */
    public static FeatureInfo getFeatureInfo(final FormDefinitionData formDefinition, final long moduleId) {
        MapLayerSelection mapLayerSelection = null;
        // VehicleCrew forms find their layer by id among all map layer selections, instead of the
        // module's valid selection for the form.
        if ("VehicleCrew".equals(formDefinition.getFormType())) {
            Collection<MapLayerSelection> allMapLayers = ConfigData.queryAllMapLayerSelections(false);
            for (MapLayerSelection mapLaySelection : allMapLayers) {
                if (formDefinition.getMapLayerId() == mapLaySelection.getMapLayer().getId().longValue()) {
                    mapLayerSelection = mapLaySelection;
                    break;
                }
            }
        } else {
            mapLayerSelection = State.getInstance().getValidMapLayerSelectionForFormDefinition(moduleId, formDefinition);
        }
        if (mapLayerSelection == null) {
            return null;
        }

        final String layerUrl = mapLayerSelection.getMapLayer().getLayerUrl();
        final FeatureLayerDefinitionData featureLayerDefinition = ConfigDataKt.getFeatureLayerDefinition(layerUrl, mapLayerSelection
                .getMapLayer().getWebMapLayerId());
        // Only the inspection map layer may lack a feature layer definition. It then gets a Point
        // FeatureInfo with empty display and geometry field names and attachments disallowed.
        if(featureLayerDefinition == null &&
                mapLayerSelection.getMapLayer().getId().longValue() != InspectionConfigurations.getInspectionMapLayerId()) {
            LogUtils.e("Cannot find feature layer definition for '" + layerUrl + "'");
            return null;
        }
        if(featureLayerDefinition != null) {
            final Geometry.Type geometryType = BaseMapUtils.toGeometryType(
                    featureLayerDefinition.getGeometryTypeStr());
            if (geometryType == null) {
                LogUtils.e("No geometry type defined for form '"
                    + formDefinition + "' (layer " + mapLayerSelection + ")");
                return null;
            }
            if(LogUtils.isLoggable(Log.DEBUG)) {
                LogUtils.d("Using geometry type " + geometryType + " for form '" + formDefinition + "' (layer " + mapLayerSelection + ")");
            }
            long formDefinitionId = formDefinition.getId();
            final Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId);
            // A missing geometry field is allowed and only noted at debug level; FeatureInfo then
            // carries a null geometry field name.
            String geometryFieldName = getGeometryFieldName(formDefinitionId, attributeDefinitions);
            if(LogUtils.isLoggable(Log.DEBUG)) {
                if(TextUtils.isEmpty(geometryFieldName)) {
                    LogUtils.d("No geometry field for form definition " + formDefinitionId);
                }
            }
            // Whether attachments are allowed comes from the feature layer definition, not from
            // the form definition.
            final boolean allowAttachments = featureLayerDefinition.isAllowAttachments();

            Set<String> displayAttributeNames = BaseMapUtils.getInstance().getRendererFieldNames
                    (featureLayerDefinition.getDrawingInfoJson(),
                            featureLayerDefinition.getFallbackRendererJson());
            return new FeatureInfo(mapLayerSelection, true, formDefinition.getNameOrDescription(),
                featureLayerDefinition.getDisplayFieldName(),
                geometryType, geometryFieldName, allowAttachments, displayAttributeNames, null);
        } else {
            return new FeatureInfo(mapLayerSelection, true, formDefinition
                    .getNameOrDescription(), "",
                    Geometry.Type.Point, "", false, null, null);
        }
    }

    /**
     * Create an empty form
     */
    public FormDetail createEmptyForm(final FormDefinitionData formDefinition, final long workOrderId, long userId,
                                      final long moduleId, final boolean quickFill, Long newId) {
        // Without FeatureInfo no form can be created, and null is returned before any sequence id
        // is used.
        final FeatureInfo featureInfo = getFeatureInfo(formDefinition, moduleId);
        if(featureInfo == null) {
            return null;
        }
        final long formId;
        // A caller-supplied id is used as given; otherwise the next sequence value is taken.
        if (newId != null) {
            formId = newId;
        } else {
            formId = Sequence.getNextVal();
        }

        if(LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Assigning new form to ID " + formId);
        }

        final long formDefinitionId = formDefinition.getId();

        final Collection<AttributeDefinition> attributeDefinitions = ConfigData.getAttributeDefinitions(formDefinitionId);
        // A null type id is passed, so the priority special case in getDefaultValues never applies
        // to forms.
        final Map<String, String> valuesMap = getDefaultValues(null, attributeDefinitions);
        if (quickFill) {
            copyPreviousFormValues(formDefinition.getId(), userId, valuesMap);
        }
        // This may be null for an unknown work order. The TMO branch below dereferences it when it
        // meets an rtuSerialNumber key, and the background geometry step checks for null.
        final DomainItem domainItem = DomainItem.findById(workOrderId);
        final String description = "";
        List<CustomFieldPage> pages;
        DomainItemClassification classification =DomainItemClassification.findByShortCode(false, DomainItemClassification.ShortCodes.TMO.getShortCode());
        Map<String, CustomFieldData> attributes = getAttributesMapFromJsonValues(formDefinition, valuesMap);
        // Forms of the TMO classification get a trimmed single page. rtuSerialNumber is prefilled
        // from the work order's external domain item id, domain item and photo fields and
        // IGNORED_ATTRIBUTE_NAMES_RTU keys are removed, and userField labels are reset to their
        // stored aliases.
        if(classification!=null && classification.getFormDefinition() == formDefinitionId ) {
            // Keys are collected during the loop and removed afterwards, because removing inside
            // the entrySet iteration would throw ConcurrentModificationException.
            List<String> toRemoveKeys =new ArrayList<>();
            for (Map.Entry<String, CustomFieldData> customFieldDataMap : attributes.entrySet()) {

                if (customFieldDataMap.getKey().equals("rtuSerialNumber")) {
                    CustomFieldData customFieldData = customFieldDataMap.getValue();
                    customFieldData.setValue(domainItem.getExternalDomainItemId());
                }

                if(customFieldDataMap.getValue().getAttributeDefinition().getFieldType() == FieldType.FieldTypeDomainItems ||
                        customFieldDataMap.getValue().getAttributeDefinition().getFieldType() == FieldType.FieldTypePhotos) {
                    toRemoveKeys.add(customFieldDataMap.getKey());
                }

                if(IGNORED_ATTRIBUTE_NAMES_RTU.contains(customFieldDataMap.getKey())){
                    toRemoveKeys.add(customFieldDataMap.getKey());
                }

                if (customFieldDataMap.getKey().toString().startsWith("userField")) {
                    updateTelogCustomFieldLabels(null, customFieldDataMap.getValue().getAttributeDefinition(), formDefinitionId);
                }
            }
            attributes.keySet().removeAll(toRemoveKeys);
            // With parentOnly true, attributes that have a parent stay in the map but are left off
            // the page.
            pages = makeSinglePage(attributes.values(),true);
        } else {
            pages = makePages(formDefinition, -1);
        }

        FormDetail formDetail = new FormDetail(featureInfo, null, formId, null, formDefinitionId, description,
                workOrderId, pages, attributes, null, null, null,
                BaseDomainItem.Status.DRAFT, formDefinition.isBulkData());
        // The asset geometry lookup is handed to Platform.background, and the form is returned
        // without waiting for it. If a geometry gets applied, a FormModifiedEvent is posted.
        Platform.getInstance().background(() -> {
            if (domainItem != null && domainItem.getRelatedItemId1() != null) {
                updateFormGeometryFromAsset(formDetail, domainItem);
            }
        });

        return formDetail;
    }

    /**
     * Copies the asset's feature geometry onto the form only when the form still has none and the
     * geometry types match; a point asset can fill a point form but never a polygon form.
     */
    private void updateFormGeometryFromAsset(FormDetail formDetail, DomainItem domainItem) {
        // The asset's "attributes" value is cast to a map unchecked; a null values map gives null
        // attributes for the query.
        Map<String, Object> assetAttributes = (domainItem.getValues() != null) ?
                (Map<String, Object>) domainItem.getValues().get("attributes") : null;
        MapGeometry mapGeometry = BaseMapUtils.getInstance().queryFeatureGeometry(domainItem.getRelatedBaseUrl(),
                domainItem.getRelatedId(), assetAttributes);
        if (formDetail.getGeometry() == null && mapGeometry != null && formDetail.
                getFeatureInfo().getGeometryType() == mapGeometry.getGeometry().getType()) {
            formDetail.setGeometry(mapGeometry);
            EventBus.getDefault().post(new FormModifiedEvent(formDetail));
        }
    }

    /**
     * Overlays the user's stored template values onto valuesMap in place. Only keys already
     * present are replaced, and a template entry holding null replaces the default with null.
     */
    private static void copyPreviousFormValues(long formDefinitionId, long userId, Map<String, String> valuesMap) {
        Map<String, String> templateValuesMap =
                WorkData.queryTemplateFormAttributeValuesForFormDefinition(userId, formDefinitionId);
        for(String key : valuesMap.keySet()) {
            if(templateValuesMap.containsKey(key)) {
                String templateValue = templateValuesMap.get(key);
                valuesMap.put(key, templateValue);
            }
        }
    }

    /**
     * Returns a list in definition order, without the site label or cost visibility adjustments
     * that getAttributesMapFromWorkOrder applies.
     */
    public static List<CustomFieldData> getWorkOrderFormAttributes(final DomainItem workOrder, final AddressData address,
                                                                   Collection<AttributeDefinition> attributeDefinitions) {
        List<CustomFieldData> attributes = new ArrayList<>();
        for(AttributeDefinition attributeDefinition : attributeDefinitions) {
            Serializable value = getDomainItemFormValue(workOrder, address, attributeDefinition);
            CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);
            attributes.add(customFieldData);
        }
        return attributes;
    }

    /**
     * Supports four child columns only. Type and status ids are returned as strings (type 12 gives
     * "12"), unlike getDomainItemFormValue's Long, and -1 gives null; every other key yields null.
     */
    public static Serializable getChildWorkOrderFormValue(final DomainItem childWorkOrder, String key) {
        DomainItem.Property property = DomainItem.Property.fromString(key);
        switch(property) {
            case geometry:
                return childWorkOrder.getGeometry() == null ? null :
                        childWorkOrder.getGeometry().formatJsonGeometry();
            case externalId:
                return childWorkOrder.getExternalId();
            case workOrderType:
                final long workOrderTypeId = childWorkOrder.getWorkOrderTypeId();
                return workOrderTypeId == -1L ? null : String.valueOf(workOrderTypeId);
            case workOrderStatus:
                final long workOrderStatusId = childWorkOrder.getWorkOrderStatusId();
                return workOrderStatusId == -1L ? null : String.valueOf(workOrderStatusId);
            default:
                if(LogUtils.isLoggable(Log.VERBOSE)) {
                    LogUtils.v("Cannot display value for unknown child work order field '" + key + "'");
                }
                return null;
        }

    }

    /**
     * Loads a stored form copy of the given status into a FormDetail. Values come from
     * FormAttributeData, pages from the linked work order's type, and attachments are split into
     * regular, signature and removed lists; the summary is attached when it parses.
     */
    public static FormDetail createEditableForm(final FeatureInfo featureInfo, final long formId, BaseDomainItem.Status status) {
        final FormData formData = FormData.findByIdAndStatus(formId, null, status);

        if(formData == null) {
            return null;
        }
        final long formDefinitionId = formData.getFormDefinitionId();
        final FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDefinitionId);
        if (formDefinition == null) {
            LogUtils.e("Unexpected missing formDefinitionId " + formDefinitionId);
            return null;
        }

        final String description = "";

        final MapGeometry geometry = formData.getGeometry();

        // Stored strings keyed by column name, which getAttributesMapFromJsonValues below parses
        // by type.
        final Map<String, String> valuesMap = FormAttributeData.findFormAttributeValues(formDefinitionId, formId, status);

        List<PhotoAttachmentInfo> attachmentInfos = dataToInfo.map(
                AttachmentData.findAttachmentsNotSignaturesByFormIdAndStatus(formId, status), new ArrayList<PhotoAttachmentInfo>());

        List<PhotoAttachmentInfo> signatureInfos = dataToInfo.map(
                AttachmentData.findSignaturesByFormIdAndStatus(formId, status), new ArrayList<PhotoAttachmentInfo>());

        List<PhotoAttachmentInfo> removedAttachments = dataToInfo.map(AttachmentData.findByFormIdAndStatusAndInactive(
                formId, status), new ArrayList<PhotoAttachmentInfo>());
        // As in workOrderToFeature, a COMPLETE view also lists draft attachments lacking a
        // complete counterpart as removed.
        if(status == BaseDomainItem.Status.COMPLETE) {
            removedAttachments.addAll(
                    dataToInfo.map(AttachmentData.findDraftAttachmentsWithNoComplete(formId)));
        }
        DomainItem domainItem = DomainItem.findById(formData.getWorkOrderId());
        // When the linked work order no longer exists, -1 is passed as its type id for page
        // building.
        Long woTypeId = domainItem != null ? domainItem.getWorkOrderTypeId() : -1L;
        final List<CustomFieldPage> pages = makePages(formDefinition, woTypeId);

        final Map<String, CustomFieldData> newAttributes = getAttributesMapFromJsonValues(formDefinition, valuesMap);

        long linkedWorkOrderId = formData.getWorkOrderId();
        formDefinition.getPostLoad();
        formDefinition.getPreSave();
        FormDetail formDetail = new FormDetail(featureInfo, geometry, formId,
                formData.getServerId(), formDefinitionId, description, linkedWorkOrderId, pages, newAttributes,
                attachmentInfos, signatureInfos, removedAttachments, status, formData.isBulkData());
        // A summary that fails to parse is logged, and the form opens without it.
        if(formData.getSummaryJson() != null) {
            try {
                Summary summary = JsonUtils.getSharedObjectMapper().readValue(formData.getSummaryJson(), Summary.class);
                formDetail.setSummary(summary);
            } catch(IOException ioe) {
                LogUtils.e("Error loading form summary." + ioe.getMessage(), ioe);
            }
        }
        return formDetail;
    }

    /**
     * Keeps every field on the page, including attributes that have a parent.
     */
    public static List<CustomFieldPage> makeSinglePage(final Collection<CustomFieldData> customFieldDatas) {
        return makeSinglePage(customFieldDatas, false);
    }

    /**
     * Builds one "General" page listing column names in the collection's iteration order;
     * parentOnly drops attributes that have a parent.
     */
    public static List<CustomFieldPage> makeSinglePage(final Collection<CustomFieldData> customFieldDatas, boolean parentOnly) {
        final List<String> fieldNames = new ArrayList<>();
        for(final CustomFieldData customFieldData : customFieldDatas) {
            if(parentOnly && customFieldData.getAttributeDefinition().getParent() != null) {
                continue;
            }
            String fieldName = customFieldData.getAttributeDefinition().getColumnName();
            fieldNames.add(fieldName);
        }

        CustomFieldPage singlePage = new CustomFieldPage(Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_general, "General"), fieldNames);

        List<CustomFieldPage> pages = new ArrayList<>(1);
        pages.add(singlePage);

        return pages;
    }

    /**
     * Sorts by AttributeDefinition's natural ordering before listing the columns. The title may be
     * null, as makePages passes for forms without display groups.
     */
    public static List<CustomFieldPage> makeSinglePage(final Map<String, AttributeDefinition> attributeDefinitionMap, String title) {
        final List<AttributeDefinition> attributeDefinitions = new ArrayList<>(attributeDefinitionMap.values());
        Collections.sort(attributeDefinitions);

        final List<String> sortedFieldNames = new ArrayList<>();

        for(final AttributeDefinition attributeDefinition : attributeDefinitions) {
            final String fieldName = attributeDefinition.getColumnName();
            sortedFieldNames.add(fieldName);
        }

        final CustomFieldPage singlePage = new CustomFieldPage(title, sortedFieldNames);

        final List<CustomFieldPage> pages = new ArrayList<>();
        pages.add(singlePage);
        return pages;
    }

    /**
     * Uses a HashMap, so iteration order is not definition order, unlike the other builders.
     * Values come from getChildWorkOrderFormValue, which leaves all but four columns null.
     */
    public static Map<String, CustomFieldData> getAttributesMapFromAssetData(FormDefinitionData formDefinition, DomainItem childWorkOrder) {
        final Collection<AttributeDefinition> attributeDefinitions = getAttributeDefinitionsForForm(formDefinition);

        Map<String, CustomFieldData> attributes = new HashMap<>();
        for(AttributeDefinition attributeDefinition : attributeDefinitions) {
            String fieldName = attributeDefinition.getColumnName();
            Serializable value = getChildWorkOrderFormValue(childWorkOrder, fieldName);
            CustomFieldData customFieldData = new CustomFieldData(attributeDefinition, value);
            attributes.put(fieldName, customFieldData);
        }
        return attributes;
    }

    /**
     * Produces the storage string for a field through its type's toDatabaseString; _saveForm
     * writes one such string per attribute row.
     */
    public static String toStringJsonField(CustomFieldData customFieldData) {
        return customFieldData.getAttributeDefinition().getBaseAbstractType().toDatabaseString(customFieldData);
    }

    public static Collection<PhotoAttachmentInfo> transform(final Collection<AttachmentData> attachments) {
        return dataToInfo.map(attachments);
    }

    /**
     * Parses "<wkid>;<WKT>" into one position per vertex; "4326;LINESTRING (1 2, 3 4)" gives two
     * positions in spatial reference 4326. Empty input gives null, and malformed input is logged
     * and gives null.
     */
    public static ArrayList<BasePositionMetaData> parseGeometryToPositionMetaData(final String str) {
        if(TextUtils.isEmpty(str)) {
            return null;
        }

        try {
            // Only the first semicolon splits the string; everything after it is treated as WKT.
            int splitPoint = str.indexOf(';');
            if (splitPoint < 0) {
                throw new IllegalArgumentException("No semicolon found in '" + str + "'");
            }

            String spatialReferenceStr = str.substring(0, splitPoint);

            int spatialReferenceCode;
            try {
                spatialReferenceCode = Integer.parseInt(spatialReferenceStr);
            } catch (NumberFormatException e) {
                // A non-numeric prefix is rethrown as IllegalArgumentException so that the single
                // catch below handles every parse failure.
                throw new IllegalArgumentException("Spatial reference '" + spatialReferenceStr + "' is not a number in '" + str + "'");
            }

            SpatialReference spatialReference = SpatialReference.create(spatialReferenceCode);
            String wktStr = str.substring(splitPoint + 1);

            // Import flags 0 and Geometry.Type.Unknown let the WKT text decide the geometry type;
            // the spatial reference is attached separately to each point.
            Geometry geometry = GeometryEngine.geometryFromWkt(wktStr, 0, Geometry.Type.Unknown);
            if (geometry == null) {
                throw new IllegalArgumentException("Null geometry returned from WKT string '" + wktStr + "' in '" + str + "'");
            }
            ArrayList<BasePositionMetaData> points = new ArrayList<>();

            // Polylines and polygons are MultiPath in this geometry library and contribute every
            // vertex, a point contributes one entry, and any other type yields an empty list.
            if (geometry instanceof MultiPath) {
                MultiPath mp = (MultiPath) geometry;
                for (int i = 0; i < mp.getPointCount(); i++) {
                    Point point = mp.getPoint(i);
                    BasePositionMetaData bpmd = PositionMetaDataFactory.getInstance().createPositionMetaData().
                            init(MapGeometry.create(point, spatialReference));
                    points.add(bpmd);
                }
            } else if (geometry instanceof Point) {
                BasePositionMetaData bpmd = PositionMetaDataFactory.getInstance().createPositionMetaData().
                        init(MapGeometry.create(geometry, spatialReference));
                points.add(bpmd);
            }
            return points;
        } catch(IllegalArgumentException e) {
            LogUtils.e("Geometry string '" + str + "' is not valid: " + e.getMessage());
        }
        return null;
    }

    /**
     * Wraps a single asset; it returns null when the asset was skipped for lacking a
     * relatedItemType.
     */
    public static AssetListItem getAssetListItem(DomainItem asset, long moduleId) {
        List<AssetListItem> assetListItems = getAssetListItems(Collections.singletonList(asset), moduleId);
        if(assetListItems.isEmpty()) {
            LogUtils.e("Cannot retrieve asset list item for " + asset);
            return null;
        } else {
            return assetListItems.get(0);
        }

    }

    /**
     * Returns LAST_UPDATE_DATE_COLUMN only when a date attribute has exactly that column name, and
     * null otherwise.
     */
    public static String getLastUpdatedFieldName(Collection<AttributeDefinition> attributeDefinitions) {
        String result = null;
        for(final AttributeDefinition attributeDefinition : attributeDefinitions) {
            FieldType fieldType = attributeDefinition.getFieldType();
            if(FieldType.FieldTypeDate == fieldType && LAST_UPDATE_DATE_COLUMN.equals(attributeDefinition.getColumnName())) {
                result = attributeDefinition.getColumnName();
                break;
            }
        }
        return result;
    }

    /**
     * Computes which child values a parent value allows. A multi-valued parent allows the
     * intersection over its selected items, and any unmapped item makes the result null. A single
     * value can fall back to PARENT_VALUE_NOT_EMPTY or PARENT_VALUE_EMPTY. Null means no rule
     * applies, while an empty multimap means nothing is allowed.
     */
    public static Multimap<String, RelationshipData> getChildValues(Serializable parentValue, Map<Serializable, Set<RelationshipData>> parentValueChildValueMap) {
        Multimap<String, RelationshipData> childValues = null;

        if(parentValue instanceof Collection || parentValue instanceof Serializable[]) {
            Collection<Serializable> values;
            if(parentValue instanceof Serializable[]) {
                values = Arrays.asList((Serializable[])parentValue);
            } else {
                values = (Collection<Serializable>) parentValue;
            }

            for(Serializable parentItem : values) {
                // Lookup keys are strings: spinner items use the string of their value, other
                // items use toString, and a null item looks up the null key.
                Set<RelationshipData> tmpChildValues = parentValueChildValueMap.get(parentItem==null ? null : parentItem instanceof CustomFieldSpinnerItem  ? ((CustomFieldSpinnerItem)parentItem).getValue().toString() : parentItem.toString());
                if(tmpChildValues == null) {
                    childValues = null;
                    break;
                } else {
                    if(childValues == null) {
                        childValues = LinkedHashMultimap.create();
                        for(final RelationshipData rd : tmpChildValues) {
                            childValues.put(rd.getChildValue(), rd);
                        }
                    } else {
                        //do an intersection of child values
                        final Set<String> tmp = new HashSet<>();
                        for(final RelationshipData rd : tmpChildValues) {
                            tmp.add(rd.getChildValue());
                        }
                        // keySet() of a Guava multimap is a live view, so retainAll removes the
                        // keys not shared, and their RelationshipData, from childValues itself;
                        // items allowing {x, y} and then {y, z} leave only y.
                        final Set<String> intersection = childValues.keySet();
                        intersection.retainAll(tmp);

                        //TODO: This is inefficient, may be better to do removeAll with the complement of the intersection
                        for(final String key : childValues.keySet()) {
                            if(!intersection.contains(key)){
                                childValues.removeAll(key);
                            }
                        }
                    }

                    // Once the set is empty no later item can add values back, so the scan stops
                    // with an empty, non-null multimap.
                    if(childValues.isEmpty()) {
                        break;
                    }
                }
            }
        } else {
            Set<RelationshipData> tmpChildValues = parentValueChildValueMap.get(parentValue==null ? null : parentValue.toString());
            // Fallback keys are used when there is no exact entry: a non-empty value uses
            // PARENT_VALUE_NOT_EMPTY, and a null or empty value uses PARENT_VALUE_EMPTY. For
            // example, an unmapped "abc" takes the NOT_EMPTY set.
            if(tmpChildValues == null && parentValue != null && !String.valueOf(parentValue).isEmpty()) {
                tmpChildValues = parentValueChildValueMap.get("PARENT_VALUE_NOT_EMPTY");
            }
            if(tmpChildValues == null && (parentValue == null || String.valueOf(parentValue).isEmpty())) {
                tmpChildValues = parentValueChildValueMap.get("PARENT_VALUE_EMPTY");
            }
            // A missing or empty set leaves the result null here, whereas the multi-value branch
            // can return an empty multimap.
            if(tmpChildValues != null && !tmpChildValues.isEmpty()) {
                childValues = LinkedHashMultimap.create();
                for (final RelationshipData rd : tmpChildValues) {
                    childValues.put(rd.getChildValue(), rd);
                }
            }
        }
        return childValues;
    }

    /**
     * Appends a read-only web view tab at the end of the pages. siteName is stored in
     * parseValueRegex of the synthetic definition, which has id Long.MAX_VALUE - 2.
     */
    public static void createWebViewTypeAttribute(String tabTitle, String siteName, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributeMap) {
        String fieldName = FieldType.FieldTypeWebView.toString();
        pages.add(new CustomFieldPage(tabTitle, Collections.singletonList(fieldName),
                false));
        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.setEditable(false);
        attributeDefinition.setEditableInEditMode(false);
        attributeDefinition.setType(FieldType.FieldTypeWebView.toString());
        attributeDefinition.setId(Long.MAX_VALUE - 2);
        attributeDefinition.setDescription(fieldName);
        attributeDefinition.setVisibility(true);
        attributeDefinition.setSortOrder(100);
        attributeDefinition.setColumnName(fieldName);
        attributeDefinition.setParseValueRegex(siteName);
        attributeMap.put(fieldName,new CustomFieldData(attributeDefinition, null));
    }

    /**
     * Adds two read-only fields to the first page and the map: batteryStatus as a string and
     * replacementDate as a date. The pages list must not be empty, and the contains checks keep
     * repeated calls from listing either field twice.
     */
    public static void createBatteryStatusAndReplacementDate(DomainItem workorderData, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributeMap) {
        CustomFieldPage page = pages.get(0);
        String fieldName = Platform.getInstance().getString(com.welvavex.unity.R.string.batteryStatus);
        String columnName = "batteryStatus";
        AttributeDefinition batteryStatusAttribute = new AttributeDefinition();
        batteryStatusAttribute.setEditable(false);
        batteryStatusAttribute.setEditableInEditMode(false);
        batteryStatusAttribute.setType(FieldType.FieldTypeString.toString());
        batteryStatusAttribute.setId(Long.MAX_VALUE - 5);
        batteryStatusAttribute.setDescription(fieldName);
        batteryStatusAttribute.setAliasName(fieldName);
        batteryStatusAttribute.setVisibility(true);
        batteryStatusAttribute.setSortOrder(102);
        batteryStatusAttribute.setColumnName(columnName);
        // The raw batteryStatus value from the item's values is cast to Serializable without
        // conversion.
        attributeMap.put(columnName, new CustomFieldData(batteryStatusAttribute, (Serializable) workorderData.get(columnName)));
        if(!page.getFieldNames().contains("batteryStatus")) {
            page.getFieldNames().add("batteryStatus");
        }

        String fieldName1 = Platform.getInstance().getString(com.welvavex.unity.R.string.lastBatteryReplacementDate);
        String columnName1 = "replacementDate";
        AttributeDefinition replacementDateAttribute = new AttributeDefinition();
        replacementDateAttribute.setEditable(false);
        replacementDateAttribute.setEditableInEditMode(false);
        replacementDateAttribute.setType(FieldType.FieldTypeDate.toString());
        replacementDateAttribute.setId(Long.MAX_VALUE - 7);
        replacementDateAttribute.setDescription(fieldName1);
        replacementDateAttribute.setAliasName(fieldName1);
        replacementDateAttribute.setVisibility(true);
        replacementDateAttribute.setSortOrder(103);
        replacementDateAttribute.setColumnName(columnName1);
        Date replacementDate = null;
        // A missing, non-string or unparseable replacement date leaves the field null, since the
        // cast and the parse share one catch.
        try {
            replacementDate = JsonUtils.parseDate((String) workorderData.get(columnName1));
        } catch(Exception e) {
            // the date is left blank when it can't be parsed
        }
        attributeMap.put(columnName1, new CustomFieldData(replacementDateAttribute, replacementDate));
        if(!page.getFieldNames().contains("replacementDate")) {
            page.getFieldNames().add("replacementDate");
        }
    }

    public static void createTelogAlarmsAttribute(String tabTitle, long siteId, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributeMap) {
        String fieldName = FieldType.FieldTypeTelogAlarms.toString();

        // Inserts before the current last page, so calls made after the Forms tab is appended turn
        // [General, Forms] into [General, Alarms, Forms]. The list must not be empty, or add(-1,
        // ...) throws IndexOutOfBoundsException.
        pages.add(pages.size() - 1, new CustomFieldPage(tabTitle, Collections.singletonList(fieldName), false));

        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.setEditable(false);
        attributeDefinition.setEditableInEditMode(false);
        attributeDefinition.setType(FieldType.FieldTypeTelogAlarms.toString());
        // The id is Long.MAX_VALUE minus the enum ordinal, so it changes if the FieldType
        // constants are reordered.
        attributeDefinition.setId(Long.MAX_VALUE - FieldType.FieldTypeTelogAlarms.ordinal());
        attributeDefinition.setDescription(fieldName);
        attributeDefinition.setVisibility(true);
        attributeDefinition.setSortOrder(99);
        attributeDefinition.setColumnName(fieldName);

        // The site id travels in the attribute's serialized config. A serialization failure is
        // only logged, and the tab is still added without it.
        AttributeDefinition.Config config = new AttributeDefinition.Config();
        config.setSiteId(siteId);
        try {
            attributeDefinition.setConfig(config);
        } catch (JsonProcessingException jpe) {
            LogUtils.et("Failed to serialize AttributeDefinition.Config to string", jpe);
        }

        attributeMap.put(fieldName, new CustomFieldData(attributeDefinition, null));
    }

    public static void createTelogMeasurementsAttribute(String tabTitle, long siteId, List<CustomFieldPage> pages, Map<String, CustomFieldData> attributeMap) {
        String fieldName = FieldType.FieldTypeTelogMeasurements.toString();

        // Called after the alarms tab, this lands between alarms and the last page, giving
        // [General, Alarms, Measurements, Forms].
        pages.add(pages.size() - 1, new CustomFieldPage(tabTitle, Collections.singletonList(fieldName), false));

        AttributeDefinition attributeDefinition = new AttributeDefinition();
        attributeDefinition.setEditable(false);
        attributeDefinition.setEditableInEditMode(false);
        attributeDefinition.setType(FieldType.FieldTypeTelogMeasurements.toString());
        attributeDefinition.setId(Long.MAX_VALUE - FieldType.FieldTypeTelogMeasurements.ordinal());
        attributeDefinition.setDescription(fieldName);
        attributeDefinition.setVisibility(true);
        attributeDefinition.setSortOrder(100);
        attributeDefinition.setColumnName(fieldName);

        AttributeDefinition.Config config = new AttributeDefinition.Config();
        config.setSiteId(siteId);
        try {
            attributeDefinition.setConfig(config);
        } catch (JsonProcessingException jpe) {
            LogUtils.et("Failed to serialize AttributeDefinition.Config to string", jpe);
        }

        attributeMap.put(fieldName, new CustomFieldData(attributeDefinition, null));
    }

    /**
     * When the total attachment size fails validation, nothing is saved and Long.MIN_VALUE is
     * returned. Otherwise the result of _saveForm is returned: the linked work order id, or
     * Long.MIN_VALUE on failure.
     */
    public static long saveForm(final FormManager formController, final FeatureDetail modifiedFeature,
                                final BaseDomainItem.Status status) {
        if (AttachmentConfig.validateTotalAttachmentSize(modifiedFeature)) {
            return _saveForm(formController, modifiedFeature, status);
        }
        LogUtils.e("Feature not saved. Attachment validation failed" + modifiedFeature.toString());
        return Long.MIN_VALUE;
    }

    /**
     * Saves a FormDetail as FormData with one FormAttributeData row per attribute, and COMPLETE
     * saves also refresh per-user templates. It then updates the work order and the FormManager
     * flags and posts FormSavedEvent. Any other feature type returns Long.MIN_VALUE without a
     * dialog.
     */
    private static long _saveForm(final FormManager formController, final FeatureDetail modifiedFeature,
                                  final BaseDomainItem.Status status) {
        String message;
        if (modifiedFeature instanceof FormDetail) {
            FormDetail modifiedForm = (FormDetail) modifiedFeature;
            long workOrderId = modifiedForm.getLinkedWorkOrderId();

            LogUtils.i("Saving " + modifiedFeature.getFeatureInfo() + " form " + modifiedForm +
                    " for work order " + workOrderId + " status " + status);

            boolean saveSuccessful = true;
            long formId = modifiedForm.getId();

            // Template sharing is decided once per save, from the form definition and the user's
            // hide preference.
            final boolean saveAsTemplate = canShareAsTemplate(modifiedForm.getFormDefinitionId());

            Map<String, CustomFieldData> attributes = modifiedForm.getAttributes();
            final List<FormAttributeData> attributeDatas = new ArrayList<>();

            for(final Map.Entry<String, CustomFieldData> entry : attributes.entrySet()) {
                String key = entry.getKey();

                CustomFieldData data = entry.getValue();

                // an empty object_guid gets a new UUID
                if (key.equalsIgnoreCase("object_guid") && (data.getValue() == null || TextUtils.isEmpty(data.getValue().toString()))) {
                    // The UUID is set on the live CustomFieldData, so it stays on the in-memory
                    // form even if the save later fails.
                    data.setValue(UUID.randomUUID().toString());
                }
                AttributeDefinition attributeDefinition = data.getAttributeDefinition();
                long attributeDefinitionId = attributeDefinition.getId();

                String newStrVal = toStringJsonField(data);
                if(LogUtils.isLoggable(Log.VERBOSE)) {
                    LogUtils.v("Saving " + key + " = '" + newStrVal + "'");
                }
                // Templates are written only for COMPLETE saves. One failed template write ends
                // the loop and the whole save before FormData is written, but template writes that
                // already succeeded are not undone.
                if(status == BaseDomainItem.Status.COMPLETE) {
                    if(!insertOrUpdateTemplate(saveAsTemplate, data, modifiedForm.getFormDefinitionId(), newStrVal)) {
                        saveSuccessful = false;
                        break;
                    }
                }
                // Each row is tagged with the requested status and holds the string produced by
                // toStringJsonField.
                attributeDatas.add(new FormAttributeData(formId, attributeDefinitionId, newStrVal, status));
            }

            if(saveSuccessful) {
                final Transform<PhotoAttachmentInfo,AttachmentData> attachmentTransform =
                        new Transform<PhotoAttachmentInfo, AttachmentData>() {
                            @Override
                            public AttachmentData transform(final PhotoAttachmentInfo arg) {
                                return arg.getAttachmentData();
                            }
                        };

                String summaryJson = null;

                // The summary is serialized with the FormSummaryView Jackson view, which limits
                // its properties to that view. If writing fails, summaryJson stays null and the
                // form is saved without a summary.
                if(modifiedForm.getSummary() != null) {
                    try {
                        summaryJson = JsonUtils.getSharedObjectMapper().writerWithView(CategoryValue.FormSummaryView.class)
                                .writeValueAsString(modifiedForm.getSummary());
                    } catch(IOException e) {
                        LogUtils.e("Error generating summary json: " + e.getMessage(), e);
                    }
                }

                FormData formData = new FormData(modifiedForm.getId(), modifiedForm.getServerId(),
                        modifiedForm.getLinkedWorkOrderId(), modifiedForm.getFormDefinitionId(),
                        modifiedForm.getGeometry(), summaryJson, status, attributeDatas,
                        attachmentTransform.map(modifiedForm.getAttachments()),
                        attachmentTransform.map(modifiedForm.getSignatures()),
                        attachmentTransform.map(modifiedForm.getRemovedAttachments()),
                        modifiedForm.isBulkData(), modifiedForm.getPosX(), modifiedForm.getPosY());

                try {
                    // A storage failure arrives as DataStoreException and leads to the error
                    // dialog below.
                    formData.save(true);
                }catch(final DataStoreException se) {
                    LogUtils.e("Error saving form: " + se.getMessage(), se);
                    saveSuccessful = false;
                }
                // The follow-up steps run only when the linked work order exists. Without it, the
                // form is still saved and the event posted, but no FormManager flags change.
                if (saveSuccessful && DomainItem.findById(workOrderId) != null) {
                    boolean updateWorkOrderOk = WorkData.updateWorkOrderLastUpdatedDate(modifiedForm.getLinkedWorkOrderId(),
                            new Date(), State.getInstance().getCurrentUserId());
                    // A failed last-updated update is only logged; the save still counts as
                    // successful.
                    if(!updateWorkOrderOk) {
                        LogUtils.e("Error updating work order after successful form save");
                    }
                    // A DRAFT save marks only the draft as saved. A COMPLETE save also updates the
                    // linked item's status, clears the "*save" modified key and marks the form as
                    // saved.
                    if(status == BaseDomainItem.Status.DRAFT) {
                        formController.setDraftSaved(true);
                    } else if(status == BaseDomainItem.Status.COMPLETE) {
                        WorkData.updateCityworksDomainItemStatus(modifiedForm.getLinkedWorkOrderId());
                        formController.setModified("*save", false);
                        formController.setDraftSaved(true);
                        formController.setSaved(true);
                    }
                }
            }

            // Any failure, whether a template write or the FormData save, shows the same
            // database-save error dialog naming the feature's description.
            if(!saveSuccessful) {
                String title = Platform.getInstance().
                        getString(com.welvavex.unity.R.string.er_db_save_title);
                message = Platform.getInstance().getString(com.welvavex.unity.R.string.er_db_save,
                        modifiedFeature.getFeatureInfo().getDescription());
                BaseUiUtils.getInstance().show(new DialogArgs()
                        .setTitle(title)
                        .setMessage(message)
                        .setError(true));
                return Long.MIN_VALUE;
            }

            // Sticky post, so a subscriber registered later still receives the latest save; the
            // event carries the manager's own feature detail and the status.
            EventBus.getDefault().postSticky(new FormSavedEvent(formController.getFeatureDetail(), status));
            // Callers can tell success from failure because every failure path returns
            // Long.MIN_VALUE.
            return workOrderId;
        } else {
            message = "Unexpected feature edit request for unknown feature type: " + modifiedFeature.getFeatureInfo();
            LogUtils.w("Error saving draft form: " + message);
            return Long.MIN_VALUE;
        }

    
    }

    /**
     * Returns true when the definition is cloneable and its id is absent from the user's
     * PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS list, as parsed by StringUtils.parseLongList.
     * If the parsed list holds 8, definition 8 is not shared.
     */
    public static boolean canShareAsTemplate(long formDefinitionId) {
        boolean saveAsTemplate = false;
        final FormDefinitionData formDefinition =
                ConfigData.queryFormDefinition(false, formDefinitionId);

        // The result of queryFormDefinition is dereferenced directly, so the definition must
        // exist.
        if (formDefinition.isCloneable()) {
            final String hideCopyDataPromptFormDefinitionIdsStr =
                    ConfigData.getUserPreference(State.getInstance().getCurrentUserId(),
                            "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS");
            List<Long> hideCopyDataPromptFormDefinitionIds =
                    StringUtils.parseLongList(hideCopyDataPromptFormDefinitionIdsStr);
            saveAsTemplate = !hideCopyDataPromptFormDefinitionIds.contains(formDefinitionId);        }
        if(LogUtils.isLoggable(Log.DEBUG) && saveAsTemplate) {
            LogUtils.d("Saving data for form " + formDefinitionId + " as template");
        }

        return saveAsTemplate;
    }

    /**
     * Returns false only when sharing applies to the field and the template write fails. Sharing
     * applies when templates are on, the attribute is cloneable and its type is sharable. The &&
     * chain short-circuits, so the write is attempted only after those three checks pass, and
     * other fields succeed without any write.
     */
    public static boolean insertOrUpdateTemplate(boolean saveAsTemplate, CustomFieldData data, long formDefinitionId, String value) {
        final AttributeDefinition attributeDefinition = data.getAttributeDefinition();

        if(saveAsTemplate &&  data.getAttributeDefinition().isCloneable() &&
                data.getAttributeDefinition().getFieldType().isSharable() &&
                !WorkData.insertOrUpdateTemplateFormAttribute(State.getInstance().getCurrentUserId(),
                        formDefinitionId, attributeDefinition.getId(), value)) {
            LogUtils.e("Error creating or updating template " +
                    attributeDefinition.getColumnName() + " = '" + value +
                    "' for form definition id " + formDefinitionId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies the detail's address fields into a new AddressData and gives it the detail's address
     * id.
     */
    public static AddressData createWorkOrderAddressData(DomainItemDetail modifiedWorkOrder){
        final AddressData addressData = FormManager.updateAddressDataFromWorkOrderDetail(modifiedWorkOrder, new AddressData());

        addressData.setId(modifiedWorkOrder.getAddressId());
        return addressData;
    }

    /**
     * Looks for a draft copy of the feature and, only when one exists, a complete copy (FormData
     * for forms, WorkData for everything else). When both exist it shows the complete-or-draft
     * dialog with (draft, complete) in its STuple arg and returns true; otherwise it shows nothing
     * and returns false.
     */
    public static boolean chooseFeatureEditMode(final FeatureDetail featureDetail) {
        boolean isDialogPresented = false;
        BaseDomainItem existingDraftForm = null;
        BaseDomainItem existingCompleteForm = null;
        if(featureDetail instanceof FormDetail) {
            existingDraftForm = FormData.findByIdAndStatus(featureDetail.getId(), featureDetail.getServerId(),
                    BaseDomainItem.Status.DRAFT);
            if(existingDraftForm != null) {
                existingCompleteForm = FormData.findByIdAndStatus(featureDetail.getId(),
                        featureDetail.getServerId(),
                        BaseDomainItem.Status.COMPLETE);
            }
        } else  {
            existingDraftForm = WorkData.queryWorkOrder(featureDetail.getId(),
                    featureDetail.getServerId(), BaseDomainItem.Status.DRAFT);
            if(existingDraftForm != null) {
                existingCompleteForm = WorkData.queryWorkOrder(featureDetail.getId(), featureDetail.getServerId(), BaseDomainItem.Status.COMPLETE);
            }
        }

        // both a draft and a complete copy exist
        if(existingCompleteForm != null) {
            BaseUiUtils.getInstance().show(new DialogArgs<>(Platform.getInstance()
                    .getString(com.welvavex.unity.R.string.edit_existing_or_draft_title),
                    Platform.getInstance()
                            .getString(com.welvavex.unity.R.string.edit_existing_or_draft))
                    .setTag(DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT)
                    .setOkButtonText(Platform.getInstance().getString(com.welvavex.unity.R.string.prompt_discard_ok))
                    .setCancelButtonText(Platform.getInstance()
                    .getString(com.welvavex.unity.R.string.prompt_discard_cancel))
                    .setArg(new STuple(existingDraftForm, existingCompleteForm, null))
                    .setCancelable(true));
            isDialogPresented = true;
        }
        return isDialogPresented;

    }

    public static boolean confirmBeforeLeave(final FormManager formController, final boolean featureGone) {
        // True only when leaving would lose edits: the form is editable, modified, not yet saved
        // and still stored, and it is not a create-site form.
        return !formController.isReadOnly() &&
                formController.isModified() &&
                !formController.isSaved() &&
                !featureGone &&
                !ConfigData.isCreateSiteForm(false, formController.getFormDefinitionId());
    }

    /**
     * Yes/No discard prompt tagged DIALOG_TAG_RTU_UNSAVED_CHANGES_DIALOG, so its result can be
     * told apart from the three-button prompt.
     */
    public static void showConfirmBeforeLeaveDialog() {
        DialogArgs dialogArgs = new DialogArgs();
        dialogArgs.setTitle(Platform.getInstance().getString(com.welvavex.unity.R.string.discard_changes));
        dialogArgs.setMessage(Platform.getInstance().getString(com.welvavex.unity.R.string.discard_changes_message));
        dialogArgs.setOkButtonText(Platform.getInstance().getString(com.welvavex.unity.R.string.btn_yes));
        dialogArgs.setCancelButtonText(Platform.getInstance().getString(com.welvavex.unity.R.string.btn_no));
        dialogArgs.setCancelable(true);
        dialogArgs.setTag(DIALOG_TAG_RTU_UNSAVED_CHANGES_DIALOG);
        BaseUiUtils.getInstance().show(dialogArgs);

    }

    public static void showConfirmBeforeLeaveDialog(FeatureDetail featureDetail, Bundle extras) {
        // A domain item outside an inspection classification that has children under the fixed id
        // gets the wording that mentions related items; every other case gets the plain
        // three-button prompt. The current classification must exist, since it is dereferenced
        // directly.
        if(featureDetail instanceof DomainItemDetail &&
                !DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksInspectionClassification() &&
                !DomainItem.findChildren(-9223372036854775688L).isEmpty()) {
            showConfirmBeforeLeaveDialog(extras, com.welvavex.unity.R.string.cancel_discard_save_draft_title, com.welvavex.unity.R.string.cancel_discard_save_draft_discard_related,
                    com.welvavex.unity.R.string.cancel_discard_save_save_button_discard_related, com.welvavex.unity.R.string.cancel_discard_save_discard_button,
                    com.welvavex.unity.R.string.cancel_discard_save_cancel_button);
        }
        else {
            showConfirmBeforeLeaveDialog(extras, com.welvavex.unity.R.string.cancel_discard_save_draft_title, com.welvavex.unity.R.string.cancel_discard_save_draft,
                    com.welvavex.unity.R.string.cancel_discard_save_save_button, com.welvavex.unity.R.string.cancel_discard_save_discard_button,
                    com.welvavex.unity.R.string.cancel_discard_save_cancel_button);
        }

    }

    /**
     * A null ok text hides the ok button. Null middle or cancel texts leave those buttons as
     * DialogArgs has them by default.
     */
    private static void showConfirmBeforeLeaveDialog(Bundle extras, int title,
                                                     int message, Integer okButtonText,
                                                     Integer middleButtonText, Integer cancelButtonText) {
        DialogArgs dialogArgs = new DialogArgs(title, message)
                .setTag(DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT)
                .setExtras(extras)
                .setCancelable(true);

        if(okButtonText != null) {
            dialogArgs.setOkButtonText(okButtonText.intValue());
        } else {
            dialogArgs.setShowOkButton(false);
        }
        if(middleButtonText!=null) {
            dialogArgs.setMiddleButtonText(middleButtonText.intValue());
        }
        if(cancelButtonText != null) {
            dialogArgs.setCancelButtonText(cancelButtonText.intValue());
        }

        BaseUiUtils.getInstance().show(dialogArgs);
    }

    /**
     * Checks whether the edited feature still exists in storage. Forms are looked up by id and
     * status, UNITY and CITYWORKS_ACTIVITY domain items through WorkData, and assets by id; any
     * other feature is never reported as gone.
     */
    public static boolean isGone(final FeatureDetail modifiedFeature) {
        boolean gone;
        if(modifiedFeature instanceof FormDetail) {
            FormData formData = FormData.findByIdAndStatus(modifiedFeature.getId(), modifiedFeature.getStatus());
            gone = formData == null;
        } else if(modifiedFeature instanceof DomainItemDetail &&
                (ConfigData.getWorkOrderTypeSource(((DomainItemDetail) modifiedFeature).getWorkOrderTypeId()) ==
                        BaseDomainItem.DomainItemSource.UNITY || ConfigData.getWorkOrderTypeSource(((DomainItemDetail)
                        modifiedFeature).getWorkOrderTypeId()) ==
                        BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY)) {
            DomainItem workOrderData = WorkData.queryWorkOrder(modifiedFeature.getId(), null, modifiedFeature.getStatus());
            gone = workOrderData == null;
        }else if (modifiedFeature instanceof AssetDetail){
            DomainItem assetData = WorkData.queryAsset(modifiedFeature.getId());
            gone = assetData == null;
        }else {
            gone = false;
        }
        return gone;
    }

    /**
     * A form's linked work order counts as gone when it cannot be found, except for VehicleCrew
     * forms and the one fixed linked id excluded here. Features that are not forms always return
     * false.
     */
    public static boolean isLinkedDomainItemGone(final FeatureDetail modifiedFeature) {
        boolean isLinkedDomainItemGone = false;
        if (modifiedFeature instanceof FormDetail) {
            FormDetail formDetail = (FormDetail) modifiedFeature;
            DomainItem linkedDomainItem = WorkData.queryWorkOrder(formDetail.getLinkedWorkOrderId());
            FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDetail.getFormDefinitionId());
            isLinkedDomainItemGone = linkedDomainItem == null && !"VehicleCrew".equals(formDefinition.getFormType())
                    && formDetail.getLinkedWorkOrderId() != -9223372036854775698L;
        }
        return isLinkedDomainItemGone;
    }

    /**
     * Validates every field on every page. Mandatory, editable, visible fields must be non-empty,
     * and date and double fields get order and range checks. Errors are written onto each
     * CustomFieldData, the page counts and the static maps, and the method returns true when no
     * error was recorded.
     */
    public static boolean checkRequiredFields(final FeatureDetail modifiedFeature, boolean isCreate) {
        final Set<String> missingFieldNames = new HashSet<>();
        missingCustomFieldColumnNamesErrorMsgMap.clear();
        missingCustomFieldPageErrorMap.clear();
        firstScrollPage = null;
        firstScrollFieldColumnName = null;
        Date projectedStartDate = null;

        DomainItemClassification currentClassification =
                DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
        boolean isCityWorksClassification = currentClassification!=null && currentClassification.isCityworksClassification();

        for(int pageIndex = 0; pageIndex < modifiedFeature.getPages().size(); pageIndex++) {
            final CustomFieldPage page = modifiedFeature.getPages().get(pageIndex);
            // Page and field error flags are reset first, so errors from an earlier run disappear
            // once fixed.
            page.shouldShowError = false;
            int errorFieldsCountPerPage = 0;
            for(int fieldIndex = 0; fieldIndex < page.getFieldNames().size(); fieldIndex++) {
                final String fieldName = page.getFieldNames().get(fieldIndex);
                // Every field name listed on a page must have an entry in the attribute map, or
                // customFieldData is null here.
                final CustomFieldData customFieldData = modifiedFeature.getAttributes().get(fieldName);
                customFieldData.setShouldShowError(false);
                final AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();

                // Editability depends on the mode: isEditable when creating, isEditableInEditMode
                // when editing.
                if(((isCreate && attributeDefinition.isEditable()) ||
                        (!isCreate && attributeDefinition.isEditableInEditMode())) &&
                        attributeDefinition.isMandatory() && customFieldData.isVisible()) {

                    boolean valid;

                    // A signature field is valid only when some signature's file name encodes this
                    // attribute's id; for example, "sig_57_x.png" satisfies attribute 57.
                    if(attributeDefinition.getFieldType() == FieldType.FieldTypeTimestampSignature ||
                            attributeDefinition.getFieldType() == FieldType.FieldTypeSignature)  {
                        valid = false;
                        List<PhotoAttachmentInfo> signatures = modifiedFeature.getSignatures();
                        for (final PhotoAttachmentInfo signature : signatures) {
                            final Long attributeId = getAttributeDefinitionIdFromSignature(signature);
                            if (attributeDefinition.getId().equals(attributeId)) {
                                valid = true;
                                break;
                            }
                        }
                    } else {
                        //PARENT_ATTRIBUTE
                        if(attributeDefinition.getParent() == null) {
                            // An attribute that has a parent is never flagged as missing by this
                            // check.
                            valid = !customFieldData.isEmpty();
                        } else {
                            valid = true;
                        }
                    }

                    if(!valid) {
                        //Save the first field for which a validation failed, it is likely to be on the current page.
                        if(firstScrollFieldColumnName == null) {
                            firstScrollFieldColumnName = attributeDefinition.getColumnName();
                            firstScrollPage = pageIndex;
                            // When assetToInspect is the first failing field, it becomes the
                            // scroll target but records no count, message or map entry, so on its
                            // own it does not make the result false.
                            if(firstScrollFieldColumnName.equals("assetToInspect")) {
                                continue;
                            }
                        }
                        errorFieldsCountPerPage++;
                        String aliasName = attributeDefinition.getAliasName();
                        missingFieldNames.add(aliasName);
                        customFieldData.setShouldShowError(true);
                        customFieldData.setErrorMsg(Platform.getInstance().getString(com.welvavex.unity.R.string.er_required_msg));
                        missingCustomFieldColumnNamesErrorMsgMap.put(attributeDefinition.getColumnName(), aliasName);
                        tempMissingCustomFieldColumnNamesErrorMsgMap.put(attributeDefinition.getColumnName(),aliasName);
                    }
                }

                if(((isCreate && attributeDefinition.isEditable()) ||
                        (!isCreate && attributeDefinition.isEditableInEditMode())) && customFieldData.isVisible()) {
                    if(attributeDefinition.getFieldType() == FieldType.FieldTypeDate) {
                        // Under the CityWorks classification each date is compared with its
                        // configured start date column. Otherwise projectedEndDate is compared
                        // with a projectedStartDate captured earlier in page order.
                        if(isCityWorksClassification) {
                            if(!isValidFinishDateOverStartDate(customFieldData, modifiedFeature.getAttributes(),
                                    missingFieldNames, pageIndex)) {
                                errorFieldsCountPerPage++;
                            }
                        }
                        else {
                            // The start date is carried in a local across fields and pages, so an
                            // end date checked before any start date has nothing to compare with
                            // and passes.
                            if(attributeDefinition.getColumnName().equals(PROJECTED_START_DATE) &&
                                    customFieldData.getValue() != null) {
                                projectedStartDate = (Date) customFieldData.getValue();
                            } else if(attributeDefinition.getColumnName().equals(PROJECTED_END_DATE) &
                                    customFieldData.getValue() != null) {
                                String errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_projected_date_validation);
                                if(!isValidEndDateOverStartDate(customFieldData, projectedStartDate, missingFieldNames, pageIndex, errorString)) {
                                    errorFieldsCountPerPage++;
                                }
                            }
                        }
                    } else if(attributeDefinition.getFieldType() == FieldType.FieldTypeDouble) {
                        // Double range checks apply only under the CityWorks classification.
                        if(isCityWorksClassification) {
                            if(!isRangeValid(customFieldData, missingFieldNames, pageIndex)) {
                                errorFieldsCountPerPage++;
                            }
                        }
                    }
                }
            }
            // Only pages with errors get shouldShowError and errorCount; errorCount on an
            // error-free page is not reset here.
            if(errorFieldsCountPerPage > 0) {
                page.shouldShowError = true;
                page.errorCount = errorFieldsCountPerPage;
            }
            // Every page gets an entry, so a page with zero errors maps to 0 rather than being
            // absent.
            missingCustomFieldPageErrorMap.put(pageIndex, errorFieldsCountPerPage);
        }
        // The result depends on missingFieldNames, which holds both alias names and inline error
        // messages; two failing fields with the same alias count once but still fail the check.
        return missingFieldNames.isEmpty();
    }

    /**
     * Checks a double value against the config's min and max, ignoring a bound that is null or
     * -9999. An out-of-range value gets an inline error whose message matches which bounds apply;
     * with min 0, max 10 and value 12, the both-bounds message is formatted with 12, 0 and 10.
     */
    public static boolean isRangeValid(CustomFieldData customFieldData, Set<String> missingFieldNames, int pageIndex){
        try {
            Double customFieldDataValue = (Double) customFieldData.getValue();
            AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
            AttributeDefinition.Config config = attributeDefinition.getConfigObject();
            // No config means no range rule, and an empty range type likewise passes below.
            if (config == null) {
                return true;
            }
            String rangeType = config.getType();
            Integer minValue = config.getMinValue();
            Integer maxValue = config.getMaxValue();

            boolean ignoreMinValue = false;
            boolean ignoreMaxValue = false;

            if (rangeType.isEmpty()) {
                return true;
            }

            ignoreMinValue = minValue == null || minValue == -9999;
            ignoreMaxValue = maxValue == null || maxValue == -9999;

            // Bounds are inclusive, so a value equal to min or max passes.
            if ((ignoreMaxValue || !(customFieldDataValue > maxValue))
                    && (ignoreMinValue || !(customFieldDataValue < minValue))) {
                //valid
            } else {
                String errorString = "";
                if (!ignoreMinValue && !ignoreMaxValue) {
                    errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_range_validation, customFieldDataValue, minValue, maxValue);
                } else if (ignoreMinValue) {
                    errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_range_max_validation, customFieldDataValue, maxValue);
                } else {
                    errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_range_min_validation, customFieldDataValue, minValue);
                }
                setInlineError(customFieldData, missingFieldNames, pageIndex, attributeDefinition, errorString);
                return false;
            }
        }catch (Exception e) {
            // Any exception, such as a null value that cannot be unboxed or a null range type, is
            // logged at debug level and the value is treated as valid.
            LogUtils.d("Cannot read attributeDefinition.config " + e.getMessage());
        }
        return true;
    }

    private static boolean isValidFinishDateOverStartDate(CustomFieldData customFieldData,
                                                          Map<String, CustomFieldData> attributes,
                                                          Set<String> missingFieldNames, int pageIndex) {

        final AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
        AttributeDefinition.Config config = attributeDefinition.getConfigObject();

        // Without a configured start date column there is nothing to compare, so the value passes.
        if(config==null || TextUtils.isEmpty(config.getStartDateColumnName())) {
            return true;
        }

        // The start column named in config must exist in the attribute map, since its value is
        // read directly. Either date being null passes.
        CustomFieldData startDateCustomFieldData = attributes.get(config.getStartDateColumnName());
        Serializable value = startDateCustomFieldData.getValue();
        if(value == null || customFieldData.getValue() == null) {
            return true;
        }

        Date startDate = (Date) value;
        // The message names this field's alias and the start field's alias, filled into
        // error_end_date_validation.
        String errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_end_date_validation,
                attributeDefinition.getAliasName(), startDateCustomFieldData.getAttributeDefinition().getAliasName());
        return isValidEndDateOverStartDate(customFieldData, startDate, missingFieldNames, pageIndex, errorString);

    }

    /**
     * Valid only when the start date is strictly before the end date, so equal timestamps fail;
     * start 10:00 with end 10:00 sets the error. A missing date on either side passes.
     */
    private static boolean isValidEndDateOverStartDate(CustomFieldData customFieldData, Date projectedStartDate,
                                                       Set<String> missingFieldNames, int pageIndex, String errorString) {
        final AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
        Date endDate = (Date) customFieldData.getValue();
        if (projectedStartDate == null || endDate == null) {
            return true;
        }

        if(projectedStartDate.compareTo(endDate) < 0) {
            return true;
        }

        setInlineError(customFieldData, missingFieldNames, pageIndex, attributeDefinition, errorString);
        return false;
    }


    /**
     * Marks the field and adds the message text itself, not the alias, to missingFieldNames. It
     * records the alias in both static maps and sets the scroll target if none is set yet.
     */
    private static void setInlineError(CustomFieldData customFieldData, Set<String> missingFieldNames,
                                       int pageIndex, AttributeDefinition attributeDefinition, String errorString) {
        customFieldData.setShouldShowError(true);
        missingFieldNames.add(errorString);
        customFieldData.setErrorMsg(errorString);
        missingCustomFieldColumnNamesErrorMsgMap.put(attributeDefinition.getColumnName(), attributeDefinition.getAliasName());
        tempMissingCustomFieldColumnNamesErrorMsgMap.put(attributeDefinition.getColumnName(),attributeDefinition.getAliasName());
        if(firstScrollFieldColumnName == null) {
            firstScrollFieldColumnName = attributeDefinition.getColumnName();
            firstScrollPage = pageIndex;
        }
    }

    public static Long getAttributeDefinitionIdFromSignature(final PhotoAttachmentInfo signature) {

        // The pattern allows a minus sign, and find() matches anywhere in the name. "sig_-4_a.png"
        // gives -4 and "photo.png" gives null, as do digits too large for a long.
        Pattern pattern = Pattern.compile("sig_(-?[0-9]+)_.*");
        String name = signature.getFile().getName();
        Matcher matcher = pattern.matcher(name);

        if (matcher.find()) {
            String id = matcher.group(1);
            try {
                return Long.parseLong(id);
            } catch (NumberFormatException nfe) {
                LogUtils.w("Parsed attribute id for signature was not a number: " + signature.getFile().toString() + " id: " + id);
                return null;
            }
        } else {
            LogUtils.w("Couldn't parse attribute id from signature file name: " + signature.getFile().toString());
            return null;
        }

    }

    /**
     * Formats the single-missing-field message; a null or empty name gives "".
     */
    public static String getMissingFieldsErrorMsg(String missingFieldName) {
        String message;
        if(!TextUtils.isEmpty(missingFieldName) ) {
            message = Platform.getInstance().getString(com.welvavex.unity.R.string.er_field_missing_single, missingFieldName);
        } else {
            message = "";
        }
        return message;
    }

    /**
     * Resolves one list item through getAssetDetails. Outside a work activity context it appends a
     * Forms tab, and on Android a Historic Forms tab, as synthetic attributes with null values.
     */
    public AssetDetail getAssetDetail(final AssetListItem assetListItem, final long moduleId) {
        final List<AssetListItem> assetListItems = Collections.singletonList(assetListItem);
        final List<AssetDetail> assetDetails = getAssetDetails(assetListItems, moduleId);
        if(assetDetails.isEmpty()){
            LogUtils.e("Cannot retrieve asset details for " + assetListItem);
            return null;
        } else {
            AssetDetail assetDetail = assetDetails.get(0);
            // In a work activity context the asset detail is returned with only the pages and
            // attributes that getAssetDetails produced.
            if (!CommonUtil.isCityworksWorkActivity()) {
                String fieldName = FieldType.FieldTypeFormList.toString();
                assetDetail.getPages().add(new CustomFieldPage(Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_forms), Collections.singletonList(fieldName), false));
                AttributeDefinition attributeDefinition = new AttributeDefinition();
                attributeDefinition.setType(FieldType.FieldTypeFormList.toString());
                attributeDefinition.setId(Long.MAX_VALUE - 1);
                attributeDefinition.setDescription(fieldName);
                attributeDefinition.setVisibility(true);
                attributeDefinition.setSortOrder(100);
                attributeDefinition.setColumnName(fieldName);
                assetDetail.getAttributes().put(fieldName, new CustomFieldData(attributeDefinition, null));

                //Verify that the platform in which app is running to show Historic Forms
                if(Platform.isAndroid()) {
                    String historicFieldName = FieldType.FieldTypeHistoricFormList.toString();
                    assetDetail.getPages().add(new CustomFieldPage(Platform.getInstance().getString(com.welvavex.unity.R.string.tab_title_historical_forms),
                            Collections.singletonList(historicFieldName), false));
                    AttributeDefinition historicAttributeDefinition = new AttributeDefinition();
                    historicAttributeDefinition.setType(FieldType.FieldTypeHistoricFormList.toString());
                    historicAttributeDefinition.setId(Long.MAX_VALUE - 3);
                    historicAttributeDefinition.setDescription(historicFieldName);
                    historicAttributeDefinition.setVisibility(true);
                    historicAttributeDefinition.setSortOrder(100);
                    historicAttributeDefinition.setColumnName(historicFieldName);
                    assetDetail.getAttributes().put(historicFieldName, new CustomFieldData(historicAttributeDefinition, null));
                }
            }
            return assetDetail;
        }
    }

    /**
     * Splits the items by whether they have FeatureInfo. Items without it are resolved here from a
     * replica, a classified related domain item, or their own domain item. Items with it go,
     * together with the partial result, to the subclass's geodatabase lookup.
     */
    public List<AssetDetail> getAssetDetails(final List<AssetListItem> assetListItems, final long moduleId) {
        final List<AssetDetail> result = new ArrayList<>();
        final List<AssetListItem> spatialAssetListItems = new ArrayList<>();

        for(final AssetListItem assetListItem : assetListItems) {
            if(assetListItem.getFeatureInfo() == null) {

                if (assetListItem.getAssetUrl() != null && assetListItem.getDomainItem().getRelatedItemType().contains("GeoServices")) {
                    //this is an asset pulled from the geoservices API, but we no longer know which service/layer it came from.
                    //the assetUrl is now the replicaItem URL, which we can use to re-download the asset to display it
                    AssetDetail assetDetail = getAssetDetailFromReplica(assetListItem);
                    if (assetDetail != null) {
                        result.add(assetDetail);
                    }
                } else if(assetListItem.getDomainItem().getRelatedItemType().contains("Classification")) {

                    String relatedType = assetListItem.getDomainItem().getRelatedItemType();
                    String relatedDomainItemId = assetListItem.getDomainItem().getRelatedItemId1();

                    // relatedItemType is split on ':' and its second part is used as a
                    // classification short code. That classification's work order type is used to
                    // find the related item, with -1 when none is found.
                    String[] components = relatedType.split(":");

                    long workordertypeId = -1L;
                    if(components.length > 0) {
                        String classificationShortCode = components[1];
                        DomainItemClassification classification = DomainItemClassification.findByShortCode(false,
                                classificationShortCode);
                        if(classification != null) {
                            WorkOrderTypeData workOrderTypeData = ConfigData.findWorkOrderTypeForClassification(classification.getId());
                            workordertypeId = workOrderTypeData!=null ? workOrderTypeData.getId() : -1L;
                        }
                    }

                    // The related item is looked up by relatedItemId1 and the type id, and a miss
                    // is only logged.
                    DomainItem relatedDomainItem = DomainItem.findByRelatedIdAndType(relatedDomainItemId, workordertypeId);
                    if(relatedDomainItem != null) {

                        DomainItemDetail domainItemDetail = workOrderToFeature(relatedDomainItem, moduleId);
                        AssetDetail assetDetail = new AssetDetail(domainItemDetail, assetListItem);
                        result.add(assetDetail);
                    }else {
                        LogUtils.i("The related domain item id not found");
                    }


                } else if(assetListItem.getDomainItem().getRelatedItemType().contains("UnityForm")
                        || assetListItem.getDomainItem().getRelatedItemType().contains("UnityDomainItem")) {

                } else {

                    // Any other related type is treated as the asset's own domain item. UnityForm
                    // and UnityDomainItem types, matched just above, add nothing.
                    DomainItemDetail domainItemDetail = workOrderToFeature(assetListItem.getDomainItem(), moduleId);
                    AssetDetail assetDetail = new AssetDetail(domainItemDetail, assetListItem);
                    result.add(assetDetail);

                }
            } else {
                spatialAssetListItems.add(assetListItem);
            }
        }

        // The non-spatial results are passed in the result list, so an implementation can append
        // its geodatabase matches to them.
        return getAssetDetailsFromGeodatabase(result, spatialAssetListItems, moduleId);

    }

    protected abstract List<AssetDetail> getAssetDetailsFromGeodatabase(final List<AssetDetail> result, final List<AssetListItem> spatialAssetListItems,
                                                                        final long moduleId);

    private AssetDetail getAssetDetailFromReplica(AssetListItem assetListItem) {
        // The asset URL is looked up as a replica item URL; with no replica, nothing is added for
        // this item.
        ReplicaItem replicaItem = ReplicaItem.findByUrl(assetListItem.getAssetUrl());
        if(replicaItem != null) {
            return new AssetDetail(assetListItem, replicaItem);
        }
        else {
            return null;
        }
    }

    /**
     * Matches each geodatabase feature to the list item for its layer, first by the asset uid
     * field value and then by numeric relatedId equal to the feature id. Unmatched features are
     * logged and dropped.
     */
    protected List<AssetDetail> getAssetDetails(final List<AssetDetail> result, final Map<MapLayer, List<AssetListItem>> assetListItemMap, final List<FeatureDetail> geodatabaseFeatures) {
        for(final FeatureDetail feature : geodatabaseFeatures) {
            FeatureInfo tempFeatureInfo = feature.getFeatureInfo();
            final MapLayer mapLayer = tempFeatureInfo.getMapLayer();
            // Every feature's layer must have a list in the map, since the loop below iterates it
            // directly.
            final List<AssetListItem> assetListItems = assetListItemMap.get(mapLayer);
            AssetListItem assetListItem = null;
            long id = feature.getId();
            //TODO: poor performance here, but assets geoDB queries are low volume.
            for(final AssetListItem tmpAssetListItem : assetListItems) {
                if(isFeatureUidMatchingAssetUid(feature, tmpAssetListItem)) {
                    assetListItem = tmpAssetListItem;
                    break;
                }
                // relatedId must parse as a long, or Long.parseLong throws NumberFormatException.
                if (id == Long.parseLong(tmpAssetListItem.getRelatedId())) {
                    assetListItem = tmpAssetListItem;
                    break;
                }
            }
            if(assetListItem == null) {
                LogUtils.e("Could not find asset " + id + " in result set from local geodatabase query");
            } else {
                //we are taking all the pages and attributes from the FormDetail instance even though, ideally, we only need a sub-set of them
                final List<CustomFieldPage> pages = feature.getPages();
                final Map<String, CustomFieldData> attributesMap = feature.getAttributes();
                // The asset detail reuses the feature's full pages and attribute map, as the
                // comment above notes.
                result.add(new AssetDetail(assetListItem, feature.getServerId(), pages, attributesMap));
            }

        }
        return result;
    }

    /**
     * True only when the asset's stored attributes yield a uid field name and value and the
     * feature has that field with an equal string value; any missing piece gives false.
     */
    protected Boolean isFeatureUidMatchingAssetUid(final FeatureDetail feature, final AssetListItem assetListItem) {
        if(feature != null && assetListItem != null && assetListItem.getDomainItem() != null
                && assetListItem.getDomainItem().getValues() != null) {
            Map<String, Object> attributes = (Map<String, Object>) assetListItem.getDomainItem().getValues().
                    get("attributes");
            if (attributes == null) {
                return false;
            }
            Pair<String, String> assetUidFieldNameAndValuePair = CommonUtil.getAssetUidFieldNameAndValueMap(
                    assetListItem.getDomainItem().getRelatedItemId1(), attributes);
            if (assetUidFieldNameAndValuePair == null || assetUidFieldNameAndValuePair.a == null ||
                    assetUidFieldNameAndValuePair.b == null) {
                return false;
            }
            else {
                String assetListItemUidFieldName = assetUidFieldNameAndValuePair.a;
                String assetListItemUidFieldValue = assetUidFieldNameAndValuePair.b;

                // The uid value is compared as a string, so a feature value of 17 matches an asset
                // uid of "17".
                CustomFieldData featureUidCustomFieldData = feature.getAttributes().get(assetListItemUidFieldName);
                if(featureUidCustomFieldData ==null || featureUidCustomFieldData.getValue() == null) {
                    return false;
                }
                else {
                    String featureUidValue = featureUidCustomFieldData.getValue().toString();
                    return featureUidValue.equals(assetListItemUidFieldValue);
                }
            }
        }
        else {
            return false;
        }

    }

    /**
     * Platform screen launchers supplied by the registered subclass; launchAction calls
     * launchEditFormScreen and launchExternalProcess.
     */
    public abstract void launchEditFormScreen(final long workOrderId, final FormDefinitionData
            formDefinition, boolean isSingleForm, boolean isCreate, FormExtras extras, FormActionManagerDelegate delegate);

    public abstract void launchEditDomainItem(long workOrderId, FormActionManagerDelegate formActionManagerDelegate, BaseDomainItem.Status status);

    public abstract void showFormListItems(String title,
                                           FormDefinitionListItem[] formDefinitionListItems,
                                           long linkedWorkOrderId);

    public abstract void launchExternalProcess(String lineCommand, String type);

    public void convertBulkDataFormsToCsv(long relatedWorkOrderId, long formDefinitionId) {
        BulkDataFormsConverter.INSTANCE.convertToCSV(relatedWorkOrderId, formDefinitionId);
    }

    /**
     * Packs the work order, target status, asset, form definitions and action into a Bundle under
     * FormManager.ScriptKeys names, then runs the chain through FormScripting.
     */
    public void runScriptChain(long workOrderId, long assetId, ArrayList<FormDefinitionData> formDefinitions, ActionData action,
                               ScriptChain scriptChain, FeatureDetail featureDetail, FormActionManager formActionManager) {
        LogUtils.i("Running script chain...");
        Bundle extras = new Bundle();
        extras.putLong(FormManager.ScriptKeys.WORK_ORDER_ID.toString(), workOrderId);
        extras.putLong(FormManager.ScriptKeys.TO_STATUS_ID.toString(), action.getToStatusId());
        extras.putLong(FormManager.ScriptKeys.ASSET_ID.toString(), assetId);
        extras.putSerializable(FormManager.ScriptKeys.FORM_DEFINITIONS.toString(), formDefinitions);
        extras.putSerializable(FormManager.ScriptKeys.ACTION.toString(), action);
        FormScripting.getInstance().runScriptChain(scriptChain, featureDetail, true, extras, action);
    }

    /**
     * Holds the parent columns whose filters are being applied right now. applyFilter returns at
     * once for a parent already here, so cyclic relationships cannot recurse without end.
     */
    private final Set<String> filterStack = new HashSet<>();

    /**
     * Applies parent-to-child relationship filters. For each child column it computes the allowed
     * values from the parent's value and updates the child's choices or value and its visibility.
     * It then recurses into the child's own relationships when anything changed.
     */
    public void applyFilter(final Map<String, CustomFieldData> attributeDatas,
                            final Map<String, Map<Serializable, Set<RelationshipData>>> filteredFieldValues,
                            Serializable parentValue, final boolean isCustomForm, final String parentAttribute, final boolean aggressive) {

        final boolean verboseLogging = LogUtils.isLoggable(Log.VERBOSE);

        if(verboseLogging) {
            LogUtils.i(String.format(Locale.ENGLISH, "applyFilter: parent (%1$s) pv (%2$s) filterValues (%3$d)", parentAttribute, String.valueOf(parentValue), filteredFieldValues == null ? 0 : filteredFieldValues.size()));
        }
        // No relationships means nothing to filter.
        if(filteredFieldValues == null || filteredFieldValues.isEmpty()) {
            return;
        }
        if(filterStack.contains(parentAttribute)) {
            return;
        }
        try {
            // The parent is pushed before iterating, and the finally block pops it even when an
            // exception escapes.
            filterStack.add(parentAttribute);


            for(final Map.Entry<String, Map<Serializable, Set<RelationshipData>>> childFieldRelationship : filteredFieldValues.entrySet()) {
                String childFieldName = childFieldRelationship.getKey();
                Multimap<String, RelationshipData> childValues = getChildValues(parentValue,
                        childFieldRelationship.getValue());
                boolean showAll = false;
                // A single SHOW_ALL_RECORDS key means no restriction: the view is shown and null
                // is passed on as the allowed values.
                if(childValues != null && childValues.keySet().size() == 1 && "SHOW_ALL_RECORDS".equals(childValues.keySet().iterator().next())) {
                    showAll = true;
                    childValues = null;
                }
                boolean showView;

                if (showAll) {
                    showView = true;
                } else if (childValues == null) {
                    // With no rule the child is hidden. A child whose value is null gets an empty
                    // multimap, so a spinner child receives an empty choice set and a plain child
                    // is set to null.
                    showView = false;
                    if (attributeDatas.get(childFieldName) != null && attributeDatas.get(childFieldName).getValue() == null) {
                        childValues = LinkedHashMultimap.create();
                    }
                } else if (!childValues.isEmpty()) {
                    showView = true;
                } else {
                    showView = false;
                }

                if (verboseLogging) {
                    LogUtils.i(String.format(Locale.ENGLISH, "  applyFilter: parent (%1$s) pv (%2$s) child (%3$s) cv (%4$d) showAll (%5$b) showView (%6$b)", parentAttribute, String.valueOf(parentValue), childFieldName, childValues == null ? null : childValues.size(), showAll, showView));
                }

                final CustomFieldData childCustomFieldData = attributeDatas.get(childFieldName);
                // Relationships can name columns this form does not have; those children are
                // skipped.
                if(childCustomFieldData == null) {
                    if(verboseLogging) {
                        LogUtils.i("Ignoring relationship for child attribute which is not present on this form. Parent: " + parentAttribute + " child: " + childFieldName);
                    }
                    continue;
                }
                BaseAbstractType childFieldType = childCustomFieldData.getAttributeDefinition().getBaseAbstractType();
                if (isCustomForm) {
                    // On custom forms, dependent children are indented.
                    childCustomFieldData.setIndent(true);
                }

                boolean childFieldChanged = false;
                if (childFieldType instanceof TypeCodedValue) {


                    // assignedTo ignores the parent value and takes the intersection of what the
                    // selected work order type and organisational unit each allow, compared by
                    // child value. Nothing changes unless both values are set.
                    if(childFieldName.equals(DomainItem.Property.assignedTo.toString())) {

                        final CustomFieldData workOrderTypeCustomFieldData = attributeDatas.get(DomainItem.Property.workOrderType.toString());
                        final CustomFieldData orgUnitCustomFieldData = attributeDatas.get(DomainItem.Property.organisationalUnit.toString());

                        if (workOrderTypeCustomFieldData.getValue() != null && orgUnitCustomFieldData.getValue() != null) {
                            Set<RelationshipData> commonFilteredValues = new HashSet<>();
                            if (workOrderTypeCustomFieldData.getAttributeDefinition().getFilteredFieldValues().get(DomainItem.Property.assignedTo
                                    .toString()) != null) {
                                final Set<RelationshipData> selectedWorkOrderTypeFilteredValues = workOrderTypeCustomFieldData.getAttributeDefinition().getFilteredFieldValues().get(DomainItem.Property.assignedTo
                                        .toString()).get(String.valueOf(workOrderTypeCustomFieldData.getValue()));

                                final Set<RelationshipData> selectedOrgFilteredValues = orgUnitCustomFieldData.getAttributeDefinition().getFilteredFieldValues().
                                        get(DomainItem.Property.assignedTo.toString()).get(String.valueOf(orgUnitCustomFieldData.getValue()));

                                for (RelationshipData existRelationshipData : selectedWorkOrderTypeFilteredValues) {
                                    for (RelationshipData relationshipData : selectedOrgFilteredValues) {
                                        if (existRelationshipData.getChildValue().equals(relationshipData.getChildValue())) {
                                            commonFilteredValues.add(existRelationshipData);
                                            break;
                                        }
                                    }
                                }
                            }

                            childFieldChanged = childCustomFieldData.setFilteredValues(commonFilteredValues, false, aggressive);
                        }
                    } else {
                        // Other coded-value children receive all RelationshipData of the allowed
                        // values as a new set, or null for no restriction.
                        childFieldChanged = childCustomFieldData.setFilteredValues(childValues == null ? null : new HashSet<>(childValues.values()), false, aggressive);
                    }
                } else if (childValues != null) {
                    /*
                     * for now a non-spinner field can only have one dependency. Note if there are
                     * > 1 value for childValues then probably further filtering required in order to
                     * work out which value is correct (e.g. the parent field is also dependent on
                     * another field).
                     */
                    final Serializable filteredValue;
                    // An empty multimap clears and hides a plain child; otherwise the first
                    // RelationshipData value is applied and the child is shown.
                    if (childValues.isEmpty()) {
                        filteredValue = null;
                        showView = false;
                    } else {
                        if (childValues.size() > 1) {
                            LogUtils.e(childValues.size() + " values found for dependent field '" + childFieldName + "', but only 1 can be applied to a non-spinner item");
                        }
                        filteredValue = (Serializable) childValues.values().iterator().next();
                        showView = true;
                    }
                    if (verboseLogging) {
                        LogUtils.i(String.format("  applyFilter: child [%1$s] showView [%2$b]", childFieldName, showView));
                    }

                    childFieldChanged = childCustomFieldData.setValue(filteredValue, false);
                } else if (showView && childCustomFieldData.getValue() == null) {
                    // A shown plain child with no rule and no value gets its filtered default
                    // parsed by its type.
                    Serializable value = childCustomFieldData.getAttributeDefinition().getBaseAbstractType().fromStringJsonField(
                            childCustomFieldData.getAttributeDefinition(),
                            childCustomFieldData.getAttributeDefinition().getDefaultValueFiltered());
                    childFieldChanged = childCustomFieldData.setValue(value, false);
                }
                // An explicit visibility override takes precedence over the computed showView.
                if (childCustomFieldData.isVisibleOverride() != null) {
                    childFieldChanged |= childCustomFieldData.setVisible(childCustomFieldData.isVisibleOverride(), false);
                } else {
                    childFieldChanged |= childCustomFieldData.setVisible(showView, false);
                }
                // Cascading only on change, together with filterStack, keeps the recursion
                // bounded.
                if(childFieldChanged) {
                    //Apply cascaded filter
                    applyFilter(attributeDatas, childCustomFieldData.getAttributeDefinition().
                                    getFilteredFieldValues(), childCustomFieldData.getValue(), isCustomForm,
                            childCustomFieldData.getAttributeDefinition().getColumnName(), aggressive);
                }
            }
        } finally {
            filterStack.remove(parentAttribute);
        }
    }

    /**
     * Turns child attribute values into rows of ChildAttributeData. Single values fill a base row,
     * and each multi-select coded field multiplies the rows, one per selected value. A=[1,2] and
     * B=[x,y] over base {C:5} give four rows. Mandatory empty fields are flagged into
     * missingFieldNames along the way.
     */
    public List<ChildAttributeData> expandSelectedValues(final Map<String, CustomFieldData> childAttributes,
                                                         Set<String> missingFieldNames) {
        List<ChildAttributeData> result = new ArrayList<>();

        List<CustomFieldData> multiFields = new ArrayList<>();
        ChildAttributeData childAttributeData = new ChildAttributeData();
        final DomainItemClassification currentClassification =
                DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
        final boolean isCityWorksClassification = currentClassification!=null && currentClassification.isCityworksClassification();
        // Only the scroll column is reset here; page counts and the static error maps are left as
        // they were.
        firstScrollFieldColumnName = null;

        for(String attributeName : childAttributes.keySet()) {
            AttributeDefinition ad = childAttributes.get(attributeName).getAttributeDefinition();
            CustomFieldData childAttributeValue = childAttributes.get(attributeName);
            AttributeDefinition childAttributeDefinition = childAttributeValue.getAttributeDefinition();
            // Multi-row expansion applies to coded-value fields holding an array or collection,
            // unless their config sets singleChildAttributeValue.
            if((childAttributeDefinition.getFieldType() == FieldType.CODED_VALUE) &&
                    (childAttributeValue.getValue() instanceof Serializable[] || childAttributeValue.getValue() instanceof Collection) &&
                    (childAttributeDefinition.getConfigObject() == null || (childAttributeDefinition.getConfigObject() != null && !childAttributeDefinition.getConfigObject().isSingleChildAttributeValue()))) {
                multiFields.add(childAttributeValue);
            } else {
                // Only single-valued fields get the mandatory check; under the CityWorks
                // classification, their non-empty dates also get the finish-after-start check.
                if(childAttributeValue.isVisible() && ad.isMandatory()) {
                    CustomFieldData customFieldData = childAttributes.get(attributeName);
                    if (childAttributeValue.isEmpty()) {
                        if (firstScrollFieldColumnName == null) {
                            firstScrollFieldColumnName = childAttributeDefinition.getColumnName();
                        }
                        missingFieldNames.add(ad.getAliasName());
                        customFieldData.setShouldShowError(true);
                        customFieldData.setErrorMsg(Platform.getInstance().getString(com.welvavex.unity.R.string.er_required_msg));
                    } else if (isCityWorksClassification && (!childAttributeValue.isEmpty())
                            && (childAttributeDefinition.getFieldType() == FieldType.FieldTypeDate)) {
                        validateElmDateFields(customFieldData, childAttributes, missingFieldNames);
                    }
                }
                // The value is stored under its column name even when it was just flagged as
                // missing.
                childAttributeData.getValues().put(ad.getColumnName(), childAttributeValue.getValue());
            }
        }
        result.add(childAttributeData);

        if(!multiFields.isEmpty()) {
            for(CustomFieldData multiField : multiFields) {
                List<ChildAttributeData> tmpResult = new ArrayList<>();
                Collection values = null;

                if(multiField.getValue() instanceof Collection) {
                    values = (Collection)multiField.getValue();
                } else if(multiField.getValue() instanceof Serializable[]) {
                    values = Arrays.asList((Serializable[])multiField.getValue());
                }

                if(values!=null) {
                    for(Object value : values) {
                        for(ChildAttributeData expandedField : result) {
                            // Each new row copies an existing row and then sets one selected
                            // value. For every value, all current rows are expanded, so the row
                            // count is multiplied by the number of selected values.
                            ChildAttributeData expandedChildAttributeData = new ChildAttributeData(expandedField);

                            expandedChildAttributeData.getValues().put(multiField.getAttributeDefinition().getColumnName(), value);
                            // For _cost_asset columns, splitAndUpdateCostHours is given the number
                            // of selected values, for example 3 when three assets are chosen.
                            if(multiField.getAttributeDefinition().getColumnName().endsWith("_cost_asset")) {
                                CostsConfig.splitAndUpdateCostHours(expandedChildAttributeData, values.size());
                            }
                            tmpResult.add(expandedChildAttributeData);
                        }
                    }
                    // The expanded rows replace the current result, so the next multi-select field
                    // expands all of them.
                    result = tmpResult;
                }
                else {
                    LogUtils.e("BaseFormHelper.expandSelectedValues: unexpected type, expected Collection or Array, got: " + multiField.getValue());
                }
            }
            //set index for the first parent ChildAttributeData
            result.get(0).setIndex(childAttributeData.getIndex());
        }
        return result;
    }

    /**
     * Flags a finish date earlier than its configured start date, comparing both after truncation
     * to the minute, so equal minutes pass. Start 10:00:45 and end 10:00:10 both become 10:00 and
     * are valid.
     */
    public void validateElmDateFields(CustomFieldData customFieldData, Map<String, CustomFieldData> childAttributes, Set<String> missingFieldNames) {
        Serializable customFieldDataValue = customFieldData.getValue();
        if(customFieldDataValue != null) {
            AttributeDefinition childAttributeDefinition = customFieldData.getAttributeDefinition();
            AttributeDefinition.Config config = childAttributeDefinition.getConfigObject();
            if(config!=null && !TextUtils.isEmpty(config.getStartDateColumnName())) {
                CustomFieldData startDateCustomFieldData = childAttributes.get(config.getStartDateColumnName());
                // The start column named in config must exist among the child attributes, since
                // its value is read directly.
                Serializable value = startDateCustomFieldData.getValue();
                if (value != null) {
                    Date startDate = (Date) value;
                    Calendar startDateCalender = getCalendarWithoutSeconds(startDate);
                    Date endDate = (Date) customFieldDataValue;
                    Calendar finishDateCalender = getCalendarWithoutSeconds(endDate);
                    if (startDateCalender.getTime().compareTo(finishDateCalender.getTime()) > 0) {
                        customFieldData.setShouldShowError(true);
                        if (firstScrollFieldColumnName == null) {
                            firstScrollFieldColumnName = childAttributeDefinition.getColumnName();
                        }
                        String errorString = Platform.getInstance().getString(com.welvavex.unity.R.string.error_end_date_validation,
                                childAttributeDefinition.getAliasName(),
                                startDateCustomFieldData.getAttributeDefinition().getAliasName());
                        missingFieldNames.add(errorString);
                        customFieldData.setErrorMsg(errorString);
                    }
                }
            }
        }
    }

    /**
     * Uses the default time zone and calendar and zeroes only seconds and milliseconds.
     */
    private Calendar getCalendarWithoutSeconds(Date date) {
        Calendar calender = Calendar.getInstance();
        calender.setTime(date);
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);
        return calender;
    }

    /**
     * Dispatches a script action by name. Isolate network builds a MapState and posts map events,
     * FeatureEditScreen opens the form editor, and LAUNCH_EXTERNAL_PROCESS runs an OS-specific
     * command; unrecognised names do nothing.
     */
    public void launchAction(final Action action, Bundle extras, final T activity, FormActionManagerDelegate delegate) {
        if("com.welvavex.unity.IsolateNetwork".equals(action.getName())) {
            // The no-network dialog does not end the branch; the isolation setup below still runs.
            if (!BaseNetworkUtils.getInstance().isNetworkOk()) {
                BaseUiUtils.getInstance().show(new DialogArgs<>(com.welvavex.unity.R.string.isolate_network_fail_title, com.welvavex.unity.R.string.er_no_network).setError(true));
            }
            //FIXME: do we handle parent vs child differently? We stash and retrieve the parent work-order id for now...
            Long workOrderId = null;
            Object workOrderIdObj = action.getData().get("EXTRA_ISOLATE_NETWORK_WORK_ORDER_ID");
            if(workOrderIdObj instanceof Number) {
                workOrderId = ((Number)workOrderIdObj).longValue();
            }
            Number skipChildWorkOrderId = (Number) action.getData().get("EXTRA_ISOLATE_NETWORK_SKIP_WORK_ORDER_ID");
            Long mapServiceId = null;
            FeatureListItem highlightFeature = null;
            IsolationTraceExtras isolationTraceExtras = null;
            // When a child item to skip is given, its first parent becomes the target work order.
            // The child's geometry, or the GP service geometry recorded for its related URL, is
            // appended to the parent's skipped valves.
            if(skipChildWorkOrderId != null) {
                long skip = skipChildWorkOrderId.longValue();
                final DomainItem childWorkOrderData = DomainItem.findById(skip);
                if(childWorkOrderData != null) {
                    highlightFeature = getAssetListItem(childWorkOrderData,
                            State.getInstance().getCurrentModuleId());
                    List<DomainItem> parents = DomainItem.findParents(childWorkOrderData.getId());
                    if(!parents.isEmpty()) {
                        DomainItem workData = parents.get(0);
                        workOrderId = workData.getId();
                        Map<String, Object> workOrderExtras = DomainItem.deserializeExtras(workData.getExtras());
                        // If the parent has no isolation extras, a toast is shown and the action
                        // ends there.
                        if(workOrderExtras == null || workOrderExtras.get(FieldType.FieldTypeIsolateNetwork.toString())==null) {
                            Platform.getInstance().showToast(Platform.getInstance().
                                    getString(com.welvavex.unity.R.string.isolation_trace_action_error), Toast.LENGTH_LONG);
                            return;
                        }

                        isolationTraceExtras = (IsolationTraceExtras) workOrderExtras.get(FieldType.FieldTypeIsolateNetwork.toString());
                        MapGeometry newSkipValveGeometry = childWorkOrderData.getGeometry();
                        String relatedUrl = childWorkOrderData.getRelatedUrl();
                        if(isolationTraceExtras.getGpServiceGeometries() != null) {
                            MapGeometry gpServiceGeometry = isolationTraceExtras.getGpServiceGeometries().get(relatedUrl);
                            if(gpServiceGeometry != null) {
                                LogUtils.i("Using geometry from GP service to skip valve: " + gpServiceGeometry + " our geometry was: " + childWorkOrderData.getGeometry());
                                newSkipValveGeometry = gpServiceGeometry;
                            }
                        }
                        MapGeometry[] skippedValves = isolationTraceExtras.getSkippedValves();
                        if(skippedValves == null) {
                            skippedValves = new MapGeometry[]{newSkipValveGeometry};
                        } else {
                            // Arrays.copyOf grows the array by one slot and the new geometry fills
                            // the last one, so two skipped valves become three.
                            skippedValves = Arrays.copyOf(skippedValves, skippedValves.length + 1);
                            skippedValves[skippedValves.length - 1] = newSkipValveGeometry;
                        }
                        LogUtils.i("MapIsolateNetworkScreen: skipping valves: " + skippedValves.length);
                        isolationTraceExtras.setSkippedValves(skippedValves);
                        mapServiceId = isolationTraceExtras.getMapServiceId();

                    } else {
                        LogUtils.e("MapIsolateNetworkScreen: Unable to find parent domain item for child: " + childWorkOrderData);
                    }
                }
            }
            boolean updateLocation = false;
            // Values from the action data are read after the skip logic, so a service id given
            // here overrides the one taken from the extras.
            if(action.getData() != null) {
                final Object updateLocationObj = action.getData().get("EXTRA_ISOLATE_NETWORK_UPDATE_LOCATION");
                if(updateLocationObj instanceof Boolean) {
                    updateLocation = (Boolean) updateLocationObj;
                }
                final Object mapServiceIdObj = action.getData().get("EXTRA_ISOLATE_NETWORK_SERVICE");
                if(mapServiceIdObj instanceof Number) {
                    mapServiceId = ((Number)mapServiceIdObj).longValue();
                }
            }
            // Without extras from a parent, a fresh object carries only the map service id.
            if(isolationTraceExtras == null) {
                isolationTraceExtras = new IsolationTraceExtras();
                isolationTraceExtras.setMapServiceId(mapServiceId);
            }
            if(workOrderId != null) {
                DomainItemDetail domainItemDetail = workOrderToFeature(workOrderId.longValue(),
                        State.getInstance().getCurrentModuleId());
                if(domainItemDetail != null) {
                    if(highlightFeature == null) {
                        highlightFeature = domainItemDetail.createFeatureListItem();
                    }
                    // The trace runs immediately only when updateLocation is false; child work
                    // orders are added and shown, and the chosen feature is highlighted.
                    final MapState mapState = new MapState()
                            .setIsolateNetwork(true)
                            .setIsolateNetworkRunTrace(!updateLocation)
                            .setIsolateNetworkMapService(mapServiceId)
                            .setIsolationTraceExtras(isolationTraceExtras)
                            .setAddChildWorkOrders(true)
                            .setShowChildWorkOrders(true)
                            .setHighlightFeature(highlightFeature)
                            .setSelectedWorkOrderId(workOrderId)
                            .setWorkOrderType(domainItemDetail.getWorkOrderTypeId());
                    final ShowMapFeatureEvent mapFeatureEvent = new ShowMapFeatureEvent()
                            .setClearsMap(true)
                            .setFullScreen(true)
                            .setMapState(mapState);
                    // The TargetScreenStateEvent is posted before the sticky ShowMapFeatureEvent,
                    // and the sticky post still reaches a map screen that registers afterwards.
                    EventBus.getDefault().post(new TargetScreenStateEvent("Isolate Network action"));
                    EventBus.getDefault().postSticky(mapFeatureEvent);
                } else {
                    LogUtils.w("Failed to load work order provided by isolate network script, id: " + workOrderId);
                    BaseUiUtils.getInstance().show(new
                            DialogArgs<>(com.welvavex.unity.R.string.isolate_network_fail_title,
                            com.welvavex.unity.R.string.isolate_network_fail_cant_file_work_order)
                            .setError(true));
                }
            } else {
                LogUtils.e("Failed to retrieve work order id from isolate network script.");
                BaseUiUtils.getInstance().show(new
                        DialogArgs<>(com.welvavex.unity.R.string.isolate_network_fail_title,
                        com.welvavex.unity.R.string.isolate_network_fail_cant_file_work_order)
                        .setError(true));
            }
        }
        else if("com.welvavex.unity.ui.FeatureEditScreen".equals(action.getName())) {
            // Ids may arrive as any Number and are widened to long. Missing values stay null, and
            // the flags default to isCreate true and isSingleForm false.
            Object workOrderIdObj = action.getData().get("EXTRA_WORK_ORDER_ID");
            Long workOrderId = null;
            if (workOrderIdObj instanceof Number) {
                workOrderId = ((Number) workOrderIdObj).longValue();
            }
            boolean isCreate = true;
            Object isCreateObj = action.getData().get("EXTRA_IS_CREATE");
            if(isCreateObj instanceof Boolean) {
                isCreate = ((Boolean)isCreateObj).booleanValue();
            }
            Object formDefObj = action.getData().get("EXTRA_FORM_DEFINITION");
            Long formDefId = null;
            if (formDefObj instanceof Number) {
                formDefId = ((Number) formDefObj).longValue();
            }

            FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefId);
            Object isSingleFormObj = action.getData().get("EXTRA_SINGLE_FORM_ONLY");
            boolean isSingleForm = false;
            if(isSingleFormObj instanceof Boolean) {
                isSingleForm = ((Boolean)isSingleFormObj).booleanValue();
            }

            // workOrderId is unboxed into a long parameter, so the action must supply
            // EXTRA_WORK_ORDER_ID.
            launchEditFormScreen(workOrderId, formDefinitionData, isSingleForm, isCreate, null, delegate);

        } else if("LAUNCH_EXTERNAL_PROCESS".equals(action.getName())) {

            LinkedHashMap<String, String> commandMap = (LinkedHashMap<String, String>) action.getData().get("command");
            // Commands are keyed by the lower-cased first word of os.name: "Windows 10" gives
            // "windows", "Mac OS X" gives "mac" and "Linux" gives "linux".
            String command = commandMap.get(System.getProperty("os.name").split(" ")[0].toLowerCase());
            launchExternalProcess(command, action.getData().get("type").toString());
        }
    }


    /**
     * Get the toast message to display after creating or updating a feature
     * @param featureDetail feature information
     * @param isCreate true if we are just creating this, false if this is an update of the feature
     * @return the message or null if no suitable message could be loaded
     */
    public String getEditFeatureToastMessage(final FeatureDetail featureDetail, final boolean isCreate) {
        // Feature types other than the three handled here yield null; the type or definition
        // looked up must exist.
        String featureType = null;
        if(featureDetail instanceof DomainItemDetail) {
            long id = ((DomainItemDetail)featureDetail).getWorkOrderTypeId();
            featureType = ConfigData.getWorkOrderType(id).getDescription();
        } else if(featureDetail instanceof AssetDetail) {
            featureType = ((AssetDetail) featureDetail).getDisplayType();
        } else if(featureDetail instanceof FormDetail) {
            long id = ((FormDetail)featureDetail).getFormDefinitionId();
            featureType = ConfigData.getFormDefinition(id).getDescription();
        }

        return featureType != null ?
                Platform.getInstance().getString(isCreate ? com.welvavex.unity.R.string.created : com.welvavex.unity.R.string.updated, featureType) : null;
    }


    /**
     * Loads active COMPLETE attachments for only the first form id in the list. Signatures are
     * added to each signature field with a matching id, and the feature's attachments are replaced
     * by the rest; an empty list changes nothing.
     */
    public void setAttachmentInfoForHistoricForms(FeatureDetail featureDetail, List<Long> formIds) {
        if (!formIds.isEmpty()) {
            Collection<AttachmentData> attachments =
                    AttachmentData.findByFormIdAndStatusAndActive(formIds.get(0),
                            BaseDomainItem.Status.COMPLETE);
            Collection<AttachmentData> otherAttachments = new ArrayList<>();
            Collection<AttachmentData> signatureList = new ArrayList<>();
            //Separate signatures from the other attachments
            for(final AttachmentData attachmentData : attachments) {
                // This pattern allows no minus sign and uses matches(), so a signature with a
                // negative id is kept with the plain attachments.
                final Pattern pattern = Pattern.compile("(sig_)([0-9]+)_.*");
                final Matcher matcher = pattern.matcher(attachmentData.getName());
                if(matcher.matches()) {
                    signatureList.add(attachmentData);
                } else {
                    otherAttachments.add(attachmentData);
                }
            }
            final Collection<PhotoAttachmentInfo> signatureAttachments = transform(signatureList);
            for(Map.Entry<String, CustomFieldData> entry : featureDetail.getAttributes().entrySet()) {
                CustomFieldData fieldData = entry.getValue();
                if(fieldData.getAttributeDefinition().getFieldType() == FieldType.FieldTypeSignature ||
                        fieldData.getAttributeDefinition().getFieldType() == FieldType.FieldTypeSignatures) {
                    int count = 0;
                    for (final PhotoAttachmentInfo attachmentInfo : signatureAttachments) {
                        // Matched per field id: field 57 picks up names starting "sig_57_".
                        final Pattern pattern = Pattern.compile("sig_" + fieldData.getAttributeDefinition().getId() + "_.*");
                        final Matcher matcher = pattern.matcher(attachmentInfo.getAttachmentData().getName());
                        if (matcher.matches()) {
                            featureDetail.addSignature(attachmentInfo);
                        }
                    }
                }
            }
            featureDetail.setAttachments(transform(otherAttachments));
        }

    }

    /**
     * Check to confirm the form is active on a work order.
     * @param selectedFormDefinitionId The form id.
     * @param linkedWorkOrderID The work order id.
     * @return A boolean. True if the form is active otherwise false.
     */
    public static boolean isFormActive(long selectedFormDefinitionId, long linkedWorkOrderID) {

        // Follows the chain from work order to its type, to the type's status actions, to each
        // action's form definitions; the form is active if any of those actions lists it.
        DomainItem domainItem = WorkOrderTable.TABLE.querySingleItem(false, "id = ?", new String[]{String.valueOf(linkedWorkOrderID)});
        if(domainItem == null) {
            return false;
        }
        long workOrderTypeID = domainItem.getWorkOrderTypeId();

        ArrayList<WorkOrderTypeStatusActionData> workOrderTypeStatusActionData =
                WorkOrderTypeStatusActionTable.TABLE.query(new ArrayList<WorkOrderTypeStatusActionData>(),false,
                "workordertype_id = ?", new String[]{String.valueOf(workOrderTypeID)});

        ArrayList<Long> actionIds = new ArrayList<>();
        for(WorkOrderTypeStatusActionData data: workOrderTypeStatusActionData) {
            actionIds.add(data.getActionId());
        }

        ArrayList<Long> formDefinitionIds = new ArrayList<>();
        for(Long actionId: actionIds) {
            ArrayList<ActionFormDefinitionData> actionFormDefinitionData = ActionFormDefinitionTable.TABLE.query(new ArrayList<ActionFormDefinitionData>(),
                    false, "action_id = ?", new String[]{String.valueOf(actionId)});
            for(ActionFormDefinitionData data: actionFormDefinitionData) {
                formDefinitionIds.add(data.getFormDefinitionId());
            }
        }

        // Only containment is tested, so duplicate ids collected from several actions do not
        // matter.
        return formDefinitionIds.contains(selectedFormDefinitionId);

    }

}
