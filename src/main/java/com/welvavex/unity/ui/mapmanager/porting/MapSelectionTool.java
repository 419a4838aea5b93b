/*
 * Draws a selection sketch into a caller's overlay: it clears the overlay, marks each vertex while
 * there are at most two points, then for two or more points of a line or area type builds the
 * shape through BaseMapUtils and adds one navy graphic chosen by the built geometry's type.
 * Symbols are static and shared by all instances.
 */
package com.welvavex.unity.ui.mapmanager.porting;

import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.ColorUtil;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.util.LogUtils;
import com.welvavex.experimental.framework.ui.Color;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.util.arcgis.FxPositionMetaData;

import java.util.List;

public class MapSelectionTool {

    /**
     * Opaque navy (alpha 255) for outlines and markers.
     */
    private static final javafx.scene.paint.Color NAVY_COLOR_LINE   = ColorUtil.argbToColor(Color.fromARGB(255, 72, 104, 254));
    /**
     * Same navy at alpha 100 of 255, roughly 39% opacity, for fills.
     */
    private static final javafx.scene.paint.Color NAVY_COLOR_FILL   = ColorUtil.argbToColor(Color.fromARGB(100, 72, 104, 254));

    /**
     * Area symbol with a 4-wide outline; makeGraphic also uses it for envelopes.
     */
    public static final Symbol SELECT_POLYGON_SYMBOL = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, NAVY_COLOR_FILL,
            new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, NAVY_COLOR_LINE, 4));
    private static final Symbol SELECT_LINE_SYMBOL = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, NAVY_COLOR_LINE, 4);
    private static final Symbol SELECT_POINT_SYMBOL = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, NAVY_COLOR_LINE, 15);

    /**
     * Same fill with a thinner 2-wide outline, built in a static block.
     */
    public static final Symbol SELECT_ENVELOPE_SYMBOL;
    static {
        SimpleLineSymbol outlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, NAVY_COLOR_LINE, 2);
        SELECT_ENVELOPE_SYMBOL = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
                NAVY_COLOR_FILL, outlineSymbol);
    }

    public MapSelectionTool() {
    }

    /**
     * Each call replaces the previous sketch. Example: two points in Polyline mode give two
     * markers plus a line; three points in Polygon mode give only the polygon, with no markers;
     * one point gives just its marker.
     */
    public void drawSelection(GraphicsOverlay overlay, Geometry.Type geometryType, List<FxPositionMetaData> points, SpatialReference spatialReference) {
        // A null overlay is logged and nothing is drawn.
        if(overlay == null) {
            LogUtils.i("GraphicsOverlay is null.");
            return;
        }
        
        overlay.getGraphics().clear();
        // Null or empty points leave the overlay empty, since it was already cleared.
        if (points == null || points.isEmpty()) {
            return;
        }
        // Vertex markers are shown only while there are too few points for a polygon.
        if(points.size() <= 2) { // draw the points if not enough to make a polygon
            for (FxPositionMetaData pm : points) {
                FxMapGeometry pointGeometry = (FxMapGeometry) pm.toMapGeometry();
                com.esri.arcgisruntime.geometry.Geometry geometry = pointGeometry.getNativeGeometry();

                Graphic graphic = new Graphic(geometry, SELECT_POINT_SYMBOL);
                overlay.getGraphics().add(graphic);
            }
        }

        // Point and other types never get a combined shape here.
        if (points.size() > 1 &&
                ( geometryType == Geometry.Type.Line ||
                geometryType == Geometry.Type.Polyline ||
                geometryType == Geometry.Type.Envelope ||
                geometryType == Geometry.Type.Polygon )) {
            FxMapGeometry geometry = makeGeometry(convertGeometryType(geometryType), points, spatialReference);
            if (geometry != null) {
                Graphic graphic = makeGraphic(geometry);
                overlay.getGraphics().add(graphic);
            }
        }
    }

    /**
     * Line is mapped to Polyline before the geometry is built.
     */
    private Geometry.Type convertGeometryType(Geometry.Type geometryType) {
        if (geometryType == Geometry.Type.Line) {
            geometryType = Geometry.Type.Polyline;
        }
        return geometryType;
    }

    /**
     * The false flag and given spatial reference are passed unchanged; the result is cast to
     * FxMapGeometry and may be null.
     */
    public FxMapGeometry makeGeometry(Geometry.Type geometryType, List<FxPositionMetaData> points, SpatialReference spatialReference) {
        return (FxMapGeometry) BaseMapUtils.getInstance().createGeometry(geometryType, points, false, spatialReference);
    }
    
    /**
     * The symbol follows the built geometry's type; unknown types are logged and drawn as points.
     */
    private Graphic makeGraphic(FxMapGeometry geometry) {
        switch (geometry.getGeometry().getType()) {
            case Polygon:
            case Envelope:
                return new Graphic(geometry.getNativeGeometry(), SELECT_POLYGON_SYMBOL);

            case Polyline:
            case Line:
                return new Graphic(geometry.getNativeGeometry(), SELECT_LINE_SYMBOL);

            case Point:
            case MultiPoint:
                return new Graphic(geometry.getNativeGeometry(), SELECT_POINT_SYMBOL);

            default:
                LogUtils.w("Don't know how to draw geometry: " + geometry.getGeometry().getType());
                return new Graphic(geometry.getNativeGeometry(), SELECT_POINT_SYMBOL);
        }
    }
}
