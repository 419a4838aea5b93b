/*
 * Lets the user build a point, line or polygon by clicking the map or adding GPS fixes, and hands
 * the finished geometry to a delegate. The vertices live in the shared FxGlobalLocationListener
 * captured-point list, not in this controller; every change redraws the drawing overlay from that
 * list. Confirming builds a MapGeometry, checks it against the map's full extent, then pops the
 * navigator and calls the delegate. Back and out-of-range prompts are answered through EventBus
 * dialog events, so the controller is registered between viewWillAppear and viewWillDisappear.
 * viewDidLoad must run before any redraw, and setAttributeDefinition before the first map tap.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import android.widget.Toast;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.view.GeoView;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.core.geometry.Geometry;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.Platform;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.util.LogUtils;
import com.welvavex.experimental.framework.material.Colors;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.unity.location.FxGlobalLocationListener;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogConfirmEvent;
import com.welvavex.unity.ui.Navigator;
import com.welvavex.util.FxUiUtils;
import com.welvavex.util.arcgis.FxPositionMetaData;
import com.welvavex.util.arcgis.FxWktUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MapDrawingViewController extends BaseMapViewController {
    
    /**
     * Receives the confirmed geometry; while null, confirming validates but neither pops nor
     * reports anything. Cleared in dispose.
     */
    private MapDrawingDelegate delegate;
    private static final Symbol DRAW_LINE_SYMBOL = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Colors.black.getFx(), 4);
    /**
     * Area fill is yellow at 40% opacity (RGB 1, 1, 0, alpha 0.4) with a black 4-wide outline.
     */
    private static final Symbol DRAW_POLYGON_SYMBOL = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
            Color.color(1, 1, 0, 0.4), new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID,
            Colors.black.getFx(), 4));
    /**
     * Vertex markers, also used for point geometries and as the fallback for unknown types.
     */
    private static final Symbol DRAW_POINT_SYMBOL = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Colors.black.getFx(), 15);
    /**
     * Supplies the form definition id checked on every map tap; it is dereferenced there, so it
     * must be set before the first tap.
     */
    private AttributeDefinition attributeDefinition;
    /**
     * Geometry type passed to addPoint, createGeometry and the redraw test; defaults to Polyline
     * in the constructor.
     */
    private Geometry.Type drawingMode;
    /**
     * Set to true only by a map tap; GPS points and undo leave it unchanged and nothing resets it.
     * Decides whether back asks before discarding.
     */
    private boolean modified = false;
    /**
     * Snapshot of the captured points taken in viewDidLoad and reset, written back to the shared
     * list when the user confirms discarding.
     */
    private List<FxPositionMetaData> originalPoints;
    public MapDrawingViewController(MapView mapView) {
        LogUtils.i("MapDrawingViewController");
        this.mapView = mapView;
        // Polyline default; callers can chain setDrawingMode to change it.
        setDrawingMode(Geometry.Type.Polyline);
       
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // keep a copy of the points captured before drawing, to restore them on discard
        originalPoints = new ArrayList<>(FxGlobalLocationListener.getInstance(true).getCapturedPoints());
        
        // A fresh overlay on each load; redrawDrawingLayer dereferences it, so no redraw may run
        // before this point.
        drawingLayer = new GraphicsOverlay();
        mapView.getGraphicsOverlays().add(drawingLayer);
        // hook into the set interaction listener

        setInteractionListener();
        // Start at the extent kept in the global State.
        setInitialExtent(State.getInstance().getInitialMapExtent());

        LogUtils.i("MapDrawingViewController.viewDidLoad");
    }

    @Override
    public void viewWillAppear(boolean animated) {
        LogUtils.i("MapDrawingViewController.viewWillAppear");
        super.viewWillAppear(animated);
        // Needed so dialog confirmations reach onDialogConfirmEvent; greenrobot EventBus throws if
        // the same subscriber registers twice, so each appearance must be paired with the
        // unregister in viewWillDisappear.
        EventBus.getDefault().register(this);

    }

    @Override
    public void viewDidAppear(boolean animated) {

    }

    @Override
    public void viewWillDisappear(boolean animated) {
        super.viewWillDisappear(animated);

        // remove the drawing overlay
        EventBus.getDefault().unregister(this);
        // Only detaches the overlay from the map; the field keeps its reference until dispose.
        mapView.getGraphicsOverlays().remove(drawingLayer);

    }
    // ----------------------------------------------------------------------------------
    // Action handlers
    // ----------------------------------------------------------------------------------
    public void onBackClicked(Button sender) {
        LogUtils.i("MapDrawingViewController.onBackClicked");
        // Asks only when taps changed the points and no GPS stream is running; the answer arrives
        // as a DialogConfirmEvent with this tag. Otherwise the screen closes without restoring the
        // snapshot.
        if(modified && !BaseGlobalLocationListener.getInstance(true).isStreaming()) {
            // Ask to discard geometry drawing if local changes made
            BaseUiUtils.getInstance().show(new DialogArgs(Platform.getInstance().getString(R.string.er_confirm_discard_geometry_title),
                            Platform.getInstance().getString(R.string.er_confirm_discard_geometry))
                            .setCancelable(true)
                            .setTag("DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY"));
        }
        else {
            close();
        }
    }

    public void onUndoClicked(Button sender) {
        // Undo acts on the shared list, then redraws so the overlay matches it.
        FxGlobalLocationListener.getInstance(true).removeLastPoint();
        redrawDrawingLayer();
    }

    public void onGpsClicked(Button sender) {
        // A null result means no fix yet.
        FxPositionMetaData point = FxGlobalLocationListener.getInstance(true).getLatestPositionMetaData();
        if (point != null) {
            // The GPS fix is added in the current drawing mode and does not set modified.
            FxGlobalLocationListener.getInstance(true).addPoint(drawingMode, point);
            redrawDrawingLayer();
        }
        else {
            LogUtils.w("Unable to determine current location");
            String title = Platform.getInstance().getString(R.string.er_no_location_title);
            String message = Platform.getInstance().getString(R.string.er_no_location);
            BaseUiUtils.getInstance().show(new DialogArgs(title, message));
        }
    }

    public void onConfirmClicked(Button sender) {
        LogUtils.i("MapDrawingViewController.onConfirmClicked");
        // Unforced, so the map boundary check runs.
        submitGeometry(false);
    }

    /**
     * Builds the geometry from the shared captured points in the internal spatial reference; a
     * null result does nothing. With force false, a geometry outside the full extent shows a
     * confirm dialog and stops; confirming it comes back through onDialogConfirmEvent as
     * submitGeometry(true), which skips the check and reaches the delegate.
     */
    private void submitGeometry(boolean force) {
        List<FxPositionMetaData> points = FxGlobalLocationListener.getInstance(true).getCapturedPoints();
        MapGeometry mapGeometry = BaseMapUtils.getInstance().createGeometry(drawingMode,
                points, true, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
        if (mapGeometry != null) {
            // Check if geometry is within the map boundary.
            // Only if is not forced
            if (!force) {
                // A null full extent skips the boundary check.
                MapGeometry mapBoundary = mapManager.getFullExtent();
                if (mapBoundary != null && !BaseMapUtils.getInstance().contains(mapBoundary, mapGeometry)) {
                    // pop up dialog to confirm submitting a geometry outside the boundary
                    LogUtils.w("Selected geometry " + mapGeometry + " lies outside the map boundary");
                    String title = Platform.getInstance().getString(R.string.er_out_of_range_title);
                    String message = Platform.getInstance().getString(R.string.er_out_of_range_geometry_confirm);
                    FxUiUtils.getInstance().show(new DialogArgs(title, message)
                            .setTag("DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM")
                            .setCancelable(true));
                    return;
                }
            }
            // Without a delegate the screen stays open after a valid confirm.
            if (delegate != null) {
                Navigator.pop(() -> {
                    // The delegate runs after the pop and gets a copy of the captured points.
                    boolean close = delegate.onGeometryCreated(mapGeometry, points);
                    // A true return from the delegate stops the GPS capture stream.
                    if (close) {
                        BaseGlobalLocationListener.getInstance(true).stopCaptureGPSStream(false);
                    }
                    return null;
                });
            }
        }
    }

    private void close() {
        // Pops without calling the delegate.
        Navigator.pop();
    }

    @Override
    public void dispose() {
        // replace the drawing interaction listener with a default one
        mapView.setInteractionListener(new MapView.DefaultInteractionListener(mapView) {
        });

        // Drops references after the listener swap; the superclass disposes last.
        drawingLayer = null;
        delegate = null;
        originalPoints = null;
        super.dispose();
    }

    /**
     * Clears the overlay, adds a marker for each captured point, then for two or more points in a
     * line or area mode adds the assembled shape. Example: three points in Polygon mode give three
     * markers plus one filled polygon; one point gives only its marker. Unlike submitGeometry it
     * uses the map's current spatial reference and a false flag.
     */
    public void redrawDrawingLayer() {
        List<FxPositionMetaData> drawingPoints = FxGlobalLocationListener.getInstance(true).getCapturedPoints();
        drawingLayer.getGraphics().clear();
        // Null or empty leaves the overlay empty, since it was cleared first.
        if (drawingPoints == null || drawingPoints.isEmpty()) {
            return;
        }
        for (BasePositionMetaData point : drawingPoints) {
            FxMapGeometry pointGeometry = (FxMapGeometry) point.toMapGeometry();
            Graphic graphic = new Graphic(pointGeometry.getNativeGeometry(), DRAW_POINT_SYMBOL);
            drawingLayer.getGraphics().add(graphic);
        }
        if (drawingPoints.size() > 1 && ( drawingMode == Geometry.Type.Line || drawingMode == Geometry.Type.Polyline || drawingMode == Geometry.Type.Envelope || drawingMode == Geometry.Type.Polygon )) {
            Geometry.Type geometryType = drawingMode;
            // Line is drawn as a Polyline.
            if (geometryType == Geometry.Type.Line) {
                geometryType = Geometry.Type.Polyline;
            }
            FxMapGeometry geometry = (FxMapGeometry)
                    BaseMapUtils.getInstance().createGeometry(geometryType, drawingPoints, false,
                            getCurrentSpatialReference());
            if (geometry != null) {
                Graphic graphic;
                // The symbol follows the type of the built geometry, not drawingMode.
                switch (geometry.getGeometry().getType()) {
                    case Polygon:
                    case Envelope:
                        graphic = new Graphic(geometry.getNativeGeometry(), DRAW_POLYGON_SYMBOL);
                        break;
                    case Polyline:
                    case Line:
                        graphic = new Graphic(geometry.getNativeGeometry(), DRAW_LINE_SYMBOL);
                        break;
                    case Point:
                    case MultiPoint:
                        graphic = new Graphic(geometry.getNativeGeometry(), DRAW_POINT_SYMBOL);
                        break;
                    // Unknown types are logged and drawn with the point symbol.
                    default:
                        LogUtils.w("Don't know how to draw geometry: " + geometry.getGeometry().getType());
                        graphic = new Graphic(geometry.getNativeGeometry(), DRAW_POINT_SYMBOL);
                        break;
                }
                drawingLayer.getGraphics().add(graphic);
            }
        }
    }


    // ----------------------------------------------------------------------------------
    // onDialogConfirmEvent
    // ----------------------------------------------------------------------------------
    @Subscribe
    public void onDialogConfirmEvent(DialogConfirmEvent event) {
        // Confirming the out-of-range prompt resubmits with force set, bypassing the boundary
        // check.
        if (event.getTag().equals("DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM")) {
            submitGeometry(true);
        }
        else if (event.getTag().equals("DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY")) {
            LogUtils.i("onDialogConfirmEvent DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY");

            // Restores the snapshot from before drawing, discarding tapped vertices, then pops
            // without calling the delegate.
            FxGlobalLocationListener.getInstance(true).setCapturedPoints(originalPoints);// Setting this only to the points passed from Previous screen
            close();


        }
    }
    /**
     * Installed from viewDidLoad; dispose swaps it for a plain default listener.
     */
    public void setInteractionListener() {
        mapView.setInteractionListener(new MapView.DefaultInteractionListener(mapView) {
            @Override
            public void onMouseClicked(MouseEvent event) {
                // Default map handling still runs before a vertex is considered.
                super.onMouseClicked(event);

                // Only a primary-button click with no movement since the press adds a point, so
                // drags used to pan do not add vertices.
                if(event.isStillSincePress() && event.getButton() == MouseButton.PRIMARY) {
                    Point2D fxPoint = new Point2D(event.getX(), event.getY());
                    Point mapPoint = mapView.screenToLocation(fxPoint);
                    // Normalizing to the central meridian keeps longitudes in the standard range
                    // when the map has been panned across the wrapped edge.
                    Point normalizedMapPoint = (Point) GeometryEngine.normalizeCentralMeridian(mapPoint);
                    geoViewDidTapAtScreenPointMapPoint(mapView, fxPoint, normalizedMapPoint);
                }
            }

        });
    }

    /**
     * Converts the tapped point to a core Point with z, refuses it if the form disables
     * digitization, marks the drawing modified, wraps it as a MapGeometry with its converted
     * spatial reference, turns that into position metadata, adds it to the shared list and
     * redraws.
     */
    public void geoViewDidTapAtScreenPointMapPoint(GeoView agsGeoView, Point2D screenPoint, Point mapPoint) {
        LogUtils.i("geoViewDidTouchDownAtScreenPointMapPointCompletion");

        // convert the map point to an editor point
        com.esri.core.geometry.Point point = new com.esri.core.geometry.Point(mapPoint.getX(), mapPoint.getY(), mapPoint.getZ());

        FormDefinitionData formDefinition = ConfigData.getFormDefinition(attributeDefinition.getFormDefinitionId());
        // A null form definition allows digitizing; a disabled one shows a toast and adds nothing,
        // leaving modified unchanged.
        if ( formDefinition!=null && formDefinition.isDisableDigitization() ) {
            Platform.getInstance().showToast(Platform.getInstance().getString(R.string.map_select_point_digitization_disabled, formDefinition.getNameOrDescription()), Toast.LENGTH_SHORT);
            return;
        }

        modified = true;

        MapGeometry mapGeometry = MapGeometry.create(point,
                FxWktUtils.convert(mapPoint.getSpatialReference())
        );

        FxPositionMetaData positionMetaData = (FxPositionMetaData)PositionMetaDataFactory.getInstance().createPositionMetaData().init(mapGeometry);
        FxGlobalLocationListener.getInstance(true).addPoint(drawingMode, positionMetaData);

        redrawDrawingLayer();
    }

    /**
     * Fluent; does not redraw, so the new mode applies from the next addPoint, redraw or submit.
     */
    public MapDrawingViewController setDrawingMode(Geometry.Type drawingMode) {
        this.drawingMode = drawingMode;
        return this;
    }
    public MapDrawingViewController setDelegate(MapDrawingDelegate del) {
        this.delegate = del;
        return this;
    }
    
    /**
     * Takes the current captured points as the new discard baseline; redraws only when the overlay
     * exists, which is after viewDidLoad and before dispose.
     */
    public void reset() {
        originalPoints = new ArrayList<>(FxGlobalLocationListener.getInstance(true).getCapturedPoints());

        if(null != drawingLayer) {
            redrawDrawingLayer();
        }
    }

    public void setAttributeDefinition(AttributeDefinition attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
    }

    /**
     * Return true to stop the GPS capture stream once the geometry is accepted.
     */
    public interface  MapDrawingDelegate {
        boolean onGeometryCreated(MapGeometry geometry, List<? extends BasePositionMetaData> points);
    }
}
