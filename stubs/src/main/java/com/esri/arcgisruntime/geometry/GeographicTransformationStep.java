// Stand-in for the map SDK's GeographicTransformationStep: one datum shift, by WKID or by GEOGTRAN well-known text.
package com.esri.arcgisruntime.geometry;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeographicTransformationStep {
    private static final Pattern PARAMETER = Pattern.compile("PARAMETER\\[\\s*\"([^\"]+)\"\\s*,\\s*([-+0-9.eE]+)\\s*\\]");
    private static final Pattern METHOD = Pattern.compile("METHOD\\[\\s*\"([^\"]+)\"");
    private static final String[] PARAMETER_NAMES = {"x_axis_translation", "y_axis_translation", "z_axis_translation",
            "x_axis_rotation", "y_axis_rotation", "z_axis_rotation", "scale_difference"};

    private final int wkid;
    private final String wkText;
    private final String name;
    /** Position-vector parameters towards WGS 84 (proj4 "towgs84"); null when only a WKID is known. */
    final double[] towgs84;
    final boolean inverse;

    private GeographicTransformationStep(int wkid, String wkText, String name, double[] towgs84, boolean inverse) {
        this.wkid = wkid;
        this.wkText = wkText;
        this.name = name;
        this.towgs84 = towgs84;
        this.inverse = inverse;
    }

    /** A step known by WKID only: the datum shifts come from the coordinate system definitions. */
    public static GeographicTransformationStep create(int wkid) {
        if (wkid <= 0) {
            throw new IllegalArgumentException("Invalid transformation WKID " + wkid);
        }
        return new GeographicTransformationStep(wkid, null, "EPSG:" + wkid, null, false);
    }

    public static GeographicTransformationStep create(String wkText) {
        String text = wkText == null ? "" : wkText.trim();
        if (!text.toUpperCase(Locale.ROOT).startsWith("GEOGTRAN")) {
            throw new IllegalArgumentException("Not a geographic transformation: " + wkText);
        }
        int q = text.indexOf('"');
        String name = text.substring(q + 1, text.indexOf('"', q + 1));
        Matcher m = METHOD.matcher(text);
        String method = m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
        double[] values = new double[7];
        Matcher p = PARAMETER.matcher(text);
        while (p.find()) {
            String key = p.group(1).toLowerCase(Locale.ROOT);
            for (int i = 0; i < PARAMETER_NAMES.length; i++) {
                if (PARAMETER_NAMES[i].equals(key)) {
                    values[i] = Double.parseDouble(p.group(2));
                }
            }
        }
        if (method.contains("coordinate_frame")) {
            values[3] = -values[3];
            values[4] = -values[4];
            values[5] = -values[5];
        } else if (method.contains("geocentric_translation")) {
            values = new double[]{values[0], values[1], values[2]};
        } else if (!method.contains("position_vector")) {
            // This stub refuses every other method, whereas the SDK's projection engine also
            // accepts further transformation methods, such as Molodensky or grid-based shifts.
            throw new IllegalArgumentException("Unsupported transformation method: " + method);
        }
        return new GeographicTransformationStep(com.esri.arcgisruntime.internal.Projection.wkidOf(text), text, name, values, false);
    }

    public GeographicTransformationStep getInverse() {
        return new GeographicTransformationStep(wkid, wkText, name, towgs84, !inverse);
    }

    public boolean isInverse() {
        return inverse;
    }

    public int getWkid() {
        return wkid;
    }

    public String getWKText() {
        return wkText;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return (inverse ? "~" : "") + name;
    }
}
