/*
 * Wraps a map geometry so it can be stored through the superclass, which holds a core-library
 * geometry and spatial reference and is serialised by the MapGeometry JSON serialiser. The
 * runtime-library geometry used for display and measurement is kept in a transient cache.
 * Constructors accept either library's types and convert the other form through FxWktUtils.
 * getDisplayText, getNativeSpatialReference, hasSpatialReference and getNativeCentre all read the
 * runtime form, so each of them may first trigger its rebuild in getNativeGeometry.
 */
package com.welvavex.common;

import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.AreaUnitId;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.Unit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.util.arcgis.FxWktUtils;

/**
 * JSON Serializable geometry class.
 * Stores geometries in WKT format meaning they can be easily persisted to a string type e.g. sqlite column
 */
@JsonSerialize(using = MapGeometry.MapGeometrySerializer.class)
@JsonDeserialize(using = MapGeometry.MapGeometryDeserializer.class)
public class FxMapGeometry extends MapGeometry {
    private static final long serialVersionUID = 6898143256085631525L;
    private transient Geometry geometry; // native geometry, rebuilt lazily from the WKT form

    /**
     * The runtime geometry must not be null, because its spatial reference is read. Both parts are
     * converted to core types, and the given object is kept as the cache so it is never
     * reconverted.
     */
    public FxMapGeometry(Geometry geometry) {
        this(FxWktUtils.convert(geometry),
                FxWktUtils.convert(geometry.getSpatialReference()), geometry);
    }

    /**
     * @param position the position to set
     */
    public FxMapGeometry(BasePositionMetaData position) {
        // Builds a core point from the position's X and Y, always in
        // BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE. The core-type constructor then derives the
        // runtime form.
        this(new Point(position.getX(), position.getY()), BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
    }

    public FxMapGeometry(Geometry wktGeometry, com.esri.arcgisruntime.geometry.SpatialReference spatialReference) {
        // Only the WKID of the spatial reference is carried over to the core type, and a null
        // reference stays null.
        super(FxWktUtils.convert(wktGeometry), spatialReference == null ? null : SpatialReference.create(spatialReference.getWkid()));
        geometry = wktGeometry;
    }

    public FxMapGeometry(com.esri.core.geometry.Geometry wktGeometry, SpatialReference spatialReference) {
        this(wktGeometry, spatialReference,
                FxWktUtils.convert(wktGeometry, spatialReference));
    }

    private FxMapGeometry(com.esri.core.geometry.Geometry wktGeometry, SpatialReference spatialReference, Geometry geometry) {
        super(wktGeometry, spatialReference);
        this.geometry = geometry;
    }

    /**
     * Returns a summary for points, polylines and polygons, and null for any other geometry type.
     */
    public String getDisplayText(){
        String distanceText = null;
        Geometry geometry1 = getNativeGeometry();
        if (geometry1 instanceof com.esri.arcgisruntime.geometry.Point){
            com.esri.arcgisruntime.geometry.Point point = (com.esri.arcgisruntime.geometry.Point) geometry1;
            // Geographic references list latitude (Y) before longitude (X). Projected ones list X
            // then Y, followed by the unit abbreviation.
            if (getNativeSpatialReference().isGeographic()){
                distanceText = Platform.getInstance().getString(R.string.position_point_summary_latlong, point.getY(), point.getX());
            } else {
                Unit unit = getNativeSpatialReference().getUnit();
                distanceText = Platform.getInstance().getString(R.string.position_point_summary_xy, point.getX(), point.getY(), unit.getAbbreviation());
            }
        } else if (geometry1 instanceof Polyline){
            // Length defaults to metres and switches to the reference's own unit only when the
            // reference is projected and that unit is linear, so a projected reference in feet
            // yields a length in feet.
            LinearUnit linearUnit = new LinearUnit(LinearUnitId.METERS);
            if (getNativeSpatialReference().isProjected()) {
                Unit unit = getNativeSpatialReference().getUnit();
                if (unit instanceof LinearUnit) {
                    linearUnit = (LinearUnit) unit;
                }
            }

            // Geodesic measurement follows the earth's curve rather than the planar distance
            // between coordinates.
            double length = GeometryEngine.lengthGeodetic(geometry1, linearUnit, GeodeticCurveType.GEODESIC);

            distanceText = Platform.getInstance().getString(R.string.position_line_summary, BaseLocationUtils.getDistanceText(length));
        } else if (geometry1 instanceof Polygon){
            AreaUnit areaUnit;
            // The area unit follows the user's metric setting, not the spatial reference.
            if (State.getInstance().isUseMetric()){
                areaUnit = new AreaUnit(AreaUnitId.SQUARE_METERS);
            } else {
                areaUnit = new AreaUnit(AreaUnitId.SQUARE_FEET);
            }

            double area = GeometryEngine.areaGeodetic(geometry1, areaUnit, GeodeticCurveType.GEODESIC);

            distanceText = Platform.getInstance().getString(R.string.position_area_summary, area, areaUnit.getAbbreviation());
        }
        return distanceText;
    }

    public Geometry getNativeGeometry() {
        // The field is null after Java deserialisation because it is transient. The runtime form
        // is then rebuilt from the stored core geometry and reference on first use.
        if (geometry == null) {
            geometry = FxWktUtils.convert(getGeometry(), getSpatialReference());
        }
        return geometry;
    }

    public com.esri.arcgisruntime.geometry.SpatialReference getNativeSpatialReference() {
        return getNativeGeometry().getSpatialReference();
    }

    @Override
    public boolean hasSpatialReference(SpatialReference sr) {
        // Falls back to comparing the runtime reference with the converted argument when the
        // superclass check returns false.
        return super.hasSpatialReference(sr) || getNativeSpatialReference().equals(FxWktUtils.convert(sr));
    }

    public com.esri.arcgisruntime.geometry.Point getNativeCentre() {
        return FxMapGeometry.getNativeCentre(getNativeGeometry());
    }

    public static com.esri.arcgisruntime.geometry.Point getNativeCentre(Geometry nativeGeometry) {
        if (nativeGeometry instanceof com.esri.arcgisruntime.geometry.Point) {
            return (com.esri.arcgisruntime.geometry.Point) nativeGeometry;
        }
        // Non-point geometries give the centre of their extent rather than a centroid, which can
        // lie outside a concave shape. A null geometry throws here.
        return nativeGeometry.getExtent().getCenter();
    }
}
