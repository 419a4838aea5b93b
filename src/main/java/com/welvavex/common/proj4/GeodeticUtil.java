package com.welvavex.common.proj4;

/**
 * Conversions between geodetic and geocentric coordinates on an ellipsoid.
 */
public class GeodeticUtil {
    private final static double PI = 3.141592653589793;
    private final static double PI_OVER_2 = PI/2.0;
    private final static short  FALSE = 0;
    private final static short  TRUE = 1;
    /**
     * Cosine of 67.5 degrees. It picks the height formula in the non-iterative branch.
     */
    private static final double COS_67P5 = 0.3826834323650898;
    private static final double AD_C = 1.0026000;

    /* Ellipsoid Error Codes */
    public static final int       GEOCENT_NO_ERROR = 0x0000;
    private static final int       GEOCENT_LAT_ERROR = 0x0001;
    private static final int       GEOCENT_LON_ERROR = 0x0002;
    private static final int       GEOCENT_A_ERROR = 0x0004;
    private static final int       GEOCENT_B_ERROR = 0x0008;
    private static final int       GEOCENT_A_LESS_B_ERROR = 0x0010;

    private static final int PJD_ERR_GEOCENTRIC = -45;
    private static final int PJD_ERR_AXIS = -47;
    private static final int PJD_ERR_GRID_AREA = -48;
    private static final int PJD_ERR_CATALOG = -49;

    /* ensure that a and b are positive and that a is not less than b */
    public static long pj_Set_Geocentric_Parameters(GeocentricInfo gi, double a, double b)
    {
        // Each failed check ORs in its own flag. For example, a = 0 and b = -1 give 0x0004 |
        // 0x0008 = 0x000C. gi is written only when the mask is zero.
        long Error_Code = 0;  /* 0 if no errors  */

        if (a <= 0.0) Error_Code |= GEOCENT_A_ERROR;
        if (b <= 0.0) Error_Code |= GEOCENT_B_ERROR;
        if (a < b)    Error_Code |= GEOCENT_A_LESS_B_ERROR;
        if (Error_Code == GEOCENT_NO_ERROR)
        {                       /* If ellipsoid valid  */
            gi.Geocent_a = a;
            gi.Geocent_b = b;
            gi.Geocent_a2 = a * a;
            gi.Geocent_b2 = b * b;
            // First eccentricity squared is (a² − b²)/a². Second eccentricity squared is (a² −
            // b²)/b².
            gi.Geocent_e2 = (gi.Geocent_a2 - gi.Geocent_b2) / gi.Geocent_a2;
            gi.Geocent_ep2 = (gi.Geocent_a2 - gi.Geocent_b2) / gi.Geocent_b2;
        }
        return Error_Code;
    }

    /**
     *
     * @return an xyz with x=Geocent_a, z=Geocent_b.
     */
    public static XYZ pj_Get_Geocentric_Parameters(GeocentricInfo gi)
    {
        // Only x and z are set here. y keeps whatever a new XYZ holds.
        XYZ xyz = new XYZ();
        xyz.x = gi.Geocent_a;
        xyz.z = gi.Geocent_b;
        return xyz;
    }

    /**
     * Input is read as x = longitude and y = latitude, both in radians, and z = height. On success
     * xyz is overwritten in place with geocentric X, Y, Z. On GEOCENT_LAT_ERROR it is left
     * unchanged.
     */
    public static long pj_Convert_Geodetic_To_Geocentric(GeocentricInfo gi, XYZ xyz)
    {
        double Latitude = xyz.y;
        double Longitude = xyz.x;
        double Height = xyz.z;


        long Error_Code = GEOCENT_NO_ERROR;
        double Rn;            /*  Earth radius at location  */
        double Sin_Lat;       /*  sin(Latitude)  */
        double Sin2_Lat;      /*  Square of sin(Latitude)  */
        double Cos_Lat;       /*  cos(Latitude)  */

        /*
         ** Don't blow up if Latitude is just a little out of the value
         ** range as it may just be a rounding issue.
         */
        if( Latitude < -PI_OVER_2 && Latitude > -1.001 * PI_OVER_2 )
            Latitude = -PI_OVER_2;
        else if( Latitude > PI_OVER_2 && Latitude < 1.001 * PI_OVER_2 )
            Latitude = PI_OVER_2;
        else if ((Latitude < -PI_OVER_2) || (Latitude > PI_OVER_2))
        {                       /* Latitude out of range  */
            // Latitudes up to 0.1% beyond ±π/2 were clamped above. Only values further out are
            // rejected.
            Error_Code |= GEOCENT_LAT_ERROR;
        }

        if (Error_Code == 0)
        {                       /* no errors  */
            // Only values above π are shifted. sin and cos are periodic, so the shift does not
            // change the result.
            if (Longitude > PI)
                Longitude -= (2 * PI);
            Sin_Lat = Math.sin(Latitude);
            Cos_Lat = Math.cos(Latitude);
            Sin2_Lat = Sin_Lat * Sin_Lat;
            // Prime vertical radius of curvature at this latitude.
            Rn = (gi.Geocent_a) / (Math.sqrt(1.0e0 - gi.Geocent_e2 * Sin2_Lat));
            xyz.x = (Rn + Height) * Cos_Lat * Math.cos(Longitude);
            xyz.y = (Rn + Height) * Cos_Lat * Math.sin(Longitude);
            xyz.z = ((Rn * (1 - gi.Geocent_e2)) + Height) * Sin_Lat;

        }
        return Error_Code;
    }

    private static boolean USE_ITERATIVE_METHOD = true;
    /**
     * Overwrites xyz in place with x = longitude and y = latitude, both in radians, and z =
     * ellipsoidal height. The iterative path throws nothing.
     */
    public static void pj_Convert_Geocentric_To_Geodetic(GeocentricInfo gi, XYZ xyz) throws TransformException
     {
        // The loop stops when the squared change in latitude sine is at most 1e-24, or after 30
        // passes. Reaching the pass limit is not reported.
        final double genau   = 1E-12;
        final double genau2  = (genau*genau);
        final int    maxiter = 30;

        double X = xyz.x;
        double Y = xyz.y;
        double Z = xyz.z;

        if(!USE_ITERATIVE_METHOD)
        {
            double  W;        /* distance from Z axis */
            double  W2;       /* square of distance from Z axis */
            double  T0;       /* initial estimate of vertical component */
            double  T1;       /* corrected estimate of vertical component */
            double  S0;       /* initial estimate of horizontal component */
            double  S1;       /* corrected estimate of horizontal component */
            double  Sin_B0;   /* sin(B0), B0 is estimate of Bowring aux variable */
            double  Sin3_B0;  /* cube of sin(B0) */
            double  Cos_B0;   /* cos(B0) */
            double  Sin_p1;   /* sin(phi1), phi1 is estimated latitude */
            double  Cos_p1;   /* cos(phi1) */
            double  Rn;       /* Earth radius at location */
            double  Sum;      /* numerator of cos(phi1) */
            boolean At_Pole;     /* indicates location is in polar region */

            At_Pole = false;
            if (X != 0.0)
            {
                xyz.x = Math.atan2(Y,X);
            }
            else
            {
                if (Y > 0)
                {
                    xyz.x = PI_OVER_2;
                }
                else if (Y < 0)
                {
                    xyz.x = -PI_OVER_2;
                }
                else
                {
                    At_Pole = true;
                    xyz.x = 0.0;
                    if (Z > 0.0)
                    {  /* north pole */
                        xyz.y = PI_OVER_2;
                    }
                    else if (Z < 0.0)
                    {  /* south pole */
                        xyz.y = -PI_OVER_2;
                    }
                    else
                    {  /* center of earth */
                        xyz.y = PI_OVER_2;
                        xyz.z = -gi.Geocent_b;
                        return;
                    }
                }
            }
            W2 = X*X + Y*Y;
            W = Math.sqrt(W2);
            T0 = Z * AD_C;
            S0 = Math.sqrt(T0 * T0 + W2);
            Sin_B0 = T0 / S0;
            Cos_B0 = W / S0;
            Sin3_B0 = Sin_B0 * Sin_B0 * Sin_B0;
            T1 = Z + gi.Geocent_b * gi.Geocent_ep2 * Sin3_B0;
            Sum = W - gi.Geocent_a * gi.Geocent_e2 * Cos_B0 * Cos_B0 * Cos_B0;
            S1 = Math.sqrt(T1*T1 + Sum * Sum);
            Sin_p1 = T1 / S1;
            Cos_p1 = Sum / S1;
            Rn = gi.Geocent_a / Math.sqrt(1.0 - gi.Geocent_e2 * Sin_p1 * Sin_p1);
            if (Cos_p1 >= COS_67P5)
            {
                xyz.z = W / Cos_p1 - Rn;
            }
            else if (Cos_p1 <= -COS_67P5)
            {
                xyz.z = W / -Cos_p1 - Rn;
            }
            else
            {
                xyz.z = Z / Sin_p1 + Rn * (gi.Geocent_e2 - 1.0);
            }
            if (!At_Pole)
            {
                xyz.y = Math.atan(Sin_p1 / Cos_p1);
            }
            throw new TransformException("Failed to convert geocentric to geodetic");
        }

        /* Iterative scheme */
        double CPHI0, SPHI0, CT, ST, RX, RK, RN, SDPHI;
        double P, RR;
        int iter;

        /* Calculate the parameter P */
        P = Math.sqrt(X*X+Y*Y);

        /* Calculate the parameter RR */
        RR = Math.sqrt(X*X+Y*Y+Z*Z);

        /*      Special cases for latitude and longitude */
        if (P/gi.Geocent_a < genau)
        {
            /*  Special case, if P=0. (X=0., Y=0.)    */
            xyz.x = 0.;

            /*  If (X,Y,Z)=(0.,0.,0.) then Height becomes semi-minor axis
             *  of ellipsoid (=center of mass), Latitude becomes PI/2    */
            if (RR/gi.Geocent_a < genau)
            {
                // The origin maps to latitude π/2 and height −b.
                xyz.y = PI_OVER_2;
                xyz.z = -gi.Geocent_b;
                return;
            }
        }
        else
        {
            /*  Ellipsoidal (geodetic) longitude
             *  Interval: -PI < Longitude <= +PI      */
            xyz.x = Math.atan2(Y,X);
        }

        /* --------------------------------------------------------------
         * Iterative computation of CPHI,SPHI and Height.
         * Iteration of CPHI and SPHI to 10**-12 radian resp.
         * 2*10**-7 arcsec.
         * --------------------------------------------------------------
         */
        CT = Z/RR;
        // On the polar axis ST is 0, so CPHI stays 0. The final atan of SPHI/0 then yields ±π/2,
        // with the sign taken from Z.
        ST = P/RR;
        // First latitude estimate, taken from the geocentric direction corrected for the
        // ellipsoid's eccentricity.
        RX = 1.0/Math.sqrt(1.0-gi.Geocent_e2*(2.0-gi.Geocent_e2)*ST*ST);
        CPHI0 = ST*(1.0-gi.Geocent_e2)*RX;
        SPHI0 = CT*RX;
        iter = 0;

        double CPHI, SPHI;
        /* Loop to find latitude */
        do
        {
            iter++;
            RN = gi.Geocent_a/Math.sqrt(1.0-gi.Geocent_e2*SPHI0*SPHI0);

            /*  Ellipsoidal (geodetic) height  */
            xyz.z = P*CPHI0+Z*SPHI0-RN*(1.0-gi.Geocent_e2*SPHI0*SPHI0);

            RK = gi.Geocent_e2*RN/(RN+xyz.z);
            RX = 1.0/Math.sqrt(1.0-RK*(2.0-RK)*ST*ST);
            CPHI = ST*(1.0-RK)*RX;
            SPHI = CT*RX;
            // By the sine difference identity this is sin(φnew − φold), the convergence measure
            // for the loop.
            SDPHI = SPHI*CPHI0-CPHI*SPHI0;
            CPHI0 = CPHI;
            // The final latitude uses |CPHI|, so it stays within ±π/2 and takes its sign from
            // SPHI.
            SPHI0 = SPHI;
        }
        while (SDPHI*SDPHI > genau2 && iter < maxiter);

        /*      Ellipsoidal (geodetic) latitude */
        xyz.y = Math.atan(SPHI/Math.abs(CPHI));
    }
}
