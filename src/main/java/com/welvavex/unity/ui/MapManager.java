/*
 * Turns selected map features into child domain items, keeps the work order, form and child work
 * order graphics in step with data changes, and replays a MapState onto the map. Static helpers
 * sort features into a multimap keyed by DomainItemTypeMapLayer under an old or a new
 * child-relationship model. Matched features are removed from the input list, so the features left
 * over count as invalid, and postFilterFeatures then raises a confirm event that onConfirm turns
 * into a submission. Instance methods listen on EventBus between onResume and onPause and react to
 * sticky update, show, locate and query-result events, reading and merging into the one shared
 * mapState. Heavy loads go through Platform.background and drawing returns through foreground or
 * runOnUiThread, while subclasses supply drawing, zooming, projection and identify through
 * abstract methods.
 */
package com.welvavex.unity.ui;

import android.util.Log;
import android.widget.Toast;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.util.Color;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.AssetsSelectedEvent;
import com.welvavex.unity.ChildWorkOrdersUpdatedEvent;
import com.welvavex.unity.GenericListDialog;
import com.welvavex.unity.GenericListDialogData;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.WorkOrdersUpdatedEvent;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.common.InspectionAllAttributes;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.cityworks.inspections.MultipleDraftInspectionsCreatedEvent;
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.BasemapListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureDetailItem;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.MapState;
import com.welvavex.unity.data.ReplicaListItem;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.ChildDomainItemListManager;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.unity.map.BaseMapQueryAsyncTask;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent;
import com.welvavex.unity.map.MapQueryTaskResult;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.model.work.IsolationTraceExtras;
import com.welvavex.unity.ui.ios.domainitems.CWQueryChangedEvent;
import com.welvavex.unity.ui.ios.domainitems.FilterDomainItemsEvent;
import com.welvavex.unity.ui.map.LocateMapFeatureEvent;
import com.welvavex.unity.ui.map.ShowMapAssetsAndFormsEvent;
import com.welvavex.unity.ui.map.ShowMapFeatureEvent;
import com.welvavex.unity.util.ListContentType;
import com.welvavex.unity.util.Pair;
import com.welvavex.unity.util.PickListItem;
import com.welvavex.util.IndexedLinkedHashMap;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.BaseGeodatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Common map logic. Platform specific parts are implemented by subclasses.
 */
public abstract class MapManager {
    public static final String DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM = "DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM";
    public static final String DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY = "DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY";

    /**
     * Maximum number of assets we can load in 1 operation.
     */
    public static final int MAX_ASSETS = 5000;
    /**
     * Colour of area of map which may be affected by edited feature.
     * <p>
     * Cyan at about 50% opacity.
     */
    public static final int AFFECTED_AREA_COLOUR = Color.argb(0x7d, 0, 0xff, 0xff);
    /**
     * Outline colour of area of map which may be affected by edited feature.
     * <p>
     * Darker cyan at about 50% opacity.
     */
    public static final int AFFECTED_AREA_COLOUR_OUTLINE = Color.argb(0x7d, 0, 0xc8, 0xc8);
    /**
     * Factor by which a geometry's envelope is inflated when checking visibility.
     */
    public static final double MAP_EXTENT_BUFFER_PAN = 1;
    /**
     * Map of feature ids to graphic ids for work orders.
     */
    public Map<Long, Integer> workorderGraphicIdMap;
    /**
     * Map of feature ids to graphic ids for child work orders.
     */
    public Map<Long, Integer> childWorkOrderGraphicIdMap;
    /**
     * Map of feature ids to graphic ids for extra graphics of child work orders.
     */
    public Map<Long, Integer> childWorkOrderExtraGraphicIdMap;
    /**
     * Dialog tag used both for the user-facing discard-invalid-features dialog and for the
     * DialogConfirmEvent that postFilterFeatures posts directly when nothing is invalid, so
     * onConfirm handles both paths the same way.
     */
    public static final String CONFIRM_DISCARD_INVALID_FEATURES = "CONFIRM_DISCARD_INVALID_FEATURES";
    /**
     * Child domain items of the selected work order, keyed by related URL. Each
     * loadChildWorkOrders call replaces it with a new multimap and clearMap sets it to null; that
     * change of identity is what lets a finished background load detect that it is stale.
     */
    protected Multimap<String, DomainItem> childWorkOrders;
    public ZoomToGeometry pendingZoomToGeometry;
    /**
     * Tracks EventBus registration so that onResume registers at most once between pauses; onPause
     * clears it after unregistering.
     */
    private boolean subscribed = false;
    /**
     * Work order list items for the current user filter, module and query, replaced as a whole by
     * loadLatestWorkOrders.
     */
    protected Collection<DomainItemListItem> domainItemListItems;
    /**
     * Forms attached to the work orders in domainItemListItems, reloaded together with them.
     */
    public Collection<FormListItem> formListItems;

    /**
     * Set at construction and again by each loadLatestWorkOrders. Update events not modified since
     * this time are ignored, so sticky events replayed on registration do not reload data that is
     * already current.
     */
    protected long lastWorkOrderRefreshNanos = System.nanoTime();
    /**
     * Null until the first refreshMapWOandForms, which replaces it with an empty set before the
     * work order and form graphics are redrawn.
     */
    public HashSet<Long> filteredWorkOrderIds = null;

    /**
     * One live MapState shared by all methods. loadMapState merges incoming states into it with
     * apply instead of replacing it, so references handed out by getMapState stay current.
     */
    protected final MapState mapState = new MapState();
    private long lastRefreshNanos = System.nanoTime();
    /**
     * Filter for child work orders, rebuilt in onResume from the work order type and attribute in
     * mapState; the previous value is kept when no related type is found.
     */
    protected FilterConfig filterChildConfig;
    /**
     * Time of the last handled filter event; it starts at zero, unlike the refresh timestamps,
     * which start at construction time.
     */
    private long lastFilterNanos;

    /**
     * Builds the basemap picker list in three blocks: online base layers from the module's config,
     * skipped for Cityworks WebGIS modules; downloaded artifacts sorted by display text; then the
     * remaining files on disk in name order. Example: files a.mmpk and b.tpk with one latest
     * artifact displayed as City for b.tpk give City/b.tpk, then a.mmpk/a.mmpk. The moduleId
     * argument selects the layers, while the WebGIS check reads the current module from State.
     */
    public static List<BasemapListItem> getBasemapListItems(long moduleId) {
        List<BasemapListItem> result = new ArrayList<>();
        if (!Module.isCityworksWebGISModule(State.getInstance().getCurrentModuleId())) {
            // Add online basemaps from config
            Collection<MapLayerSelection> allMapLayersForModule = ConfigData.getMapLayersByModuleId(moduleId);
            for (MapLayerSelection mapLayer : allMapLayersForModule) {
                if (MapLayer.MapLayerType.Base == mapLayer.getMapLayer().getMapLayerType()) {
                    // The label wraps the layer label in a resource string; the value is the map
                    // layer id as text, unlike disk entries, whose value is a file name.
                    String displayName = com.welvavex.common.Platform.getInstance().getString(R.string.pr_basemap_label_online, mapLayer.getMapLayer().getLabel());
                    String value = String.valueOf(mapLayer.getMapLayer().getId());
                    result.add(new BasemapListItem(displayName, value));
                }
            }
        }

        // Get list of available basemap files on disk
        String mapsDirPath = State.getInstance().getMapsDirPath();
        File[] mapFilesOnDisk = State.getInstance().listOfflineMapFiles(mapsDirPath);
        // A TreeSet keeps the file names sorted and unique, which gives the last block its
        // alphabetical order.
        TreeSet<String> mapFileNamesOnDisk = new TreeSet<>();
        for (File file : mapFilesOnDisk) {
            mapFileNamesOnDisk.add(file.getName());
        }

        // Add latest basemaps from artifact store
        Map<String, Artifact> latestArtifacts = new HashMap<>();
        Map<String, Artifact> latestBasemapArtifacts = State.getInstance().queryLatestBasemapArtifacts();
        for(Map.Entry<String, Artifact> entry : latestBasemapArtifacts.entrySet()) {
            String key = entry.getKey();
            Artifact value = entry.getValue();
            latestArtifacts.put(key, value);
        }
        // filterArtifactsForList removes each matched file name from mapFileNamesOnDisk, so the
        // loop below adds only files that are not artifacts and no file appears twice.
        List<Artifact> artifacts = filterArtifactsForList(latestArtifacts, mapFileNamesOnDisk);
        for (Artifact artifact : artifacts) {
            result.add( new BasemapListItem( artifact.getDisplayText(), artifact.getFileName()) );
        }

        // Add remaining basemap files on disk which are not artifacts
        for( String fileName : mapFileNamesOnDisk ) {
            result.add( new BasemapListItem( fileName, fileName ) );
        }

        return result;
    }

    // remove basemaps that aren't on the disk and sort in ascending order
    private static List<Artifact> filterArtifactsForList(Map<String, Artifact> latestArtifacts, Set<String> mapFileNamesOnDisk) {
        // Keeps only artifacts whose file is present on disk and, as a side effect, removes those
        // names from the caller's set; an artifact whose file is not on disk is left out of the
        // list entirely.
        List<Artifact> artifacts = new ArrayList<>();
        for( Artifact artifact : latestArtifacts.values() ) {
            String fileName = artifact.getFileName();
            if( !mapFileNamesOnDisk.contains(fileName) ) {
                continue;
            }
            // downloaded map or folder
            artifacts.add(artifact);
            mapFileNamesOnDisk.remove(fileName);
        }

        // String.compareTo orders by character code, so upper-case display texts sort before
        // lower-case ones, for example Zone before area.
        Collections.sort( artifacts, new Comparator<Artifact>()
        {
            @Override
            public int compare( Artifact artifact1, Artifact artifact2 )
            {
                // ascending order
                return artifact1.getDisplayText().compareTo( artifact2.getDisplayText() );
            }
        });

        return artifacts;
    }

    /**
     * Old-model matching. Each feature that has no feature info, or whose layer may hold child
     * items of the parent type, moves from features into domainItemTypeFeatures under a key built
     * from its map layer id (-1 without feature info) and the child type id. Returns false when
     * the parent type has no child type, leaving features untouched; otherwise it returns true
     * even if nothing matched.
     */
    public static boolean filterFeaturesByDomainItemTypeOldModel(List<FeatureListItem> features,
                                                                 Multimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures,
                                                                 long parentWorkOrderTypeId,
                                                                 Collection<AttributeDefinition> attributes,
                                                                 boolean showWarning) {
        LogUtils.d( "filterFeaturesByDomainItemTypeOldModel" );
        Long childWorkOrderTypeId = null;
        WorkOrderTypeData parentWorkOrderType = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
        // Cityworks work order types take their child type from WorkOrderConfigurations instead of
        // from the type's own child id; a null from either branch leads to the false return.
        if (parentWorkOrderType.isCityworksWorkorderDomainItemType()) {
            childWorkOrderTypeId = WorkOrderConfigurations.INSTANCE.getWorkorderChildDomainItemTypeId();
        } else if (parentWorkOrderType.getChildWorkOrderTypeId() != null) {
            childWorkOrderTypeId = parentWorkOrderType.getChildWorkOrderTypeId();
        }

        if (childWorkOrderTypeId != null) {
            // The allowed layers are the current module's layers filtered by
            // getMapLayerSelectionsWhichCanBeChildDomainItemsOldModel.
            Set<MapLayerSelection> mapLayerSelections = getMapLayerSelectionsWhichCanBeChildDomainItemsOldModel(parentWorkOrderType, ConfigData.getMapLayersByModuleId(State.getInstance().getCurrentModuleId()));
            Iterator<FeatureListItem> iterator = features.iterator();
            while (iterator.hasNext()) {
                FeatureListItem feature = iterator.next();
                if (feature.getFeatureInfo() == null || mapLayerSelections.contains(feature.getFeatureInfo().getMapLayerSelection())) {
                    long mapLayerId = -1;
                    if (feature.getFeatureInfo() != null) {
                        mapLayerId = feature.getFeatureInfo().getMapLayer().getId();
                    }
                    DomainItemTypeMapLayer domainItemTypeMapLayer = new DomainItemTypeMapLayer(mapLayerId, childWorkOrderTypeId);
                    // For Cityworks work orders the key also carries the parent type id as its
                    // domain item type and, when one is found, the associated-asset attribute id,
                    // so it differs from a key built from the layer and child type alone.
                    if (parentWorkOrderType.isCityworksWorkorderDomainItemType()) {
                        domainItemTypeMapLayer.setDomainItemTypeId(parentWorkOrderTypeId);
                        AttributeDefinition associatedAssetAttribute = WorkOrderConfigurations.findCityworksWorkOrderAssociatedAssetAttribute(attributes);
                        if (associatedAssetAttribute != null) {
                            domainItemTypeMapLayer.setAttributeDefinition(associatedAssetAttribute.getId());
                        }
                    }
                    domainItemTypeFeatures.put(domainItemTypeMapLayer, feature);
                    // Removing through the iterator leaves the caller's list holding only the
                    // features that no rule accepted.
                    iterator.remove();
                }
            }
        } else {
            // The dialog appears only when showWarning is set; hasInvalidLayers calls this method
            // with it off.
            if (showWarning) {
                BaseUiUtils.getInstance().show(new DialogArgs<>(R.string.no_child_work_order_type_title, R.string.no_child_work_order_type).setError(true));
            }
            return false;
        }
        return true;
    }

    /**
     * New-model matching for one attribute. A feature moves into domainItemTypeFeatures when a
     * DomainItemTypeMapLayer exists for its map layer, keyed by the first such mapping.
     * ReplicaListItems have no layer to look up, so they take the first mapping of the whole
     * attribute. Unmatched features stay in features.
     */
    public static void filterFeaturesByDomainItemTypeNewModel(List<FeatureListItem> features,
                                                              Multimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures,
                                                              long parentWorkOrderTypeId,
                                                              long attributeId) {
        LogUtils.d( "filterFeaturesByDomainItemTypeNewModel" );
        // Get all possible domain item type map layer mappings from parent domain item type to child domain item type and map layer
        Multimap<Long, DomainItemTypeMapLayer> mapLayerDomainItemTypes = DomainItemTypeMapLayer.findByTypeAttribute(parentWorkOrderTypeId, attributeId);
        Iterator<FeatureListItem> iterator = features.iterator();
        while (iterator.hasNext()) {
            FeatureListItem featureListItem = iterator.next();
            if (featureListItem instanceof ReplicaListItem) {
                long mapLayerId = -1;

                // Find child domain item type
                Multimap<Long, DomainItemTypeMapLayer> domainItemMapLayerValues = DomainItemTypeMapLayer.findByTypeAttribute(parentWorkOrderTypeId, attributeId);
                if (!domainItemMapLayerValues.isEmpty()) {
                    iterator.remove();
                    // choose first possible domain item type
                    DomainItemTypeMapLayer domainItemTypeMapLayer = domainItemMapLayerValues.values().iterator().next();
                    domainItemTypeFeatures.put(domainItemTypeMapLayer, featureListItem);
                }
            } else  {
                // Find child domain item type
                Collection<DomainItemTypeMapLayer> domainItemTypeMapLayers = mapLayerDomainItemTypes.get(featureListItem.getFeatureInfo().getMapLayer().getId());
                if (!domainItemTypeMapLayers.isEmpty()) {
                    iterator.remove();
                    // choose first possible domain item type
                    DomainItemTypeMapLayer domainItemTypeMapLayer = domainItemTypeMapLayers.iterator().next();
                    domainItemTypeFeatures.put(domainItemTypeMapLayer, featureListItem);
                }
            }
        }
    }

    /**
     * Picks the attributes to match against: all attributes of the parent type's form when none is
     * given, otherwise just that one. It then hands off to filterFeatures, which ends in a dialog
     * or a confirm event.
     */
    public static void addToDomainItem(Long parentWorkOrderTypeId, AttributeDefinition attribute, List<FeatureListItem> features) {
        final Collection<AttributeDefinition> attributes;
        if (attribute == null) {
            Long formDefinitionId = ConfigData.getWorkOrderType(parentWorkOrderTypeId).getFormDefinitionId();
            attributes = ConfigData.getAttributeDefinitionMap(formDefinitionId).values();
        } else {
            attributes = Collections.singleton(attribute);
        }
        filterFeatures(parentWorkOrderTypeId, features, attributes);
    }

    /**
     * Final filtering step. invalidFeatures is the list left after matching, so its items are the
     * rejected ones, and their layer descriptions, deduplicated in order, appear in the messages.
     * With no matches only an error dialog is shown. With both matches and rejects, a confirm
     * dialog tagged CONFIRM_DISCARD_INVALID_FEATURES carries the (type id, matches) pair. With no
     * rejects, the same pair is posted straight to onConfirm.
     */
    @SuppressWarnings("unused")
    public static void postFilterFeatures(LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures, List<FeatureListItem> invalidFeatures, long parentWorkOrderTypeId) {
        Set<String> invalidLayers = new LinkedHashSet<>();
        for (FeatureListItem invalidCheckedFeature : invalidFeatures) {
            invalidLayers.add(invalidCheckedFeature.getFeatureInfo().getDescription());
        }

        if (domainItemTypeFeatures.isEmpty()) {
            WorkOrderTypeData parentWorkOrderType = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
            LogUtils.w("No compatible assets with type: " + parentWorkOrderType + " selected");

            String title = Platform.getInstance().getString(R.string.er_only_invalid_assets_selected_title);
            String message = Platform.getInstance().getString(R.string.er_only_invalid_assets_selected, parentWorkOrderType.getDescription(),
                    StringUtils.toStringWithSeparator(invalidLayers, ", "));
            BaseUiUtils.getInstance().show(new DialogArgs<>( title, message ));
        } else {
            LogUtils.i("Selected DomainItemFeatures size - " + domainItemTypeFeatures.size() );

            // onConfirm and onNeutral cast this pair back from the event, so its generic shape
            // must stay in step with those casts.
            Pair<Long, LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem>> arg = new Pair<>(parentWorkOrderTypeId, domainItemTypeFeatures);
            if (!invalidLayers.isEmpty()) {
                WorkOrderTypeData parentWorkOrderType = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
                String alertMessage = Platform.getInstance().getString(R.string.invalid_assets_dialog_text, parentWorkOrderType.getDescription(),
                        StringUtils.toStringWithSeparator(invalidLayers, ", "), parentWorkOrderType.getDescription());
                BaseUiUtils.getInstance().show(new DialogArgs<>( Platform.getInstance().getString(R.string.invalid_assets_dialog_title), alertMessage)
                        .setShowOkButton(true)
                        .setOkButtonText(Platform.getInstance().getString(R.string.confirm_remove))
                        .setCancelable(true).setTag(CONFIRM_DISCARD_INVALID_FEATURES)
                        .setArg(arg));
            } else {
                EventBus.getDefault().post(new DialogConfirmEvent<>(CONFIRM_DISCARD_INVALID_FEATURES, arg, null));
            }
        }
    }

    /**
     * Entry point after the user picks a parent work order type for the selected features.
     */
    public static void workOrderTypeSelected(long parentWorkOrderTypeId, List<FeatureListItem> featureListItems) {
        LogUtils.i( "onWorkOrderTypeSelected" );
        WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
        // Verify that the classification matches the current context first
        if (!workOrderTypeData.getDomainItemClassificationId().equals(State.getInstance().getCurrentClassificationId())) {
            State.getInstance().setCurrentClassificationId(workOrderTypeData.getDomainItemClassificationId());
        }
        if (!BaseUiUtils.formCanBeCreatedOrEdited(workOrderTypeData.getDescription())) {
            return;
        }
        Map<String, AttributeDefinition> attributes = ConfigData.getAttributeDefinitionMap(workOrderTypeData.getFormDefinitionId());
        filterFeatures(parentWorkOrderTypeId, featureListItems, attributes.values());
    }

    /**
     * Chooses the matching model. Each domain-items attribute on the new model that has mappings
     * filters the features through filterFeaturesByDomainItemTypeNewModel. If no attribute
     * qualified, or this is the Cityworks associated-assets case where the loop is skipped, the
     * old model runs instead and may stop with its warning. All matches collect in one
     * LinkedListMultimap, which keeps the order in which entries were added.
     */
    public static void filterFeatures(long parentWorkOrderTypeId, List<FeatureListItem> featureListItems, Collection<AttributeDefinition> attributes) {
        LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures = LinkedListMultimap.create();
        boolean isChildDomainItemWithOldChildRelationship = true;

        boolean isCityworksWorkOrderAssetAttribute = WorkOrderConfigurations.isCityworksWorkOrderAssociatedAssets(attributes, parentWorkOrderTypeId);
        if( !isCityworksWorkOrderAssetAttribute ) {
            for (AttributeDefinition attributeDefinition : attributes) {
                if (attributeDefinition.getFieldType() == FieldType.FieldTypeDomainItems) {
                    Multimap<Long, DomainItemTypeMapLayer> domainItemTypeMapLayerMap = DomainItemTypeMapLayer.findByTypeAttribute(parentWorkOrderTypeId, attributeDefinition.getId());
                    if (!attributeDefinition.isOldChildRelationshipModel() && !domainItemTypeMapLayerMap.isEmpty()) {
                        isChildDomainItemWithOldChildRelationship = false;
                        // Several new-model attributes can each claim features; because matched
                        // features leave featureListItems, each feature goes to the first
                        // attribute that accepts it.
                        filterFeaturesByDomainItemTypeNewModel(featureListItems, domainItemTypeFeatures, parentWorkOrderTypeId, attributeDefinition.getId());
                    }
                }
            }
        }

        if (isChildDomainItemWithOldChildRelationship) {
            boolean isGoodToProceed = filterFeaturesByDomainItemTypeOldModel(featureListItems, domainItemTypeFeatures, parentWorkOrderTypeId, attributes, true);
            if(!isGoodToProceed) {
                return;
            }
        }
        // featureListItems now holds only the unmatched features and is passed on as the invalid
        // list.
        postFilterFeatures(domainItemTypeFeatures, featureListItems, parentWorkOrderTypeId);
    }

    /**
     * Runs the same matching as filterFeatures without dialogs and reports whether any feature was
     * left unmatched, so true means at least one feature cannot be attached to the parent type.
     * Unlike filterFeatures, any new-model domain-items attribute turns off the old model even
     * when it has no mappings, and there is no Cityworks associated-assets branch. Both
     * collections are changed in place, and empty input returns false.
     */
    public static boolean hasInvalidLayers(LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures, long parentWorkOrderTypeId, List<FeatureListItem> featureListItems, Collection<AttributeDefinition> attributes) {
        boolean isChildDomainItemWithOldChildRelationship = true;
        for (AttributeDefinition attributeDefinition : attributes) {
            if (attributeDefinition.getFieldType() == FieldType.FieldTypeDomainItems) {
                if (!attributeDefinition.isOldChildRelationshipModel()) {
                    isChildDomainItemWithOldChildRelationship = false;
                    filterFeaturesByDomainItemTypeNewModel(featureListItems, domainItemTypeFeatures, parentWorkOrderTypeId, attributeDefinition.getId());
                }
            }
        }

        if (isChildDomainItemWithOldChildRelationship) {
            filterFeaturesByDomainItemTypeOldModel(featureListItems, domainItemTypeFeatures, parentWorkOrderTypeId, attributes, false);
        }
        // Example: three features of which two match leave one item, which gives true.
        return featureListItems.size() > 0;
    }

    /**
     * Convenience form that discards the matches and returns only the verdict; matched features
     * are still removed from featureListItems.
     */
    public static boolean hasInvalidLayers(long parentWorkOrderTypeId, List<FeatureListItem> featureListItems, Collection<AttributeDefinition> attributes) {
        LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures = LinkedListMultimap.create();
        return hasInvalidLayers(domainItemTypeFeatures, parentWorkOrderTypeId, featureListItems, attributes);
    }

    /**
     * This method decides whether to create new work order type
     * based on whether particular SI feature can be assigned for
     * the given list of workOrderTypes.
     */
    public static boolean allowWorkOrderCreation(FeatureDetailItem feature, List<FeatureListItem> selectedFeatures) {
        boolean allowWorkOrderCreation = false;
        // Only network features qualify; any other detail type returns false before any
        // configuration is read.
        if (feature.getFeatureDetailType() != FeatureDetailItem.FeatureDetailType.NETWORK_FEATURE) {
            return false;
        }
        //Iterate through all parent workOrderTypes of the current module to see if SI feature falls
        //within any of those workOrderTypes.
        long currentModuleId = State.getInstance().getCurrentModuleId();
        // Tries each parent work order type of the current module in turn; the first type that
        // accepts every candidate feature ends the search with true.
        List<ModuleWorkOrderTypeData> workOrderTypes = ConfigData.moduleParentWorkOrderTypes.get(currentModuleId);
        for (ModuleWorkOrderTypeData moduleWorkOrderTypeData : workOrderTypes) {
            long workOrderTypeId = moduleWorkOrderTypeData.getWorkOrderTypeId();
            // A fresh list per type is needed because hasInvalidLayers removes matched features
            // from the list it is given.
            ArrayList<FeatureListItem> featureListItems = new ArrayList<>();
            if (selectedFeatures.size() != 0) {
                for (FeatureListItem item : selectedFeatures) {
                    if (item.isChecked()) {
                        featureListItems.add(item);
                    }
                }
            }
            // Checked selected features take precedence; only when none is checked does the
            // detail's own network feature become the single candidate.
            if (featureListItems.size() == 0 && feature.getNetworkFeature() != null) {
                FeatureListItem featureListItem = feature.getNetworkFeature().createFeatureListItem();
                featureListItems.add(featureListItem);
            } else {
                LogUtils.w("Feature.getNetworkFeature() returned null");
            }
            WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(moduleWorkOrderTypeData.getWorkOrderTypeId());
            boolean hasInvalidLayers = hasInvalidLayers(workOrderTypeId, featureListItems, ConfigData.getAttributeDefinitions(workOrderTypeData.getFormDefinitionId()));
            if (!hasInvalidLayers) {
                allowWorkOrderCreation = true;
                break;
            }
        }
        return allowWorkOrderCreation;
    }

    /**
     * Submit child work orders for the specified features.
     *
     * @return {@code true} if successful operation.
     */
    public static boolean _submitChildWorkOrders(final Multimap<DomainItemTypeMapLayer,FeatureListItem> features, boolean addToWorkOrder, boolean replaceTmpWorkOrders, Long selectedWorkOrderId, Long alternateWorkOrderId, IsolationTraceExtras isolationTraceExtras, MapGeometry defaultGeometry) {
        // Fixed parent id passed when addToWorkOrder is false. addChildWorkOrders deletes children
        // stored under the same literal before a new type is chosen, so the two values must stay
        // equal.
        Long parentWorkOrderId = -9223372036854775688L;
        // Long.MIN_VALUE is passed when there is no alternate; an alternate id replaces it only in
        // add mode.
        long tmpAlternateWorkOrderId = Long.MIN_VALUE;

        if(addToWorkOrder) {
            parentWorkOrderId = selectedWorkOrderId;
            if(alternateWorkOrderId != null) {
                tmpAlternateWorkOrderId = alternateWorkOrderId;
            }
        }

        // The limit is checked against the number of key–value entries and is inclusive. For
        // example, 5,000 entries are submitted, while 5,001 show the too-many-assets dialog with
        // both numbers.
        if (features.size() <= MAX_ASSETS) {
            // Extras are created only when isolation trace details exist, keyed by the
            // isolate-network field type name; otherwise null is passed.
            Map<String, Object> workOrderExtras = null;
            if (isolationTraceExtras != null) {
                workOrderExtras = new HashMap<>();
                workOrderExtras.put( FieldType.FieldTypeIsolateNetwork.toString(), isolationTraceExtras  ) ;
            }

            ChildDomainItemListManager.SubmitChildDomainItemsResult result = ChildDomainItemListManager.submitChildWorkOrders(parentWorkOrderId, workOrderExtras, features, replaceTmpWorkOrders, defaultGeometry, tmpAlternateWorkOrderId);

            // Any result other than OK counts as failure, and this path gives the user no further
            // feedback.
            return result == ChildDomainItemListManager.SubmitChildDomainItemsResult.OK;
        } else {
            LogUtils.w( "Too many assets selected: "+ features.size() );
            final String title = Platform.getInstance().getString(R.string.er_too_many_assets_selected_title);
            final String message = Platform.getInstance().getString(R.string.er_too_many_assets_selected, MAX_ASSETS, features.size());
            BaseUiUtils.getInstance().show( new DialogArgs<>( title, message ) );
        }

        return false;
    }

    /**
     * Called when the map is created.
     *
     * @param sender Event source.
     * @param firstLoad {@code true} on first load.
     */
    @SuppressWarnings("unused")
    public void onCreate( @SuppressWarnings("UnusedParameters") Object sender, @SuppressWarnings("UnusedParameters") boolean firstLoad ) {

    }

    /**
     * Unregisters without checking the flag and then resets it, so the next onResume registers
     * again; no events, sticky ones included, arrive while the manager is paused.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
        subscribed = false;
    }

    /**
     * Registering delivers the current sticky events, so a pending show, locate or query-result
     * event is handled as part of resuming. The method then rebuilds filterChildConfig from the
     * work order type and attribute in mapState; when either is null, the previous config stays.
     */
    public void onResume(Object sender) {
        if(!subscribed) {
            EventBus.getDefault().register(this);
            subscribed = true;
        }

        // create filter config for child work orders
        if ( mapState.getAttributeDefinition() != null && mapState.getWorkOrderType() != null ) {
            final WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(mapState.getWorkOrderType());
            WorkOrderTypeData relatedWorkOrderType = null;
            // Old model: the related type is the parent's configured child type. New model: the
            // first DomainItemTypeMapLayer for the type and attribute supplies the compatible
            // type, and with no mapping nothing is rebuilt.
            if(mapState.getAttributeDefinition().isOldChildRelationshipModel()) {
                if (workOrderType.getChildWorkOrderTypeId() != null) {
                    relatedWorkOrderType = ConfigData.getWorkOrderType(workOrderType.getChildWorkOrderTypeId());
                }
            } else {
                Multimap<Long, DomainItemTypeMapLayer> domainItemTypeMapLayers = DomainItemTypeMapLayer.findByTypeAttribute(mapState.getWorkOrderType(), mapState.getAttributeDefinition().getId());
                if(!domainItemTypeMapLayers.isEmpty()) {
                    DomainItemTypeMapLayer domainItemTypeMapLayer = domainItemTypeMapLayers.values().iterator().next();
                    relatedWorkOrderType = ConfigData.getWorkOrderType(domainItemTypeMapLayer.getCompatibleDomainItemTypeId());
                }
            }
            if (relatedWorkOrderType != null) {
                // Looked up by the related form definition, the parent type and the attribute id.
                filterChildConfig = FilterConfigCache.getChildFilterConfig(relatedWorkOrderType.getFormDefinitionId(), mapState.getWorkOrderType(), mapState.getAttributeDefinition().getId());
            }
        }

    }

    /**
     * Because delivery is sticky, an update posted while the manager was paused is seen on resume;
     * the timestamp check skips it if a reload has already happened since the event was last
     * modified.
     */
    @Subscribe(sticky = true)
    public void onWorkOrdersUpdatedEvent(WorkOrdersUpdatedEvent event) {
        if(event.isModifiedSince(lastWorkOrderRefreshNanos)) {
            // work orders list has changed, reload in a background thread
            Platform.getInstance().background(() -> {
                try {
                    // Nothing is reloaded before the map layers exist, because the graphics would
                    // have nowhere to go.
                    if(isMapLayersLoaded()) {
                        // Work orders load before child work orders; loadLatestWorkOrders also
                        // advances lastWorkOrderRefreshNanos.
                        loadLatestWorkOrders();
                        loadChildWorkOrders(null);
                    }
                } catch( Exception e ) {
                    LogUtils.e( "Unable to load latest workorder layers after sync update", e );
                }
            });
        }
    }

    /**
     * Uses the same work order timestamp as onWorkOrdersUpdatedEvent, which only
     * loadLatestWorkOrders advances, so a child update older than the last full reload is skipped.
     * Unlike the work order handler, this one does not check whether the map layers are loaded.
     */
    @Subscribe(sticky = true)
    public void onChildWorkOrdersUpdatedEvent(ChildWorkOrdersUpdatedEvent event) {
        if(event.isModifiedSince(lastWorkOrderRefreshNanos)) {
            // child work orders have changed, reload in a background thread
            Platform.getInstance().background(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadChildWorkOrders(null);
                    } catch( Exception e ) {
                        LogUtils.e( "Unable to load latest child workorder layers", e );
                    }
                }
            });
        }
    }

    /**
     * Load map view with the specified form(s)/assets(s).
     *
     * @param event Details of map content restrictions.
     */
    @Subscribe(priority = 5, sticky=true)
    @SuppressWarnings("unused")
    public void onShowAssetsAndForms(@SuppressWarnings({ "unused", "LocalVariableNamingConvention" }) ShowMapAssetsAndFormsEvent event) {
        LogUtils.i( "MapManager.onShowAssetsAndForms: "+ event );
        // Removing the sticky event means it is handled once and not replayed on the next
        // registration; priority 5 puts this handler ahead of default-priority subscribers for the
        // same event.
        EventBus.getDefault().removeStickyEvent(event);

        // Starting from a cleared state keeps flags from the previous use, such as add-child mode,
        // out of this one.
        mapState.clear();

        mapState.setHighlightForms(event.getForms());
        mapState.setDomainItemContext(true);
        if( event.getFeatureDetail() != null ) {
            if( event.getFeatureDetail() instanceof AssetDetail ) {
                // Asset details also show their child work orders, which sends loadMapState
                // through loadChildWorkOrders.
                mapState.setShowChildWorkOrders(true);
            }
            mapState.setHighlightFeature(event.getFeatureDetail().createFeatureListItem());
        }

        // mapState is both the source and the target here, so apply runs on itself; the flags
        // request loading, zooming and clearing the map.
        loadMapState(mapState, true, true, true);
    }

    @Subscribe(priority = 5, sticky=true)
    public void onShowMapFeatureEvent(@SuppressWarnings({ "unused", "LocalVariableNamingConvention" }) ShowMapFeatureEvent s) {
        LogUtils.i( "MapManager.onShowMapFeatureEvent: "+ s );
        EventBus.getDefault().removeStickyEvent(s);
        // The event's state is merged into mapState, and the event decides whether the map is
        // cleared first.
        loadMapState(s.getMapState(), true, true, s.isClearsMap());
    }

    /**
     * Load the map state of the event to locate its feature on the map.
     */
    @Subscribe(priority = 5, sticky = true)
    @SuppressWarnings("unused")
    public void onLocateMapFeatureEvent(LocateMapFeatureEvent e) {
        LogUtils.i( "MapManager.onLocateMapFeatureEvent: "+e  );
        EventBus.getDefault().removeStickyEvent(e);
        loadMapState(e.getMapState(), true, true, e.isClearsMap());
    }

    @Subscribe
    public void onConfirm(DialogConfirmEvent r) {
        // Handles both the discard-invalid-features confirmation and the Cityworks create-type
        // confirmation; cancelling delivery stops other subscribers from acting on the same
        // confirmation.
        if(CONFIRM_DISCARD_INVALID_FEATURES.equals(r.getTag()) || "DIALOG_TAG_CITYWORKS_CREATE_WO_TYPE".equals(r.getTag())) {
            EventBus.getDefault().cancelEventDelivery(r);

            // Unchecked cast of the (work order type id, matches) pair built in
            // postFilterFeatures.
            final Pair<Long,LinkedListMultimap<DomainItemTypeMapLayer,FeatureListItem>> domainItemTypeFeaturesPair = (Pair<Long, LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem>>) r.getArg();
            final Long workOrderTypeId = domainItemTypeFeaturesPair.a;
            final LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures = domainItemTypeFeaturesPair.b;

            // In adding flows or a domain item context, the matches go straight to submission
            // without asking how to create the items.
            boolean isAddAssetFlow = mapState.isAddChildWorkOrders() || mapState.isAddAssets() || mapState.isDomainItemContext();
            // size() counts feature entries, not keys, so two features under one mapping already
            // count as more than one.
            boolean isShowPromptToSelectType = domainItemTypeFeatures.size() > 1 && CityworksConfig.getWorkOrderTypeSource(workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER;
            // The choice prompt only follows the discard-invalid tag; the Cityworks create-type
            // tag always takes the background path.
            if( !isAddAssetFlow && isShowPromptToSelectType && CONFIRM_DISCARD_INVALID_FEATURES.equals(r.getTag()) ){
               GenericListDialog listDialog = GenericListDialog.getInstance();
                // If no list dialog instance exists, nothing happens for this confirmation.
                if( listDialog != null ) {
                    Function1<PickListItem<Object>, Unit> onPositiveButtonClicked = item -> {
                        PickListItem selected = (PickListItem) item;
                        // EACH goes to postFilterCreateMultipleDomainItems and ALL goes to
                        // postFilterChildDomainItemTypes, and any other value does nothing. Both
                        // calls run inside the dialog callback rather than through
                        // Platform.background.
                        if( selected.getValue().equals("EACH") ) {
                            postFilterCreateMultipleDomainItems(workOrderTypeId, domainItemTypeFeatures);
                        } else if(selected.getValue().equals("ALL")) {
                            postFilterChildDomainItemTypes(workOrderTypeId, domainItemTypeFeatures);
                        }
                        return Unit.INSTANCE;
                    };

                    GenericListDialogData listDialogData = new GenericListDialogData( ListContentType.RADIO_GROUP,
                            listDialog.getDomainItemCreateTypeItems(),
                            Platform.getInstance().getString( R.string.create_wo_prompt_type_confirmation),
                            Platform.getInstance().getString( R.string.menu_add_work_order_normal),
                            Platform.getInstance().getString( R.string.cityworks_cancel_button_title),
                            "" );
                    // The negative button does nothing.
                    listDialog.show(listDialogData, onPositiveButtonClicked, item -> Unit.INSTANCE);
                }
            } else {
                // On a background thread as may be time consuming or require UI action
                Platform.getInstance().background(() -> postFilterChildDomainItemTypes(workOrderTypeId, domainItemTypeFeatures));
            }
        }
    }

    @Subscribe
    public void onNeutral(DialogNeutralEvent r) {
        // The neutral button of the Cityworks create-type dialog sends the same (type id, matches)
        // pair to postFilterCreateMultipleDomainItems on a background thread.
        if( "DIALOG_TAG_CITYWORKS_CREATE_WO_TYPE".equals(r.getTag()) ) {

            EventBus.getDefault().cancelEventDelivery(r);

            final Pair<Long,LinkedListMultimap<DomainItemTypeMapLayer,FeatureListItem>> t = (Pair<Long, LinkedListMultimap<DomainItemTypeMapLayer, FeatureListItem>>) r.getArg();

            // on a background thread as may be time consuming or require UI action
            Platform.getInstance().background(() -> postFilterCreateMultipleDomainItems(t.a, t.b));
        }
    }

    /**
     * Returns the live shared state, not a copy; changes made by callers affect the next
     * loadMapState.
     */
    public MapState getMapState() {
        return mapState;
    }

    /**
     * Copy of the state with the visible area reported by the subclass set on it, unlike
     * getMapState, which returns the live instance.
     */
    public MapState copyMapState() {
        return mapState.copy().setVisibleArea(getVisibleArea());
    }

    /**
     * Same live instance as getMapState.
     */
    public MapState getMapStateWithoutCopy() {
        return mapState;
    }

    /**
     * Replays the current state with loading and map clearing but without zooming;
     * loadLatestWorkOrders uses it after a reload.
     */
    public void loadMapState() {
        loadMapState(mapState, true, false, true);
    }

    /**
     * Subclass draws the asset summaries taken from the map state's highlight assets.
     */
    public abstract void loadFormAssets(Map<String, AssetSummary> assetSummaries);

    /**
     * Checked before any drawing or reload; while it is false, loadMapState stores the state but
     * draws nothing.
     */
    public abstract boolean isMapLayersLoaded();

    /**
     * Merges newMapState into the shared state and, when load is true and the layers are ready,
     * redraws from it. The order matters: the selection and the map are cleared before apply, so
     * clearMap drops childWorkOrders and a child load still running discards its results. The
     * highlight, asset, form, isolation and address steps then all read the merged state.
     */
    public void loadMapState(MapState newMapState, boolean load, final boolean setExtent, final boolean clearMap) {
        LogUtils.i("MapManager.loadMapState: " + mapState + " loadNow: " + load);

        // Clear selected feature, if any.
        clearSelectedGraphic();

        if (clearMap) {
            clearMap();
        }

        mapState.apply(newMapState);

        // Check if map layers have been loaded
        if(!isMapLayersLoaded()) {
            // The state is already merged, so a later loadMapState() call can draw it once the
            // layers exist.
            return;
        }

        if (load) {
            FeatureListItem highlightFeature;

            highlightFeature = mapState.getHighlightFeature();

            // A locate feature takes precedence over the highlight feature.
            if (mapState.getLocateFeature() != null) {
                highlightFeature = mapState.getLocateFeature();
            }

            // If dealing with a work order, show any child assets if present
            if ( mapState.isShowChildWorkOrders() && mapState.getSelectedWorkOrderId() != null ) {
                // With child work orders to show, highlighting waits for the asynchronous child
                // load, because the zoom depends on the extent of the child graphics.
                loadChildWorkOrders(new LoadItemsCallback() {
                    @Override
                    public void callback(MapGeometry extent) {
                        LogUtils.d("MapManager.LoadItemsCallback.callback: "+ extent);
                        // Read again because the callback runs after the background load, when the
                        // state may have changed.
                        FeatureListItem highlightFeature = mapState.getHighlightFeature();
                        if (mapState.getLocateFeature() != null) {
                            highlightFeature = mapState.getLocateFeature();
                        }
                        if ( highlightFeature != null ) {
                            LogUtils.d("MapManager.LoadItemsCallback.callback: "+ setExtent + " highLightFeature " + highlightFeature);
                            // When the highlighted asset's id equals the selected work order id,
                            // the map zooms to the child graphics instead of highlighting the
                            // item, and only when no forms are highlighted.
                            if (highlightFeature instanceof AssetListItem && highlightFeature.getId() == getSelectedWorkOrderId()) {
                                LogUtils.d("MapManager.LoadItemsCallback.callback: branch b1" );
                                if ( mapState.getHighlightForms() == null ) {
                                    if ( setExtent && extent != null ) {
                                        LogUtils.d("MapManager.LoadItemsCallback.callback: branch b2" );
                                        // Zoom to the child work order graphics
                                        zoomToGeometry(extent, false, true, true);
                                    }
                                }
                            } else {
                                LogUtils.d("MapManager.LoadItemsCallback.callback: branch a" );
                                highlightOnMap(highlightFeature, setExtent && extent == null); // If no child WOs then highlight selected item
                                // When there are children, the highlight does not zoom; the map
                                // zooms to the child extent instead, without centring.
                                if ( setExtent && extent != null ) {
                                    zoomToGeometry(extent, false, true, false);
                                }
                            }
                        }
                    }
                });
            } else if ( highlightFeature != null ) {
                // No child load is needed, so the feature is highlighted at once.
                highlightOnMap( highlightFeature, setExtent );
            }

            if ( mapState.getHighlightAssets() != null ) {
                loadFormAssets( mapState.getHighlightAssets() );
            }

            if ( mapState.getHighlightForms() != null ) {
                // A single highlighted form is also highlighted as a feature before the form
                // graphics are drawn; highlightForms still receives the full list.
                if (mapState.getHighlightForms().size() == 1) {
                    // If highlighting single form then also highlight it as a feature.
                    MapManager.this.highlightOnMap(mapState.getHighlightForms().get(0), setExtent);
                }

                highlightForms(mapState.getHighlightForms(), setExtent);
            }
            if ( mapState.isIsolateNetwork() ) {
                // Called on every load with the isolate flag set, but the trace itself runs only
                // once per request.
                handleIsolateNetwork();
            }

            if ( mapState.getDisplayLocation() != null ) {
                highlightAddressLocation( mapState.getDisplayLocation() );
            }
        }

    }

    /**
     * Subclass draws the map state's display location.
     */
    public abstract void highlightAddressLocation(MapGeometry location);

    /**
     * Add the specified items to the map.
     *
     * @param graphicMap Map of added graphics.
     * @param items List of assets, forms, work orders, or domain item list items.
     * @param setExtent If {@code true} then zoom the map view to the extent of the added items.
     * @param isWorkorderForms <code>true</code> if these are form graphics attached to a workorder.
     */
    public void loadItems(
            Map<String, Integer> graphicMap,
            final Collection<? extends ILocateable> items,
            final boolean setExtent,
            final boolean isWorkorderForms,
            final FeatureListItem highLightFeature ) {

        // A null collection does nothing. Each item is projected to the map's spatial reference,
        // and an item that cannot be projected is logged and skipped. With one item, the extent is
        // that item's projected geometry and no graphic is added. With several, each projected
        // item is added to the graphics layer and the extent becomes the union of their envelopes.
        if( items != null ) {
            // We will need this repeatedly so get the spatial reference of the map first
            final SpatialReference spatialReference = getMapSpatialReference();

            // Pre-create these variables so we can reuse in the loop below, rather than re-creating each iteration
            Envelope env = new Envelope();
            Envelope tmp = new Envelope();

            MapGeometry extent = null;

            LogUtils.d( "  Iterating over graphics..." );

            for( ILocateable item : items ) {
                MapGeometry mapGeometry = item.getLocation();

                MapGeometry projectedGeometry = BaseMapUtils.getInstance().project(mapGeometry, spatialReference);
                if(projectedGeometry == null) {
                    LogUtils.e("Cannot project " + mapGeometry + " to spatial reference " + spatialReference.toString());
                    continue;
                }
                extent = projectedGeometry;
                // Only merge envelopes and add graphics if we have multiple items.
                if (items.size() > 1) {
                    // tmp is overwritten on each pass and merged into env, which grows into the
                    // envelope of every item processed so far; reusing both avoids an allocation
                    // per item.
                    projectedGeometry.getGeometry().queryEnvelope(tmp);
                    env.merge(tmp);

                    addToGraphicsLayer(projectedGeometry, isWorkorderForms, graphicMap, item);

                }
            }

            // Tests the collection size, not the number of items projected, so skipped items still
            // count toward choosing this branch.
            if (items.size() > 1) {
                MapGeometry g = MapGeometry.create(env, spatialReference);
                extent = g;
                LogUtils.d( "  Iterating over graphics complete." );
            }

            if ( setExtent ) {
                // Zooms with animation but without centring.
                zoomToGeometry(extent, false, true, false);
            }
        }
    }

    /**
     * Subclass draws one projected item and records its graphic id in graphicMap.
     */
    public abstract void addToGraphicsLayer(MapGeometry projectedGeometry, boolean isWorkorderForms,
                                            Map<String, Integer> graphicMap, ILocateable item);

    /**
     * Performs the isolate network operation. If the user has not requested the trace
     * yet this method displays a toast asking to select a point.
     * <p> The isolation point of the trace extras is used if present, otherwise the
     * geometry of the selected work order.
     */
    private void handleIsolateNetwork() {
        // Has an isolate network trace been requested? If not, show a
        // toast to prompt the user to set a location for the operation.
        if ( !mapState.isIsolateNetworkRunTrace() ) {
            Platform.getInstance().showToast(R.string.please_select_point_for_isolation_trace, Toast.LENGTH_LONG);
            return;
        }

        // A work order is required because its geometry is the fallback isolation point.
        if ( mapState.getSelectedWorkOrderId() == null ) {
            LogUtils.w("Isolate Network requested but no work order provided: " + mapState.getSelectedWorkOrderId());
            return;
        }

        DomainItem workOrderData = WorkData.queryWorkOrder(mapState.getSelectedWorkOrderId());
        if ( workOrderData == null ) {
            LogUtils.w("Isolate Network requested but unable to find work order: " + mapState.getSelectedWorkOrderId());
            return;
        }

        // Clear the isolate network trace flag so we don't pass through here again (e.g. when map state is reloaded).
        mapState.setIsolateNetworkRunTrace(false);

        if ( mapState.getIsolationTraceExtras() != null && mapState.getIsolationTraceExtras().getIsolationPoint() != null ) {
            isolateNetwork(mapState.getIsolationTraceExtras().getIsolationPoint());
        } else {
            // Fall back to the work order's geometry
            isolateNetwork(workOrderData.getGeometry());
       }

    }

    /**
     * The base version only shows a toast; handleIsolateNetwork passes the isolation point or the
     * work order geometry as the argument.
     */
    @SuppressWarnings("unused")
    public void isolateNetwork(MapGeometry warranty) {
        Platform.getInstance().showToast("Isolate Network!!", Toast.LENGTH_LONG);
    }

    /**
     * The base version only logs a warning.
     */
    public void hideSearchResults() {
        LogUtils.w("Common MapManager.hideSearchResults() not implemented");
    }

    /**
     * Queries work orders for the current module and query, then their forms, on the calling
     * thread, and hands the redraw to the foreground. A non-supervisor gets only their own id in
     * the user filter; a supervisor, or a user missing from ConfigData.users, passes an empty
     * list. The classification id is passed only for Cityworks classifications, otherwise null.
     */
    public void loadLatestWorkOrders() {
        List<Long> defaultUserIds = new ArrayList<>();
        UserData userData = ConfigData.users.get(State.getInstance().getCurrentUserId());
        if (userData != null && !userData.isSupervisor()) {
            defaultUserIds.add(userData.getId());
        } else {
            defaultUserIds = new ArrayList<>();
        }
        if (DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksClassification()) {
            domainItemListItems = DomainItem.getWorkOrders(defaultUserIds, State.getInstance().getCurrentModuleId(), State.getInstance().getCurrentClassificationId(), DomainItemListManager.getSelectedQueryId());
        } else {
            domainItemListItems = DomainItem.getWorkOrders(defaultUserIds, State.getInstance().getCurrentModuleId(), null, DomainItemListManager.getSelectedQueryId());
        }
        int priorityCount = 0, normalCount = 0, priorityColour = 0;
        List<Long> workOrderIds = new ArrayList<>();
        for (DomainItemListItem domainItemListItem : domainItemListItems) {
            workOrderIds.add(domainItemListItem.getId());
            if ( ConfigData.isFieldRelevant(domainItemListItem.getWorkOrderStatusId() )) {
                DomainValue priority = domainItemListItem.getWorkOrderPriority();
                if (priority != null && priority.getCategoryValue() != null && priority.getCategoryValue().isHighlight()) {
                    priorityCount++;
                    Integer colour = DomainItemListManager.getPriorityTextAndColor(priority).b;
                    if (colour != null) {
                        priorityColour = colour;
                    }
                } else {
                    normalCount++;
                }
            }
        }
        // Forms are limited to the work orders just loaded.
        formListItems = State.getInstance().getForms(workOrderIds, State.getInstance().getCurrentModuleId(), true);
        // Recorded before the redraw, so update events handled from now on are compared against
        // the new time.
        lastWorkOrderRefreshNanos = System.nanoTime();
        // Redraws the work order and form graphics, then replays the map state so that highlights
        // and child work orders are restored on top.
        Platform.getInstance().foreground( true, () -> {
            refreshMapWOandForms(  );
            loadMapState();
        } );
    }

    @Subscribe(sticky = true)
    public void onFilterWorkOrdersEvent(FilterDomainItemsEvent filterDomainItemsEvent ){
        // work orders filter has changed
        if (filterDomainItemsEvent.isModifiedSince(lastFilterNanos)) {
            // Only redraws from data already loaded; unlike the update handlers, nothing is
            // queried again.
            lastFilterNanos = System.nanoTime();
            if(isMapLayersLoaded()) {
                // The redraw runs on the UI thread.
                Platform.getInstance().runOnUiThread(true, this::refreshMapWOandForms);
            }
        }
    }

    /**
     * Resets the filtered id set, then draws work orders before forms; subclasses implement both
     * draws.
     */
    protected void refreshMapWOandForms(){
        filteredWorkOrderIds = new HashSet<>();
        addWorkOrderGraphics();
        addFormGraphics();
    }

    /**
     * Load child work orders for the "selected" work order.
     * <p>
     * Loads the assets in a background thread.
     *
     * @see #getSelectedWorkOrderId()
     */
    private void loadChildWorkOrders(final LoadItemsCallback callback) {
        LogUtils.d( "loadChildWorkOrdersAndAddListeners begin..." );

        final List<Long> workOrderIds = new ArrayList<>();

        // Map of child domain item relative URLs to DomainItems
        childWorkOrders = LinkedHashMultimap.create();

        // The background task fills this local reference and later compares it with the field to
        // tell whether its results are still wanted.
        final Multimap<String, DomainItem> childWorkOrderMap = this.childWorkOrders;

        final boolean isCityworksInspection;

        // With no selected work order, the child graphics are removed and the callback runs at
        // once on the calling thread with a null extent.
        if ( getSelectedWorkOrderId() == null ) {
            addChildWorkOrderGraphics( null, null ); // This removes all child work order graphics
            if( callback != null ) {
                callback.callback(null);
            }
        } else {

            final long workOrderId = getSelectedWorkOrderId();
            long alternateWorkOrderId;
            workOrderIds.add(workOrderId);

            // The alternate work order's children are collected into the same map.
            if (mapState.getSelectedAlternateWorkOrderId() != null) {
                alternateWorkOrderId = mapState.getSelectedAlternateWorkOrderId();
                workOrderIds.add(alternateWorkOrderId);
            }

            DomainItem workOrder = WorkData.queryWorkOrder(workOrderId);

            Long attributeDefinitionId = null;
            // Only the new model filters children by attribute; with the old model or no
            // attribute, null is passed.
            if (getMapState().getAttributeDefinition() != null && !getMapState().getAttributeDefinition().isOldChildRelationshipModel()) {
                attributeDefinitionId = getMapState().getAttributeDefinition().getId();
            }

            // Collect the children of the selected and the alternate work order
            for (Long tmpWorkOrderId : workOrderIds) {
                // findChildren adds children to the map and returns a parent only when the id has
                // no children but does have parents; that parent then becomes the work order whose
                // graphics are drawn. Example: selected id 7 is itself a child of 3, so 7 is added
                // to the map and work order 3 is used.
                DomainItem parent = findChildren(childWorkOrderMap, tmpWorkOrderId, attributeDefinitionId);

                // A null parent does not replace an existing work order, but a non-null parent
                // from either id does, and the alternate id's result wins.
                if (workOrder != null && parent == null) {
                    // keep the current work order
                } else {
                    workOrder = parent;
                }
            }
            LogUtils.d( "Loading assets for child work orders: "+ childWorkOrderMap.size() );

            // Decided on the calling thread from the resolved work order; a null work order counts
            // as not an inspection.
            isCityworksInspection = workOrder != null && CityworksConfig.getWorkOrderTypeSource(workOrder.getWorkOrderTypeId()) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION;

            // Geometry types passed to loadFeatures together with the child items.
            final Set<Geometry.Type> filterGeometryTypes = new HashSet<>();
            filterGeometryTypes.add( Geometry.Type.Envelope );
            filterGeometryTypes.add( Geometry.Type.Polygon );
            filterGeometryTypes.add( Geometry.Type.Polyline );
            filterGeometryTypes.add( Geometry.Type.Line );

            final DomainItem finalWorkOrder = workOrder;
            final boolean finalIsCityworksInspection = isCityworksInspection;

            Platform.getInstance().background(new Runnable() {
                @Override
                public void run() {
                    // Off the UI thread, loads the features for the collected child items in the
                    // map's spatial reference for the current module.
                    final Map<String, FeatureListItem> assets = BaseGeodatabaseUtils.getInstance().loadFeatures( childWorkOrderMap.values(), getMapSpatialReference(), filterGeometryTypes, State.getInstance().getCurrentModuleId(), true);

                    LogUtils.d("Loading assets for child work orders complete, found assets: " + assets.size());

                    // Fall back to online features for Cityworks inspections
                    if (finalIsCityworksInspection && assets.isEmpty()) {
                        // Runs only when no local feature was found at all; each child is then
                        // looked up online and stored under its related item id.
                        for (DomainItem childDomainItem : childWorkOrderMap.values()) {
                            FeatureListItem onlineAsset = BaseMapUtils.getInstance().getOnlineFeature(childDomainItem, State.getInstance().getCurrentModuleId());
                            if (onlineAsset != null) {
                                assets.put(childDomainItem.getRelatedItemId1(), onlineAsset);
                            }
                        }
                    }

                    Platform.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only add graphics if the map has not been reloaded in the meantime.
                            if (childWorkOrderMap == childWorkOrders) {
                                // The extent returned by the subclass is what the loadMapState
                                // callback zooms to.
                                MapGeometry extent = addChildWorkOrderGraphics(finalWorkOrder, assets);

                                if (callback != null) {
                                    callback.callback(extent);
                                }

                            } else {
                                // With a stale result, neither the graphics nor the callback run,
                                // so the newer load drives the highlight.
                                LogUtils.w("Looks like map was reloaded before we had a chance to add child work order graphics to the UI, ignoring and continuing: " + childWorkOrders);
                            }
                        }
                    });
                }
            });

        }

        LogUtils.d("loadChildWorkOrdersAndAddListeners end.");
    }

    /**
     * Adds the children of domainItemId to result and counts how many were added. If none were,
     * the item itself may be a child. When it has parents, it is added to result under its related
     * URL and its first parent is returned. When only a relationship parent id exists, it is added
     * but null is returned. In every other case null is returned.
     */
    public static DomainItem findChildren(Multimap<String,DomainItem> result, long domainItemId, Long attributeDefinitionId) {

        int size = result != null ? result.size() : 0 ;
        DomainItem.findChildren(result, domainItemId, attributeDefinitionId);
        // Measures the growth of result, because result may already hold children added for an
        // earlier id in the same loop.
        int newChildWorkOrders = (result != null ? result.size() : 0) - size; // Check how many child work orders were found

        LogUtils.d("  loadChildWorkOrdersAndAddListeners count: "+ newChildWorkOrders);

        if (newChildWorkOrders == 0) {

            List<DomainItem> parents = DomainItem.findParents(domainItemId);
            if(!parents.isEmpty()) {
                DomainItem child = WorkData.queryAsset(domainItemId);
                result.put(child.getRelatedUrl(), child);
                return parents.get(0);
            } else {
                Long parentId = DomainItemRelationship.getParentId(domainItemId);
                if (parentId != null) {
                    DomainItem child = WorkData.queryAsset(domainItemId);
                    result.put(child.getRelatedUrl(), child);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The base version only drops childWorkOrders, which makes any child load still running
     * discard its results.
     */
    public void clearMap() {
        LogUtils.i( "MapManager.clearMap" );

        childWorkOrders = null;
    }

    /**
     * The base version does nothing; loadMapState calls it before every state change.
     */
    public void clearSelectedGraphic() {
    }

    public abstract void highlightForms(List<FormListItem> forms, final boolean setExtent);

    public abstract void addFormGraphics();

    public abstract void addWorkOrderGraphics();

    /**
     * Receives the resolved parent and the loaded features keyed as loadFeatures returns them, or
     * two nulls to remove the child graphics, and returns the extent used for zooming.
     */
    public abstract MapGeometry addChildWorkOrderGraphics(DomainItem workOrder, Map<String, FeatureListItem> map);

    /**
     * Called by onMapQueryTaskResult before the results are ordered.
     */
    public abstract void configureSelectedMapLayerIds();

    /**
     * Reloads work orders on the posting thread when the query changes; loadLatestWorkOrders then
     * moves the redraw to the foreground.
     */
    @Subscribe
    @SuppressWarnings("SpellCheckingInspection")
    public void onCWQueryChangedEvent(CWQueryChangedEvent event) {
        loadLatestWorkOrders();
    }
    /**
     * Used to project items in loadItems and to load child features.
     */
    protected abstract SpatialReference getMapSpatialReference();

    /**
     * Visible area that copyMapState sets on its copy.
     */
    protected abstract MapGeometry getVisibleArea();

    public Long getSelectedWorkOrderId() {
        return mapState.getSelectedWorkOrderId();
    }

    @Subscribe(sticky = true)
    @SuppressWarnings({ "CastToConcreteClass", "unchecked" })
    public void onMapQueryTaskResult(BaseMapQueryAsyncTask<?, ?, ?, ?, ?> mapQueryAsyncTask) {

        // A sticky task with no result yet stays sticky; once a result exists, the sticky event is
        // removed so the result is processed once.
        if (mapQueryAsyncTask.getResult() != null) {

            LogUtils.i("Map query complete");
            EventBus.getDefault().removeStickyEvent(mapQueryAsyncTask);

            MapQueryTaskResult mapQueryTaskResult = mapQueryAsyncTask.getResult();
            // The subclass refreshes the selected layer ids before the results are ordered.
            configureSelectedMapLayerIds();

            List<FeatureListItem> filteredSortedFeatures = new ArrayList<>();
            Multimap<String, AssetListItem> identifiedChildWorkOrders = LinkedHashMultimap.create();

            // We keep a collection of locally identified child work orders
            // so that we can store them against their related asset.
            if(mapQueryTaskResult.getLocalFeatureListItems() != null) {
                // Local items keep their order at the front of the list, and asset list items are
                // also indexed by their related asset URL.
                for (FeatureListItem item : mapQueryTaskResult.getLocalFeatureListItems()) {
                    if( item instanceof AssetListItem ){
                        AssetListItem childWorkOrder = (AssetListItem)item;
                        // this will be the related asset URL
                        identifiedChildWorkOrders.put(childWorkOrder.getAssetUrl(), childWorkOrder);
                        filteredSortedFeatures.add(item);
                    } else {
                        filteredSortedFeatures.add(item);
                    }
                }
            }

            // If we don't have identified child work orders for the asset
            // but the asset has linked work orders then we add the linked work orders.
            List<FeatureListItem> assetFeaturesWithNoAssociatedChildWorkOrders = new ArrayList<>();
            // Assets that have locally identified child work orders are left out of the list
            // themselves. For the other assets, child work orders linked through
            // getChildWorkordersForAsset take the asset's place, and assets with none go at the
            // end. Example: local [c, child of A] and assets A, B with linked child d, and C with
            // none give [c, d, C].
            for(FeatureListItem featureListItem : mapQueryTaskResult.getFeatureListItems().values()) {
                String url = featureListItem.getFeatureUrl();
                if(identifiedChildWorkOrders.get(url).isEmpty()) {
                    Collection<AssetListItem> associatedChildWorkOrders = null;
                    final Collection<DomainItem> childWorkordersForAsset = getChildWorkordersForAsset(url);
                    if (childWorkordersForAsset != null && !childWorkordersForAsset.isEmpty()) {
                        associatedChildWorkOrders = BaseFormHelper.getAssetListItems(childWorkordersForAsset, State.getInstance().getCurrentModuleId());
                    }
                    if(associatedChildWorkOrders != null) {
                        identifiedChildWorkOrders.putAll(url, associatedChildWorkOrders);
                        filteredSortedFeatures.addAll(associatedChildWorkOrders);
                    } else {
                        assetFeaturesWithNoAssociatedChildWorkOrders.add(featureListItem);
                    }
                }
            }
            filteredSortedFeatures.addAll(assetFeaturesWithNoAssociatedChildWorkOrders);

            // A timeout on the online layers only adds a toast; the results gathered so far still
            // load.
            if (mapQueryTaskResult.getEsriOnlineErrorStatus().getStatus() == WebServiceException.ErrorStatus.TIMEOUT) {
                Platform.getInstance().showToast(R.string.online_layers_identify_error, Toast.LENGTH_LONG);
            }

            // Passes the add-child-work-orders flag from the state; the other-offline-assets flag
            // is always false here.
            loadIdentifyResults(filteredSortedFeatures, mapQueryTaskResult.isLoadDetailIfSingleResult(), mapQueryTaskResult.isNotifyUserAboutResults(), getMapState().isAddChildWorkOrders(), false);
        }
    }

    public abstract void startMapQueryTask(MapGeometry mapGeometry, double mapTolerancePixels, SpatialReference spatialReference, ArrayList<FeatureListItem> localFeatures, boolean includeOnlineFeatures, long mapQueryLoadingIndicatorId, Map pieInfo, boolean showList);

    public abstract void loadIdentifyResults(List<FeatureListItem> features, boolean loadDetailIfSingleResult, boolean notifyUserAboutResults, boolean isCreatingChildWorkOrderOrAddAssetsForForm, boolean isCreatingChildWorkorderOrAddAssetsForOtherOfflineAssets);

    /**
     * Get any child domain item of type work order for the specified asset.
     *
     * @param assetUrl The related item URL of the asset.
     *
     * @return {@code null} if no work orders for asset.
     */
    public abstract Collection<DomainItem> getChildWorkordersForAsset(String assetUrl);

    /**
     * Chooses the layers to search. In add-child-work-orders mode with a type and an attribute
     * set, old-model attributes use the old-model child layer filter, the Cityworks
     * associated-asset attribute accepts any searchable layer, and other new-model attributes
     * accept layers that have a DomainItemTypeMapLayer mapping. Otherwise any searchable layer is
     * returned.
     */
    public Set<MapLayerSelection> getTablesForSearch( Collection<MapLayerSelection> assetLayers ){
        if (getMapState().isAddChildWorkOrders() && getMapState().getAttributeDefinition() != null && getMapState().getWorkOrderType() != null) {
            AttributeDefinition attributeDefinition = getMapState().getAttributeDefinition();

            final WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(getMapState().getWorkOrderType());
            Set<MapLayerSelection> filteredLayers;
            if(attributeDefinition.isOldChildRelationshipModel()) {
                filteredLayers = getMapLayerSelectionsWhichCanBeChildDomainItemsOldModel(workOrderTypeData, assetLayers);
            } else {
                filteredLayers = new HashSet<>();
                boolean isCityworksWorkOrderAssetAttr = WorkOrderConfigurations.isCityworksWorkOrderAssociatedAssets(Collections.singleton(attributeDefinition), workOrderTypeData.getId());
                if( isCityworksWorkOrderAssetAttr ){
                    for (MapLayerSelection mapLayerSelection : assetLayers) {
                        if(mapLayerSelection.isSearchable()) {
                            filteredLayers.add(mapLayerSelection);
                        }
                    }
                } else {
                    // Keys are map layer ids, so a layer qualifies when any mapping names it.
                    Multimap<Long, DomainItemTypeMapLayer> foo = DomainItemTypeMapLayer.findByTypeAttribute(getMapState().getWorkOrderType(), attributeDefinition.getId());
                    for (MapLayerSelection mapLayerSelection : assetLayers) {
                        if (foo.containsKey(mapLayerSelection.getMapLayer().getId())) {
                            filteredLayers.add(mapLayerSelection);
                        }
                    }
                }
            }
            return filteredLayers;
        } else {
            Set<MapLayerSelection> filteredLayers = new HashSet<>();
            // Only searchable layers.
            for (MapLayerSelection mapLayerSelection : assetLayers) {
                if (mapLayerSelection.isSearchable() ) {
                    filteredLayers.add(mapLayerSelection);
                }
            }
            return filteredLayers;
        }
    }

    /**
     * Get the {@link MapLayerSelection}s from the specified list which can hold
     * child domain items of the specified work order type.
     *
     * @param parentWorkOrderType The work order type to check.
     * @param appMapLayerSelections List of map layer selections to check.
     * @return Matching map layer selections.
     */
    @SuppressWarnings("JavaDoc")
    public static Set<MapLayerSelection> getMapLayerSelectionsWhichCanBeChildDomainItemsOldModel(WorkOrderTypeData parentWorkOrderType, Collection<MapLayerSelection> appMapLayerSelections) {
        Set<MapLayerSelection> filteredLayers = new HashSet<>();
        // Null means no cross-module filter applies and the layer's own child-asset flag decides;
        // otherwise a layer qualifies only if its id is a key of the returned multimap.
        Multimap<Long, DomainItemTypeMapLayer> filterMapLayerSelections = getFilteredMapLayers(parentWorkOrderType);

        for (MapLayerSelection mapLayerSelection : appMapLayerSelections) {
            if (filterMapLayerSelections == null) {
                if (mapLayerSelection.isChildAsset()) {
                    filteredLayers.add(mapLayerSelection);
                }
            } else if (filterMapLayerSelections.containsKey(mapLayerSelection.getMapLayer().getId())) {
                filteredLayers.add(mapLayerSelection);
            }
        }
        return filteredLayers;
    }

    /**
     * Builds the candidate child layers when the parent type belongs to another module. Returns
     * null when the type's application id is Long.MIN_VALUE or equals the current module.
     * Otherwise it adds each searchable asset layer of that module that is a child-asset layer
     * (any such layer for Cityworks work orders), keyed by layer id, with a DomainItemTypeMapLayer
     * naming that layer and the child type.
     */
    public static Multimap<Long, DomainItemTypeMapLayer> getFilteredMapLayers(WorkOrderTypeData parentWorkOrderType) {
        long filterModuleId = parentWorkOrderType.getApplicationId();

        boolean isCityworksWorkOrder = parentWorkOrderType.isCityworksWorkorderDomainItemType();

        if (filterModuleId == Long.MIN_VALUE || filterModuleId == State.getInstance().getCurrentModuleId()) {
            return null;
        }

        // For types that are not Cityworks work orders, the configured child type id is unboxed
        // here, so it must be set.
        final long childDomainItemTypeId = isCityworksWorkOrder ?
                WorkOrderConfigurations.INSTANCE.getWorkorderChildDomainItemTypeId() :
                parentWorkOrderType.getChildWorkOrderTypeId();

        Multimap<Long, DomainItemTypeMapLayer> filterMapLayerSelections = LinkedListMultimap.create();

        final Set<MapLayerSelection> selections = State.getInstance().getMapLayerSelections(filterModuleId, MapLayer.MapLayerType.ASSET, true);
        for(MapLayerSelection mapLayerSelection : selections) {
            if ((mapLayerSelection.isChildAsset() || isCityworksWorkOrder) && mapLayerSelection.isSearchable()) {
                DomainItemTypeMapLayer domainItemTypeMapLayer = new DomainItemTypeMapLayer(mapLayerSelection.getMapLayer().getId(), childDomainItemTypeId);
                filterMapLayerSelections.put(mapLayerSelection.getMapLayer().getId(), domainItemTypeMapLayer);
            }
        }
        return filterMapLayerSelections;
    }

    public abstract ArrayList<FeatureListItem> identifyLocalFeatures(final MapGeometry mapGeometry);

    public abstract List<FeatureListItem> identifyChildDomainItems(MapGeometry mapGeometry);

    public abstract void showProgress(final String message);

    public abstract void hideProgress();

    /**
     * Ensure that the compass view is hidden.
     */
    public void hideCompass() {
        mapState.setCompassVisible(false);
    }

    /**
     * Centre the map view over the current GPS location.
     */
    @SuppressWarnings("MagicNumberJavac" )
    public void gpsCenterHere() {
        BasePositionMetaData latestPositionMetaData = BaseGlobalLocationListener.getInstance(true).getLatestPositionMetaData();
        // If have a GPS location then zoom to that then centre
        if (latestPositionMetaData == null) {
            LogUtils.w("Unable to determine current location");
            final String title = Platform.getInstance().getString(R.string.er_no_location_title);
            final String message = Platform.getInstance().getString(R.string.er_no_location);
            BaseUiUtils.getInstance().show(new DialogArgs<>(title, message));
        } else {
            LogUtils.i("Zoom to current location " + BaseLocationUtils.getLocationDisplayText(latestPositionMetaData));
            // Builds the point from the fix's coordinates in its own spatial reference, or in the
            // internal one when the fix has none; the zoom is animated and flagged as a GPS
            // location.
            Point p = new Point (latestPositionMetaData.getX(), latestPositionMetaData.getY());
            MapGeometry geometry = MapGeometry.create(p, (latestPositionMetaData.getSpatialReference() != null) ? SpatialReference.create(latestPositionMetaData.getSpatialReference()) : BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
            zoomToGeometry( geometry, true, true, false);
        }
    }

    /**
     * Highlight the specified feature on the map.
     *
     * @param detail Details of the feature to highlight.
     * @param setExtent {@code true} to zoom to the feature.
     */
    public abstract void highlightOnMap(final FeatureListItem detail, final boolean setExtent);

    /**
     * Helper method for {@link #zoomToGeometry(MapGeometry, boolean, boolean, boolean)} taking the parameters from a {@link ZoomToGeometry}.
     */
    public void zoomToGeometry(ZoomToGeometry pendingZoomToGeometry) {
        zoomToGeometry(pendingZoomToGeometry.mapGeometry, pendingZoomToGeometry.gpsLocation, pendingZoomToGeometry.animate, pendingZoomToGeometry.centre);
    }
    /**
     * Zoom the map view to the extents of the specified geometry.
     *
     * @param geometry Geometry that defines the centre and scale of the map when it has been moved and zoomed.
     * @param gpsLocation {@code true} if converting from a gps geometry.
     * @param animate {@code true} then animate zoom and centring, or {@code false} for instant zoom.
     * @param centre {@code true} then centre to the extent.
     */
    public abstract void zoomToGeometry(MapGeometry geometry, boolean gpsLocation, boolean animate, boolean centre);

    /**
     * Partial overlap counts as visible.
     */
    protected boolean isCurrentlyVisible( final Geometry mapExtent, final MapGeometry projectedGeometry ) {
        return isCurrentlyVisible(mapExtent, projectedGeometry, false);
    }

    /**
     * Determines whether the specified geometry is currently visible in the extent of map view.
     *
     * @param projectedGeometry Location that should be visible.
     * @param fullyVisible If true the buffered geometry must be contained in the map extent.
     * @return {@code true} if geometry considered visible.
     */
    protected boolean isCurrentlyVisible(final Geometry mapExtent, final MapGeometry projectedGeometry, final boolean fullyVisible) {
        // Example with MAP_EXTENT_BUFFER_PAN at 1: a 10 by 4 envelope grows by 10 and 4 on each
        // side, to 30 by 12, so a geometry just outside the extent can still count as visible,
        // while fullyVisible needs room all around it. A point has zero width and height, so it is
        // not inflated.
        final Envelope projectedGeometryEnvelope = new Envelope();
        projectedGeometry.getGeometry().queryEnvelope(projectedGeometryEnvelope);
        projectedGeometryEnvelope.inflate(
                projectedGeometryEnvelope.getWidth() * MAP_EXTENT_BUFFER_PAN,
                projectedGeometryEnvelope.getHeight() * MAP_EXTENT_BUFFER_PAN
        );

        // The map extent is taken to be in the geometry's spatial reference; nothing is projected
        // here.
        final MapGeometry currentMapExtentGeometry = MapGeometry.create(mapExtent, projectedGeometry.getSpatialReference());
        final MapGeometry bufferedGeometry = MapGeometry.create(projectedGeometryEnvelope, projectedGeometry.getSpatialReference());

        if ( fullyVisible ) {
            // The buffered geometry must be contained in the map's extent.
            return BaseMapUtils.getInstance().contains(currentMapExtentGeometry, bufferedGeometry);
        } else {
            // Any interaction between the map's extent and the buffered geometry is enough.
            return BaseMapUtils.getInstance().anyInteraction(currentMapExtentGeometry, bufferedGeometry);
        }
    }

    /**
     * If we have a GPS location then zoom to that then centre
     */
    @SuppressWarnings("MagicNumberJavac" )
    protected void gpsCentreHere() {
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d( "User requested to centre on current GPS location" );
        }
        BasePositionMetaData latestPositionMetaData = BaseGlobalLocationListener.getInstance(true).getLatestPositionMetaData();
        if (latestPositionMetaData == null) {
            LogUtils.w("Unable to determine current location");
            final String title = Platform.getInstance().getString(R.string.er_no_location_title);
            final String message = Platform.getInstance().getString(R.string.er_no_location);
            BaseUiUtils.getInstance().show(new DialogArgs<>(title, message));
        } else {
            LogUtils.i("Zoom to current location " + BaseLocationUtils.getLocationDisplayText(latestPositionMetaData));
            // Same flow as gpsCenterHere, but the conversion to a map geometry is left to
            // BaseLocationUtils.toMapGeometry.
            MapGeometry mapGeometry = BaseLocationUtils.toMapGeometry(latestPositionMetaData);
            zoomToGeometry( mapGeometry, true, true, false);
        }
    }

    /**
     * Submits the matched features after confirmation. For a Cityworks inspection classification
     * with more than one feature, the inspection utility submits them and, on success, a sticky
     * MultipleDraftInspectionsCreatedEvent is posted without leaving the screen. Otherwise
     * submitChildWorkOrders runs and, on success, a sticky ChildWorkOrdersSelectedEvent is posted
     * on the foreground: with the count and a screen pop in add mode, or with the parent type id
     * in the create flow. Failures post nothing.
     */
    @SuppressWarnings("unused")
    public void postFilterChildDomainItemTypes( long workOrderTypeId, Multimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures ) {
        boolean isCityworksInspection = DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksInspectionClassification();
        // A single inspection feature does not take this branch and is submitted through
        // submitChildWorkOrders.
        if(isCityworksInspection && domainItemTypeFeatures.values() != null && domainItemTypeFeatures.values().size() > 1){
            boolean submitInspectionChildWorkOrdersSuccess = InspectionsDomainItemUtil.submitInspectionChildDomainItems(domainItemTypeFeatures, null);
            if(submitInspectionChildWorkOrdersSuccess){
                EventBus.getDefault().postSticky(new MultipleDraftInspectionsCreatedEvent().setPopScreenState(false));
            }
        } else if (submitChildWorkOrders(domainItemTypeFeatures)) {
            Platform.getInstance().foreground(() ->{
                if( mapState.isAddChildWorkOrders()){
                    // Add child work order case
                    EventBus.getDefault().postSticky(new ChildWorkOrdersSelectedEvent(domainItemTypeFeatures.size(),false).setPopScreenState(true));
                } else {
                    // Create new flow case.
                    EventBus.getDefault().postSticky(new ChildWorkOrdersSelectedEvent(true, workOrderTypeId, null));
                }
            } );
        }
    }

    /**
     * Acts only for types whose source is a Cityworks work order, submitting through the
     * inspection utility; any other type returns without doing anything.
     */
    @SuppressWarnings("unused")
    void postFilterCreateMultipleDomainItems( long workOrderTypeId, Multimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures ){
        if( CityworksConfig.getWorkOrderTypeSource(workOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER ) {
            boolean isChildDomainItemSubmitted = InspectionsDomainItemUtil.submitInspectionChildDomainItems(domainItemTypeFeatures, null);
            if( isChildDomainItemSubmitted ) {
                EventBus.getDefault().postSticky(new MultipleDraftInspectionsCreatedEvent().setPopScreenState(false) );
            }
        }
    }

    /**
     * The first feature's geometry becomes the default geometry, or null when there are no
     * features.
     */
    public boolean submitChildWorkOrders(Multimap<DomainItemTypeMapLayer, FeatureListItem> features) {
        MapGeometry defaultGeometry = null;
        if (!features.values().isEmpty()) {
            defaultGeometry = features.values().iterator().next().getGeometry();
        }
        return submitChildWorkOrders(features, mapState, defaultGeometry);
    }

    /**
     * Reads the mode, the replace flag, the target ids and the trace extras from the given state,
     * so no MapManager instance is needed.
     */
    public static boolean submitChildWorkOrders(Multimap<DomainItemTypeMapLayer, FeatureListItem> features, MapState mapState, MapGeometry defaultGeometry) {
        return _submitChildWorkOrders(features, mapState.isAddChildWorkOrders(), mapState.isReplaceChildWorkOrders(),
                mapState.getSelectedWorkOrderId(), mapState.getSelectedAlternateWorkOrderId(), mapState.getIsolationTraceExtras(), defaultGeometry);
    }

    /**
     * Groups features by map layer in the order the layers are first seen; items without feature
     * info, such as replica items, all go under the placeholder. Example: [A1, B1, A2, r], where r
     * lacks info, gives A to [A1, A2], B to [B1] and the placeholder to [r].
     */
    public static IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> groupByLayer( List<FeatureListItem> featureListItems, MapLayer replicaItemMapLayerPlaceholder ){
        IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> featuresHashMap = new IndexedLinkedHashMap<>();
        for( FeatureListItem feature : featureListItems ){
            MapLayer key;
            if( feature.getFeatureInfo() != null ) {
                key = feature.getFeatureInfo().getMapLayerSelection().getMapLayer();
            } else {
                key = replicaItemMapLayerPlaceholder;
            }

            if(!featuresHashMap.containsKey(key)){
                List<FeatureListItem> mapFeatures = new ArrayList<>();
                mapFeatures.add(feature);
                featuresHashMap.put(key,mapFeatures);
            } else {
                featuresHashMap.get(key).add(feature);
            }
        }
        return featuresHashMap;
    }

    /**
     * Checks if the feature can be added to work order.
     * @return {@code true} if feature can be added to work order.
     */
    public static boolean canAddToWorkOrder(
            FeatureListItem featureListItem,
            MapState mapState) {
        final DomainItemClassification currentClassification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
        // The create-work-order action is allowed at classification level or for the state's work
        // order type; a missing classification counts as not allowed.
        boolean isCwoActionAllowed = currentClassification != null &&
                (currentClassification.isCWOActionAllowedAtClassificationLevel() ||
                        currentClassification.isCWOActionAllowedAtWorkOrderTypeLevel(mapState.getWorkOrderType()));
        // Outside add-assets mode, that action permission is required.
        if (!mapState.isAddAssets() && !isCwoActionAllowed ) {
            return false;
        }

        // Forms and domain items depend on whether the state allows selecting domain items; any
        // other feature is allowed unless it is an AssetListItem.
        boolean canAdd = !(featureListItem instanceof FormListItem ) && ! ( featureListItem instanceof DomainItemListItem ) ;
        if (!canAdd) {
            canAdd = mapState.canSelectDomainItem();
        } else {
            if (featureListItem instanceof AssetListItem ) { // Do not allow to add child work orders to domain items i.e., recursive work orders
                canAdd = false;
            }
        }

        // Outside of add assets, add child work orders and domain item context
        // the create work order action must be allowed for the current classification.
        if ( !mapState.isAddAssets() && !mapState.isAddChildWorkOrders() && !mapState.isDomainItemContext()) {
            canAdd = canAdd && State.getInstance().isCWOActionAllowedForCurrentClassification();
        }

        // Example: a plain map feature in add-assets mode gives true, while the same feature with
        // no mode set also needs the classification-wide permission.
        return canAdd;
    }

    /**
     * Checks if the details of the feature can be viewed.
     * @return {@code false} if the details are not shown in the current map state.
     */
    public static boolean canViewDetails(
            FeatureListItem featureListItem,
            MapState mapState,
            boolean showForms
    ) {
        // In a domain item context, domain items never show details and asset list items do not
        // when forms are shown; everything else can.
        if (featureListItem instanceof DomainItemListItem) {
            if(mapState.isDomainItemContext()) {
                return false;
            }
        } else if(featureListItem instanceof AssetListItem){
            if(mapState.isDomainItemContext() && showForms ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Add child work orders to work order context.
     *
     * @param filteredItems Child assets and/or forms.
     */
    public static void addChildWorkOrders( final MapState mapState, final List<FeatureListItem> filteredItems) {
        // The default callback posts SelectWorkOrderTypeEvent so that a type can be chosen.
        addChildWorkOrders(mapState, filteredItems, MapManager::selectDomainItemType);
    }

    /**
     * Returns the id of the Cityworks assetToInspect attribute for the type, or -1 when the type
     * has no attribute map or no such attribute.
     */
    private static long getCityworksAssetToInspectAttributeId(final Long workOrderType) {
        final Map<String, AttributeDefinition> attributeDefinitionsByDomainItemType =
                CommonUtil.getAttributeDefinitionsByDomainItemType(workOrderType);
        if (attributeDefinitionsByDomainItemType != null) {
            final AttributeDefinition attributeDefinition = attributeDefinitionsByDomainItemType.get(
                    InspectionAllAttributes.assetToInspect.name());
            return attributeDefinition != null ? attributeDefinition.getId() : -1;
        }
        return -1;
    }

    /**
     * Add child work orders to work order context.
     *
     * @param filteredItems Child assets and/or forms.
     */
    public static void addChildWorkOrders( final MapState mapState, final List<FeatureListItem> filteredItems, final Runnable selectDomainItemTypeCallback ) {
        // A Cityworks inspection holds only one asset: when the selected inspection already has
        // one, or more than one item is chosen, an alert is shown and nothing is added. These
        // checks run on the calling thread, and the rest runs on a background thread.
        DomainItemClassification classification = DomainItemClassification.get( State.getInstance().getCurrentClassificationId() );
        if ( classification != null && classification.isCityworksInspectionClassification()
                && (mapState.isDomainItemContext() || mapState.isAddChildWorkOrders())
                && mapState.getWorkOrderType() != null && mapState.getSelectedWorkOrderId() != null ) {

            long assetToInspectAttributeId = getCityworksAssetToInspectAttributeId(mapState.getWorkOrderType());
            boolean hasChildAsset = DomainItem.findChildren(mapState.getSelectedWorkOrderId(), assetToInspectAttributeId).size() > 0;
            if ( hasChildAsset ) {
                BaseUiUtils.getInstance().show(new DialogArgs<>("", Platform.getInstance().getString(R.string.cityworks_inspection_asset_exist_alert)));
                return;
            }

            if (filteredItems != null && filteredItems.size() > 1) {
                BaseUiUtils.getInstance().show(new DialogArgs<>("", Platform.getInstance().getString(R.string.cityworks_inspection_select_asset_alert)));
                return;
            }
        }
        Platform.getInstance().background(()->{
            if( mapState.getIsolationTraceExtras() != null ) {
                Map<String, Object> workOrderExtras = new HashMap<>();
                workOrderExtras.put( FieldType.FieldTypeIsolateNetwork.toString(), mapState.getIsolationTraceExtras() ) ;
            }

            // Add-child mode takes precedence over add-assets mode.
            if (mapState.isAddChildWorkOrders()) {
                // Assets to be added to the domain item
                addToDomainItem( mapState.getWorkOrderType(), mapState.getAttributeDefinition(), filteredItems );
            } else if (mapState.isAddAssets()) {
                // Assets to be linked to an asset attribute.
                LinkedHashMap<String, AssetSummary> assetSummaries = (LinkedHashMap)AssetSummary.createAssetSummaries(filteredItems) ;
                // The captured drawing points travel with the selection; the event is posted
                // sticky on the foreground and pops the screen.
                List<BasePositionMetaData> drawingPoints = BaseGlobalLocationListener.getInstance(true).getCapturedPoints();
                AssetsSelectedEvent assetsSelectedEvent = new AssetsSelectedEvent(assetSummaries, mapState);
                assetsSelectedEvent.setDrawingPoints(drawingPoints);
                assetsSelectedEvent.setPopScreenState(true);
                Platform.getInstance().foreground(() -> EventBus.getDefault().postSticky(assetsSelectedEvent));
            } else {
                // Children stored under the same fixed parent id that _submitChildWorkOrders uses
                // are deleted first, so items left from an earlier selection do not mix in; the
                // callback then runs on this background thread.
                DomainItem.deleteByParent(-9223372036854775688L);
                selectDomainItemTypeCallback.run();
            }
        });
    }

    /**
     * Posted sticky so that a subscriber registering after the post still receives it.
     */
    private static void selectDomainItemType() {
        EventBus.getDefault().postSticky(new SelectWorkOrderTypeEvent());
    }

    /**
     * Null until onResume finds a related child type.
     */
    public FilterConfig getChildFilterConfig() {
        return filterChildConfig;
    }

    /**
     * Immutable holder of {@link MapManager#zoomToGeometry(MapGeometry, boolean, boolean, boolean)} parameters.
     */
    public static final class ZoomToGeometry {

        /**
         * See {@link MapManager#zoomToGeometry(MapGeometry, boolean, boolean, boolean)}
         */
        public final MapGeometry mapGeometry;
        /**
         * See {@link MapManager#zoomToGeometry(MapGeometry, boolean, boolean, boolean)}
         */
        public final boolean     gpsLocation;
        /**
         * See {@link MapManager#zoomToGeometry(MapGeometry, boolean, boolean, boolean)}
         */
        public final boolean     animate;
        /**
         * See {@link MapManager#zoomToGeometry(MapGeometry, boolean, boolean, boolean)}
         */
        public final boolean     centre;

        /**
         * Stores the arguments unchanged for a later zoomToGeometry(ZoomToGeometry) call.
         */
        public ZoomToGeometry(MapGeometry mapGeometry, boolean gpsLocation, boolean animate, boolean centre) {
            this.mapGeometry = mapGeometry;
            this.gpsLocation = gpsLocation;
            this.animate = animate;
            this.centre = centre;
        }

    }

    /**
     * Called with the extent from addChildWorkOrderGraphics on the UI thread after a child load,
     * or at once with null when no work order is selected.
     */
    private interface LoadItemsCallback {
        void callback(MapGeometry extent);
    }
}
