/*
 * Drives an ArcGIS map view for selecting features by plain tap, by a dragged envelope, or by a
 * polygon built from tapped vertices, and passes the resulting geometry to the feature identify
 * and search calls. It also moves a position overlay as location fixes arrive, can keep the map
 * centred on the device (auto-pan), and shows a compass target over the highlighted feature. The
 * `selectionType` field routes every mouse event: null means tap-to-identify, Envelope means
 * press/drag/release draws a box, and Polygon means taps append vertices to `selectionPositions`.
 * Listeners are installed through `mapManager.completion` once `viewDidLoad` starts loading.
 * `viewWillAppear` registers on the EventBus and picks the polygon tools from `MapState`, and
 * `viewWillDisappear` unregisters.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import android.widget.Toast;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.view.GeoView;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.InteractionListener;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.Platform;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.util.LogUtils;
import com.welvavex.experimental.framework.material.Colors;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.MapState;
import com.welvavex.unity.location.FxGlobalLocationListener;
import com.welvavex.unity.location.LocationCallback;
import com.welvavex.unity.ui.ChildDomainItemFormSavedEvent;
import com.welvavex.unity.ui.map.LocateMapFeatureEvent;
import com.welvavex.unity.ui.map.ShowCompassViewEvent;
import com.welvavex.util.arcgis.FxMapUtils;
import com.welvavex.util.arcgis.FxPositionMetaData;
import com.welvavex.util.arcgis.FxWktUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.paint.Color;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * All selection-mode changes go through setSelectionType, so the toolbar on mapPage always shows
 * the same mode as the selectionType field that the input handlers read.
 */
public class MapViewController extends BaseMapViewController {
    //Touch radius for selecting features on the map
    private static final double TOUCH_RADIUS_DEFAULT = 20.0;
    /**
     * Used only for taps in the SEARCH_CHILD_DOMAIN_ITEMS state. Like the default, it is a
     * distance in screen pixels, converted to map units before buffering.
     */
    private static final double TOUCH_RADIUS_IDENTIFY_CHILD_DOMAIN_ITEMS = 40.0;
    
    /**
     * Caps the scale while auto-panning. A view at 1:200000 is zoomed in to 1:50000 on the next
     * fix, while a view at 1:10000 keeps its scale, so auto-pan never zooms out.
     */
    private static int AUTOMAP_SCALE = 50000;
    
    /**
     * Index of the envelope graphic in selectionLayer during a drag. -1 means no box has been
     * drawn yet, and touch-up ignores the drag in that case.
     */
    private int currentSelectionBoxGraphicId = -1;
    /**
     * Map point of the press that began an envelope drag. It is null when no drag is in progress.
     */
    private Point selectionBoxStartPoint = null;
    private Envelope selectionEnvelope = null;

    /**
     * Guards against registering twice, because viewWillAppear can run again before
     * viewWillDisappear, and EventBus rejects a subscriber that is already registered.
     */
    private boolean subscribed = false;
    
    private LocationCallback<FxPositionMetaData> locationCallback;
    private Graphic target = null;
    /**
     * Last search geometry, either a buffered tap or a finished envelope, kept so
     * onChildDomainItemFormSaved can rerun the same search.
     */
    private MapGeometry selectionBoxGeometry;
    
    /**
     * Null means taps identify features, Envelope means drags draw a selection box, and Polygon
     * means taps add vertices.
     */
    Geometry.Type selectionType = null;
    private MapSelectionTool mapSelectionTool = new MapSelectionTool();
    /**
     * Polygon vertices in tap order. onUndo drops the last one, and onClear empties the list.
     */
    private List<FxPositionMetaData> selectionPositions = new ArrayList<>();

    private IMapPage mapPage;
    private boolean isAutoPanEnabled = false;
    
    /**
     * Kept after creation so viewWillAppear can put it back on the map view once the layers are
     * loaded.
     */
    private InteractionListener interactionListener;

    public MapViewController(MapView mapView) {
        LogUtils.i("MapViewController");
        this.mapView = mapView;
    }
    
    public void setMapPage(IMapPage mapPage) {
        this.mapPage = mapPage; 
    }

    /**
     * Sticky, so a save posted while this controller was unregistered is still delivered on
     * registration. Removing it makes the event handled only once.
     */
    @Subscribe(sticky=true)
    public void onChildDomainItemFormSaved(ChildDomainItemFormSavedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        if (mapManager.getMapState().getSelectState() == MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS) {
            onClear();
            updateSelectedFeatures(selectionBoxGeometry);
        }
    }
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Set before mapViewDidLoad so it is already in place when loading completes. The location
        // and interaction listeners depend on the loaded map.
        mapManager.completion = () -> {
            onLoadableCompletion();
            addLocationListener();
            addInteractionListener();
        };
        mapManager.mapViewDidLoad();

        setInitialExtent(State.getInstance().getInitialMapExtent());
        // Dropping the old target makes addCompassTarget build a new one from the current
        // highlighted feature.
        target = null;
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);
        
        // Auto-pan always starts off when the view appears, and the button is reset to match.
        isAutoPanEnabled = false;
        mapPage.setAutoPanButton(false);

        if (!subscribed) {
            EventBus.getDefault().register(this);
            subscribed = true;
        }

        this.clearGraphicsLayer();

        MapState mapState = mapManager.getMapState();

        // Polygon tools are offered only when adding child work orders or assets outside a
        // domain-item context. Old vertices are cleared so an earlier drawing does not carry over.
        if ((mapState.isAddChildWorkOrders() || mapState.isAddAssets())
                && !mapState.isDomainItemContext()) {
            selectionPositions.clear();
            showPolygonTools();
            
            if (mapManager.getMapState().getSelectState() == MapState.SelectState.SELECT_ASSETS_IN_DRAW_MODE) {
                displayUserHintMessage();
            }
        } else {
            hidePolygonTools();
        }
        
        // The listener exists only after the completion callback has run, so on the first
        // appearance it is installed there instead.
        if (isMapLayersLoaded() && interactionListener != null) {
            mapView.setInteractionListener(interactionListener);
        }
    }
    
    public void displayUserHintMessage() {
        // The MapState flag limits the hint to one showing until something resets it.
        if (!mapManager.getMapState().isUserHintMessageDisplayed()) {
            Platform.getInstance().showToast(R.string.polygon_tool_help_message, Toast.LENGTH_LONG);
            mapManager.getMapState().setUserHintMessageDisplayed(true);
        }
    }
    
    private void showPolygonTools() {
        mapPage.showPolygonTools();
        // In other select states the tools are visible but selectionType is left unchanged, so
        // taps still identify until the user chooses polygon mode.
        if (mapManager.getMapState().getSelectState() == MapState.SelectState.SELECT_ASSETS_IN_DRAW_MODE) {
            setSelectionType(Geometry.Type.Polygon);
        }
    }
    
    private void hidePolygonTools() {
        mapPage.hidePolygonTools();
        // Hiding the tools also resets the mode to null, so taps go back to identifying features.
        setSelectionType(null);
    }
    
    public void clearGraphicsLayer() {
        // polygonLayer can still be null if the map layers have not finished loading.
        if (polygonLayer != null) {
            polygonLayer.getGraphics().clear();
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {
        super.viewWillDisappear(animated);
        
        EventBus.getDefault().unregister(this);
        // Reset so the next viewWillAppear registers again.
        subscribed = false;
        isAutoPanEnabled = false;
    }

    @Subscribe(sticky = true)
    public void onLocateMapFeatureEvent(LocateMapFeatureEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        // The compass target follows the compass flag in MapState. When the flag is off, any
        // existing target is removed.
        boolean showCompassTarget = mapManager.getMapState().isCompassVisible();
        toggleCompassView(showCompassTarget);
    }

    @Subscribe
    public void onShowCompassViewEvent(ShowCompassViewEvent event) {
        // This event always removes the compass target.
        boolean showCompassTarget = false;
        toggleCompassView(showCompassTarget);
    }

    public void toggleCompassView(boolean showCompassTarget) {
        if (showCompassTarget) {   
            addCompassTarget();
        } else {
            removeCompassTarget();
        }
    }
    
    public void addCompassTarget() {
        // The target is built once from the highlighted feature's geometry and reused while it is
        // non-null. It is added to selectionLayer only if it is not already there, and nothing
        // happens if selectionLayer is null.
        FeatureListItem feature = mapManager.getMapState().getHighlightFeature();
        if (feature != null) {
            if (feature.getGeometry() != null) {
                if (target == null) {
                    //Create the Compass Target
                    FxMapGeometry geometry = (FxMapGeometry)feature.getGeometry();
                    target = makeCompassTarget(geometry.getNativeGeometry());
                }
                //Put the Compass Target on the graphics layer if not already there
                if ((selectionLayer == null) || selectionLayer.getGraphics().contains(target)) {
                    return;
                } else {
                    selectionLayer.getGraphics().add(target);
                }
            }
        }            
    }
    
    public void removeCompassTarget() {
        if (target != null) {
            // Nulling the target after removal makes the next addCompassTarget rebuild it from
            // whichever feature is highlighted then.
            selectionLayer.getGraphics().remove(target);
            target = null;
        }
    }
    
    // * Creates a graphic for targeting map features from the mobile device
    private Graphic makeCompassTarget(com.esri.arcgisruntime.geometry.Geometry geometry) {
        // A 30-point blue circle with a 2-point red outline, placed at the feature geometry.
        SimpleMarkerSymbol symbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Colors.blue.getShade500().getFx(), 30);

        SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Colors.red.getShade500().getFx(), 2);
        symbol.setOutline(outlineSymbol);
        return new Graphic(geometry, symbol);
    }
    
    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        // Drops any unfinished envelope drag so a half-drawn box does not resume when the view
        // returns.
        selectionBoxStartPoint = null;
        selectionEnvelope = null;
    }
    
    public void willMoveToParentViewController() {
    }

    public void addLocationListener() {
        MapViewController self = this;
        locationCallback = new LocationCallback<FxPositionMetaData>() {
            @Override
            public void onLocationChanged(FxPositionMetaData positionMetaData) {
                // A null fix hides the position overlay and skips the rest of the update.
                if (positionMetaData == null) {
                    Platform.getInstance().foreground(true, () -> self.positionOverlay.setVisible(false));
                    return;
                }

                Platform.getInstance().foreground(true, () -> {
                    self.positionOverlay.setVisible(true);
                    updatePositionGraphic(positionMetaData);    
                    
                    // When auto-pan is on, each fix recentres the map on the device at the current
                    // scale, limited to AUTOMAP_SCALE.
                    if (isAutoPanEnabled) {
                        FxMapGeometry fxMapGeometry = (FxMapGeometry)positionMetaData.toMapGeometry();
                        
                        double scale = mapView.getMapScale();
                        if (scale > AUTOMAP_SCALE)
                        {
                            scale = AUTOMAP_SCALE;
                        }
                        
                        mapView.setViewpointCenterAsync((Point)fxMapGeometry.getNativeGeometry(), scale);
                    }
                });
            }

            public void onStatusTextChanged(String statusText) {
            	// Only a null status or text containing "No GPS" hides the overlay. Any other
            	// status text leaves it as it is.
            	if (statusText == null  || statusText.contains("No GPS"))
            	{
                    Platform.getInstance().foreground(true, () -> self.positionOverlay.setVisible(false));      
            	}
            }
        };

        // removeLocationListener undoes this registration.
        FxGlobalLocationListener.getInstance(true).registerCallback(locationCallback);
    }
    
    public void removeLocationListener() {
        if (locationCallback != null) {
            FxGlobalLocationListener.getInstance(true).unregisterCallback(locationCallback);
            locationCallback = null;
        }
    }
    
    public void addInteractionListener() {
        mapView.setEnableTouchPan(true);
        mapView.setEnableTouchZoom(true);
        // Rotation is disabled while pan and zoom stay enabled.
        mapView.setEnableTouchRotate(false);
        
        // Each handler checks selectionType and either handles the event itself or falls back to
        // the default pan and zoom behaviour through super.
        interactionListener = new MapView.DefaultInteractionListener(mapView) {

            @Override
            public void onMouseClicked(MouseEvent event) {
                // A click counts only if the pointer stayed still since the press, so ending a pan
                // never identifies features or adds a vertex.
                if (event.isStillSincePress()) {

                    Point2D fxPoint = new Point2D(event.getX(), event.getY());
                    Point mapPoint = mapView.screenToLocation(fxPoint);

                    if (selectionType == null) {
                        geoViewDidTapAtScreenPointMapPoint(mapView, fxPoint, mapPoint);
                    } else {
                        // In envelope mode a click does nothing special, because the box is
                        // handled by the press, drag and release handlers.
                        if (selectionType == Geometry.Type.Envelope) {
                            super.onMouseClicked(event);
                        } else if (selectionType == Geometry.Type.Polygon) {
                            geoViewDidTapAtScreenPointMapPoint(mapView, fxPoint, mapPoint);
                        } else {
                            super.onMouseClicked(event);
                        }
                    }
                }
            }

            @Override
            public void onMousePressed(MouseEvent event) {
                Point2D fxPoint = new Point2D(event.getX(), event.getY());
                Point mapPoint = mapView.screenToLocation(fxPoint);

                if (selectionType == null) {
                    super.onMousePressed(event);
                } else {
                    // In envelope mode the press records the box start point instead of starting a
                    // pan.
                    if (selectionType == Geometry.Type.Envelope) {
                        geoViewDidTouchDownAtScreenPointMapPointCompletion(mapView, fxPoint, mapPoint);
                    } else if (selectionType == Geometry.Type.Polygon) {
                        super.onMousePressed(event);
                    } else {
                        super.onMousePressed(event);
                    }
                }
            }

            @Override
            public void onMouseDragged(MouseEvent event) {
                // Any drag cancels auto-pan, so the next location fix does not pull the map away
                // from where the user panned.
                if (isAutoPanEnabled) {
                    onAutoPanDisabled();
                }

                if (!event.isStillSincePress()) {
                    // In envelope mode the drag redraws the box instead of panning the map.
                    if (selectionType == Geometry.Type.Envelope) {
                        Point2D fxPoint = new Point2D(event.getX(), event.getY());
                        Point mapPoint = mapView.screenToLocation(fxPoint);
                        geoViewDidTouchDragToScreenPointMapPoint(mapView, fxPoint, mapPoint);
                    } else {
                        super.onMouseDragged(event);
                    }
                }
            }

            @Override
            public void onMouseReleased(MouseEvent event) {
                // In envelope mode releasing finishes the box and runs the search.
                if (selectionType == Geometry.Type.Envelope) {
                    Point2D fxPoint = new Point2D(event.getX(), event.getY());
                    Point mapPoint = mapView.screenToLocation(fxPoint);
                    geoViewDidTouchUpAtScreenPointMapPoint(mapView, fxPoint, mapPoint);
                } else {
                    super.onMouseReleased(event);
                }
            }

            // Touch movement also cancels auto-pan, the same as a mouse drag.
            public void onTouchMoved(TouchEvent event) {
                if (isAutoPanEnabled) {
                    onAutoPanDisabled();
                }
            }
        };

        mapView.setInteractionListener(interactionListener);
    }

    public void geoViewDidTouchDownAtScreenPointMapPointCompletion(GeoView agsGeoView,
            javafx.geometry.Point2D fxPoint, Point agsPoint) {

        if (selectionType == Geometry.Type.Envelope) {
            // Clearing removes every graphic on selectionLayer, including a compass target or a
            // buffered tap outline.
            selectionBoxStartPoint = agsPoint;
            if ((selectionLayer != null && selectionLayer.getGraphics().size() > 0))
                selectionLayer.getGraphics().clear();
        }
    }

    public void geoViewDidTouchDragToScreenPointMapPoint(GeoView agsGeoView, javafx.geometry.Point2D fxPoint,
            Point agsPoint) {
        if (selectionType == Geometry.Type.Envelope) {
            // Each drag step clears the layer and redraws a single box.
            selectionLayer.getGraphics().clear();

            if (selectionEnvelope == null) {
                com.esri.arcgisruntime.geometry.Geometry geometry = GeometryEngine.project(selectionBoxStartPoint, mapView.getMap().getSpatialReference());
                selectionEnvelope = geometry.getExtent();
            } else {
                selectionEnvelope = GeometryEngine.union(selectionEnvelope, agsPoint.getExtent()).getExtent();
            }

            agsPoint = selectionBoxStartPoint;
            Point screenLocation = mapView.screenToLocation(fxPoint);
            // The box spans from the press point to the current drag position, taken as opposite
            // corners.
            selectionEnvelope = new Envelope(agsPoint, screenLocation);

            Graphic graphic = new Graphic(selectionEnvelope, MapSelectionTool.SELECT_ENVELOPE_SYMBOL);
            graphic.setSelected(true);

            if (currentSelectionBoxGraphicId != -1) {
                selectionLayer.getGraphics().add(currentSelectionBoxGraphicId, graphic);
            } else {
                selectionLayer.getGraphics().add(graphic);
            }

            // The index is read back so touch-up can find the box graphic in selectionLayer.
            currentSelectionBoxGraphicId = selectionLayer.getGraphics().indexOf(graphic);
        }
    }

    public void geoViewDidTouchUpAtScreenPointMapPoint(GeoView geoView, javafx.geometry.Point2D fxPoint, Point agsPoint) {
        if (selectionType == Geometry.Type.Envelope) {
            LogUtils.i("geoViewDidTouchUpAtScreenPointMapPoint");
            // The search runs only if a drag started and the recorded box index is still inside
            // the graphics list.
            if (selectionBoxStartPoint != null && 
                    (selectionLayer.getGraphics().size() > currentSelectionBoxGraphicId && currentSelectionBoxGraphicId != -1) ) {
                Graphic selectionBox = selectionLayer.getGraphics().get(currentSelectionBoxGraphicId);
                if ((selectionBox != null) && (selectionBox.getGeometry() != null)) {
                    // The box geometry is stored with selectionLayer's spatial reference so
                    // onChildDomainItemFormSaved can reuse it.
                    selectionBoxGeometry = new FxMapGeometry(selectionBox.getGeometry(), selectionLayer.getExtent().getSpatialReference());
                    identifyFeatures(selectionBoxGeometry, false, true, true);
                }
                // Resets all drag state and removes the box graphic once the search has been
                // started.
                selectionBoxStartPoint = null;
                currentSelectionBoxGraphicId = -1;
                selectionLayer.getGraphics().clear();
                selectionEnvelope = null;

            }

            // Envelope mode lasts for one box. After any release it returns to null, so the next
            // press pans the map.
            setSelectionType(null);
        }
    }

    /**
     * Every mode change also updates mapPage, which keeps the toolbar in step with the input
     * routing.
     */
    private void setSelectionType(Geometry.Type selectionType) {
        this.selectionType = selectionType;
        mapPage.setSelectionType(selectionType);
    }

    /////////////////////////////
    //MapScreen Actions and properties

    public void onPolygon(Button sender){
        onPolygon();
    }
    
    public void onEnvelope(Button sender) {
        onEnvelope();
    }
    
    public void onUndo(Button sender){
        // Undo, clear and search from the toolbar act only in polygon mode. In any other mode they
        // do nothing.
        if (selectionType != Geometry.Type.Polygon)
            return;

        onUndo();
    }
    
    public void onClear(Button sender) {
        if (selectionType != Geometry.Type.Polygon)
            return;

        onClear();
    }
    
    public void onSearch(Button sender) {
        if (selectionType != Geometry.Type.Polygon)
            return;

        onSearch();
    }
     
    private void onPolygon() {
        // Vertices are cleared whether the mode turns on or off. The hint appears only when
        // entering polygon mode.
        onClear();
        if (selectionType == Geometry.Type.Polygon) {
            setSelectionType(null);
        } else {
            setSelectionType(Geometry.Type.Polygon);
            displayUserHintMessage();
        }
    }
    
    private void onEnvelope() {
        // Works as a toggle like onPolygon, but shows no hint.
        onClear();
        if (selectionType == Geometry.Type.Envelope) {
            setSelectionType(null);
        } else {
            setSelectionType(Geometry.Type.Envelope);
        }
    }
    
    public void updatePositionGraphic(FxPositionMetaData positionMetaData) {
        positionGraphic.setPosition(positionMetaData);
    }
    
    public void toggleAutoPan() {
        if (!isAutoPanEnabled) {
            onAutoPanEnabled();
        } else {
            onAutoPanDisabled();
        }
    }
    
    @Override
    protected void onAutoPanEnabled() {
        // Without a position overlay the flag and button stay unchanged, so toggleAutoPan has no
        // effect.
        if (positionOverlay != null) {
            isAutoPanEnabled = true;
            mapPage.setAutoPanButton(true);
            super.onAutoPanEnabled();
        }
    }
    
    @Override
    protected void onAutoPanDisabled() {
        if (positionOverlay != null) {
            isAutoPanEnabled = false;
            mapPage.setAutoPanButton(false);
            super.onAutoPanDisabled();
        }
    }
    
    private void onUndo() {
        // Undo on an empty vertex list is a no-op.
        if (selectionPositions.size() < 1) {
            return;
        }
        selectionPositions.remove(selectionPositions.size() - 1);
        updateSelectionOnMap();
    }
    
    public void onClear() {
        selectionPositions.clear();
        updateSelectionOnMap();
    }
    
    private void onSearch() {
        // At least two vertices are needed. With one tapped point nothing happens. Polygon mode
        // ends before the identify call.
        if ((selectionType == Geometry.Type.Polygon) && (selectionPositions.size() > 1)) {
            setSelectionType(null);
            FxMapGeometry geometry = mapSelectionTool.makeGeometry(Geometry.Type.Polygon, selectionPositions, getCurrentSpatialReference());
            identifyFeatures(geometry, false, true, true);
        }
    }
    
    /* Handles clicking on the map itself (ie in no particular feature)
    * @param mapPoint The point of the map clicked.
    */
   @SuppressWarnings("deprecation")
   public void geoViewDidTapAtScreenPointMapPoint(GeoView agsGeoView, Point2D screenPoint, Point mapPoint) {
       LogUtils.i( "geoViewDidTouchDownAtScreenPointMapPointCompletion");
       MapState.SelectState selectState = mapManager.getMapState().getSelectState();
     
       // Checks run in order: polygon mode takes priority over the child-domain, isolate-network
       // and default identify branches.
       if (selectionType == Geometry.Type.Polygon) {
           // The tapped point keeps its x, y and z and the map point's spatial reference. It is
           // wrapped as position metadata so it fits the selectionPositions list.
           com.esri.core.geometry.Point point = new com.esri.core.geometry.Point(mapPoint.getX(), mapPoint.getY(), mapPoint.getZ());
           MapGeometry mapGeometry = MapGeometry.create(point, FxWktUtils.convert(mapPoint.getSpatialReference()));
           FxPositionMetaData positionMetaData = (FxPositionMetaData)PositionMetaDataFactory.getInstance().createPositionMetaData().init(mapGeometry);
           selectionPositions.add(positionMetaData);
           updateSelectionOnMap();
           
           //Change to polygon mode after selecting first position in text search mode
           if (mapManager.getMapState().getSelectState() == MapState.SelectState.SELECT_ASSETS_IN_TEXT_SEARCH_MODE) {
               mapManager.getMapState().setSelectState(MapState.SelectState.SELECT_ASSETS_IN_DRAW_MODE);
               mapScreen.reloadNavToolBar();
           }
       } else if (selectState == MapState.SelectState.SEARCH_CHILD_DOMAIN_ITEMS) {
           onClear();
           // Uses the wider child-domain radius and keeps the buffer so a later form save can
           // rerun this search.
           selectionBoxGeometry = createBufferedMapGeometryFromPointForSearch(new FxMapGeometry(mapPoint), false, TOUCH_RADIUS_IDENTIFY_CHILD_DOMAIN_ITEMS);
           identifyChildDomainItems(selectionBoxGeometry);
       } else if (mapManager.getMapState().isIsolateNetwork()) {
           onClear();
           MapGeometry selectedPoint = new FxMapGeometry(mapPoint);
           // The buffered outline is only drawn as feedback and its return value is discarded.
           // isolateNetwork receives the unbuffered tapped point.
           createBufferedMapGeometryFromPointForSearch(selectedPoint, true, TOUCH_RADIUS_DEFAULT);
           mapManager.isolateNetwork(selectedPoint);
       } else {
           //Clear and mark previous position(s)
           onClear();
           selectionBoxGeometry = createBufferedMapGeometryFromPointForSearch(new FxMapGeometry(mapPoint), false, TOUCH_RADIUS_DEFAULT);
           identifyFeatures(selectionBoxGeometry, false, true, false);
       }
   }
    
    /**
     * Redraws polygonLayer from selectionPositions. It is called after every vertex change: add,
     * undo and clear.
     */
    private void updateSelectionOnMap() {
        SpatialReference spatialReference = getCurrentSpatialReference();
        //The selection is drawn in the WGS84 spatial reference
        spatialReference = FxWktUtils.convert(SpatialReferences.getWgs84());
        mapSelectionTool.drawSelection(polygonLayer, selectionType, selectionPositions, spatialReference);
    }

   private MapGeometry createBufferedMapGeometryFromPointForSearch(MapGeometry mapGeometry, boolean showOnMap, double touchRadius) {
        // The point is projected into the map view's spatial reference so the buffer distance is
        // in the same units as the visible extent.
        FxMapGeometry projected = (FxMapGeometry) FxMapUtils.getInstance().project(mapGeometry, FxWktUtils.convert(mapView.getSpatialReference()));           
        Envelope envelope = mapView.getVisibleArea().getExtent();

        //Map units per screen pixel, used to turn the touch radius into a buffer distance
        double screenUnitsToMapUnitsScaleFactor = envelope.getWidth() / mapView.getBoundsInLocal().getWidth();

        // For example, a visible extent 2000 map units wide in a view 1000 pixels wide gives 2
        // units per pixel. A 20-pixel radius then buffers by 40 units, and the 40-pixel
        // child-domain radius by 80.
        com.esri.arcgisruntime.geometry.Geometry bufferedGeometry = GeometryEngine.buffer(projected.getNativeGeometry(), screenUnitsToMapUnitsScaleFactor * touchRadius);

        if (showOnMap) {
             // A half-transparent gray fill with a 1-point blue outline, drawn on selectionLayer.
             Color gray = Color.color(0.5, 0.5, 0.5, 0.5);
             Color blue = Colors.blue.getShade500().getFx();         
             SimpleFillSymbol symbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, gray, new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, blue, 1));
             selectionLayer.getGraphics().add(new Graphic(bufferedGeometry, symbol));            
        }

        return new FxMapGeometry(bufferedGeometry);
    }
 }
