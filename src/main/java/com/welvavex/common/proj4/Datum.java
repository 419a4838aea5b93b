/*
 * Builds and caches datum definitions from comma- or space-separated shift parameters, all on the
 * WGS84 ellipsoid. getCorrectionDatum checks a static map first and calls createDatum only for
 * strings it has not seen. It stores even a null result, so failed or skipped strings are not
 * parsed again. The setters fill the fields read elsewhere in the package: semi-major axis,
 * eccentricity squared, datum type and the parameter array.
 */
package com.welvavex.common.proj4;

import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class Datum {
    private static final Map<String, Datum> datumMap = new HashMap<String, Datum>();
    public static Datum getCorrectionDatum(String datumParams) {
        Datum datum = null;
        if(!StringUtils.isNullOrEmpty(datumParams)) {
            datum = datumMap.get(datumParams);
            // containsKey separates a cached null from a string never seen; an exception from
            // createDatum is logged and null is cached.
            if(datum == null && !datumMap.containsKey(datumParams)) {
                try {
                    datum = createDatum(datumParams);
                } catch (TransformException te) {
                    LogUtils.i("Failed to parse datum: "+te.getMessage(), te);
                }
                datumMap.put(datumParams, datum);
            }
        }
        return datum;
    }
    public final static int PJD_UNKNOWN  = 0;
    public final static int PJD_3PARAM   = 1;
    public final static int PJD_7PARAM   = 2;
    public final static int PJD_GRIDSHIFT= 3;
    public final static int PJD_WGS84    = 4;   /* WGS84 (or anything considered equivalent) */
    /**
     * Built as a 3-parameter datum with zero shifts, so its datum_type is PJD_3PARAM rather than
     * PJD_WGS84.
     */
    public final static Datum WGS84_DATUM = new Datum().setSemiMajor(6378137.0).setInverseFlattening(298.257223563).setDatumParams(0, 0, 0);

    int     datum_type;		/* PJD_UNKNOWN/3PARAM/7PARAM/GRIDSHIFT/WGS84 */
    double  a_orig; /* Semimajor axis of ellipsoid */
    double  es_orig; /* Eccentricity squared of ellipsoid */
    double[] datum_params;

    Context ctx = new Context();

    public static class Context {
        int last_errno;
    }

    /**
     * Splits on each comma or space, so "1, 2, 3" gives empty tokens between the values; the loop
     * skips these, leaving three numbers. Fewer than three tokens returns null, taken as a WKID.
     * Parsing stops once seven numbers are read, so extra values are ignored. A count other than 3
     * or 7, or a non-numeric token, throws TransformException.
     */
    public static Datum createDatum(String datumParams) throws TransformException {
        String[] strs = datumParams.split("(,| )");
        if(strs.length >= 3) {
            double[] params = new double[7];
            int param = 0;
            for(int i=0; i < strs.length && param < params.length; i++) {
                String s = strs[i];
                if(!s.trim().isEmpty()) {
                    try {
                        params[param++] = Double.parseDouble(s);
                    } catch (NumberFormatException nfe) {
                        throw new TransformException("Failed to parse datum from string: "+datumParams);
                    }
                }
            }
            Datum datum = new Datum().setSemiMajor(6378137.0).setInverseFlattening(298.257223563);
            if(param == 3) {
                datum.setDatumParams(params[0], params[1], params[2]);
            } else if(param == 7) {
                datum.setDatumParams(params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
            } else {
                throw new TransformException("Unexpected number of parameters, expected 3 or 7: "+datumParams);
            }
            return datum;
        }
        LogUtils.i("Not attempting to parse datum, probably a WKID: "+datumParams);
        return null;
    }

    public Datum(){}
    public Datum setSemiMajor(double semiMajor) {
        a_orig = semiMajor;
        return this;
    }

    public Datum setInverseFlattening(double inverseFlattening) {
        es_orig = getESquaredFromInverseFlattening(inverseFlattening);
        return this;
    }

    /**
     * With 298.257223563, f is about 0.0033528, and e² = (2 - f) f is about 0.0066944.
     */
    public static double getESquaredFromInverseFlattening(double inverseFlattening) {
        double flattening = 1.0/inverseFlattening;
        return (2.0 - flattening) * flattening;
    }

    public Datum setDatumParams(double translationXmetres, double translationYMetres,
            double translationZMetres) {
        datum_type = PJD_3PARAM;
        datum_params = new double[] {translationXmetres, translationYMetres, translationZMetres};
        return this;
    }

    /**
     * Rotations go from arc-seconds to radians via degrees, so 1 arc-second becomes about
     * 4.848e-6. Scale becomes a factor, so 2.5 ppm is stored as 1.0000025.
     */
    public Datum setDatumParams(double translationXmetres,
            double translationYMetres, double translationZMetres, double rotationXArcSeconds,
            double rotationYArcSeconds, double rotationZArcSeconds, double scalePPM) {
        datum_type = PJD_7PARAM;
        datum_params = new double[] {translationXmetres, translationYMetres, translationZMetres,
                Math.toRadians(rotationXArcSeconds/60.0/60.0),
                Math.toRadians(rotationYArcSeconds/60.0/60.0),
                Math.toRadians(rotationZArcSeconds/60.0/60.0),
                1.0+scalePPM/1000000.0};
        return this;
    }
}
