/*
 * Static helpers that turn position metadata into display text and map geometry. getDistanceText
 * takes a distance in metres and picks a unit from its size and the user's metric setting in
 * State. formatNumber then cuts the decimals so the value shows a target number of significant
 * digits. getLocationDisplayText uses the same path to append the horizontal accuracy. All
 * user-visible text, including unit abbreviations, comes from Platform string resources.
 */
package com.welvavex.unity.location;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.Platform;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.MapGeometry;

public abstract class BaseLocationUtils {
    public final static int INTERNAL_SPATIAL_REFERENCE_ID = 4326;
    /**
     * Used by toMapGeometry when the position metadata carries no spatial reference of its own.
     */
    public final static SpatialReference INTERNAL_SPATIAL_REFERENCE = SpatialReference.create(INTERNAL_SPATIAL_REFERENCE_ID);
    public final static double FEET_TO_INCHES = 12d;
    public final static double YARDS_TO_FEET = 3d;
    /**
     * Derived rather than typed: 3 * 12 = 36 inches. The imperial formatter uses this as the
     * feet/inches threshold.
     */
    public final static double YARDS_TO_INCHES = YARDS_TO_FEET * FEET_TO_INCHES;
    public final static double MILES_TO_YARDS = 1760d;
    public final static double MILES_TO_FEET = MILES_TO_YARDS * YARDS_TO_FEET;
    /**
     * 1760 * 3 * 12 = 63360 inches.
     */
    public final static double MILES_TO_INCHES = MILES_TO_FEET * FEET_TO_INCHES;
    public final static double NAUTICAL_MILES_TO_FEET = 6080d;
    public final static double NAUTICAL_MILES_TO_INCHES = NAUTICAL_MILES_TO_FEET * FEET_TO_INCHES;
    public final static double METRES_TO_DECIMETRES = 10d;
    public final static double METRES_TO_CENTIMETRES = 100d;
    public final static double METRES_TO_MILLIMETRES = 1000d;
    public final static double KILOMETRES_TO_METRES = 1000d;
    public final static double METRES_TO_FEET = 3.2808333333333333d;
    public final static double METRES_TO_INCHES = 39.37d;
    public final static double METRES_TO_MILES = 0.0006213699494949494d;
    public final static double DECIMETRES_TO_INCHES = 3.937d;
    public final static double CENTIMETRES_TO_INCHES = 0.3937d;
    public final static double MILLIMETRES_TO_INCHES = 0.039369999999999995d;
    public final static double KILOMETRES_TO_INCHES = 39370d;
    public final static double YARD = 1.09361;
    public final static double NAUTICAL_MILE = 0.000539957;
    public final static double KILOMETER = 0.001;
    public final static double DECIMAL_DEGREES_TO_MILES = 69.09;
    public final static double DECIMAL_DEGREES_TO_INCHES = 4.3775424E06;

    /**
     * A null argument is not an error; it yields the "temporarily unavailable" text. Otherwise Y
     * is passed before X into the display message.
     */
    public static String getLocationDisplayText(BasePositionMetaData positionMetaData) {
        String status;
        if (positionMetaData == null) {
            status = Platform.getInstance().getString(R.string.loc_status_temporarily_unavailable);
        } else {
            // Getting here does not mean an accuracy is shown; that part is appended only when the
            // metadata has one.
            status = Platform.getInstance().getString(R.string.loc_display_msg, positionMetaData.getY(), positionMetaData.getX());
            if (positionMetaData.getHorizontalAccuracy() != null) {
                // Accuracy follows the user's metric/imperial preference
                String accuracyStr = getDistanceText(positionMetaData.getHorizontalAccuracy());
                status += " " + Platform.getInstance().getString(R.string.loc_accuracy_msg, accuracyStr);
            }
        }
        return status;
    }

    public static String getDistanceText(double distanceInMetres) {
        boolean useMetric = State.getInstance().isUseMetric();
        // -1 asks the private overload to pick a default precision for whichever unit it chooses.
        // The text includes units, separated by a space.
        return getDistanceText(distanceInMetres, useMetric, -1, true, true);
    }

    /**
     * digitsOfPrecision counts significant digits in total, not decimal places; -1 means "use the
     * per-unit default". Example: 1234.5 m in metric goes to km as 1.2345 with 2 digits, and
     * formatNumber prints "1.2".
     */
    private static String getDistanceText(double distanceInMetres, boolean useMetric, int digitsOfPrecision, boolean includeUnits, boolean insertSpaces) {
        // The sign is removed so the unit thresholds and log10 in formatNumber work on the
        // magnitude. It is put back in front of the number before the units are appended.
        boolean isNegative = (distanceInMetres < 0);
        if (isNegative) {
            distanceInMetres = -distanceInMetres;
        }
        double distanceInDesiredUnits;
        String units;
        int digitsOfPrecisionToShow;
        if (useMetric) {
            double distanceInCentimetres = distanceInMetres * METRES_TO_CENTIMETRES;
            // An exact zero is shown in metres with no decimals, since the cm branch and the log10
            // path would otherwise choose for it.
            if (distanceInMetres == 0) {
                units = Platform.getInstance().getString(R.string.units_short_metre);
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 0 : digitsOfPrecision);
                distanceInDesiredUnits = distanceInMetres;
            } else if (Math.round(distanceInMetres) >= 1000) {
                units = Platform.getInstance().getString(R.string.units_short_kilometre);
                distanceInDesiredUnits = distanceInMetres / KILOMETRES_TO_METRES;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 2 : digitsOfPrecision);
            } else if (Math.round(distanceInCentimetres) >= 100) {
                units = Platform.getInstance().getString(R.string.units_short_metre);
                distanceInDesiredUnits = distanceInMetres;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 2 : digitsOfPrecision);
            } else {
                units = Platform.getInstance().getString(R.string.units_short_centimetre);
                distanceInDesiredUnits = distanceInCentimetres;
                // Default precision for cm: 2 digits from 10 cm up (50 cm prints "50"), 1 digit
                // from 2 to 9 (5 cm prints "5"), and 2 digits below 2 (1 cm prints "1.0").
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ?
                        (Math.round(distanceInCentimetres) >= 10 ? 2 : (Math.round(distanceInCentimetres) >= 2 ? 1 : 2)) :
                        digitsOfPrecision);
            }
        } else {
            double distanceInFeet = distanceInMetres * METRES_TO_FEET;
            double distanceInInches = distanceInFeet * FEET_TO_INCHES;
            // In imperial mode a zero is shown in feet, not inches.
            if (distanceInFeet == 0) {
                units = Platform.getInstance().getString(R.string.units_short_foot);
                distanceInDesiredUnits = distanceInFeet;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 0 : digitsOfPrecision);
            } else if (Math.round(distanceInFeet) >= MILES_TO_FEET) {
                units = Platform.getInstance().getString(R.string.units_short_mile);
                // Miles are computed from metres with their own factor, not from the feet value
                // that was tested.
                distanceInDesiredUnits = distanceInMetres * METRES_TO_MILES;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 2 : digitsOfPrecision);
            } else if (Math.round(distanceInInches) >= YARDS_TO_INCHES) {
                units = Platform.getInstance().getString(R.string.units_short_foot);
                distanceInDesiredUnits = distanceInFeet;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? 2 : digitsOfPrecision);
            } else {
                units = Platform.getInstance().getString(R.string.units_short_inch);
                distanceInDesiredUnits = distanceInInches;
                digitsOfPrecisionToShow = (digitsOfPrecision == -1 ? (Math.round(distanceInInches) >= 10 ? 2 : (Math.round(distanceInInches) >= 2 ? 1 : 2)) : digitsOfPrecision);
            }
        }
        // String.format without an explicit Locale uses the default locale, so the decimal
        // separator follows the device setting.
        String displayText = formatNumber(distanceInDesiredUnits, digitsOfPrecisionToShow);
        if (isNegative) {
            displayText = "-" + displayText;
        }
        // insertSpaces has an effect only when units are included.
        if (includeUnits) {
            if (insertSpaces) {
                displayText += " ";
            }
            displayText += units;
        }

        return displayText;
    }

    private static String formatNumber(double distanceInDesiredUnits, int digitsOfPrecision) {
        // log10 of a value below 1 is negative, and for 0 it is -Infinity, which the int cast
        // turns into Integer.MIN_VALUE. Both are clamped to 0, so such values count as one whole
        // digit.
        int wholeDigits = 1 + Math.max(0, (int) Math.floor(Math.log10(distanceInDesiredUnits)));
        // If the whole digits already use up the precision, no decimals are shown. This also
        // covers precision 0.
        int decimalDigits = Math.max(0, digitsOfPrecision - wholeDigits);
        String formatString = "%." + decimalDigits + "f";
        return String.format(formatString, distanceInDesiredUnits);
    }

    /**
     * fixType must not be null, because a switch on a null enum throws NullPointerException. Any
     * value not listed falls to the "unknown" text.
     */
    public static String getFixTypeDisplayText(BasePositionMetaData.FixType fixType) {
        switch (fixType) {
            case RTK_Fixed:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_rtk_fixed);
            case RTK_Float:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_rtk_float);
            case RTK:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_rtk);
            case RTX:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_rtx);
            case DGPS:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_dgps);
            case SBAS:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_sbas);
            case GPS:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_gps);
            case XFill:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_xfill);
            case TMM_AUTONOMOUS:
                return Platform.getInstance().getString(R.string.tmm_fix_type_autonomous);
            case TMM_DGPS:
                return Platform.getInstance().getString(R.string.tmm_fix_type_dgps);
            case TMM_FIXED:
                return Platform.getInstance().getString(R.string.tmm_fix_type_fixed);
            case TMM_FLOAT:
                return Platform.getInstance().getString(R.string.tmm_fix_type_float);
            default:
                return Platform.getInstance().getString(R.string.tpsdk_fix_type_short_unknown);
        }
    }

    /**
     * positionMetaData must not be null. Its spatial reference value is passed to
     * SpatialReference.create; when it is null, the fixed internal reference is used instead.
     */
    public static MapGeometry toMapGeometry(BasePositionMetaData positionMetaData) {
        if (positionMetaData.getSpatialReference() != null) {
            return MapGeometry.create(
                    new Point(positionMetaData.getX(), positionMetaData.getY()),
                    SpatialReference.create(positionMetaData.getSpatialReference()));
        } else {
            return MapGeometry.create(new Point(positionMetaData.getX(), positionMetaData.getY()), INTERNAL_SPATIAL_REFERENCE);
        }
    }
}
