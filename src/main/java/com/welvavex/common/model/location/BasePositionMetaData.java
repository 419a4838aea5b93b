/*
 * Holds one recorded position with its GNSS quality, height, tilt and tolerance metadata, and
 * converts between that record, map geometries and name-keyed strings. A record is filled by init
 * from a map geometry or point, by setters, by set(name, value), or by Jackson from JSON; toJson,
 * getValue and getDisplayValue read it back out. The Field enum ties string names to fields, so
 * getValue and set make a plain-text round trip, while getDisplayValue returns formatted text with
 * units. Setting an RTK or RTX fix type together with a PositioningConfig runs a datum
 * transformation that rewrites x and y from rawX and rawY. Heights above mean sea level are filled
 * from ellipsoidal heights once a geoid separation is applied.
 */
package com.welvavex.common.model.location;

import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.Platform;
import com.welvavex.common.proj4.Datum;
import com.welvavex.common.proj4.Transform;
import com.welvavex.common.proj4.TransformException;
import com.welvavex.common.proj4.XYZ;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Because ignoreUnknown is true, JSON with properties this class has no setter for is read without
 * error and those properties are dropped. Jackson builds instances through the no-argument
 * constructor and the getter/setter pairs, so renaming an accessor renames the JSON property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasePositionMetaData implements Serializable {
    // Don't change these values.
    public static final String NAME = "name";
    public static final String LABEL = "label";
    public static final String DISPLAY_VALUE = "display_value";
    public static final String VALUE = "value";

    /**
     * Constant names must match, case-sensitively, the strings callers pass to getValue, set and
     * getDisplayValue, because those methods resolve names with Field.valueOf. Renaming a constant
     * changes the accepted name. Any string that matches no constant becomes unknown, which makes
     * each of those methods return null or do nothing. spatialReference has no constant, so it can
     * only be reached through its getter and setter.
     */
    public enum Field {
        x,
        y,
        hae,
        hamsl,
        rawHamsl,
        geoidHeight,
        fixType,
        source,
        geoidModel,
        horizontalAccuracy,
        verticalAccuracy,
        hdop,
        pdop,
        vdop,
        satellites,
        battery,
        dateTime,
        bearing,
        speed,
        correctionSrs,
        datumTransformation,
        datumTransformationForward,
        antennaHeight,
        rawX,
        rawY,
        correctionAge,
        referenceSystem,
        tectonicPlate,
        epoch,
        rtkStatus,
        tiltCompensatedPosition,
        groundX,
        groundY,
        groundHae,
        groundHamsl,
        groundHorizontalAccuracy,
        groundVerticalAccuracy,
        rawTilt,
        tilt,
        tiltX,
        tiltY,
        tiltIMU,
        tiltPitch,
        tiltYaw,
        tiltRoll,
        tiltPitchPrecision,
        tiltYawPrecision,
        tiltRollPrecision,
        tiltTolerance,
        tiltToleranceUnit,
        tiltOutOfToleranceConfirmed,
        accuracyToleranceUnit,
        verticalAccuracyTolerance,
        verticalAccuracyOutOfToleranceConfirmed,
        horizontalAccuracyTolerance,
        horizontalAccuracyOutOfToleranceConfirmed,
        unityVersion,

        unknown
    }

    /**
     * Values for the source field. The TMM prefixes begin with the matching general external
     * prefix, for example "Android_External_TMM_" starts with "Android_External_", so a startsWith
     * check against the shorter prefix also matches TMM sources.
     */
    public static final String SOURCE_ANDROID_MM300 = "Android_MM300";
    public static final String SOURCE_ANDROID_CORE_LOCATION = "Android_Location_API";

    /**
     * Assigned by init(Point); init(MapGeometry) uses SOURCE_ANDROID_DIGITIZED instead.
     */
    private static final String SOURCE_ANDROID_GEOMETRY = "Android_Geometry";
    public static final String SOURCE_ANDROID_TPSDK_PREFIX = "Android_External_";
    public static final String SOURCE_IOS_TPSDK_PREFIX = "IOS_External_";
    public static final String SOURCE_FX_TPSDK_PREFIX = "FX_External_";

    public static final String SOURCE_ANDROID_TMM_PREFIX = "Android_External_TMM_";
    public static final String SOURCE_IOS_TMM_PREFIX = "IOS_External_TMM_";
    public static final String SOURCE_FX_TMM_PREFIX = "FX_External_TMM_";
    protected static final String SOURCE_ANDROID_DIGITIZED = "Android_Digitized";
    protected static final String SOURCE_IOS_GEOMETRY = "iOS_Geometry";
    protected static final String SOURCE_IOS_CORE_LOCATION = "iOS_Core_Location";
    protected static final String SOURCE_IOS_DIGITIZED = "iOS_Digitized";

    public static final String SOURCE_WINDOWS_GEOMETRY = "Windows_Geometry";
    public static final String SOURCE_WINDOWS_LOCATION = "Windows_Location";
    public static final String SOURCE_WINDOWS_DIGITIZED = "Windows_Digitized";


    /**
     * These strings are the first long name of the matching FixType constant, so
     * FixType.fromString maps each back to its constant, for example "Android_RTK_Fixed" to
     * RTK_Fixed.
     */
    public static final String FIX_TYPE_RTK_FIXED = "Android_RTK_Fixed";
    public static final String FIX_TYPE_RTK_FLOAT = "Android_RTK_Float";
    public static final String FIX_TYPE_GPS = "Android_GPS";
    public static final String FIX_TYPE_DGPS = "Android_DGPS";
    public static final String FIX_TYPE_UNKNOWN = "Android_Unknown_";

    public static final String FIX_TYPE_TMM_AUTONOMOUS = "TMM_Autonomous";
    public static final String FIX_TYPE_TMM_DGPS = "TMM_DGPS";
    public static final String FIX_TYPE_TMM_FIXED = "TMM_Fixed";
    public static final String FIX_TYPE_TMM_FLOAT = "TMM_Float";

    /**
     * Maps a few full model names to short codes, for example "Welvavex R2" to "R2", and returns
     * any other name unchanged. Matching is exact and case-sensitive. rawModel must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    public static String getModel(String rawModel){
        switch (rawModel){
            case "Welvavex PG200":
                return "R1";
            case "Welvavex R2":
                return "R2";
            case "Welvavex R10-2":
                return "R10-2";
            case "Welvavex DA2":
                return "DA2";
            default:
                return rawModel;
        }
    }

    /**
     * Each constant carries one or more long names. fromString accepts the constant's own name or
     * any of its long names, so "RTK_Fixed", "Android_RTK_Fixed" and "RTK Fixed" all resolve to
     * RTK_Fixed. UNKNOWN is also the result for any string that matches nothing.
     */
    public enum FixType {
        RTK_Fixed(FIX_TYPE_RTK_FIXED, "RTK Fixed"),
        RTK_Float(FIX_TYPE_RTK_FLOAT, "RTK Float"),
        RTK("Android_RTK", "RTK"),
        RTX("Android_RTX", "RTX"),
        DGPS(FIX_TYPE_DGPS, "DGPS"),
        SBAS("Android_SBAS", "SBAS"),
        GPS(FIX_TYPE_GPS, "GPS"),
        XFill("Android_XFILL", "XFill"),
        UNKNOWN(FIX_TYPE_UNKNOWN),
		TMM_AUTONOMOUS(FIX_TYPE_TMM_AUTONOMOUS, "TMM_Autonomous"),
        TMM_DGPS(FIX_TYPE_TMM_DGPS, "TMM_DGPS"),
        TMM_FIXED(FIX_TYPE_TMM_FIXED, "TMM_Fixed"),
		TMM_FLOAT(FIX_TYPE_TMM_FLOAT, "TMM_Float");

        /**
         * Maps every accepted spelling to its constant. It is filled once, in the static block
         * below, when the enum class initialises.
         */
        private static Map<String, FixType> lookupString = new HashMap<String, FixType>();

        static {
            lookupString = new HashMap<String, FixType>();
            // Registers each constant under toString(), which is the constant name because the
            // enum does not override it, and then under every long name. A key that appears twice,
            // such as "RTK" for RTK, points at the same constant both times, so the later put
            // changes nothing.
            for (FixType t : EnumSet.allOf(FixType.class)) {
                lookupString.put(t.toString(), t);
                for (String name : t.longNames) {
                    lookupString.put(name, t);
                }
            }

        }

        /**
         * Set from the varargs constructor, so UNKNOWN, declared with one argument, holds a
         * one-element array.
         */
        private final String longNames[];

        FixType(String... longName) {
            this.longNames = longName;
        }

        /**
         * The lookup is an exact, case-sensitive HashMap get, so "rtk fixed" is not recognised. A
         * null argument is allowed, because HashMap accepts a null key on lookup; it finds nothing
         * and also yields UNKNOWN. Each miss writes a warning, so repeated calls with a bad value
         * log on every call.
         */
        public static FixType fromString(String string) {
            FixType fixType = lookupString.get(string);
            if (fixType != null) {
                return fixType;
            }

            LogUtils.w("Unrecognised fix type: " + string);
            return UNKNOWN;
        }
    }

    // Upper bound for sane timestamps (2200-01-01 UTC)
    protected static final long MAX_SANE_TIME_MILLIS = 7258118400000L;

    // Don't emit errors more frequently than this
    protected static final long MAX_LOG_FREQUENCY_MILLIS = 30000L;
    /**
     * Shared by all instances, because it is static.
     */
    protected static long lastErrorLogMillis = 0;

    /**
     * Fixes the Java serialization identity; changing it stops previously serialized instances
     * from being read back.
     */
    private static final long serialVersionUID = 4038980006092335179L;
    // Coordinates

    // Coordinates shown to and editable by the user
    private double x;
    /**
     * x and y are primitive doubles, so a coordinate that was never set reads 0.0, not null.
     * applyTransformation overwrites them with corrected values, while rawX and rawY keep the
     * coordinates as reported.
     */
    private double y;

    // Raw coordinates as reported by the location system
    private double rawX;
    private double rawY;

    // Heights
    private Double hae;
    /**
     * When hamsl is still null, applyGeoidSeparation fills it as hae minus geoidHeight.
     */
    private Double hamsl;
    private Double rawHamsl;
    /**
     * Geoid separation in the same units as hae. Written by applyGeoidSeparation together with
     * geoidModel.
     */
    private Double geoidHeight;

    // Point meta-data/tracking data
    private String fixType;
    /**
     * Holds one of the SOURCE_ strings; init sets it according to the kind of input.
     */
    private String source;
    private String geoidModel;
    private Double horizontalAccuracy;
    private Double verticalAccuracy;
    private Double hdop;
    private Double pdop;
    private Double vdop;
    private Integer battery;
    private Integer satellites;
    private Date dateTime;
    private Double bearing;
    private Double speed;

    private String correctionSrs;

    /**
     * Name of the correction datum transformation applied to x and y. While it is non-null,
     * toMapGeometry ignores spatialReference and uses the internal spatial reference.
     */
    private String datumTransformation;

    private Boolean datumTransformationForward;

    private Double antennaHeight;

    private Long correctionAge;

    private String referenceSystem;

    private String tectonicPlate;

    private String rtkStatus;


    /**
     * Stored as a Double; getValue and set convert it with String.valueOf and Double.valueOf, so a
     * value such as 2020.5 round-trips exactly.
     */
    private Double epoch;

    // Tilt compensation
    private boolean tiltCompensatedPosition;

    // Coordinates and heights after tilt compensation
    private Double groundX;
    /**
     * Ground values are nullable, so a position without tilt compensation reports null for them
     * rather than 0.
     */
    private Double groundY;
    private Double groundHae;
    private Double groundHamsl;

    // Tilt compensation meta-data
    private Double groundHorizontalAccuracy;
    private Double groundVerticalAccuracy;

    private Double rawTilt;
    /**
     * Either set directly or computed from tiltX and tiltY by setTilt(Double, Double); the
     * two-argument form does not store tiltX or tiltY.
     */
    private Double tilt;
    private Double tiltX;
    private Double tiltY;
    /**
     * Either set directly or computed from pitch and roll by setTiltIMU(Double, Double), which
     * does not store tiltPitch or tiltRoll.
     */
    private Double tiltIMU;
    private Double tiltPitch;
    private Double tiltRoll;

    private Double tiltYaw;

    //Precision(standard deviation) values for tilt compensation
    private Double tiltPitchPrecision;
    private Double tiltRollPrecision;
    private Double tiltYawPrecision;


    //Tolerance Value Fields
    private Double tiltTolerance;
    private String tiltToleranceUnit;
    private Boolean tiltOutOfToleranceConfirmed;
    /**
     * Well-known ID of the coordinate system of x and y. init(MapGeometry) sets it to 4326;
     * init(Point) leaves it unchanged. toMapGeometry reads it only while datumTransformation is
     * null.
     */
    private Integer spatialReference;

    private Double horizontalAccuracyTolerance;
    private Double verticalAccuracyTolerance;
    private String accuracyToleranceUnit;
    private Boolean horizontalAccuracyOutOfToleranceConfirmed;
    private Boolean verticalAccuracyOutOfToleranceConfirmed;

    /**
     * init(MapGeometry) fills this from the platform's display version.
     */
    private String unityVersion;
    /**
     * Needed by Jackson and other reflective construction; every object field starts as null and
     * every coordinate as 0.0.
     */
    public BasePositionMetaData() {
    }

    public BasePositionMetaData(Point point) {
        init(point);
    }

    /**
     * Delegates to init(MapGeometry), so it throws IllegalArgumentException when the geometry
     * cannot be projected to WGS84.
     */
    public BasePositionMetaData(MapGeometry mapGeometry) {
        init(mapGeometry);
    }

    /**
     * Turns a digitised geometry into a position. The geometry is projected to WGS84 (wkid 4326)
     * first, so the stored x and y are longitude and latitude whatever the input's reference
     * system. A point gives its own coordinates; a polyline or polygon gives its last vertex; a
     * line gives its end point. The raw and displayed coordinates start equal. fixType is cleared
     * and dateTime is set to now.
     */
    public BasePositionMetaData init(MapGeometry mapGeometry) {
        setSource(SOURCE_ANDROID_DIGITIZED);
        setFixType(null);
        setDateTime(new Date());
        double x = 0;
        double y = 0;
        // First project the geometry to WGS84
        MapGeometry projectedGeometry = BaseMapUtils.getInstance().project(mapGeometry, SpatialReference.create(4326));
        // Stops here rather than reading coordinates from a geometry that was not reprojected,
        // which would pair values in another system with wkid 4326.
        if (projectedGeometry == null) {
            throw new IllegalArgumentException("Unable to project geometry to spatial reference " + 4326 + " : " + mapGeometry);
        }

        Geometry.Type type = projectedGeometry.getGeometry().getType();
        Geometry g = projectedGeometry.getGeometry();
        // Geometry types with no case here leave x and y at 0.0. For a polyline or polygon the
        // code indexes pointCount - 1, so the geometry must have at least one vertex.
        switch (type) {
            case Point:
                Point point = ((Point)g);
                x = point.getX();
                y = point.getY();
                break;
            case Polyline:
                Polyline polyline = ((Polyline)g);
                Point lastPoint = polyline.getPoint(polyline.getPointCount() - 1);
                x = lastPoint.getX();
                y = lastPoint.getY();
                break;
            case Line:
                Line line = ((Line)g);
                x = line.getEndX();
                y = line.getEndY();
                break;
            case Polygon:
                Polygon polygon = ((Polygon)g);
                lastPoint = polygon.getPoint(polygon.getPointCount() - 1);
                x = lastPoint.getX();
                y = lastPoint.getY();
                break;
        }
        setX(x);
        setY(y);
        setRawX(x);
        setRawY(y);

        setUnityVersion(Platform.getInstance().getDisplayVersion());
        // Recorded so toMapGeometry can rebuild the geometry in WGS84, as long as no datum
        // transformation is applied later.
        setSpatialReference(4326);
        return this;
    }

    /**
     * Lighter initialiser for a point already in the caller's coordinate system. It sets source,
     * clears fixType, stamps the time and copies the point into both the raw and displayed
     * coordinates. No projection happens, and spatialReference and unityVersion are left as they
     * were.
     */
    public BasePositionMetaData init(Point point) {
        setSource(SOURCE_ANDROID_GEOMETRY);
        setFixType(null);
        setDateTime(new Date());
        setX(point.getX());
        setY(point.getY());
        setRawX(point.getX());
        setRawY(point.getY());
        return this;
    }

    /**
     * Records a geoid separation and derives orthometric heights from ellipsoidal ones. A NaN
     * separation is ignored entirely, so geoidHeight and geoidModel also stay unchanged. A height
     * above mean sea level is only filled when it is still null, so a value from the receiver is
     * never overwritten. Example: hae 100.0 and a separation of 30.5 give hamsl 69.5.
     */
    public void applyGeoidSeparation(double geoidSeparation, String geoidModel) {
        if (!Double.isNaN(geoidSeparation)) {
            setGeoidHeight(geoidSeparation);
            setGeoidModel(geoidModel);
            if (getHae() != null && getHamsl() == null) {
                setHamsl(getHae() - geoidSeparation);
            }
            if (getGroundHae() != null && getGroundHamsl() == null) {
                setGroundHamsl(getGroundHae() - geoidSeparation);
            }
        }
    }

    /**
     * Builds a point map geometry from the displayed x and y. If a datum transformation has been
     * applied, or no spatialReference is known, the internal spatial reference is used instead.
     */
    public MapGeometry toMapGeometry() {
        if (datumTransformation == null
                && spatialReference != null) {
            return MapGeometry.create(new Point(getX(), getY()), SpatialReference.create(spatialReference));
        } else {
            return MapGeometry.create(new Point(getX(), getY()), BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
        }
    }

    /**
     * Corrects the position held in positionMetaData, which need not be this object, starting from
     * its raw coordinates. Starting from rawX and rawY means a second call transforms the original
     * report again rather than compounding corrections. Nothing happens when positioningConfig is
     * null. If the configuration names a known correction datum, the point is transformed into
     * WGS84 and x, y and datumTransformation are updated. Otherwise applyExternalTransformation
     * runs unless the DISABLE_DATUM_TRANSFORMATION global parameter is true.
     */
    public void applyTransformation(PositioningConfig positioningConfig, BasePositionMetaData positionMetaData) {
        if (positioningConfig != null) {
            double rawX = positionMetaData.getRawX();
            double rawY = positionMetaData.getRawY();

            Datum datum = Datum.getCorrectionDatum(positioningConfig.getCorrectionDatumTransformation());
            if (datum != null) {
                try {
                    // The raw point is sent with a height of 0, so only the horizontal result is
                    // used; heights are not changed by this step.
                    XYZ[] points = Transform.pj_datum_transform(datum, Datum.WGS84_DATUM, 1, 0,
                            new XYZ[]{XYZ.createFromDegrees(rawX, rawY, 0)});
                    positionMetaData.setX(points[ 0 ].getXDegrees());
                    positionMetaData.setY(points[ 0 ].getYDegrees());
                    // Written only after a successful transform, so datumTransformation being
                    // non-null tells toMapGeometry that x and y are datum-corrected.
                    positionMetaData.setDatumTransformation(positioningConfig.getCorrectionDatumTransformation());

                    if (LogUtils.isLoggable(Log.VERBOSE)) {
                        // Locale.UK keeps a dot as decimal separator in the log line whatever the
                        // device locale.
                        LogUtils.v(String.format(Locale.UK, "Transformed from: (%1$.10f, %2$.10f) to (%3$.10f, %4$.10f)", rawX, rawY, positionMetaData.getX(), positionMetaData.getY()));
                    }
                } catch (TransformException e) {
                    // On failure x, y and datumTransformation keep their previous values and the
                    // error is only logged, so the caller gets no exception.
                    LogUtils.w("Failed to transform point: " + e.getMessage(), e);
                }
            } else {
                // Try some external transforms
                GlobalParameterData globalParam = ConfigData.getGlobalParameter(false, null, "DISABLE_DATUM_TRANSFORMATION");
                // A missing parameter or one with a null value leaves disable false, so the
                // external path runs by default. Boolean.parseBoolean is true only for "true" in
                // any case, so any other value such as "yes" or "1" also keeps it enabled.
                boolean disable = false;
                if (globalParam != null && globalParam.getVal() != null) {
                    disable = Boolean.parseBoolean(globalParam.getVal().toLowerCase());
                }
                if (!disable) {
                    applyExternalTransformation(positioningConfig, positionMetaData);
                }
            }
        }
    }

    /**
     * Called by applyTransformation when no built-in correction datum matches. In this class it
     * only logs a warning and leaves positionMetaData unchanged.
     */
    public void applyExternalTransformation(PositioningConfig positioningConfig, BasePositionMetaData positionMetaData) {
        LogUtils.w("applyExternalTransformation not implemented in BasePositionMetaData");
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getRawX() {
        return rawX;
    }

    public void setRawX(double rawX) {
        this.rawX = rawX;
    }

    public double getRawY() {
        return rawY;
    }

    public void setRawY(double rawY) {
        this.rawY = rawY;
    }

    public Double getHae() {
        return hae;
    }

    public void setHae(Double hae) {
        this.hae = hae;
    }

    public Double getHamsl() {
        return hamsl;
    }

    public void setHamsl(Double hamsl) {
        this.hamsl = hamsl;
    }

    public Double getRawHamsl() {
        return rawHamsl;
    }

    public void setRawHamsl(Double rawHamsl) {
        this.rawHamsl = rawHamsl;
    }

    public Double getGeoidHeight() {
        return geoidHeight;
    }

    public void setGeoidHeight(Double geoidHeight) {
        this.geoidHeight = geoidHeight;
    }

    public String getFixType() {
        return fixType;
    }


    public void setFixType(String fixType) {
        this.fixType = fixType;
    }

    /**
     * Stores the fix type first, then, only for RTK_Fixed, RTK_Float, RTK and RTX, applies the
     * datum transformation to this object. Other fix types, including unrecognised strings that
     * resolve to UNKNOWN, leave x and y as they are. Because fromString logs each unrecognised
     * value, a null or unknown fixType also writes a warning here.
     */
    public void setFixType(PositioningConfig positioningConfig, String fixType) {
        setFixType(fixType);
        // Translate point - sets x/y
        switch(FixType.fromString(fixType)) {
            case RTK_Fixed:
            case RTK_Float:
            case RTK:
            case RTX:

                applyTransformation(positioningConfig, this);
                break;

            default:
                break;
        }
    }

    public Integer getSpatialReference() {
        return spatialReference;
    }

    public void setSpatialReference(Integer spatialReferenceId) {
        this.spatialReference = spatialReferenceId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getGeoidModel() {
        return geoidModel;
    }

    public void setGeoidModel(String geoidModel) {
        this.geoidModel = geoidModel;
    }

    public Double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(Double horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public Double getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(Double verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    public Double getHdop() {
        return hdop;
    }

    public void setHdop(Double hdop) {
        this.hdop = hdop;
    }

    public Double getPdop() {
        return pdop;
    }

    public void setPdop(Double pdop) {
        this.pdop = pdop;
    }

    public Double getVdop() {
        return vdop;
    }

    public void setVdop(Double vdop) {
        this.vdop = vdop;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Integer getSatellites() {
        return satellites;
    }

    public void setSatellites(Integer satellites) {
        this.satellites = satellites;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Double getBearing() {
        return bearing;
    }

    public void setBearing(Double bearing) {
        this.bearing = bearing;
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public String getCorrectionSrs() {
        return correctionSrs;
    }

    public void setCorrectionSrs(String correctionSrs) {
        this.correctionSrs = correctionSrs;
    }

    public String getDatumTransformation() {
        return datumTransformation;
    }

    public void setDatumTransformation(String datumTransformation) {
        this.datumTransformation = datumTransformation;
    }

    public Boolean getDatumTransformationForward() {
        return datumTransformationForward;
    }

    public void setDatumTransformationForward(Boolean datumTransformationForward) {
        this.datumTransformationForward = datumTransformationForward;
    }

    public Double getAntennaHeight() {
        return antennaHeight;
    }

    public void setAntennaHeight(Double antennaHeight) {
        this.antennaHeight = antennaHeight;
    }

    public Long getCorrectionAge() {
        return correctionAge;
    }

    public void setCorrectionAge(Long correctionAge) {
        this.correctionAge = correctionAge;
    }

    public String getReferenceSystem() {
        return referenceSystem;
    }

    public void setReferenceSystem(String referenceSystem) {
        this.referenceSystem = referenceSystem;
    }

    public String getTectonicPlate() {
        return tectonicPlate;
    }

    public void setTectonicPlate(String tectonicPlate) {
        this.tectonicPlate = tectonicPlate;
    }

    public String getRtkStatus() {
        return rtkStatus;
    }

    public void setRtkStatus(String rtkStatus) {
        this.rtkStatus = rtkStatus;
    }

    public Double getEpoch() {
        return epoch;
    }

    public void setEpoch(Double epoch) {
        this.epoch = epoch;
    }

    public boolean isTiltCompensatedPosition() {
        return tiltCompensatedPosition;
    }

    public void setTiltCompensatedPosition(boolean tiltCompensatedPosition) {
        this.tiltCompensatedPosition = tiltCompensatedPosition;
    }

    public Double getGroundX() {
        return groundX;
    }

    public void setGroundX(Double groundX) {
        this.groundX = groundX;
    }

    public Double getGroundY() {
        return groundY;
    }

    public void setGroundY(Double groundY) {
        this.groundY = groundY;
    }

    public Double getGroundHae() {
        return groundHae;
    }

    public void setGroundHae(Double groundHae) {
        this.groundHae = groundHae;
    }

    public Double getGroundHamsl() {
        return groundHamsl;
    }

    public void setGroundHamsl(Double groundHamsl) {
        this.groundHamsl = groundHamsl;
    }

    public Double getGroundHorizontalAccuracy() {
        return groundHorizontalAccuracy;
    }

    public void setGroundHorizontalAccuracy(Double groundHorizontalAccuracy) {
        this.groundHorizontalAccuracy = groundHorizontalAccuracy;
    }

    public Double getGroundVerticalAccuracy() {
        return groundVerticalAccuracy;
    }

    public void setGroundVerticalAccuracy(Double groundVerticalAccuracy) {
        this.groundVerticalAccuracy = groundVerticalAccuracy;
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public void setUnityVersion(String unityVersion) {
        this.unityVersion = unityVersion;
    }

    /**
     * Combines two per-axis tilt angles in degrees into one total tilt as atan(sqrt(tan²|x| +
     * tan²|y|)). Signs do not matter because absolute values are taken. Example: 3° and 4° give
     * tan values 0.0524 and 0.0699, a root of about 0.0874, and a result of about 4.99°; 45° and
     * 0° give exactly 45°. A null or NaN on either axis returns null.
     */
    public static Double calculateTilt(Double _tiltX, Double _tiltY) {
        if (_tiltX != null && !Double.isNaN(_tiltX) && _tiltY != null && !Double.isNaN(_tiltY)) {
            return Math.toDegrees(Math.atan(Math.sqrt(
                                        Math.pow(Math.tan(Math.toRadians(Math.abs(_tiltX))),2)
                                      + Math.pow(Math.tan(Math.toRadians(Math.abs(_tiltY))),2))));
        }
        return null;
    }

    public Double getRawTilt() {
        return rawTilt;
    }

    public void setRawTilt(Double rawTilt) {
        this.rawTilt = rawTilt;
    }

    public void setTilt(Double tiltX, Double tiltY) {
        this.tilt = calculateTilt(tiltX, tiltY);
    }

    public void setTilt(Double tilt) {
        this.tilt = tilt;
    }

    public Double getTilt() {
        return tilt;
    }

    public Double getTiltX() {
        return tiltX;
    }

    public void setTiltX(Double tiltX) {
        this.tiltX = tiltX;
    }

    public Double getTiltY() {
        return tiltY;
    }

    public void setTiltY(Double tiltY) {
        this.tiltY = tiltY;
    }

    public Double getTiltIMU() {
        return tiltIMU;
    }

    public void setTiltIMU(Double tiltPitch, Double tiltRoll) {
        this.tiltIMU = calculateTilt(tiltPitch, tiltRoll);
    }

    public void setTiltIMU(Double tiltIMU) {
        this.tiltIMU = tiltIMU;
    }

    public Double getTiltPitch() {
        return tiltPitch;
    }

    public void setTiltPitch(Double tiltPitch) {
        this.tiltPitch = tiltPitch;
    }

    public Double getTiltRoll() {
        return tiltRoll;
    }

    public void setTiltRoll(Double tiltRoll) {
        this.tiltRoll = tiltRoll;
    }

    public Double getTiltYaw() {
        return tiltYaw;
    }

    public void setTiltYaw(Double tiltYaw) {
        this.tiltYaw = tiltYaw;
    }

    public Double getTiltPitchPrecision() {
        return tiltPitchPrecision;
    }

    public void setTiltPitchPrecision(Double tiltPitchPrecision) {
        this.tiltPitchPrecision = tiltPitchPrecision;
    }

    public Double getTiltRollPrecision() {
        return tiltRollPrecision;
    }

    public void setTiltRollPrecision(Double tiltRollPrecision) {
        this.tiltRollPrecision = tiltRollPrecision;
    }

    public Double getTiltYawPrecision() {
        return tiltYawPrecision;
    }

    public void setTiltYawPrecision(Double tiltYawPrecision) {
        this.tiltYawPrecision = tiltYawPrecision;
    }

    public Double getTiltTolerance() {
        return tiltTolerance;
    }

    public void setTiltTolerance(Double tiltTolerance) {
        this.tiltTolerance = tiltTolerance;
    }

    public String getTiltToleranceUnit() {
        return tiltToleranceUnit;
    }

    public void setTiltToleranceUnit(String tiltToleranceUnit) {
        this.tiltToleranceUnit = tiltToleranceUnit;
    }

    public Boolean getTiltOutOfToleranceConfirmed() {
        return tiltOutOfToleranceConfirmed;
    }

    public void setTiltOutOfToleranceConfirmed(Boolean tiltOutOfToleranceConfirmed) {
        this.tiltOutOfToleranceConfirmed = tiltOutOfToleranceConfirmed;
    }

    public Double getHorizontalAccuracyTolerance() {
        return horizontalAccuracyTolerance;
    }

    public void setHorizontalAccuracyTolerance(Double horizontalAccuracyTolerance) {
        this.horizontalAccuracyTolerance = horizontalAccuracyTolerance;
    }

    public Double getVerticalAccuracyTolerance() {
        return verticalAccuracyTolerance;
    }

    public void setVerticalAccuracyTolerance(Double verticalAccuracyTolerance) {
        this.verticalAccuracyTolerance = verticalAccuracyTolerance;
    }

    public String getAccuracyToleranceUnit() {
        return accuracyToleranceUnit;
    }

    public void setAccuracyToleranceUnit(String accuracyToleranceUnit) {
        this.accuracyToleranceUnit = accuracyToleranceUnit;
    }

    public Boolean getHorizontalAccuracyOutOfToleranceConfirmed() {
        return horizontalAccuracyOutOfToleranceConfirmed;
    }

    public void setHorizontalAccuracyOutOfToleranceConfirmed(Boolean horizontalAccuracyOutOfToleranceConfirmed) {
        this.horizontalAccuracyOutOfToleranceConfirmed = horizontalAccuracyOutOfToleranceConfirmed;
    }

    public Boolean getVerticalAccuracyOutOfToleranceConfirmed() {
        return verticalAccuracyOutOfToleranceConfirmed;
    }

    public void setVerticalAccuracyOutOfToleranceConfirmed(Boolean verticalAccuracyOutOfToleranceConfirmed) {
        this.verticalAccuracyOutOfToleranceConfirmed = verticalAccuracyOutOfToleranceConfirmed;
    }

    /**
     * Excluded from JSON so only the raw fixType string is written and read. The enum is derived
     * on each call, so an unrecognised fix type reads as UNKNOWN and logs a warning each time.
     */
    @JsonIgnore
    public FixType getFixTypeEnum() {
        return FixType.fromString(getFixType());
    }

    /**
     * Field.valueOf throws for a name that matches no constant and for null; both are caught and
     * mapped to unknown, so the result is null after a logged warning rather than an exception.
     */
    public String getDisplayValue(String name) {
        Field field;
        try {
            field = Field.valueOf(name);
        } catch (Exception ex) {
            // Ignore
            LogUtils.w("Unrecognised field type: " + name);
            field = Field.unknown;
        }

        return getDisplayValue(field);
    }


    /**
     * Returns user-facing text in the default locale. Coordinates use 8 decimals with grouping,
     * for example 1234.5 becomes "1,234.50000000" in an English locale. Heights add " m" with 3
     * decimals, and accuracies and antenna height go through getDistanceText. DOP values use 2
     * decimals; bearing, speed, tilt and tolerance values use 3. Nullable values, and for some
     * fields NaN, give null. Output carries grouping and units, so it cannot be passed back to
     * set.
     */
    public String getDisplayValue(Field field) {
        switch (field) {
            case x:
                return String.format("%1$,.8f", x);
            case y:
                return String.format("%1$,.8f", y);
            case rawX:
                return String.format("%1$,.8f", rawX);
            case rawY:
                return String.format("%1$,.8f", rawY);
            case tiltCompensatedPosition:
                return Boolean.toString(tiltCompensatedPosition);
            case groundX:
                return groundX == null? null : String.format("%1$,.8f", groundX);
            case groundY:
                return groundY == null? null : String.format("%1$,.8f", groundY);
            case hae:
                return getValueInDisplayUnit(hae);
            case groundHae:
                return getValueInDisplayUnit(groundHae);
            case hamsl:
                return getValueInDisplayUnit(hamsl);
            case groundHamsl:
                return getValueInDisplayUnit(groundHamsl);
            case rawHamsl:
                return getValueInDisplayUnit(rawHamsl);
            case geoidHeight:
                return getValueInDisplayUnit(geoidHeight);
            case fixType:
                return fixType;
            case source:
                return source;
            case geoidModel:
                return geoidModel;
            case horizontalAccuracy:
                // NaN is tested here as well as null, so an accuracy marked as unavailable
                // displays as null rather than as a NaN distance.
                return horizontalAccuracy != null && !horizontalAccuracy.isNaN()? getDistanceText(horizontalAccuracy) : null;
            case verticalAccuracy:
                return verticalAccuracy != null && !verticalAccuracy.isNaN()?  getDistanceText(verticalAccuracy) : null;
            case groundHorizontalAccuracy:
                return groundHorizontalAccuracy != null && !groundHorizontalAccuracy.isNaN()? getDistanceText(groundHorizontalAccuracy) : null;
            case groundVerticalAccuracy:
                return groundVerticalAccuracy != null && !groundVerticalAccuracy.isNaN()? getDistanceText(groundVerticalAccuracy) : null;
            case hdop:
                return hdop != null && !hdop.isNaN()? String.format("%1$,.2f", hdop) : null;
            case pdop:
                return pdop != null && !pdop.isNaN()? String.format("%1$,.2f", pdop) : null;
            case vdop:
                return vdop != null && !vdop.isNaN()? String.format("%1$,.2f", vdop) : null;
            case battery:
                // Shown as a percentage, for example 85 becomes "85%".
                return battery == null? null : battery.toString() + "%";
            case satellites:
                return satellites == null? null : String.valueOf(satellites);
            case dateTime:
                if (dateTime == null) {
                    return null;
                }

                // Formatted in the device's default time zone and locale with the platform's
                // default date-time style, so the same record can display differently on different
                // devices.
                TimeZone tz = TimeZone.getDefault();
                DateFormat df = DateFormat.getDateTimeInstance();
                df.setTimeZone(tz);
                return df.format(dateTime);
            case bearing:
                return bearing != null && !bearing.isNaN()? String.format("%1$,.3f", bearing) : null;
            case speed:
                return speed != null && !speed.isNaN()? String.format("%1$,.3f", speed) : null;
            case correctionSrs:
                return correctionSrs;
            case datumTransformation:
                return datumTransformation;
            case datumTransformationForward:
                return datumTransformationForward == null? null : String.valueOf(datumTransformationForward);
            case antennaHeight:
                return antennaHeight != null && !antennaHeight.isNaN()?  getDistanceText(antennaHeight) : null;
            case correctionAge:
                return correctionAge == null? null : String.valueOf(correctionAge);
            case referenceSystem:
                return referenceSystem;
            case tectonicPlate:
                return tectonicPlate;
            case rtkStatus:
                return rtkStatus;
            case epoch:
                return epoch == null? null : String.valueOf(epoch);
            case rawTilt:
                return rawTilt == null? null : String.format("%1$,.3f", rawTilt);
            case tiltIMU:
                return tiltIMU == null? null : String.format("%1$,.3f", tiltIMU);
            case tiltPitch:
                return  tiltPitch == null? null : String.format("%1$,.3f", tiltPitch);
            case tiltYaw:
                return tiltYaw == null? null : String.format("%1$,.3f", tiltYaw);
            case tiltRoll:
                return tiltRoll == null? null : String.format("%1$,.3f", tiltRoll);
            case tiltPitchPrecision:
                return tiltPitchPrecision == null? null : String.format("%1$,.3f", tiltPitchPrecision);
            case tiltYawPrecision:
                return tiltYawPrecision == null? null : String.format("%1$,.3f", tiltYawPrecision);
            case tiltRollPrecision:
                return tiltRollPrecision == null? null : String.format("%1$,.3f", tiltRollPrecision);
            case tilt:
                return tilt == null? null : String.format("%1$,.3f", tilt);
            case tiltX:
                return tiltX == null? null : String.format("%1$,.3f", tiltX);
            case tiltY:
                return tiltY == null? null : String.format("%1$,.3f", tiltY);

            case tiltTolerance:
                return tiltTolerance == null? null : String.format("%1$,.3f", tiltTolerance);
            case tiltToleranceUnit:
                return tiltToleranceUnit;
            case tiltOutOfToleranceConfirmed:
                return tiltOutOfToleranceConfirmed == null? null : String.valueOf(tiltOutOfToleranceConfirmed);

            case accuracyToleranceUnit:
                return accuracyToleranceUnit;
            case verticalAccuracyTolerance:
                return verticalAccuracyTolerance == null? null : String.format("%1$,.3f", verticalAccuracyTolerance);
            case verticalAccuracyOutOfToleranceConfirmed:
                return verticalAccuracyOutOfToleranceConfirmed == null? null : String.valueOf(verticalAccuracyOutOfToleranceConfirmed);
            case horizontalAccuracyTolerance:
                return horizontalAccuracyTolerance == null? null : String.format("%1$,.3f", horizontalAccuracyTolerance);
            case horizontalAccuracyOutOfToleranceConfirmed:
                return horizontalAccuracyOutOfToleranceConfirmed == null? null : String.valueOf(horizontalAccuracyOutOfToleranceConfirmed);
            case unityVersion:
                return unityVersion;
            // Falls out of the switch to the shared null return.
            case unknown:
                // Ignore
              }
        return null;
    }

    /**
     * Serialises through the shared Jackson mapper using the getters, so derived values such as
     * tilt appear as stored and getFixTypeEnum is skipped. A Jackson failure surfaces as
     * IOException.
     */
    public String toJson() throws IOException {
        return JsonUtils.getSharedObjectMapper().writeValueAsString(this);
    }

    /**
     * Always formats in metres with 3 decimals and the default locale, for example 12.3456 becomes
     * "12.346 m"; null stays null.
     */
    protected String getValueInDisplayUnit(Double value) {
        if (value != null) {
            return String.format("%1$,.3f m", value);
        }
        return null;
    }

    /**
     * The text and unit of the result are chosen by BaseLocationUtils.
     */
    protected String getDistanceText(double value) {
        return BaseLocationUtils.getDistanceText(value);
    }

    /**
     * Returns the plain string form of a field, meant to be read back by set. Numbers use
     * String.valueOf with no grouping or units, for example 1.5E-4 stays "1.5E-4". dateTime
     * becomes epoch milliseconds in UTC. A null field gives null. An unrecognised name also gives
     * null, with a warning from the unknown case.
     */
    public String getValue(String name) {
        Field field;
        try {
            field = Field.valueOf(name);
        } catch (Exception ex) {
            // Ignore
            field = Field.unknown;
        }

        switch (field) {
            case x:
                return String.valueOf(x);
            case y:
                return String.valueOf(y);
            case rawX:
                return String.valueOf(rawX);
            case rawY:
                return String.valueOf(rawY);
            case groundX:
                return groundX == null? null : String.valueOf(groundX);
            case groundY:
                return groundY == null? null : String.valueOf(groundY);
            case hae:
                return hae == null? null : String.valueOf(hae);
            case groundHae:
                return groundHae == null? null : String.valueOf(groundHae);
            case hamsl:
                return hamsl == null? null : String.valueOf(hamsl);
            case groundHamsl:
                return groundHamsl == null? null : String.valueOf(groundHamsl);
            case rawHamsl:
                return rawHamsl == null? null : String.valueOf(rawHamsl);
            case geoidHeight:
                return geoidHeight == null? null : String.valueOf(geoidHeight);
            case fixType:
                return fixType;
            case source:
                return source;
            case geoidModel:
                return geoidModel;
            case horizontalAccuracy:
                return horizontalAccuracy == null? null : String.valueOf(horizontalAccuracy);
            case verticalAccuracy:
                return verticalAccuracy == null? null : String.valueOf(verticalAccuracy);
            case groundHorizontalAccuracy:
                return groundHorizontalAccuracy == null? null : String.valueOf(groundHorizontalAccuracy);
            case groundVerticalAccuracy:
                return groundVerticalAccuracy == null? null : String.valueOf(groundVerticalAccuracy);
            case hdop:
                return hdop == null? null : String.valueOf(hdop);
            case pdop:
                return pdop == null? null : String.valueOf(pdop);
            case vdop:
                return vdop == null? null : String.valueOf(vdop);
            case battery:
                return battery == null? null : String.valueOf(battery);
            case satellites:
                return satellites == null? null : String.valueOf(satellites);
            case dateTime:
                if (dateTime == null) {
                    return null;
                }
                // Epoch milliseconds (UTC)
                return String.valueOf(dateTime.getTime());
            case bearing:
                return bearing == null? null : String.valueOf(bearing);
            case speed:
                return speed == null? null : String.valueOf(speed);
            case correctionSrs:
                return correctionSrs;
            case datumTransformation:
                return datumTransformation;
            case datumTransformationForward:
                return datumTransformationForward == null? null : String.valueOf(datumTransformationForward);
            case antennaHeight:
                return antennaHeight == null? null : String.valueOf(antennaHeight);
            case correctionAge:
                return correctionAge == null? null : String.valueOf(correctionAge);
            case referenceSystem:
                return referenceSystem;
            case tectonicPlate:
                return tectonicPlate;
            case rtkStatus:
                return rtkStatus;
            case epoch:
                return epoch == null? null : String.valueOf(epoch);
            case rawTilt:
                return rawTilt == null? null : String.valueOf(rawTilt);
            case tiltPitchPrecision:
                return tiltPitchPrecision == null? null : String.valueOf(tiltPitchPrecision);
            case tiltYawPrecision:
                return tiltYawPrecision == null? null : String.valueOf(tiltYawPrecision);
            case tiltRollPrecision:
                return tiltRollPrecision == null? null : String.valueOf(tiltRollPrecision);
            case tiltIMU:
                return tiltIMU == null? null : String.valueOf(tiltIMU);
            case tiltPitch:
                return tiltPitch == null? null : String.valueOf(tiltPitch);
            case tiltYaw:
                return tiltYaw == null? null : String.valueOf(tiltYaw);
            case tiltRoll:
                return tiltRoll == null? null : String.valueOf(tiltRoll);
            case tilt:
                return tilt == null? null : String.valueOf(tilt);
            case tiltX:
                return tiltX == null? null : String.valueOf(tiltX);
            case tiltY:
                return tiltY == null? null : String.valueOf(tiltY);

            case tiltTolerance:
                return tiltTolerance == null? null : String.valueOf(tiltTolerance);
            case tiltToleranceUnit:
                return tiltToleranceUnit;
            case tiltOutOfToleranceConfirmed:
                return tiltOutOfToleranceConfirmed == null? null : String.valueOf(tiltOutOfToleranceConfirmed);

            case accuracyToleranceUnit:
                return accuracyToleranceUnit;
            case verticalAccuracyTolerance:
                return verticalAccuracyTolerance == null? null : String.valueOf(verticalAccuracyTolerance);
            case verticalAccuracyOutOfToleranceConfirmed:
                return verticalAccuracyOutOfToleranceConfirmed == null? null : String.valueOf(verticalAccuracyOutOfToleranceConfirmed);
            case horizontalAccuracyTolerance:
                return horizontalAccuracyTolerance == null? null : String.valueOf(horizontalAccuracyTolerance);
            case horizontalAccuracyOutOfToleranceConfirmed:
                return horizontalAccuracyOutOfToleranceConfirmed == null? null : String.valueOf(horizontalAccuracyOutOfToleranceConfirmed);
            case unknown:
                // Ignore
                LogUtils.w("Unrecognised field type: " + name);
                break;
        }
        return null;
    }

    /**
     * Parses value into the named field, the inverse of getValue. x, y, rawX and rawY use
     * Double.parseDouble directly, so a null or empty value throws. Every other numeric or Boolean
     * field treats null or an empty string as null. Malformed numbers throw NumberFormatException
     * to the caller. Boolean fields are true only for "true" in any case. An unrecognised name
     * changes nothing and only logs a warning.
     */
    public void set(String name, String value) {
        Field field;
        try {
            field = Field.valueOf(name);
        } catch (Exception ex) {
            // Ignore
            field = Field.unknown;
        }

        switch (field) {
            case x:
                x = Double.parseDouble(value);
                break;
            case y:
                y = Double.parseDouble(value);
                break;
            case rawX:
                rawX = Double.parseDouble(value);
                break;
            case rawY:
                rawY = Double.parseDouble(value);
                break;
            case groundX:
                groundX = parseDouble(value);
                break;
            case groundY:
                groundY = parseDouble(value);
                break;
            case hae:
                hae = parseDouble(value);
                break;
            case groundHae:
                groundHae = parseDouble(value);
                break;
            case hamsl:
                hamsl = parseDouble(value);
                break;
            case groundHamsl:
                groundHamsl = parseDouble(value);
                break;
            case rawHamsl:
                rawHamsl = parseDouble(value);
                break;
            case geoidHeight:
                geoidHeight = parseDouble(value);
                break;
            case fixType:
                fixType = value;
                break;
            case source:
                source = value;
                break;
            case geoidModel:
                geoidModel = value;
                break;
            case horizontalAccuracy:
                horizontalAccuracy = parseDouble(value);
                break;
            case verticalAccuracy:
                verticalAccuracy = parseDouble(value);
                break;
            case groundHorizontalAccuracy:
                groundHorizontalAccuracy = parseDouble(value);
                break;
            case groundVerticalAccuracy:
                groundVerticalAccuracy = parseDouble(value);
                break;
            case hdop:
                hdop = parseDouble(value);
                break;
            case pdop:
                pdop = parseDouble(value);
                break;
            case vdop:
                vdop = parseDouble(value);
                break;
            case battery:
                // Integer.valueOf rejects decimals, so a battery value of "85.0" throws
                // NumberFormatException.
                battery = StringUtils.isNullOrEmpty(value)? null : Integer.valueOf(value);
                break;
            case satellites:
                satellites = StringUtils.isNullOrEmpty(value)? null : Integer.valueOf(value);
                break;
            case dateTime:
                // Expects epoch milliseconds, as produced by getValue, not the formatted text from
                // getDisplayValue.
                dateTime = StringUtils.isNullOrEmpty(value)? null : new Date(Long.parseLong(value));
                break;
            case bearing:
                bearing = parseDouble(value);
                break;
            case speed:
                speed = parseDouble(value);
                break;
            case correctionSrs:
                correctionSrs = value;
                break;
            case datumTransformation:
                datumTransformation = value;
                break;
            case datumTransformationForward:
                datumTransformationForward = StringUtils.isNullOrEmpty(value)? null : Boolean.valueOf(Boolean.parseBoolean(value));
                break;
            case antennaHeight:
                antennaHeight = parseDouble(value);
                break;
            case correctionAge:
                correctionAge = StringUtils.isNullOrEmpty(value)? null : Long.valueOf(value);
                break;
            case referenceSystem:
                referenceSystem = value;
                break;
            case tectonicPlate:
                tectonicPlate = value;
                break;
            case rtkStatus:
                rtkStatus = value;
                break;
            case epoch:
                epoch = parseDouble(value);
                break;
            case rawTilt:
                rawTilt = parseDouble(value);
                break;
            case tiltCompensatedPosition:
                // Unlike the nullable Boolean fields, this primitive becomes false for null or
                // empty input rather than null.
                tiltCompensatedPosition = Boolean.parseBoolean(value);
                break;
            case unityVersion:
                unityVersion = value;
                break;
            case tiltIMU:
                tiltIMU = parseDouble(value);
                break;
            case tiltPitch:
                tiltPitch = parseDouble(value);
                break;
            case tiltYaw:
                tiltYaw = parseDouble(value);
                break;
            case tiltRoll:
                tiltRoll = parseDouble(value);
                break;
            case tiltPitchPrecision:
                tiltPitchPrecision = parseDouble(value);
                break;
            case tiltYawPrecision:
                tiltYawPrecision = parseDouble(value);
                break;
            case tiltRollPrecision:
                tiltRollPrecision = parseDouble(value);
                break;
            case tilt:
                tilt = parseDouble(value);
                break;
            case tiltX:
                tiltX = parseDouble(value);
                break;
            case tiltY:
                tiltY = parseDouble(value);
                break;

            case tiltTolerance:
                tiltTolerance = parseDouble(value);
                break;
            case tiltToleranceUnit:
                tiltToleranceUnit = value;
                break;
            case tiltOutOfToleranceConfirmed:
                tiltOutOfToleranceConfirmed = StringUtils.isNullOrEmpty(value)? null : Boolean.valueOf(value);
                break;
            case accuracyToleranceUnit:
                accuracyToleranceUnit = value;
                break;
            case verticalAccuracyTolerance:
                verticalAccuracyTolerance = parseDouble(value);
                break;
            case verticalAccuracyOutOfToleranceConfirmed:
                verticalAccuracyOutOfToleranceConfirmed = StringUtils.isNullOrEmpty(value)? null : Boolean.valueOf(value);
                break;
            case horizontalAccuracyTolerance:
                horizontalAccuracyTolerance = parseDouble(value);
                break;
            case horizontalAccuracyOutOfToleranceConfirmed:
               horizontalAccuracyOutOfToleranceConfirmed = StringUtils.isNullOrEmpty(value)? null : Boolean.valueOf(value);
                break;
            case unknown:
                // Ignore
                LogUtils.w("Unrecognised position meta data field type: " + name);
        }
    }

    /**
     * Maps null and the empty string to null so an absent value clears the field; any other text
     * goes to Double.valueOf, which accepts forms such as "NaN" and "1.5E-4" and throws
     * NumberFormatException on anything else.
     */
    private Double parseDouble(String value) {
        return StringUtils.isNullOrEmpty(value)? null : Double.valueOf(value);
    }
}
