/*
 * Manages the list of child domain items shown under a parent work order on a screen of type T,
 * building on the inherited form-action flow. loadChildWorkOrders reads the children from the
 * store, either for workOrderId or for the linked item when the list sits inside an asset detail,
 * and caches them for the title and add-option checks. addAssets opens a full-screen map so assets
 * can be picked, and the static submitChildWorkOrders turns the picked features into new child
 * items inside a sync-safe operation. The manager is registered on the default EventBus only
 * between onResume and onPause, so it can catch the sticky CreateOrEditFormEvent, and saveState
 * and restoreState carry a pending action across screen recreation. The attribute, script and
 * summary hooks are empty or return null or false here, because the list itself has no form
 * fields.
 */
package com.welvavex.unity.forms;

import android.os.Bundle;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.ActivitySyncStatus;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.common.InspectionAllAttributes;
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations;
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormDefinitionListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.MapState;
import com.welvavex.unity.data.ReplicaListItem;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.script.ScriptTriggerEvent;
import com.welvavex.unity.script.json.ScriptData;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.CreateOrEditFormEvent;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.UpdateTitleEvent;
import com.welvavex.unity.ui.map.ShowMapFeatureEvent;
import com.welvavex.unity.ui.uinavigation.TitleType;
import com.welvavex.unity.util.ReplicaItem;
import com.welvavex.unity.util.UserIdHelper;
import com.welvavex.unity.ws.SyncInProgressException;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.util.TargetScreenStateEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * T is the screen type handed to FormActionManager. Most setters return this, so a caller can
 * chain setDomainItemId, setAttributeDefinition and similar calls; setParentWorkOrderTypeId
 * returns void and cannot be chained.
 */
public abstract class ChildDomainItemListManager<T> extends FormActionManager<T> {

    /**
     * OK is returned once the insert step has run, even if some items failed to insert. Cancelled
     * is returned on a DataStoreException or when a sync is in progress.
     */
    public static enum SubmitChildDomainItemsResult { OK, Cancelled };

    /**
     * Holds the last list built by loadChildWorkOrders or passed to setChildWorkOrders. It stays
     * null until one of those runs, and isAddOptionHidden checks whether it is empty.
     */
    private List<AssetListItem> childWorkOrders;
    private AttributeDefinition attributeDefinition;
    /**
     * getFormDefinitionId and getChildWorkOrderTypeId look up configuration by this id, so it must
     * be set before either is called.
     */
    private long parentWorkOrderTypeId;
    private long workOrderId;
    /**
     * Stays null until setLinkedDomainItemId is called. That call also switches
     * loadChildWorkOrders to query the children of this id instead of workOrderId.
     */
    private Long linkedDomainItemId = null;
    private boolean isAListInAssetDetail = false;

    public boolean isAListInsideAssetDetail() {
        return isAListInAssetDetail;
    }

    /**
     * Filled lazily by getFormDefinitionId, where null means not resolved yet. Once set it is
     * returned as is, so later changes to the attribute definition or the parent type do not
     * change it.
     */
    protected Long formDefinitionId;

    public static final int RESULT_OK = -1;
    public static final String EXTRA_SELECT_CHILD_WORK_ORDERS_OVERWRITE = "EXTRA_SELECT_CHILD_WORK_ORDERS_OVERWRITE";

    private static final String STATE_PENDING_ACTION = "STATE_PENDING_ACTION";
    private static final String STATE_SELECTED_CHILD_WORK_ORDER_ID = "STATE_SELECTED_CHILD_WORK_ORDER_ID";
    private static final String STATE_WORK_ORDER_ID = "STATE_WORK_ORDER_ID";
    private static final String STATE_POST_SCRIPT_CHAIN_PARAMS = "STATE_POST_SCRIPT_CHAIN_PARAMS";

    /**
     * The child that the current action targets. onActionClick sets it, getChildWorkOrderId
     * returns it, and onCreateOrEditFormEvent opens the form for it.
     */
    public long selectedChildWorkOrderId;

    public ChildDomainItemListManager(T screen) {
        super(screen);
    }

    /**
     * Registering is paired with the unregister in onPause. The EventBusException thrown for a
     * second registration is swallowed, so calling onResume twice is harmless.
     */
    @Override
    public void onResume(T screen) {
        super.onResume(screen);
        try {
            EventBus.getDefault().register(this);
        }
        catch (EventBusException e) {
            // may already be registered
        }
    }

    /**
     * Unregisters before calling super, and ignores the exception raised when the manager was
     * never registered.
     */
    @Override
    public void onPause() {
        try {
            EventBus.getDefault().unregister(this);
        }
        catch (EventBusException e) {
            // no problem
        }
        super.onPause();
    }

    /**
     * Records the child id before delegating, so the inherited action flow sees it through
     * getChildWorkOrderId. The asset detail is resolved for the current module.
     */
    public void onActionClick(ActionData action, AssetListItem assetListItem) {
        selectedChildWorkOrderId = assetListItem.getId();
        AssetDetail assetDetail = BaseFormHelper.getInstance().getAssetDetail(assetListItem, State.getInstance().getCurrentModuleId());
        onActionClick(action, assetDetail);
    }

    /**
     * Writes the four keys only when an action is pending. With no pending action the bundle gets
     * none of them.
     */
    public void saveState(Bundle state) {
        LogUtils.i("ChildDomainItemListFragment.onSaveInstanceState");
        if (pendingAction != null) {
            state.putSerializable(STATE_PENDING_ACTION, pendingAction);
            state.putLong(STATE_SELECTED_CHILD_WORK_ORDER_ID, selectedChildWorkOrderId);
            state.putLong(STATE_WORK_ORDER_ID, workOrderId);
            state.putSerializable(STATE_POST_SCRIPT_CHAIN_PARAMS, postRunScriptChainParams);
        }
    }

    /**
     * A null bundle, as on first creation, leaves every field untouched. Otherwise it reads back
     * the same four keys that saveState writes.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            pendingAction = (ActionData) state.getSerializable(STATE_PENDING_ACTION);
            selectedChildWorkOrderId = state.getLong(STATE_SELECTED_CHILD_WORK_ORDER_ID);
            workOrderId = state.getLong(STATE_WORK_ORDER_ID);
            postRunScriptChainParams = (PostRunScriptChainParams) state.getSerializable(STATE_POST_SCRIPT_CHAIN_PARAMS);
        }
    }

    /**
     * These role flags tell FormActionManager that it is working in a child-work-order context,
     * not on a work order or a form detail.
     */
    @Override
    protected boolean isWorkOrder() {
        return false;
    }

    @Override
    protected boolean isChildWorkOrder() {
        return true;
    }

    @Override
    protected boolean isFormDetail() {
        return false;
    }

    /**
     * Scripts never run from this list, which matches createScriptData returning null below.
     */
    @Override
    protected boolean shouldExecuteScript(ScriptTriggerEvent event) {
        return false;
    }

    /**
     * The list holds no editable attributes of its own, so this override and the next ones do
     * nothing or return null.
     */
    @Override
    protected void updateFeatureFromUi() {
    }

    @Override
    public Map<String, CustomFieldData> getAttributes() {
        return null;
    }

    @Override
    protected void setAttribute(CustomFieldData customFieldData) {
    }

    @Override
    protected ScriptData createScriptData(ScriptTriggerEvent event) {
        return null;
    }

    @Override
    protected void raiseFormModifiedEvent(boolean runScripts) {
    }

    @Override
    protected void setFormSummary(Summary summary) {
    }

    @Override
    protected Summary getFormSummary() {
        return null;
    }

    /**
     * Inherited code reaches the child chosen in onActionClick through this method.
     */
    @Override
    protected long getChildWorkOrderId() {
        return selectedChildWorkOrderId;
    }

    /**
     * Returns the parent id from setDomainItemId, even when the list is shown inside an asset
     * detail.
     */
    @Override
    public long getDomainItemId() {
        return workOrderId;
    }

    public ChildDomainItemListManager setDomainItemId(long domainItemId) {
        this.workOrderId = domainItemId;
        return this;
    }

    public Long getLinkedDomainItemId() {
        return linkedDomainItemId;
    }

    /**
     * Also sets isAListInAssetDetail to true, and no method sets it back to false.
     */
    public ChildDomainItemListManager setLinkedDomainItemId(long domainItemId) {
        this.linkedDomainItemId = domainItemId;
        this.isAListInAssetDetail = true;
        return this;
    }

    public AttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }

    public ChildDomainItemListManager setAttributeDefinition(AttributeDefinition attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
        return this;
    }

    public List<AssetListItem> getChildDomainItems() {
        return childWorkOrders;
    }

    public ChildDomainItemListManager setChildWorkOrders(List<AssetListItem> childWorkOrders) {
        this.childWorkOrders = childWorkOrders;
        return this;
    }

    public long getParentWorkOrderTypeId() {
        return parentWorkOrderTypeId;
    }

    public void setParentWorkOrderTypeId(long parentWorkOrderTypeId) {
        this.parentWorkOrderTypeId = parentWorkOrderTypeId;
    }

    /**
     * Because the subscription is sticky, an event posted while the manager was unregistered is
     * delivered when onResume registers it. The event is handled only when
     * postRunScriptChainParams targets the event's id. The sticky copy is then removed and
     * delivery is cancelled, so it is not handled again, and the form opens for
     * selectedChildWorkOrderId.
     */
    @Subscribe(sticky = true)
    public void onCreateOrEditFormEvent(final CreateOrEditFormEvent event) {
        if (postRunScriptChainParams != null && postRunScriptChainParams.getChildWorkOrderId() == event.getTargetId()) {
            EventBus.getDefault().removeStickyEvent(event);
            EventBus.getDefault().cancelEventDelivery(event);
            FormDefinitionListItem formDefinitionListItem = event.getFormDefinitionListItem();
            super.createOrEditForm(formDefinitionListItem.getFormDefinition(), formDefinitionListItem.isSingleFormOnly(), selectedChildWorkOrderId, null);
        }
    }

    /**
     * Static: builds new child DomainItems from the features picked on the map, grouped by layer,
     * and inserts them under workOrderId. The whole body runs through
     * SyncManager.syncSafeOperation, and a SyncInProgressException there returns Cancelled.
     * Passing Long.MIN_VALUE for tmpAlternateWorkOrderId means no alternate parent was given.
     */
    public static SubmitChildDomainItemsResult submitChildWorkOrders(final long workOrderId, final Map<String, Object> extras,
                                                                     final Multimap<DomainItemTypeMapLayer, FeatureListItem> selectedFeatures,
                                                                     final boolean overwrite, final MapGeometry defaultReplicaGeometry, long tmpAlternateWorkOrderId) {
        try {
            return SyncManager.getInstance().syncSafeOperation(true, () -> {
                // For example, with workOrderId 42 and tmpAlternateWorkOrderId Long.MIN_VALUE the
                // alternate stays 42; with tmpAlternateWorkOrderId 7 it becomes 7.
                long alternateWorkOrderId = workOrderId;
                if (tmpAlternateWorkOrderId != Long.MIN_VALUE) {
                    alternateWorkOrderId = tmpAlternateWorkOrderId;
                }
                // The three sets are cleared at the start of each layer, so items from one layer
                // never reach the next. newAssets keeps the items of all layers, keyed by layer
                // and kept in insertion order.
                Set<ReplicaItem> replicaItems = new HashSet<>();
                Set<FeatureListItem> gisFeatures = new HashSet<>();
                Set<DomainItemListItem> domainItemFeatures = new HashSet<>();
                Multimap<DomainItemTypeMapLayer, DomainItem> newAssets = LinkedListMultimap.create();

                for (DomainItemTypeMapLayer typeMapLayer : selectedFeatures.keySet()) {
                    // the features are grouped per layer
                    replicaItems.clear();
                    gisFeatures.clear();
                    domainItemFeatures.clear();
                    // The child type comes from the layer's compatible type id, and each item
                    // created for this layer gets that type's initial status.
                    WorkOrderTypeData childWorkOrderType = ConfigData.getWorkOrderType(typeMapLayer.getCompatibleDomainItemTypeId());
                    long childWorkOrderTypeInitialStatusId = childWorkOrderType.getInitialStatusId();
                    for (FeatureListItem featureListItem : selectedFeatures.get(typeMapLayer)) {
                        // The checks run in this order, so an item that matches one test is not
                        // tested further. Anything that is neither a replica item nor a domain
                        // item is treated as a GIS feature.
                        if (featureListItem instanceof ReplicaListItem) {
                            replicaItems.add(((ReplicaListItem) featureListItem).getReplicaItem());
                        } else if (featureListItem instanceof DomainItemListItem) {
                            domainItemFeatures.add((DomainItemListItem) featureListItem);
                        } else {
                            gisFeatures.add(featureListItem);
                        }
                    }
                    if (!gisFeatures.isEmpty()) {
                        List<DomainItem> featureChildWorkOrders;
                        // The source is looked up by the layer's domain item type id, while the
                        // child type comes from the compatible id. A Cityworks activity source
                        // uses the Cityworks builder, which also takes defaultReplicaGeometry.
                        if (ConfigData.getWorkOrderTypeSource(typeMapLayer.getDomainItemTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                            featureChildWorkOrders = DomainItem.createCityworksAssetData(gisFeatures, childWorkOrderType.getId(), typeMapLayer.getDomainItemTypeId(), childWorkOrderTypeInitialStatusId, defaultReplicaGeometry);
                        } else {
                            featureChildWorkOrders = DomainItem.createAssetDatas(gisFeatures, childWorkOrderType.getId(), childWorkOrderTypeInitialStatusId);
                        }
                        newAssets.putAll(typeMapLayer, featureChildWorkOrders);
                    }
                    if (!domainItemFeatures.isEmpty()) {
                        List<DomainItem> relatedDomainItems = DomainItem.createRelatedDomainItems(domainItemFeatures, childWorkOrderType.getId(), childWorkOrderTypeInitialStatusId);
                        newAssets.putAll(typeMapLayer, relatedDomainItems);
                    }
                    if (!replicaItems.isEmpty()) {
                        List<DomainItem> replicaChildWorkOrders = DomainItem.createDomainItemsForReplicaItems(replicaItems, childWorkOrderType.getId(), childWorkOrderTypeInitialStatusId, defaultReplicaGeometry);
                        newAssets.putAll(typeMapLayer, replicaChildWorkOrders);
                    }
                }

                try {
                    DomainItemClassification currentClassification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
                    // For a Cityworks inspection classification, the parent found by the alternate
                    // id is updated from the new children and saved before they are inserted. If
                    // no parent is found, this step is skipped.
                    if (currentClassification != null && currentClassification.isCityworksInspectionClassification()) {
                        DomainItem parentDomainItem = DomainItem.findById(alternateWorkOrderId);
                        if (parentDomainItem != null) {
                            InspectionsDomainItemUtil.updateParentDomainItem(newAssets, parentDomainItem);
                            WorkData.updateWorkOrder(parentDomainItem);
                        }
                    }
                    // Returns the items that failed to insert. A failure is only logged, and the
                    // result is still OK.
                    Set<DomainItem> failedInserts = DomainItem.insert(newAssets, workOrderId, alternateWorkOrderId, overwrite, extras);
                    if (failedInserts.isEmpty()) {
                        // success
                    } else {
                        LogUtils.i("Failed to insert asset data");
                    }
                    // put these in the modified workorders set so they may be synced
                    for (DomainItem domainItem : newAssets.values()) {
                        if (!failedInserts.contains(domainItem)) {
                            State.getInstance().addModifiedRelatedWorkOrderId(domainItem.getId());
                        }
                    }
                    // For a Cityworks classification, the parent is marked UNSYNCED and queued in
                    // the Cityworks modified ids unless workOrderId equals -9223372036854775688L.
                    // Its last-updated stamp is written in either case.
                    if (currentClassification != null && currentClassification.isCityworksClassification()) {
                        if (workOrderId != -9223372036854775688L) {
                            DomainItem parentDomainItem = DomainItem.findById(workOrderId);
                            parentDomainItem.getValues().put("SYNC_STATUS", ActivitySyncStatus.UNSYNCED.name());
                            WorkData.updateWorkOrder(parentDomainItem);
                            State.getInstance().addToCityworksModifiedIds(parentDomainItem.getId());
                        }
                        DomainItem.updateLastUpdated(workOrderId, new Date(), State.getInstance().getCurrentUserId());
                    } else {
                        // mark the parent workorder as edited
                        if (workOrderId != -9223372036854775688L) {
                            State.getInstance().addModifiedWorkOrderId(workOrderId);
                            DomainItem.updateLastUpdated(workOrderId, new Date(), State.getInstance().getCurrentUserId());
                        }
                        if (alternateWorkOrderId != -9223372036854775688L) {
                            State.getInstance().addModifiedWorkOrderId(alternateWorkOrderId);
                        }
                    }
                    return SubmitChildDomainItemsResult.OK;
                } catch (DataStoreException dse) {
                    LogUtils.e("Error saving to database: " + dse.getMessage(), dse);
                    return SubmitChildDomainItemsResult.Cancelled;
                }
            });

        } catch (SyncInProgressException exception) {
            LogUtils.i("Blocked as sync is in progress");
            return SubmitChildDomainItemsResult.Cancelled;
        }
    }

    /**
     * Queries by attribute definition id, which is -1 when there is no attribute definition or it
     * uses the old model. With includeTmp, it also adds the children stored under
     * -9223372036854775688L, the id that addAssets passes to the map when it is not read-only. The
     * result is cached in childWorkOrders before it is returned.
     */
    public List<AssetListItem> loadChildWorkOrders(boolean includeTmp) {
        long attributeDefinitionId = -1;
        if (attributeDefinition != null && !attributeDefinition.isOldChildRelationshipModel()) {
            attributeDefinitionId = attributeDefinition.getId();
        }
        Long domainItemId = workOrderId;
        if (isAListInAssetDetail) {
            domainItemId = linkedDomainItemId;
        }

        List<DomainItem> assetDatas = DomainItem.findChildren(domainItemId, attributeDefinitionId);
        if (includeTmp)
            assetDatas.addAll(DomainItem.findChildren(-9223372036854775688L, attributeDefinitionId));

        // For a Cityworks related-child attribute, the relationships for the same parent and
        // attribute are used to build the list items. In every other case, the list is filtered by
        // removeRelatedItemsWithNoExternalDomainItem.
        if (attributeDefinition != null && attributeDefinition.isCityworksRelatedChildAttribute()) {
            List<DomainItemRelationship> domainItemRelationships = DomainItemRelationship.queryByParentAndAttributeId(domainItemId, attributeDefinitionId);
            childWorkOrders = BaseFormHelper.getAssetListItems(assetDatas, State.getInstance().getCurrentModuleId(), domainItemRelationships);
        } else {
            List<AssetListItem> childAssets = BaseFormHelper.getAssetListItems(assetDatas, State.getInstance().getCurrentModuleId());
            childWorkOrders = removeRelatedItemsWithNoExternalDomainItem(childAssets);
        }
        return childWorkOrders;
    }

    /**
     * Keeps each item unless its related item type contains "Classification" and no DomainItem
     * exists for its related id and cached linked type. For example, type "Asset" is kept without
     * a lookup, while "WorkorderClassification" is dropped when the lookup returns null. The
     * related item type must be non-null, or contains throws.
     */
    private synchronized List<AssetListItem> removeRelatedItemsWithNoExternalDomainItem(List<AssetListItem> childAssets) {
        List<AssetListItem> finalListOfRelatedItems = new ArrayList<AssetListItem>();
        for (AssetListItem assetListItem : childAssets) {
            String relatedItemType = assetListItem.getDomainItem().getRelatedItemType();
            if (relatedItemType.contains("Classification")) {
                DomainItem domainItem = DomainItem.findByRelatedIdAndType(assetListItem.getRelatedId(), AssetListItem.linkedWorkorderTypeCache.get(assetListItem));
                if(domainItem == null)
                    continue;
            }
            finalListOfRelatedItems.add(assetListItem);
        }
        return finalListOfRelatedItems;
    }

    /**
     * Requires attributeDefinition to be set. An empty alias uses the old-model string, which
     * takes only the count. With alias "Valves" and count 3, the other string is formatted with
     * "Valves" and 3.
     */
    public String getTitle(int count) {
        String childType = attributeDefinition.getAliasName();
        if (TextUtils.isEmpty(childType)) {
            return Platform.getInstance().getString(R.string.child_domain_item_and_count_old_model, count);
        } else {
            return Platform.getInstance().getString(R.string.child_domain_item_and_count, childType, count);
        }
    }

    /**
     * In the new model, the form comes from the first mapped layer's compatible type. With no
     * layer and a Cityworks activity parent, some columns cross-link: an inspection parent with
     * column cw_workorders gets the work order classification form. A work order parent with
     * cw_inspections gets the inspection form, and a service request parent with
     * cw_servicerequests gets the service request form. Any other case uses the parent type's own
     * form. In the old model, the form comes from the child type's classification, or is -2 when
     * there is no classification.
     */
    public long getFormDefinitionId() {
        if (formDefinitionId == null) {
            if (!getAttributeDefinition().isOldChildRelationshipModel()) {
                Collection<DomainItemTypeMapLayer> collection = DomainItemTypeMapLayer.findByTypeAttribute(parentWorkOrderTypeId, getAttributeDefinition().getId()).values();
                Long workOrderTypeId = parentWorkOrderTypeId;
                // When several layers map to the attribute, only the first one in the collection's
                // iteration order is used.
                if (collection.size() > 0) {
                    workOrderTypeId = collection.iterator().next().getCompatibleDomainItemTypeId();
                } else if (ConfigData.getWorkOrderTypeSource(parentWorkOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                    if (CityworksConfig.getWorkOrderTypeSource(parentWorkOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                        if (attributeDefinition.getColumnName().equals(InspectionAllAttributes.cw_workorders.name())) {
                            formDefinitionId = WorkOrderConfigurations.INSTANCE.getWorkorderClassificationFormDefinitionId();
                            return formDefinitionId;
                        }
                    } else if (CityworksConfig.getWorkOrderTypeSource(parentWorkOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                        if (attributeDefinition.getColumnName().equals(WorkorderAllAttributes.cw_inspections.name())) {
                            formDefinitionId = InspectionConfigurations.INSTANCE.getInspectionClassificationFormDefinitionId();
                            return formDefinitionId;
                        }

                    } else if (CityworksConfig.getWorkOrderTypeSource(parentWorkOrderTypeId) == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
                        if (attributeDefinition.getColumnName().equals(WorkorderAllAttributes.cw_servicerequests.name())) {
                            formDefinitionId = ServiceRequestConfigurations.INSTANCE.getServiceRequestClassificationFormDefinitionId();
                            return formDefinitionId;
                        }
                    }

                    // No cross-link matched, so the form falls back to the parent type's own form
                    // definition.
                    workOrderTypeId = parentWorkOrderTypeId;
                }
                formDefinitionId = ConfigData.getWorkOrderType(workOrderTypeId).getFormDefinitionId();
            } else {
                WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
                WorkOrderTypeData childWorkOrderType = ConfigData.getWorkOrderType(workOrderType.getChildWorkOrderTypeId());
                DomainItemClassification domainItemClassification = DomainItemClassification.get(childWorkOrderType.getDomainItemClassificationId());
                if (domainItemClassification != null) {
                    formDefinitionId = domainItemClassification.getFormDefinition();
                } else {
                    formDefinitionId = (long) -2;
                }
            }
        }
        return formDefinitionId;
    }

    /**
     * Not cached, unlike getFormDefinitionId. In the new model, it returns the first layer's
     * compatible type, the parent type for a Cityworks activity parent, or -1 otherwise. In the
     * old model, it returns the child type configured on the parent type.
     */
    public long getChildWorkOrderTypeId() {
        if (!getAttributeDefinition().isOldChildRelationshipModel()) {
            Collection<DomainItemTypeMapLayer> collection = DomainItemTypeMapLayer.findByTypeAttribute(parentWorkOrderTypeId, getAttributeDefinition().getId()).values();
            long workOrderTypeId = -1L;
            if (collection.size() > 0) {
                workOrderTypeId = collection.iterator().next().getCompatibleDomainItemTypeId();
            } else if (ConfigData.getWorkOrderTypeSource(parentWorkOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                workOrderTypeId = parentWorkOrderTypeId;
            }
            return workOrderTypeId;
        } else {
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(parentWorkOrderTypeId);
            return workOrderType.getChildWorkOrderTypeId();
        }
    }

    /**
     * With no script chain params, every event is rejected. Otherwise only events for the recorded
     * child id pass.
     */
    @Override
    protected boolean shouldProcessEventForId(long id) {
        if (postRunScriptChainParams != null && postRunScriptChainParams.getChildWorkOrderId() == id) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the script chain params first, so events tied to an earlier chain no longer pass
     * shouldProcessEventForId. A type id of -1 on the built item shows a dialog asking for a type.
     * The old model with no child type shows its own dialog. Otherwise the map opens full screen
     * in asset-selection text-search mode with this item highlighted.
     */
    public void addAssets(DomainItemDetail domainItemDetail) {
        setPostRunScriptChainParams(null);
        DomainItem workOrderData = new DomainItem(domainItemDetail, State.getInstance().getCurrentUserId());
        if (workOrderData.getWorkOrderTypeId() == -1) {
            String title = Platform.getInstance().getString(R.string.er_work_order_type_select_title);
            String message = Platform.getInstance().getString(R.string.er_work_order_type_select);
            BaseUiUtils.getInstance().show(new DialogArgs<Object>(title, message));

        } else {
            WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrderData.getWorkOrderTypeId());
            if (getAttributeDefinition().isOldChildRelationshipModel() && workOrderType.getChildWorkOrderTypeId() == null) {
                String title = Platform.getInstance().getString(R.string.no_child_work_order_type_title);
                String message = Platform.getInstance().getString(R.string.no_child_work_order_type);
                BaseUiUtils.getInstance().show(new DialogArgs<Object>(title, message));
            } else {
                MapState mapState = new MapState().setShowChildWorkOrders(true).setAddChildWorkOrders(true)
                        .setAttributeDefinition(getAttributeDefinition()).setWorkOrderType(workOrderType.getId())
                        .setHighlightFeature(domainItemDetail.createFeatureListItem()).setSelectState(MapState.SelectState.SELECT_ASSETS_IN_TEXT_SEARCH_MODE);
                
                final ShowMapFeatureEvent showMapFeatureEvent = new ShowMapFeatureEvent().setFullScreen(true).setClearsMap(true).setMapState(mapState);
                showMapFeatureEvent.setPushScreenState(true);

                // When read-only, the selection targets the detail's own id. Otherwise it targets
                // -9223372036854775688L, and when not creating, the detail's id becomes the
                // alternate.
                if (isReadOnly()) {
                    mapState.setSelectedWorkOrderId(domainItemDetail.getId());
                } else {
                    mapState.setSelectedWorkOrderId(-9223372036854775688L);
                    if (!isCreate) {
                        mapState.setSelectedAlternateWorkOrderId(domainItemDetail.getId());
                    }
                }
                // The screen-state event is posted plain. The map and title events are sticky, so
                // a screen created afterwards still receives them.
                EventBus.getDefault().post(new TargetScreenStateEvent("addAssetsPressed"));
                EventBus.getDefault().postSticky(showMapFeatureEvent);
                EventBus.getDefault().postSticky(new UpdateTitleEvent(BaseUiUtils.getInstance().getTitleForAddScreen(getAttributeDefinition()), TitleType.BasicFeatureTitle));
                
            }
        }
    }

    /**
     * Returns true when the add option should be hidden. It is hidden when the item is assigned to
     * another user; a null assignee does not hide it.
     */
    public boolean isAddOptionHidden(long domainItemId) {
        Long offlineUser = State.getInstance().getCurrentUserId();
        Long assignedToUserId = UserIdHelper.getAssignedToUserId(domainItemId);
        if (assignedToUserId != null && !assignedToUserId.equals(offlineUser)) {
            return true;
        }

        DomainItem workOrder = WorkData.queryWorkOrder(domainItemId);
        DomainItemClassification domainItemClassification = DomainItemClassification.get(
                State.getInstance().getCurrentClassificationId());
        if (domainItemClassification != null && domainItemClassification.isCityworksClassification()) {
            // A missing status becomes "", and the check uses exact matches, so "COMP" hides the
            // option but "comp" does not.
            String cityworksStatus = workOrder != null && workOrder.getValues().get("status") != null ? workOrder.getValues().get("status").toString() : "";
            boolean workOrderNotInFieldRelevantStatus = (workOrder != null) && (cityworksStatus.equals("CANCEL") || cityworksStatus.equals("CLOSED") || cityworksStatus.equals("COMP") || cityworksStatus.equals("COMPLETE"));
            if (workOrderNotInFieldRelevantStatus) {
                return true;
            } else if (this.attributeDefinition.isCityworksRelatedServiceRequestChildAttribute()) {
                return true;
            } else if (domainItemClassification.isCityworksWorkOrderClassification()) {
                return this.attributeDefinition.isCityworksRelatedChildAttribute() && !isReadOnly();
            } else {
                 return (this.attributeDefinition.isCityworksRelatedChildAttribute()) ? !isReadOnly() : (childWorkOrders != null && !childWorkOrders.isEmpty());
            }         
        }

        // Outside Cityworks, the option is hidden when the status is not field relevant. An
        // unknown work order leaves it shown.
        return workOrder != null && !ConfigData.isFieldRelevant(workOrder.getWorkOrderStatusId());
    }
}
