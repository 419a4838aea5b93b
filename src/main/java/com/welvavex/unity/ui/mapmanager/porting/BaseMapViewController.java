/*
 * Builds and drives the graphics overlays of an ArcGIS map view: work orders, child work orders,
 * form layers, form assets, work order forms, selection highlight, polygon highlight, device
 * position and a drawing overlay. The constructor picks a map manager (feature services or web
 * map), and viewDidLoad hands control to it through onCreate. onLoadableCompletion then creates
 * every overlay, adds them to the view in draw order and schedules either a saved map state or the
 * initial extent on the foreground thread. configureOverlay fills the shared name, key and
 * searchability tables that canIdentifyFeature and getOnlineLayersForSearch later read when
 * identifyFeatures starts a query. Highlighting, clearing and extent setting all work on the
 * overlay fields, so they expect onLoadableCompletion to have run and dispose not to have run yet.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import android.util.Log;
import android.widget.Toast;
import com.esri.arcgisruntime.arcgisservices.LabelDefinition;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.layers.FeatureCollectionLayer;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.layers.Layer;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.view.BackgroundGrid;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;
import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.arcgisruntime.symbology.UniqueValueRenderer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.experimental.framework.material.Colors;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.renderer.InspectionRenderer;
import com.welvavex.unity.cityworks.renderer.ServiceRequestRenderer;
import com.welvavex.unity.cityworks.renderer.WorkOrderRenderer;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestConfigurations;
import com.welvavex.unity.cityworks.workorders.WorkOrderConfigurations;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.ConfigDataKt;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.ModuleWebMapConfig;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.IdentifyFeaturesStartedEvent;
import com.welvavex.unity.ui.LayerInternalKey;
import com.welvavex.unity.ui.MapManager;
import com.welvavex.unity.ui.ShowDetailFeatureEvent;
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager;
import com.welvavex.unity.ui.mapmanager.FxMapManager;
import com.welvavex.unity.ui.mapmanager.FxWebMapManager;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.IndexedLinkedHashMap;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.arcgis.FxMapUtils;
import com.welvavex.util.arcgis.FxWktUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.greenrobot.eventbus.EventBus;

/**
 * Controller for a Map View.
 */
public class BaseMapViewController {
    public static final String FILE_URL_PREFIX = "file://";
    public static final String KEY_OVERLAY_NAME = "OVERLAY_NAME";

    /**
     * Receives the grouped search results in showSearchResultsView; it stays null until
     * setMapScreen is called.
     */
    protected IMapScreen mapScreen;

    /**
     * onLoadableCompletion, identifyFeatures and getCurrentSpatialReference dereference this view,
     * so it must be assigned before they run; dispose detaches the map from it and sets it to
     * null.
     */
    public MapView mapView;
    /**
     * Chosen once by initializeMapManager; nearly every method delegates zooming, identifying,
     * progress and job handling to it, and dispose sets it to null.
     */
    public FxMapManager mapManager;

    // Basemap
    public String basemapStr;
    public MapLayer baseMapLayer;
    public Layer baseLayer;

    public HashSet<Long> selectedMapLayerIds;

    // Feature layers
    public Collection<MapLayerSelection> workOrderMapLayers;
    public Collection<MapLayerSelection> formMapLayers;
    public Collection<MapLayerSelection> pressureHeatmapLayers;
    public Collection<MapLayerSelection> featureCollectionLayers;

    public Set<Tuple<GraphicsOverlay, FeatureCollectionLayer, MapLayerSelection>> featureCollectionGraphicsLayers;
    // Table to map feature layers to their ids
    public Map<Layer, Long> layerIdentifier = new HashMap<>();
    /**
     * Filled by configureOverlay with the key that was used for the visibility and searchability
     * preference lookups of each overlay.
     */
    public Map<GraphicsOverlay, Long> overlayIdentifier = new HashMap<>();
    /**
     * Display name of each configured overlay; canIdentifyFeature uses it to find the overlay's
     * entry in searchableLayersMap.
     */
    public Map<GraphicsOverlay, String> overlayNames = new HashMap<>();
    /**
     * Keyed by display name rather than by key, so overlays that share a name share one entry and
     * the last configureOverlay call wins; a name with no entry counts as searchable in
     * isLayerSearchable.
     */
    public Map<String, Boolean> searchableLayersMap = new HashMap<>();

    /**
     * HashMap keyed by MapLayer, so getWorkOrderLayer finds an overlay only if the MapLayer it
     * looks up is equal, by equals and hashCode, to the one used at creation.
     */
    public Map<MapLayer, GraphicsOverlay> workOrderLayers;

    public GraphicsOverlay childWorkOrderLayer;

    /**
     * Keyed by map layer id in a LinkedHashMap, so onLoadableCompletion adds the form overlays in
     * the order of the form map layer selections.
     */
    public Map<Long, GraphicsOverlay> formLayers;
    public GraphicsOverlay formAssetsLayer;
    public GraphicsOverlay workOrderFormsLayer;
    public GraphicsOverlay drawingLayer;
    // Table to link form asset's entity-id to graphic id
    public Map<String, Integer> formAssetsGraphicIdMap;
    public Map<String, AssetSummary> formAssets;
    // Table to link work order form's entity-id to graphic id
    public Map<String, Integer> workOrderFormsGraphicIdMap;

    /**
     * The list instance is kept for the controller's life: updateSelectedFeatures clears and
     * refills it, and showSearchResultsView reads it.
     */
    public List<FeatureListItem> selectedFeatures = new ArrayList<>();

    /**
     * Holds the highlight graphic that highlightFeatureOnMap adds; clearSelectedGraphic empties
     * it.
     */
    public GraphicsOverlay selectionLayer;
    public GraphicsOverlay polygonLayer;
    public GraphicsOverlay positionOverlay;
    public PositionGraphic positionGraphic;
    /**
     * Position of the highlight graphic in selectionLayer's graphics list, or -1 when there is no
     * highlight.
     */
    public int selectedGraphicUid;
    public MapGeometry selectedPoint;
    /**
     * Recorded by identifyFeatures and updateSelectedFeatures so the last selection geometry stays
     * available after the query starts.
     */
    public MapGeometry lastIdentifyGeometry;
    public boolean skipListForSingleResult = true;

    // Config
    public boolean showAssets = false;
    /**
     * identifyFeatures sets this to true when asked to select assets; nothing in this class sets
     * it back to false.
     */
    public boolean selectAssets = false;

    // Symbols
    public static final Symbol CHILD_WORK_ORDER_LINE_SYMBOL;
    public static final Symbol CHILD_WORK_ORDER_POLYGON_SYMBOL;
    public static final Symbol FEATURE_SELECTION_SYMBOL;
    public static final Symbol LINE_SELECTION_SYMBOL;
    public static final Symbol POLYGON_SELECTION_SYMBOL;
    public Symbol defaultAcquiringSymbol;
    public Symbol defaultLocationSymbol;

    // Lifecycle
    public boolean firstLoad = true;
    /**
     * When true at the end of onLoadableCompletion, the manager's saved map state is reloaded
     * instead of the initial extent, and the flag is then cleared so it applies once.
     */
    public boolean reApplyMapState;

    /**
     * Set through setInitialExtent(Envelope); used only for modules that are not web GIS modules,
     * and only when it is non-null.
     */
    private Envelope initialExtent;
    private boolean warnUserIfOutOfRange;
    /**
     * Static, so it is shared by all controllers: once any instance has zoomed to an initial
     * extent, later initial-extent calls zoom only with override, until setInitialExtent(Envelope)
     * resets it.
     */
    public static boolean initialExtentSet = false;

    /**
     * When there is no predefined initial extent, setInitialExtent centres on this geometry with
     * override, so it wins over an extent that was already applied.
     */
    private MapGeometry selectedGeometry;

    /**
     * The map manager is created here, so it exists before viewDidLoad or setSelectedGeometry use
     * it.
     */
    public BaseMapViewController() {
        initializeMapManager();
    }

    /**
     * For the module type checked here, a feature services manager is kept only when the network
     * is down and the saved basemap preference ends in ".tpk", matched case-insensitively, so a
     * saved "Streets.TPK" qualifies; in every other case the saved basemap is blanked and a web
     * map manager is used. All other modules always get a feature services manager.
     */
    public void initializeMapManager() {
        if (com.welvavex.unity.model.common.Module.isCityworksWebGISModule(State.getInstance().getCurrentModuleId())) {
            String savedBaseMapStr = ConfigData.getUserPreference(State.getInstance().getCurrentUserId(),
                    "PREF_BASEMAP");
            // The && short-circuits, so the saved preference string is only examined when the
            // network is not OK.
            boolean isOfflineAndTPK = !BaseNetworkUtils.getInstance().isNetworkOk() && savedBaseMapStr.toLowerCase().endsWith(".tpk");
            if (isOfflineAndTPK) {
                mapManager = new FxFeatureServicesManager(this);
            } else {
                // Otherwise reset the saved basemap
                ConfigData.insertOrUpdateUserPreference(State.getInstance().getCurrentUserId(),
                        State.getInstance().getCurrentModuleId(), "PREF_BASEMAP", "");
                ConfigData.insertOrUpdateUserPreference(State.getInstance().getCurrentUserId(), "PREF_BASEMAP", "");
                mapManager = new FxWebMapManager(this);
            }
        } else {
            mapManager = new FxFeatureServicesManager(this);
        }

        LogUtils.i("BaseMapViewController.new: " +
                this.getClass().getSimpleName() + "@" + System.identityHashCode(this));
    }

    /**
     * Implementations should define the app specific map views topology
     */
    public void viewDidLoad() {
        // Only delegates to the manager; the overlays themselves are built later in
        // onLoadableCompletion.
        mapManager.onCreate(this, true);
    }

    /**
     * Implementation should define any specific work to be performed once the map view appears
     */
    public void viewDidAppear(boolean animated) {
        // Because initialExtentSet is static, this only applies the extent if no controller has
        // set one yet or setInitialExtent(Envelope) has reset the flag.
        if (!initialExtentSet) {
            LogUtils.i("Initial Extent was not set previously. setting it now.");
            setInitialExtent();
        }
    }

    /**
     * Implementation should define any specific work to be performed as the map view appears
     */
    public void viewWillAppear(boolean animated) {
        // The manager is resumed before it is told the map view will appear.
        mapManager.onResume(this);
        mapManager.mapViewWillAppear();
    }

    /**
     * Implementation should define any specific work to be performed when the map view disappears
     */
    public void viewWillDisappear(boolean animated) {
        mapManager.onPause();
    }

    /**
     * Implementation should define any specific work to be performed when the map view finished disappearing
     */
    public void viewDidDisappear(boolean animated) {
    }

    /**
     * Runs after the map has loaded: creates every overlay, adds them to the view from bottom to
     * top, loads work orders, and then applies either the saved map state or the initial extent on
     * the foreground thread, with a progress indicator shown during the build.
     */
    public void onLoadableCompletion() {
        LogUtils.i("onLoadable completion");
        // Reset before loadLatestWorkOrders runs so no filter from an earlier load carries over.
        mapManager.filteredWorkOrderIds = new HashSet<>();

        // Drawing layer
        drawingLayer = new GraphicsOverlay();

        // Load map layers
        mapManager.showProgress("Loading map layers");

        workOrderMapLayers = State.getInstance().getMapLayerSelections(State.getInstance().getCurrentModuleId(),
                MapLayer.MapLayerType.WorkOrderDetail, true);
        formMapLayers = State.getInstance().getMapLayerSelections(State.getInstance().getCurrentModuleId(),
                MapLayer.MapLayerType.WorkOrderForm, true);
        // Form overlays are created before work order overlays, and are also added to the view
        // before them, below.
        formLayers = createFormMapLayers(formMapLayers);
        LogUtils.d("Creating form map layers complete: " + formLayers.size());
        workOrderLayers = createWorkOrderMapLayers(workOrderMapLayers);
        LogUtils.d("Creating work order map layers complete: " + workOrderLayers.size());

        childWorkOrderLayer = createChildWorkOrderMapLayer();
        LogUtils.d("Creating child work order map layers complete.");
        formAssetsLayer = createFormAssetsLayer();
        LogUtils.d("Creating form asset map layers complete.");
        workOrderFormsLayer = createWorkOrderFormsLayer();
        LogUtils.d("Creating work order form map layer complete.");

        // A maximum scale of 1 lets the user zoom in as far as 1:1.
        mapView.getMap().setMaxScale(1);
        mapView.getSelectionProperties().setColor(Colors.green.getShade500().getFx());

        Color grey = Colors.grey.getShade500().getFx();
        BackgroundGrid bg_grid = new BackgroundGrid(grey, grey, 1.5f, 20.0f);
        mapView.setBackgroundGrid(bg_grid);

        // Form overlays go in first so that child work orders, forms, assets and work orders draw
        // on top of them.
        for (GraphicsOverlay formLayer : formLayers.values()) {
            mapView.getGraphicsOverlays().add(formLayer);
        }

        mapView.getGraphicsOverlays().add(childWorkOrderLayer);
        mapView.getGraphicsOverlays().add(workOrderFormsLayer);
        mapView.getGraphicsOverlays().add(formAssetsLayer);

        for (GraphicsOverlay workOrderLayer : workOrderLayers.values()) {
            mapView.getGraphicsOverlays().add(workOrderLayer);
        }

        // A failure while loading work orders is only logged, so the selection, polygon, position
        // and drawing overlays are still created.
        try {
            mapManager.loadLatestWorkOrders();
        } catch (Exception e) {
            LogUtils.e("Exception in adding workorder and childworkorder layers" + e.getMessage(),e);
        }

        // Selection layer initialization
        selectedGraphicUid = -1;
        selectionLayer = new GraphicsOverlay();
        // The selection and polygon overlays are visible and searchable by default unless a user
        // preference for their internal key says otherwise.
        configureOverlay(selectionLayer, Platform.getInstance().getString(R.string.map_layer_selection),
                LayerInternalKey.SELECTION_LAYER.getKey(), true);
        mapView.getGraphicsOverlays().add(selectionLayer);

        // Polygon highlighting layer initialization
        polygonLayer = new GraphicsOverlay();
        configureOverlay(polygonLayer, Platform.getInstance().getString(R.string.map_layer_polygon),
                LayerInternalKey.POLYGON_LAYER.getKey(), true);
        mapView.getGraphicsOverlays().add(polygonLayer);

        // Position point layer initialization
        positionOverlay = new GraphicsOverlay();
        // The position overlay is not passed through configureOverlay, so it has no name or key
        // entry; it starts hidden.
        positionGraphic = new PositionGraphic();
        positionOverlay.getGraphics().add(positionGraphic.getGraphic());
        positionOverlay.setVisible(false);
        mapView.getGraphicsOverlays().add(positionOverlay);

        // Add drawing layer last
        if (!mapView.getGraphicsOverlays().contains(drawingLayer)) {
            mapView.getGraphicsOverlays().add(drawingLayer);
            LogUtils.d("Adding all map layers complete.");
        }

        // The extent or saved state is applied on the foreground thread after the overlays are in
        // place; reApplyMapState wins over the initial extent and is cleared after use.
        Platform.getInstance().foreground(() -> {
            if (reApplyMapState) {
                LogUtils.i("reapplying mapstate");
                mapManager.loadMapState(mapManager.getMapState(), true, true, false);
                reApplyMapState = false;
            } else {
                setInitialExtent();
            }
        });

        mapManager.hideProgress();
    }

    /**
     * Cancels all running jobs.
     */
    public void onDestroy() {
        // Cancels the geodatabase loading jobs first and then the manager's own jobs.
        LoadGeoDatabaseKt.cancelJobs();
        LogUtils.i("BaseMapViewController onDestroy - Cancelled all the Jobs");
        mapManager.cancelJobs();
    }

    public MapManager getMapManager() {
        return mapManager;
    }

    /**
     * An empty hook for subclasses to enable auto-pan; the base class does nothing.
     */
    protected void enableAutoPan() {
    }

    /**
     * An empty hook for subclasses to disable auto-pan.
     */
    protected void disableAutoPan() {
    }

    protected void onAutoPanEnabled() {
        Platform.getInstance().showToast(R.string.map_location_auto_pan_enabled, Toast.LENGTH_SHORT);
    }

    protected void onAutoPanDisabled() {
        Platform.getInstance().showToast(R.string.map_location_auto_pan_disabled, Toast.LENGTH_SHORT);
    }

    protected void restoreArtifactNotifications() {
        BaseUiUtils.restoreArtifactNotifications();
    }

    /**
     * Only acts while mapView is non-null, so a second call does nothing; it detaches the map and
     * drops the manager and overlay references.
     */
    public void dispose() {
        if (mapView != null) {
            LogUtils.i("BaseMapViewController.dispose: " +
                    this.getClass().getSimpleName() + "@" + System.identityHashCode(this));

            mapView.setMap(null);
            mapView = null;
            mapManager = null;
            baseLayer = null;
            workOrderLayers = null;
            childWorkOrderLayer = null;
            formLayers = null;
            selectionLayer = null;
            polygonLayer = null;
            positionOverlay = null;
            formAssetsLayer = null;
            workOrderFormsLayer = null;
            workOrderMapLayers = null;
            formMapLayers = null;
        }
    }

    /**
     * Picks the extent to start at. For web GIS modules the module's default extent JSON is read
     * as a list of [x, y] pairs in WGS84, e.g. [[-122.5, 37.7], [-122.3, 37.8]] becomes an
     * envelope with those two corners, and the view centres on it. Otherwise it uses, in order,
     * the set initial extent, then selectedGeometry with override, then the state's initial map
     * extent; if none yields an extent, nothing happens.
     */
    private void setInitialExtent() {

            MapGeometry actualInitialExtent = null;
            boolean centre = false;
            // A local copy of the warning flag, so the branches below can turn it off without
            // changing the field.
            boolean warnUserIfOutOfRange = this.warnUserIfOutOfRange;
            boolean override = false;
            if (com.welvavex.unity.model.common.Module.isWebGISModule(State.getInstance().getCurrentModuleId())) {
                ModuleWebMapConfig moduleWebMapConfig = ModuleWebMapConfig.get(State.getInstance().getCurrentModuleId());
                List<List<Double>> extent = null;
                try {
                    TypeReference<List<List<Double>>> listTypeReference = new TypeReference<List<List<Double>>>() {
                    };
                    // A parse failure is only logged; extent stays null and no zoom is made.
                    extent = JsonUtils.getSharedObjectMapper().readValue(moduleWebMapConfig.getWebMapDefaultExtent(), listTypeReference);
                } catch (Exception e) {
                    LogUtils.e("Unable to set Initial extent for webmap for module " + State.getInstance().getCurrentModuleId());
                }

                // The first pair is one corner and the second the opposite corner; in each pair
                // index 0 is x and index 1 is y.
                if (extent != null && !extent.isEmpty()) {
                    List<Double> point1List = extent.get(0);
                    Point point1 = new Point(point1List.get(0), point1List.get(1), SpatialReferences.getWgs84());
                    List<Double> point2List = extent.get(1);
                    Point point2 = new Point(point2List.get(0), point2List.get(1), SpatialReferences.getWgs84());
                    com.esri.arcgisruntime.geometry.Envelope envelope = new com.esri.arcgisruntime.geometry.Envelope(point1, point2);
                    actualInitialExtent = new FxMapGeometry(envelope);
                    centre = true;
                }
            } else {
                if (initialExtent == null) {
                    // No predefined initial extent so zoom for selected point
                    if (selectedGeometry != null) {
                        // Override makes the zoom happen even if an initial extent was already
                        // applied.
                        override = true;
                        if (LogUtils.isLoggable(Log.DEBUG)) {
                            LogUtils.d("Initialise map at centre point " + this.selectedGeometry);
                        }
                        centre = true;
                        actualInitialExtent = selectedGeometry;
                    } else {
                        // No predefined initial extent so show whole map
                        Envelope envelope = State.getInstance().getInitialMapExtent();
                        if (envelope != null) {
                            actualInitialExtent = MapGeometry.create(envelope, getCurrentSpatialReference());
                        }
                        warnUserIfOutOfRange = false;
                        centre = false;
                    }
                } else {
                    warnUserIfOutOfRange = false;
                    centre = false;
                    try {
                        actualInitialExtent = MapGeometry.create(initialExtent, getCurrentSpatialReference());
                    } catch (Exception e) {
                        LogUtils.e("Unexpected error creating initial extent.", e);
                    }
                }
            }
            // With no extent found, initialExtentSet is left unchanged, so a later call can still
            // apply one.
            if (actualInitialExtent != null) {
                setInitialExtent(actualInitialExtent, centre, warnUserIfOutOfRange, override);
            }
    }

    /**
     * Retries left when the map is not ready; nothing in this class resets the count, so each
     * controller gets three delayed retries in total.
     */
    private int initialExtentAttempts = 3;
    /**
     * True while a retry is pending, so further calls during the wait don't schedule a second
     * retry.
     */
    private boolean initialExtentSleeping = false;

    @SuppressWarnings("SameParameterValue")
    protected boolean setInitialExtent(MapGeometry mapGeometry, boolean centrePoint, boolean warnUserIfOutOfRange, boolean override) {
        LogUtils.i("setInitialExtent: " + centrePoint + " warn: " + warnUserIfOutOfRange + " previously called: " + initialExtentSet + " override: " + override);

        boolean didZoom = false;
        if (mapView != null && mapManager.isValid(mapView.getVisibleArea())) {
            if (override || !initialExtentSet) {
                // The flag is set before the null check, so a null geometry still counts as the
                // extent having been set.
                initialExtentSet = true;
                if (mapGeometry == null) {
                    LogUtils.e("Cannot set extent with no geometry");
                } else {
                    mapManager.zoomToGeometry(mapGeometry, false, false, centrePoint);
                    didZoom = true;
                }
            }
        } else {
            LogUtils.w("Not attempting to set initial extent as map is not ready: " + centrePoint + " warn: " + warnUserIfOutOfRange + " previously called: " + initialExtentSet + " override: " + override);
            // Retry a limited number of times after a delay
            if (initialExtentAttempts > 0 && !initialExtentSleeping) {
                initialExtentSleeping = true;
                initialExtentAttempts--;
                LogUtils.w("Sleep and try again..." + initialExtentAttempts);
                // The wait happens on a background thread, and the retry then continues on the
                // foreground thread; an interrupted sleep simply retries early.
                Platform.getInstance().background(() -> {
                    try {
                        Thread.sleep(5_000);
                    } catch (InterruptedException e) {
                    }
                    Platform.getInstance().foreground(() -> {
                        initialExtentSleeping = false;
                        // Skips the retry if another path has set the extent during the wait.
                        if (!initialExtentSet) {
                            LogUtils.w("Attempting to set initial extent after sleeping.");
                            setInitialExtent();
                        }
                    });
                });
            }
        }
        return didZoom;
    }

    /**
     * Resolves the overlay through the work order map layer selection for the form definition;
     * returns null when there is no such selection or no overlay was created for its map layer.
     */
    private GraphicsOverlay getWorkOrderLayer(Long workorderTypeId, Long formDefinitionId) {
        ConfigData.getWorkOrderTypeSource(workorderTypeId);
        MapLayerSelection mapLayerSelection = MapLayerSelection.getWorkOrderMapLayerSelection(
                formDefinitionId, State.getInstance().getCurrentModuleId());
        if (mapLayerSelection == null) {
            return null;
        }
        MapLayer mapLayer = mapLayerSelection.getMapLayer();
        return workOrderLayers.get(mapLayer);
    }

    /**
     * Clears any previous highlight, then follows one of three paths: a domain item with a
     * selected work order marks the work order's graphic as selected and returns; an asset item
     * marks its child work order graphic and may switch to the asset geometry; then a highlight
     * graphic is added to the selection overlay. With setExtent the view zooms to the geometry.
     */
    public void highlightFeatureOnMap(FeatureListItem featureListItem, boolean setExtent) {
        LogUtils.i("BaseMapViewController.highlightFeatureOnMap: " + featureListItem);
        clearSelectedGraphic();
        MapGeometry mapGeometry = featureListItem.getGeometry();

        // Only highlight work orders when there is a selected work order.
        if ((featureListItem instanceof DomainItemListItem) && mapManager.getSelectedWorkOrderId() != null) {
            DomainItemListItem domainItemListItem = (DomainItemListItem) featureListItem;
            GraphicsOverlay workOrderLayer = getWorkOrderLayer(domainItemListItem.getWorkOrderTypeId(),
                    domainItemListItem.getFormDefinition().getId());
            // The stored graphic id is used as a position in the work order overlay's graphics
            // list.
            Integer graphicID = mapManager.workorderGraphicIdMap.get(mapManager.getSelectedWorkOrderId());

            if (graphicID != null) {
                Graphic graphic = workOrderLayer == null ? null : workOrderLayer.getGraphics().get(graphicID);
                if (graphic != null) {
                    graphic.setSelected(true);
                }
            } else {
                LogUtils.w("Unable to find graphic id for work order: " + mapManager.getSelectedWorkOrderId());
                // Logs every known work order id to help trace why the lookup missed.
                for (Long key : mapManager.workorderGraphicIdMap.keySet()) {
                    LogUtils.w("   key: " + key);
                }
            }

            if (setExtent && mapGeometry != null) {
                mapManager.zoomToGeometry(mapGeometry, false, true, false);
            }

            return;
        }

        // Child work orders have both work order geometries and asset geometries.
        if ((featureListItem instanceof AssetListItem) && mapManager.childWorkOrderGraphicIdMap != null) {

            // Highlight work order graphic
            Integer graphicId = mapManager.childWorkOrderGraphicIdMap.get(featureListItem.getId());
            if (graphicId != null) {
                try {
                    Graphic graphic = childWorkOrderLayer.getGraphics().get(graphicId);
                    if (graphic != null) {
                        graphic.setSelected(true);
                    } else {
                        LogUtils.w("Failed to find graphic for child work order: " + graphicId);
                    }
                } catch (Exception e){
                    LogUtils.w("Error finding to find graphic for child work order: " + graphicId + e.getMessage(),e);
                }

            } else {
                LogUtils.w("Failed to find graphic id for child work order: " + featureListItem);
            }

            // Highlight asset graphic
            Integer extraGraphicId = mapManager.childWorkOrderExtraGraphicIdMap.get(featureListItem.getId());
            if (extraGraphicId != null) {
                Graphic extraGraphic = childWorkOrderLayer.getGraphics().get(extraGraphicId);
                if (extraGraphic != null) {
                    // When an asset graphic exists, its geometry replaces the item's own geometry
                    // for the highlight and the zoom.
                    mapGeometry = new FxMapGeometry(extraGraphic.getGeometry());
                }
            }
        }

        FeatureInfo featureInfo = featureListItem.getFeatureInfo();
        if (LogUtils.isLoggable(Log.DEBUG))
            LogUtils.d("Highlighting feature " + featureListItem + " from layer " + featureInfo);

        // Highlight map symbol
        if (mapGeometry == null) {
            LogUtils.w("Can't highlight feature " + featureListItem + " from layer " + featureInfo + " with no geometry");
            return;
        }

        // The geometry is projected into the spatial reference of the selection overlay's extent
        // so the highlight lines up with what it marks.
        SpatialReference spatialReference = selectionLayer.getExtent().getSpatialReference();
        FxMapGeometry projectedGeometry = (FxMapGeometry) FxMapUtils.getInstance().project(mapGeometry,
                FxWktUtils.convert(spatialReference));
        if (projectedGeometry == null) {
            LogUtils.e("Cannot project " + mapGeometry + " to spatial reference " + spatialReference.toString());
            return;
        }

        Graphic graphic;
        // Envelopes and polygons get the half-transparent fill, lines and polylines the blue line,
        // and all other types, such as points, the hollow green circle.
        switch (projectedGeometry.getGeometry().getType()) {
            case Envelope:
            case Polygon: {
                graphic = new Graphic(projectedGeometry.getNativeGeometry(), POLYGON_SELECTION_SYMBOL);
                break;
            }
            case Line:
            case Polyline: {
                graphic = new Graphic(projectedGeometry.getNativeGeometry(), LINE_SELECTION_SYMBOL);
                break;
            }
            default: {
                graphic = new Graphic(projectedGeometry.getNativeGeometry(), FEATURE_SELECTION_SYMBOL);
                break;
            }
        }

        selectionLayer.getGraphics().add(graphic);
        // Because clearSelectedGraphic emptied the overlay at the start, this index is 0 after a
        // single add.
        selectedGraphicUid = selectionLayer.getGraphics().indexOf(graphic);

        // Zooms to the geometry before projection, not to the projected copy.
        if (setExtent) {
            mapManager.zoomToGeometry(mapGeometry, false, true, false);
        }
    }

    /**
     * Removes the highlight graphic and deselects graphics in the child and work order overlays;
     * the null checks let it run before onLoadableCompletion or after dispose.
     */
    public void clearSelectedGraphic() {
        selectedGraphicUid = -1;

        if (selectionLayer != null) {
            selectionLayer.getGraphics().clear();
        }

        if (childWorkOrderLayer != null) {
            childWorkOrderLayer.clearSelection();
        }

        if (workOrderLayers != null) {
            for (GraphicsOverlay workOrderLayer : workOrderLayers.values()) {
                workOrderLayer.clearSelection();
            }
        }
    }

    public MapGeometry getMaxExtent() {
        return mapManager.getFullExtent();
    }

    /**
     * Builds one overlay per work order map layer selection. The inspection, work order and
     * service request map layers use the renderer JSON built in; any other layer uses its feature
     * layer definition's drawing info and fallback, and a layer with no definition is skipped. A
     * missing renderer is only logged and the overlay is still created. Labels parsed from the
     * same JSON turn labels on. A HashMap is used, so overlays are added in no fixed order.
     */
    protected Map<MapLayer, GraphicsOverlay> createWorkOrderMapLayers(Collection<MapLayerSelection> mapLayers) {
        Map<MapLayer, GraphicsOverlay> tmpWorkOrderLayers = new HashMap<>();
        for (MapLayerSelection workOrderMapLayerSelection : mapLayers) {
            MapLayer workOrderMapLayer = workOrderMapLayerSelection.getMapLayer();
            String layerUrl = workOrderMapLayer.getLayerUrl();


            String rendererJson = "";
            String fallbackRendererJson = "";
            if (workOrderMapLayerSelection.getMapLayer().getId() ==
                    InspectionConfigurations.getInspectionMapLayerId()) {
                rendererJson = InspectionRenderer.getRenderer();
            } else if (workOrderMapLayerSelection.getMapLayer().getId() ==
                    WorkOrderConfigurations.getWorkorderMapLayerId()) {
                rendererJson = WorkOrderRenderer.getRenderer();
            } else if (workOrderMapLayerSelection.getMapLayer().getId() ==
                    ServiceRequestConfigurations.getServiceRequestMapLayerId()) {
                rendererJson = ServiceRequestRenderer.getRenderer();
            } else {
                FeatureLayerDefinitionData workOrderFeatureLayer = ConfigDataKt.getFeatureLayerDefinition(layerUrl, null);
                if (workOrderFeatureLayer == null) {
                    LogUtils.e("Cannot find feature layer definition for '" + layerUrl + "'");
                    continue;
                }
                rendererJson = workOrderFeatureLayer.getDrawingInfoJson();
                fallbackRendererJson = workOrderFeatureLayer.getFallbackRendererJson();
            }
            Renderer renderer = FxMapUtils.getRendererFromJson(rendererJson, fallbackRendererJson);
            if (renderer == null) {
                LogUtils.e("No renderer found for work order layerUrl " + layerUrl);
            }

            GraphicsOverlay workOrderLayer = new GraphicsOverlay();
            configureOverlay(workOrderLayer, workOrderMapLayerSelection);
            // Labelling info comes from the same JSON as the renderer; when none is found, labels
            // stay off.
            ArrayList<LabelDefinition> labelDefinitionArray = FxMapUtils.getLabelingInfoFromJson(rendererJson);

            if (labelDefinitionArray != null) {
                workOrderLayer.setLabelsEnabled(true);
                for (LabelDefinition labelDefinition : labelDefinitionArray) {
                    workOrderLayer.getLabelDefinitions().add(labelDefinition);
                }
            }
            workOrderLayer.setRenderer(renderer);

            tmpWorkOrderLayers.put(workOrderMapLayer, workOrderLayer);
        }
        return tmpWorkOrderLayers;
    }

    /**
     * Renders child work orders by the workOrderStatusGroup attribute: not started, started,
     * completed and failed each get their own image, and the unknown status group reuses the
     * not-started image.
     */
    protected GraphicsOverlay createChildWorkOrderMapLayer() {
        GraphicsOverlay tmpChildWorkOrderLayer = new GraphicsOverlay();
        configureOverlay(tmpChildWorkOrderLayer,
                Platform.getInstance().getString(R.string.map_layer_child_work_orders),
                LayerInternalKey.CHILD_WORK_ORDERS.getKey(), true);

        UniqueValueRenderer r = new UniqueValueRenderer();

        r.getFieldNames().add("workOrderStatusGroup");

        UniqueValueRenderer.UniqueValue uv1 = createSymbol(WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED.getName(),
                "Asset Status", "asset_map_status_notstarted_normal");

        UniqueValueRenderer.UniqueValue uv2 = createSymbol(WorkOrderStatusGroupData.Name.MOBILE_STARTED.getName(),
                "Asset Status", "asset_map_status_inprogress_normal");

        UniqueValueRenderer.UniqueValue uv3 = createSymbol(WorkOrderStatusGroupData.Name.MOBILE_COMPLETED.getName(),
                "Asset Status", "asset_map_status_completed_normal");

        UniqueValueRenderer.UniqueValue uv4 = createSymbol(WorkOrderStatusGroupData.Name.MOBILE_FAILED.getName(),
                "Asset Status", "asset_map_status_failed_normal");

        UniqueValueRenderer.UniqueValue uv5 = createSymbol(WorkOrderStatusGroupData.Name.UNKNOWN.getName(),
                "Asset Status", "asset_map_status_notstarted_normal");

        r.getUniqueValues().add(uv1);
        r.getUniqueValues().add(uv2);
        r.getUniqueValues().add(uv3);
        r.getUniqueValues().add(uv4);
        r.getUniqueValues().add(uv5);

        tmpChildWorkOrderLayer.setRenderer(r);
        return tmpChildWorkOrderLayer;
    }

    private UniqueValueRenderer.UniqueValue createSymbol(String value, String assetDirectory, String imageName) {
        UniqueValueRenderer.UniqueValue uv = new UniqueValueRenderer.UniqueValue();
        uv.getValues().add(value);

        String requestedAsset = String.format("Images/%s.xcassets/%s.imageset/%s@2x.png",
                assetDirectory, imageName, imageName);

        Image image = null;
        // The stream is opened through the system class loader; the catch only logs an
        // IOException, which the log text ties to closing the stream.
        try (InputStream stream = ClassLoader.getSystemResourceAsStream(requestedAsset)) {
            image = new Image(stream);
        } catch (IOException e) {
            LogUtils.w("Unable to close image stream for " + requestedAsset);
        }
        PictureMarkerSymbol pms = new PictureMarkerSymbol(image);
        pms.setWidth(48);
        pms.setHeight(60);
        pms.setOffsetY(16);
        uv.setSymbol(pms);
        return uv;
    }

    /**
     * Builds one overlay per form map layer selection, keyed by map layer id, in selection order.
     * Layers without a feature layer definition are skipped, layers without drawing info keep no
     * renderer, and polygon layers are drawn at 65% opacity.
     */
    protected Map<Long, GraphicsOverlay> createFormMapLayers(Collection<MapLayerSelection> mapLayers) {
        Map<Long, GraphicsOverlay> tmpFormLayers = new LinkedHashMap<>();
        LogUtils.i("Adding " + mapLayers.size() + " form layer(s) to map");
        for (MapLayerSelection mapLayerSelection : mapLayers) {
            MapLayer mapLayer = mapLayerSelection.getMapLayer();

            long mapLayerId = mapLayer.getId();
            String layerUrl = mapLayer.getLayerUrl();

            if (LogUtils.isLoggable(Log.DEBUG))
                LogUtils.d("Adding form layer " + mapLayer + " to map from " + layerUrl);

            FeatureLayerDefinitionData featureLayerDefinition = ConfigDataKt.getFeatureLayerDefinition(layerUrl, null);
            if (featureLayerDefinition == null) {
                LogUtils.e("Cannot find feature layer definition for '" + layerUrl + "'");
                continue;
            }

            GraphicsOverlay formLayer = new GraphicsOverlay();
            // The preference key is the selection's id, while the result map is keyed by the map
            // layer's id; the form flag makes the visibility and searchability lookups use the
            // forms prefixes.
            configureOverlay(formLayer, mapLayerSelection.getMapLayer().getLabel(),
                    mapLayerSelection.getId(), mapLayerSelection.isSelected(), true);

            if (featureLayerDefinition.getDrawingInfoJson() != null) {
                Renderer renderer = FxMapUtils.getRendererFromJson(featureLayerDefinition.getDrawingInfoJson(),
                        featureLayerDefinition.getFallbackRendererJson());
                if (renderer == null) {
                    LogUtils.e("No renderer found for form layer " + featureLayerDefinition);
                }
                formLayer.setRenderer(renderer);
            }

            if (FxMapUtils.toGeometryType(featureLayerDefinition.getGeometryTypeStr()) == Geometry.Type.Polygon) {
                formLayer.setOpacity(0.65f);
            }

            tmpFormLayers.put(mapLayerId, formLayer);
        }
        return tmpFormLayers;
    }

    /**
     * Form assets are drawn as a hollow 35-pixel circle with a 3-pixel green outline.
     */
    protected GraphicsOverlay createFormAssetsLayer() {
        GraphicsOverlay tmpAssetSummaryLayer = new GraphicsOverlay();
        configureOverlay(tmpAssetSummaryLayer,
                Platform.getInstance().getString(R.string.map_layer_form_assets),
                LayerInternalKey.FORM_ASSETS.getKey(), true);

        SimpleMarkerSymbol simpleMarkerSymbol =
                new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.TRANSPARENT, 35);
        simpleMarkerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                Colors.green.getShade500().getFx(), 3));
        SimpleRenderer simpleRenderer = new SimpleRenderer(simpleMarkerSymbol);

        tmpAssetSummaryLayer.setRenderer(simpleRenderer);

        return tmpAssetSummaryLayer;
    }

    /**
     * Configured like the form assets overlay, with the same 35-pixel hollow green circle, but its
     * own name and internal key.
     */
    protected GraphicsOverlay createWorkOrderFormsLayer() {
        GraphicsOverlay tmpWorkOrderFormsLayer = new GraphicsOverlay();
        configureOverlay(tmpWorkOrderFormsLayer,
                Platform.getInstance().getString(R.string.map_layer_work_order_forms),
                LayerInternalKey.WORK_ORDER_FORMS.getKey(),
                true);

        SimpleMarkerSymbol simpleMarkerSymbol =
                new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.TRANSPARENT, 35);
        simpleMarkerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                Colors.green.getShade500().getFx(), 3));
        SimpleRenderer simpleRenderer = new SimpleRenderer(simpleMarkerSymbol);

        tmpWorkOrderFormsLayer.setRenderer(simpleRenderer);

        return tmpWorkOrderFormsLayer;
    }


    /**
     * Feature layers are checked by their layer name and graphics overlays by the name
     * configureOverlay stored; an overlay without a stored name is looked up as "NULL: " plus its
     * class name, which is searchable unless that name has an entry. Any other object is cast to
     * FormListItem, so other types throw a ClassCastException.
     */
    public boolean canIdentifyFeature(Object layer) {
        if (layer instanceof FeatureLayer) {
            // Query online feature layer
            FeatureLayer featureLayer = (FeatureLayer) layer;
            return isLayerSearchable(featureLayer.getName());
        } else if (layer instanceof  GraphicsOverlay) {
            String layerName =
                    getOverlayNames().get(layer);
            if (layerName == null) {
                layerName = ("NULL: " + layer.getClass().getSimpleName());
            }
            return isLayerSearchable(layerName);
        } else {
            // Otherwise this is a FormListItem, check against the label of its map layer
            FormListItem formListItem = (FormListItem)layer;
            return isLayerSearchable(formListItem.getFeatureInfo().getMapLayer().getLabel());
        }
    }

    /**
     * A name with no entry is treated as searchable, so layers never passed through
     * configureOverlay are searched by default.
     */
    public Boolean isLayerSearchable(String layerName) {
        Boolean isLayerSearchable = searchableLayersMap.get(layerName);
        if (isLayerSearchable == null) {
            isLayerSearchable = true;
        }
        return isLayerSearchable;
    }

    /**
     * Uses the map layer's label as the name and the selection's id as the key.
     */
    protected void configureOverlay(GraphicsOverlay overlay, MapLayerSelection mapLayerSelection) {
        configureOverlay(overlay, mapLayerSelection.getMapLayer().getLabel(),
                mapLayerSelection.getId(), mapLayerSelection.isSelected());
    }

    /**
     * Shorthand for an overlay that is not a form layer.
     */
    protected void configureOverlay(GraphicsOverlay overlay, String name, long key, boolean defaultVisible) {
        configureOverlay(overlay, name, key, defaultVisible, false);
    }
    
    /**
     * Applies the visibility preference and records the key, name and searchability; both
     * preferences fall back to defaultVisible, so a default-hidden overlay is also unsearchable
     * unless a preference says otherwise.
     */
    protected void configureOverlay(GraphicsOverlay overlay, String name, long key, boolean defaultVisible, boolean formLayer) {
        boolean visible = isVisible(key, defaultVisible, formLayer);
        overlay.setVisible(visible);
        overlayIdentifier.put(overlay, key);
        overlayNames.put(overlay, name);
        boolean searchable = isSearchable(key, defaultVisible, formLayer);
        searchableLayersMap.put(name, searchable);
    }
    
    /**
     * The preference is per user and module; for key 42 it reads "PREF_LAYER_SELECTION_PREFIX42",
     * or "PREF_LAYER_SELECTION_PREFIXforms42" for a form layer. Boolean.valueOf gives true only
     * for "true" in any case, so any other stored text hides the overlay.
     */
    private boolean isVisible(long key, boolean defaultVisible, boolean formLayer) {
        boolean visible = defaultVisible;
        String prefix = "PREF_LAYER_SELECTION_PREFIX";
        if (formLayer) {
            prefix = "PREF_LAYER_SELECTION_PREFIXforms";
        }
        String pref = ConfigData.getUserPreference(
                State.getInstance().getCurrentUserId(),
                State.getInstance().getCurrentModuleId(),
                prefix + key);

        if (pref != null) {
            visible = Boolean.valueOf(pref);
        }
        return visible;
    }

    /**
     * Same lookup as isVisible but with the searchable prefixes; for key 42 on a form layer it
     * reads "PREF_LAYER_SEARCHABLE_PREFIXforms42".
     */
    private boolean isSearchable(long key, boolean defaultSearchable, boolean formLayer) {
        boolean searchable = defaultSearchable;
        String prefix = "PREF_LAYER_SEARCHABLE_PREFIX";
        if (formLayer) {
            prefix = "PREF_LAYER_SEARCHABLE_PREFIXforms";
        }
        String pref = ConfigData.getUserPreference(
                State.getInstance().getCurrentUserId(),
                State.getInstance().getCurrentModuleId(),
                prefix + key);

        if (pref != null) {
            searchable = Boolean.valueOf(pref);
        }
        return searchable;
    }

    /**
     * Prefers the basemap definition's spatial reference when a feature services manager has one,
     * otherwise builds one from the loaded map's WKID, and otherwise returns null, which callers
     * then pass on to MapGeometry.create.
     */
    public com.esri.core.geometry.SpatialReference getCurrentSpatialReference() {
        if (mapManager instanceof FxFeatureServicesManager &&
                ((FxFeatureServicesManager) mapManager).getBasemapDefinition() != null) {
            return ((FxFeatureServicesManager) mapManager).getBasemapDefinition().getSpatialReference();
        } else if (mapView.getMap() != null && mapView.getMap().getSpatialReference() != null) {
            return com.esri.core.geometry.SpatialReference.create(mapView.getMap().getSpatialReference().getWkid());
        } else {
            return null;
        }
    }

    /**
     * A method to clear the map layers
     */
    public void clearMap() {
        // Drops the form asset summaries and empties the work order forms, form assets, child work
        // order and drawing overlays when they all exist; work order and form overlays keep their
        // graphics. The selection is cleared and both graphic id tables are set to null.
        LogUtils.i("BaseMapViewController.clearMap");
        formAssets = null;
        if (isMapLayersLoaded()) {
            if (workOrderFormsLayer.getGraphics() != null) {
                workOrderFormsLayer.getGraphics().clear();
            }
            if (formAssetsLayer.getGraphics() != null) {
                formAssetsLayer.getGraphics().clear();
            }
            if (childWorkOrderLayer.getGraphics() != null) {
                childWorkOrderLayer.getGraphics().clear();
            }
            if (drawingLayer.getGraphics() != null) {
                drawingLayer.getGraphics().clear();
            }
        }
        clearSelectedGraphic();

        workOrderFormsGraphicIdMap = null;
        formAssetsGraphicIdMap = null;
    }

    /**
     * True once onLoadableCompletion has built all four of these overlays; dispose sets three of
     * them to null, making it false again.
     */
    public boolean isMapLayersLoaded() {
        return workOrderFormsLayer != null
                && formAssetsLayer != null
                && childWorkOrderLayer != null && drawingLayer != null;
    }

    /**
     * Posts the start event, records the geometry and gathers local results, except that when
     * selecting assets the local search is skipped and the query starts from an empty list. Only
     * searchable, loaded online layers are searched, and the current map scale and the map's WKID
     * go to the manager's query task.
     */
    public void identifyFeatures(MapGeometry selectionGeometry,
                                 boolean selectAssets,
                                 boolean loadDetailIfSingleResult,
                                 boolean notifyUserAboutResults) {
        EventBus.getDefault().post(new IdentifyFeaturesStartedEvent());
        this.lastIdentifyGeometry = selectionGeometry;
        ArrayList<FeatureListItem> localFeatureListItems;
        if (selectAssets) {
            this.selectAssets = selectAssets;
            localFeatureListItems = new ArrayList<>();
        } else {
            // Identify features in the local layers
            localFeatureListItems = mapManager.identifyLocalFeatures(selectionGeometry);
        }

        Map<MapLayerSelection, FeatureLayer> onlineLazyersForSearch = getOnlineLayersForSearch(true);

        double currentScale = mapView.getMapScale();
        com.esri.core.geometry.SpatialReference spatialReference = com.esri.core.geometry.SpatialReference.create(
                mapView.getMap().getSpatialReference().getWkid());
        mapManager.startMapQueryTask(
                selectionGeometry,
                currentScale, spatialReference, localFeatureListItems, loadDetailIfSingleResult,
                State.getInstance().getCurrentModuleId(), onlineLazyersForSearch, notifyUserAboutResults);
    }

    /**
     * Does nothing for a null geometry; otherwise fills selectedFeatures from child domain items
     * and shows them, opening the detail view when there is a single result.
     */
    public void identifyChildDomainItems(MapGeometry selectionGeometry) {
        if (selectionGeometry == null) {
            return;
        }
        EventBus.getDefault().post(new IdentifyFeaturesStartedEvent());
        updateSelectedFeatures(selectionGeometry);
        showSearchResultsView(true, false, false);
    }

    /**
     * A null result from the manager is treated as no results, so selectedFeatures is emptied
     * rather than left unchanged.
     */
    public void updateSelectedFeatures(MapGeometry selectionGeometry) {
        if (selectionGeometry == null) {
            return;
        }
        this.lastIdentifyGeometry = selectionGeometry;
        List<FeatureListItem> featureListItems = mapManager.identifyChildDomainItems(selectionGeometry);
        if (featureListItems == null) {
            featureListItems = new ArrayList<>();
        }
        selectedFeatures.clear();
        selectedFeatures.addAll(featureListItems);
    }

    /**
     * False when the item has no feature info or no form overlay exists for its map layer id.
     */
    public boolean isFormLayerVisible(FormListItem formListItem) {
        if (formListItem.getFeatureInfo() == null) {
            return false;
        }
        GraphicsOverlay layer = formLayers.get(formListItem.getFeatureInfo().getMapLayer().getId());
        return layer != null && layer.isVisible();
    }

    /**
     * With visible false the manager's own map is returned as is, with no filtering. With true,
     * only layers that canIdentifyFeature accepts and whose load status is LOADED are kept; the
     * others are logged and skipped.
     */
    protected Map<MapLayerSelection, FeatureLayer> getOnlineLayersForSearch(boolean visible) {
        if (!visible) return mapManager.onlineAssetLayers;

        Map<MapLayerSelection, FeatureLayer> result = new HashMap<>();
        for (Map.Entry<MapLayerSelection, FeatureLayer> entry : mapManager.onlineAssetLayers.entrySet()) {
            // Check search enabled layers only
            if (canIdentifyFeature(entry.getValue())) {
                FeatureLayer featureLayer = entry.getValue();
                if (featureLayer.getLoadStatus() == LoadStatus.LOADED) {
                    result.put(entry.getKey(), entry.getValue());
                } else {
                    LogUtils.w("Not searching for online layer as it is not in Loaded status: " + entry.getKey().getMapLayer());
                }
            }
        }
        return result;
    }


    /**
     * Exactly one result with loadDetailIfSingleResult posts a sticky detail event; the grouped
     * result list is then shown for any non-empty result, and for an empty one only if
     * showEmptyResultHierarchyView is set. So one result can both open its detail and show the
     * list, while zero results without the flag show nothing.
     */
    public void showSearchResultsView(boolean loadDetailIfSingleResult,
                                      boolean showEmptyResultHierarchyView,
                                      boolean domainItemContext) {
        // Only one match -> show detail
        if (selectedFeatures.size() == 1 && loadDetailIfSingleResult) {

            FeatureListItem featureListItem = selectedFeatures.get(0);

            EventBus.getDefault().postSticky(new ShowDetailFeatureEvent(featureListItem, domainItemContext));
        }

        // Show results on map for many matches or no matches
        if (selectedFeatures.size() > 0 ||
                selectedFeatures.size() == 0 && showEmptyResultHierarchyView) {
            // Dummy map layer placeholder for items which don't have own
            MapLayer replicaItemMapLayerPlaceholder = new MapLayer();
            replicaItemMapLayerPlaceholder.setLabel(Platform.getInstance().
                    getString(R.string.search_result_replica_section_title));

            IndexedLinkedHashMap<MapLayer, List<FeatureListItem>> mapLayerFeatures =
                    MapManager.groupByLayer(
                            selectedFeatures,
                            replicaItemMapLayerPlaceholder);

            mapScreen.showSearchResults(mapLayerFeatures);
        }
    }

    public Map<Layer, Long> getLayerIdentifier() {
        return layerIdentifier;
    }

    public Map<GraphicsOverlay, Long> getOverlayIdentifier() {
        return overlayIdentifier;
    }

    public Map<GraphicsOverlay, String> getOverlayNames() {
        return overlayNames;
    }

    public Map<Long, GraphicsOverlay> getFormLayers() {
        return formLayers;
    }

    /**
     * Zooms to the geometry at once and also stores it for setInitialExtent, which centres on it
     * with override when no initial extent is set.
     */
    public BaseMapViewController setSelectedGeometry(MapGeometry selectedGeometry) {
        this.selectedGeometry = selectedGeometry;
        if (this.selectedGeometry != null) {
            mapManager.zoomToGeometry(this.selectedGeometry, false, false, false);
        }
        return this;
    }

    /**
     * The stored flag survives into the zoom call only on the web GIS and selected-geometry paths
     * of setInitialExtent, and that call only logs it.
     */
    public BaseMapViewController setWarnUserIfOutOfRange(boolean warnUserIfOutOfRange) {
        this.warnUserIfOutOfRange = warnUserIfOutOfRange;
        return this;
    }

    /**
     * Resets the shared initialExtentSet flag, so the next viewDidAppear or onLoadableCompletion
     * applies this extent, for every controller since the flag is static.
     */
    public BaseMapViewController setInitialExtent(Envelope initialExtent) {
        this.initialExtent = initialExtent;
        initialExtentSet = false;
        return this;
    }

    public GraphicsOverlay getDrawingLayer() {
        return drawingLayer;
    }

    static {
        // Both colours have opacity 127/255, about 0.5; the light blue is 0, 136, 255 in RGB and
        // the dark blue is 0, 0, 255.
        Color lightblue = Color.color(0, 136 / 255.0, 255 / 255.0, 127 / 255.0);
        Color darkblue = Color.color(0, 0, 255 / 255.0, 127 / 255.0);

        CHILD_WORK_ORDER_LINE_SYMBOL =
                new SimpleLineSymbol(SimpleLineSymbol.Style.DASH, lightblue, 8);

        // Built the same way as the line symbol: a dashed, 8-pixel light blue line, not a fill.
        CHILD_WORK_ORDER_POLYGON_SYMBOL =
                new SimpleLineSymbol(SimpleLineSymbol.Style.DASH, lightblue, 8);

        // Marker will be size/width of 15 x 15 pixels and have a HOLLOW green circle with a line 3 pixels thick
        SimpleMarkerSymbol simpleMarkerSymbol =
                new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.TRANSPARENT, 15);
        simpleMarkerSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
                Colors.green.getShade500().getFx(), 3));
        FEATURE_SELECTION_SYMBOL = simpleMarkerSymbol;

        // Line highlights are a solid 8-pixel half-transparent dark blue line.
        LINE_SELECTION_SYMBOL = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, darkblue, 8);

        // Polygon highlights are a half-transparent dark blue fill with a 1-pixel outline in the
        // same colour.
        POLYGON_SELECTION_SYMBOL = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, darkblue,
                new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, darkblue, 1));
    }

    public void setMapScreen(IMapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }
}
