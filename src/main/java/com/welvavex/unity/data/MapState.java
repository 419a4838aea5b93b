package com.welvavex.unity.data;

import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Multimap;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.work.IsolationTraceExtras;
import com.welvavex.unity.ui.mapresults.DataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The MapState object is used to keep track of the map state. It also tracks various operations that can be run
 * against the map.
 */
public class MapState
{
    /**
     * Fields default to null, false or zero. The exceptions are selectState, which starts at
     * NORMAL, and selectedAddressText, which becomes "" once its setter has been called with null.
     */
    private MapGeometry visibleArea;

    private Long selectedWorkOrderId;
    private Long selectedAlternateWorkOrderId;
    private boolean showChildWorkOrders;

    private List<FormListItem> highlightForms;

    private FeatureListItem highlightFeature;
    private FeatureListItem locateFeature;

    private boolean addChildWorkOrders;
    
    private boolean domainItemContext;
    
    
    private Map<String, AssetSummary> highlightAssets;

    private boolean addAssets;

    private boolean replaceChildWorkOrders;

    private boolean isolateNetwork;
    private boolean isolateNetworkRunTrace;
    private Long isolateNetworkMapService;
    private IsolationTraceExtras isolationTraceExtras;
    
    private AttributeDefinition attributeDefinition;
    private Long workOrderType;
    private SelectState selectState = SelectState.NORMAL;
    private boolean userHintMessageDisplayed;

    private boolean compassVisible;

    private List<DataItem> dataItems;

    private SpatialReference spatialReference;
    private String selectedAddressText;
    private MapGeometry displayLocation;
    private MapGeometry zoomToExtent;

    private boolean reloadGeodatabases;

    public String getSelectedAddressText()
    {
        return selectedAddressText;
    }

    /**
     * A null argument is stored as "". After this setter or clear() has run, the getter returns ""
     * and never null, but a fresh instance still returns null.
     */
    public MapState setSelectedAddressText(String selectedAddressText1)
    {
        if (selectedAddressText1 != null)
        {
            this.selectedAddressText = selectedAddressText1;
        }
        else
        {
            this.selectedAddressText = "";
        }
        return this;
    }

    public MapGeometry getDisplayLocation()
    {
        return displayLocation;
    }

    public MapState setDisplayLocation(final MapGeometry displayLocation1)
    {
        this.displayLocation = displayLocation1;
        return this;
    }

    public SpatialReference getSpatialReference()
    {
        return spatialReference;
    }

    public MapState setSpatialReference(final SpatialReference spatialReference1)
    {
        this.spatialReference = spatialReference1;
        return this;
    }

    public MapGeometry getZoomToExtent()
    {
        return zoomToExtent;
    }

    public MapState setZoomToExtent(final MapGeometry zoomToExtent1)
    {
        this.zoomToExtent = zoomToExtent1;
        return this;
    }

    public boolean isAddAssets()
    {
        return addAssets;
    }

    public MapState setAddAssets(final boolean addAssets1)
    {
        this.addAssets = addAssets1;
        return this;
    }

    /**
     * Get the current visible area.
     *
     * @return the visible area.
     */
    public MapGeometry getVisibleArea()
    {
        return visibleArea;
    }

    /**
     * Set the current visible area.
     *
     * @param visibleArea1
     *            is the area to set.
     *
     * @return this object for chaining.
     */
    public MapState setVisibleArea(MapGeometry visibleArea1)
    {
        this.visibleArea = visibleArea1;
        return this;
    }

    public Map<String, AssetSummary> getHighlightAssets()
    {
        return highlightAssets;
    }

    public MapState setHighlightAssets(Map<String, AssetSummary> highlightAssets1)
    {
        this.highlightAssets = highlightAssets1;
        return this;
    }

    /**
     * Get the id of the work order selected on the map.
     *
     * @return id of the selected work order.
     */
    public Long getSelectedWorkOrderId()
    {
        return selectedWorkOrderId;
    }

    /**
     * Set the id of the work order selected on the map.
     *
     * @param selectedWorkOrderId1
     *            is the id of the selected work order.
     *
     * @return this object for chaining.
     */
    public MapState setSelectedWorkOrderId(Long selectedWorkOrderId1)
    {
        this.selectedWorkOrderId = selectedWorkOrderId1;
        return this;
    }

    /**
     * Get the id of the selected alternate work order
     *
     * @return the id if there is a selection
     */
    public Long getSelectedAlternateWorkOrderId()
    {
        return selectedAlternateWorkOrderId;
    }

    /**
     * Set the selected alternate work order id.
     *
     * @param selectedAlternateWorkOrderId1
     *            the id.
     *
     * @return this object for chaining.
     */
    public MapState setSelectedAlternateWorkOrderId(Long selectedAlternateWorkOrderId1)
    {
        this.selectedAlternateWorkOrderId = selectedAlternateWorkOrderId1;
        return this;
    }

    /**
     * Should we show child work orders on the map?
     *
     * @return is true if we should be showing child work orders.
     */
    public boolean isShowChildWorkOrders()
    {
        return showChildWorkOrders;
    }

    /**
     * Set if we should be showing child work orders on the map.
     *
     * @param showChildWorkOrders1
     *            should be set to true if we should show child work orders.
     *
     * @return this object for chaining.
     */
    public MapState setShowChildWorkOrders(boolean showChildWorkOrders1)
    {
        this.showChildWorkOrders = showChildWorkOrders1;
        return this;
    }

    /**
     * Get a list of the forms that are going to be highlighted on the map.
     *
     * @return the list of the forms to be highlighted.
     */
    public List<FormListItem> getHighlightForms()
    {
        return highlightForms;
    }

    /**
     * Used to set a list of the forms that are going to be highlighted on the map.
     *
     * @param highlightForms1
     *            is the list of forms.
     *
     * @return this object for chaining.
     */
    public MapState setHighlightForms(List<FormListItem> highlightForms1)
    {
        this.highlightForms = highlightForms1;
        return this;
    }

    /**
     * Get the currently highlighted feature on the map.
     *
     * @return the highlighted feature.
     */
    public FeatureListItem getHighlightFeature()
    {
        return highlightFeature;
    }

    /**
     * Used to set the currently highlighted feature in the form of a list item.
     *
     * @param highlightFeature1
     *            is the feature to highlight.
     *
     * @return this object for chaining.
     */
    public MapState setHighlightFeature(FeatureListItem highlightFeature1)
    {
        // This setter also overwrites selectedWorkOrderId, so set the highlight feature before any
        // explicit setSelectedWorkOrderId call or that value is lost.
        this.highlightFeature = highlightFeature1;

        // Only domain item and asset list items carry their id into the selection. Any other
        // feature type, and null, clears the selected work order id.
        if (highlightFeature1 instanceof DomainItemListItem || highlightFeature1 instanceof AssetListItem)
        {
            setSelectedWorkOrderId(highlightFeature1.getId());
        }
        else
        {
            setSelectedWorkOrderId(null);
        }

        return this;
    }

    /**
     * Get the feature to locate on the map.
     *
     * @return the locate feature.
     */
    public FeatureListItem getLocateFeature()
    {
        return locateFeature;
    }

    /**
     * Set the feature to locate.
     *
     * @param locateFeature1
     *            is the feature to locate.
     *
     * @return this object for chaining.
     */
    public MapState setLocateFeature(FeatureListItem locateFeature1)
    {
        this.locateFeature = locateFeature1;
        return this;
    }

    /**
     * Should child work orders be added to the map?
     *
     * @return the true if needed.
     */
    public boolean isAddChildWorkOrders()
    {
        return addChildWorkOrders;
    }

    /**
     * Set if we need to add child work orders.
     *
     * @param addChildWorkOrders1
     *            to true if the child work orders are to be added.
     *
     * @return this object for chaining.
     */
    public MapState setAddChildWorkOrders(boolean addChildWorkOrders1)
    {
        this.addChildWorkOrders = addChildWorkOrders1;
        return this;
    }

    /**
     * True if we are in a domain item context
     */
    public boolean isDomainItemContext()
    {
        return domainItemContext;
    }
    
    
    public MapState setDomainItemContext(boolean domainItemContext1)
    {
        this.domainItemContext = domainItemContext1;
        return this;
    }

    /**
     * Should we replace the child work orders?
     *
     * @return is true if we need to replace the child work orders.
     */
    public boolean isReplaceChildWorkOrders()
    {
        return replaceChildWorkOrders;
    }

    public MapState setReplaceChildWorkOrders(boolean replaceChildWorkOrders)
    {
        this.replaceChildWorkOrders = replaceChildWorkOrders;
        return this;
    }

    public boolean isIsolateNetwork()
    {
        return isolateNetwork;
    }

    public MapState setIsolateNetwork(boolean isolateNetwork)
    {
        this.isolateNetwork = isolateNetwork;
        return this;
    }

    public boolean isIsolateNetworkRunTrace()
    {
        return isolateNetworkRunTrace;
    }

    public MapState setIsolateNetworkRunTrace(boolean isolateNetworkRunTrace)
    {
        this.isolateNetworkRunTrace = isolateNetworkRunTrace;
        return this;
    }

    public Long getIsolateNetworkMapService()
    {
        return isolateNetworkMapService;
    }

    public MapState setIsolateNetworkMapService(Long isolateNetworkMapService)
    {
        this.isolateNetworkMapService = isolateNetworkMapService;
        return this;
    }

    public IsolationTraceExtras getIsolationTraceExtras()
    {
        return isolationTraceExtras;
    }

    public MapState setIsolationTraceExtras(IsolationTraceExtras isolationTraceExtras)
    {
        this.isolationTraceExtras = isolationTraceExtras;
        return this;
    }

    public AttributeDefinition getAttributeDefinition()
    {
        return attributeDefinition;
    }

    public MapState setAttributeDefinition(AttributeDefinition attributeDefinition)
    {
        this.attributeDefinition = attributeDefinition;
        return this;
    }

    /*
    A domain item can be selected if the attribute's config flags it as able to select domain items
    */
    public boolean canSelectDomainItem()
    {
        // Returns false when there is no attribute definition or it has no config object.
        AttributeDefinition.Config config = null;

        if (getAttributeDefinition() != null)
        {
            config = getAttributeDefinition().getConfigObject();
        }

        return (config != null) ? config.isCanSelectDomainItems() : false;
    }

    public boolean isChildADomainItem()
    {
        boolean isChildADomainItem = false;

        //Only find domain layer geometry if we have the ability to select a domain item
        if (canSelectDomainItem())
        {
            Multimap<Long, DomainItemTypeMapLayer> domainItemTypeMapLayerMap = DomainItemTypeMapLayer.findByTypeAttribute(getWorkOrderType(), getAttributeDefinition().getId());

            //If we found a domain item type map layer, check the compatible map layer feature type
            if (!domainItemTypeMapLayerMap.isEmpty())
            {

                // Only the first value of the multimap is examined. With several layers for the
                // type and attribute, which one is checked depends on the multimap's iteration
                // order.
                DomainItemTypeMapLayer domainItemTypeMapLayer = domainItemTypeMapLayerMap.values().iterator().next();
                //Get the compatible map layer to check the type
                MapLayer mapLayer = ConfigData.queryMapLayer(false, domainItemTypeMapLayer.getCompatibleMapLayerId());
                // A missing layer or a layer without a feature type counts as not a domain item.
                if (mapLayer != null && mapLayer.getFeatureType() != null)
                {
                    // Feature types are stored as strings and compared with the enum constant
                    // names, so the match is exact and case-sensitive.
                    if (mapLayer.getFeatureType().equals(MapLayer.MapLayerType.DomainItem.name()) || mapLayer.getFeatureType().equals(MapLayer.MapLayerType.WorkOrderDetail.name()))
                    {
                        isChildADomainItem = true;
                    }
                }
            }
        }

        return isChildADomainItem;
    }

    public Long getWorkOrderType()
    {
        return workOrderType;
    }

    public MapState setWorkOrderType(Long workOrderType)
    {
        this.workOrderType = workOrderType;
        return this;
    }

    public SelectState getSelectState()
    {
        return selectState;
    }

    public MapState setSelectState(SelectState selectState1)
    {
        this.selectState = selectState1;
        return this;
    }

    public boolean isUserHintMessageDisplayed()
    {
        return userHintMessageDisplayed;
    }

    public MapState setUserHintMessageDisplayed(boolean userHintMessageDisplayed1)
    {
        this.userHintMessageDisplayed = userHintMessageDisplayed1;
        return this;
    }

    public boolean isCompassVisible()
    {
        return compassVisible;
    }

    public MapState setCompassVisible(boolean compassVisible1)
    {
        this.compassVisible = compassVisible1;
        return this;
    }


    public List<DataItem> getDataItems()
    {
        return dataItems;
    }

    public MapState setDataItems(List<DataItem> dataItems1)
    {
        this.dataItems = dataItems1;
        return this;
    }

    public boolean isReloadGeodatabases()
    {
        return reloadGeodatabases;
    }

    public MapState setReloadGeodatabases(boolean reloadGeodatabases1)
    {
        this.reloadGeodatabases = reloadGeodatabases1;
        return this;
    }

    /**
     * Makes a copy of the State
     */
    public MapState copy()
    {
        return new MapState().apply(this);
    }

    /**
     * Copy from another state into this object
     */
    public MapState apply(MapState other)
    {
        this.visibleArea = other.getVisibleArea();
        this.highlightFeature = other.getHighlightFeature();
        this.locateFeature = other.getLocateFeature();

        this.selectedWorkOrderId = other.getSelectedWorkOrderId();
        this.highlightForms = other.getHighlightForms();
        this.selectedAlternateWorkOrderId = other.getSelectedAlternateWorkOrderId();
        this.showChildWorkOrders = other.isShowChildWorkOrders();
        this.addChildWorkOrders = other.isAddChildWorkOrders();
        this.addAssets = other.isAddAssets();
        this.replaceChildWorkOrders = other.isReplaceChildWorkOrders();

        this.isolateNetwork = other.isIsolateNetwork();
        this.isolateNetworkRunTrace = other.isIsolateNetworkRunTrace();
        this.isolateNetworkMapService = other.getIsolateNetworkMapService();
        this.isolationTraceExtras = other.getIsolationTraceExtras();

        this.attributeDefinition = other.getAttributeDefinition();
        this.workOrderType = other.getWorkOrderType();
        this.selectState = other.getSelectState();
        this.userHintMessageDisplayed = other.isUserHintMessageDisplayed();
        this.compassVisible = other.isCompassVisible();
        this.highlightAssets = other.getHighlightAssets();
        // The list is copied so that adding or removing items on one state does not change the
        // other. The DataItem objects themselves are still shared.
        this.dataItems = other.getDataItems() == null ? null : new ArrayList<>(other.getDataItems());
        this.zoomToExtent = other.getZoomToExtent();
        this.spatialReference = other.getSpatialReference();
        this.displayLocation = other.getDisplayLocation();
        this.selectedAddressText = other.getSelectedAddressText();
        this.domainItemContext = other.isDomainItemContext();
        this.reloadGeodatabases = other.isReloadGeodatabases();

        return this;
    }

    public void clear()
    {
        // Resets every field to CLEAR_STATE's values. This includes visibleArea, which CLEAR_STATE
        // never sets and so is null, and selectedAddressText, which becomes "".
        apply(CLEAR_STATE);
        domainItemContext = false;
    }

    /**
     * This shared instance is the template for clear(). Nothing may mutate it, or every later
     * clear() would copy the change. setHighlightFeature(null) here also leaves
     * selectedWorkOrderId null.
     */
    private static final MapState CLEAR_STATE = new MapState()
            .setHighlightFeature(null)
            .setLocateFeature(null)
            .setHighlightForms(null)
            .setSelectedWorkOrderId(null)
            .setSelectedAlternateWorkOrderId(null)
            .setShowChildWorkOrders(false)
            .setAddChildWorkOrders(false)
            .setReplaceChildWorkOrders(false)
            .setIsolateNetwork(false)
            .setIsolateNetworkRunTrace(false)
            .setIsolateNetworkMapService(null)
            .setIsolationTraceExtras(null)
            .setAttributeDefinition(null)
            .setWorkOrderType(null)
            .setSelectState(SelectState.NORMAL)
            .setUserHintMessageDisplayed(false)
            .setCompassVisible(false)
            .setAddAssets(false)
            .setHighlightAssets(null)
            .setDataItems(null)
            .setZoomToExtent(null)
            .setSpatialReference(null)
            .setDisplayLocation(null)
            .setSelectedAddressText(null)
    		.setReloadGeodatabases(false);

    /**
     * NORMAL is both the initial value and the value restored by clear().
     */
    public enum SelectState
    {
        NORMAL, SELECT_ASSETS_IN_DRAW_MODE, SEARCH_CHILD_DOMAIN_ITEMS, SELECT_ASSETS_IN_TEXT_SEARCH_MODE
    }

    @Override
    public String toString()
    {
        return "MapState{" +
                "visibleArea=" + visibleArea +
                ", selectedWorkOrderId=" + selectedWorkOrderId +
                ", selectedAlternateWorkOrderId=" + selectedAlternateWorkOrderId +
                ", showChildWorkOrders=" + showChildWorkOrders +
                ", highlightForms=" + highlightForms +
                ", highlightFeature=" + highlightFeature +
                ", locateFeature=" + locateFeature +
                ", addChildWorkOrders=" + addChildWorkOrders +
                ", replaceChildWorkOrders=" + replaceChildWorkOrders +
                ", isolateNetwork=" + isolateNetwork +
                ", isolateNetworkRunTrace=" + isolateNetworkRunTrace +
                ", isolateNetworkMapService=" + isolateNetworkMapService +
                ", isolationTraceExtras=" + isolationTraceExtras +
                ", attributeDefinition=" + attributeDefinition +
                ", workOrderType=" + workOrderType +
                ", selectState=" + selectState +
                ", userHintMessageDisplayed=" + userHintMessageDisplayed +
                ", compassVisible=" + compassVisible +
                '}';
    }
}
