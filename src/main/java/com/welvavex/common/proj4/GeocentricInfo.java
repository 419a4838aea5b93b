package com.welvavex.common.proj4;

/**
 * Ellipsoid constants filled by pj_Set_Geocentric_Parameters. They are left untouched when that
 * call reports an error.
 */
class GeocentricInfo {
    double              Geocent_a;    /* Semi-major axis of ellipsoid in meters */
    double              Geocent_b;    /* Semi-minor axis of ellipsoid           */
    double              Geocent_a2;   /* Square of semi-major axis */
    double              Geocent_b2;   /* Square of semi-minor axis */
    double              Geocent_e2;   /* Eccentricity squared  */
    double              Geocent_ep2;  /* 2nd eccentricity squared */
}
