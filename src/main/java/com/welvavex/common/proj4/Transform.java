/*
 * Moves a slice of XYZ points from one datum to another, changing the points in place.
 * pj_datum_transform is the entry point. Unless either datum type is 0, it converts the points to
 * geocentric coordinates on the source ellipsoid, applies the source datum's shift towards WGS84
 * and then the destination datum's shift away from it, and converts back to geodetic coordinates
 * on the destination ellipsoid. Error codes go into each datum's ctx.last_errno, and checkReturn
 * throws a TransformException unless the code is marked transient. Every step skips points whose x
 * is NaN, so a point that failed once stays failed.
 */
package com.welvavex.common.proj4;

public class Transform {

	private static final int PJD_ERR_GEOCENTRIC = -45;
	private static final int PJD_ERR_AXIS = -47;
	private static final int PJD_ERR_GRID_AREA = -48;
	private static final int PJD_ERR_CATALOG = -49;
	/**
	 * When the destination datum type is 3, these WGS84 values replace the destination's
	 * semi-major axis and eccentricity squared.
	 */
	public static final double SRS_WGS84_SEMIMAJOR = 6378137;
	public static final double SRS_WGS84_INVERSE_FLATTENING = 298.257223563;
	public static final double SRS_WGS84_ESQUARED = Datum.getESquaredFromInverseFlattening(SRS_WGS84_INVERSE_FLATTENING);
	//tracks whether error is transient, indexed by the negated PJD_ERR_* value
	private static final int transient_error[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 1, 0, 1, 1, 1,
		1, 0, 0, 0, 0, 0, 0, 1, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 1, 0
	};
	
	/**
	 * Throws when last_errno is positive, or when it is negative and transient_error holds 0 at
	 * its negated index. It always returns false, so callers use it only for the throw. For
	 * example, -14 reads index 14, which is 1, so it passes and the failed point just stays NaN.
	 * -45 reads index 45, which is 0, so it throws "checkReturn: -45".
	 */
	private static boolean checkReturn(Datum defn) throws TransformException{
		if (defn.ctx.last_errno != 0) {
			if ((defn.ctx.last_errno > 0)
					|| (transient_error[-defn.ctx.last_errno] == 0)) {
				throw new TransformException("checkReturn: "+ defn.ctx.last_errno );
			}
		}
		return false;
	}

	
	/************************************************************************/
	/*                          pj_datum_transform()                          */
	/*                                                                      */
	/*      Performs datum transformations based on the details in          */
	/*      provide source and destination CS definitions (including        */
	/*      ellipsoids).                                                    */
	/*      @return the transformed points                                  */
	/************************************************************************/
	public static XYZ[] pj_datum_transform( Datum srcdefn, Datum dstdefn, 
							long point_count, int point_offset,
							XYZ[] xyzs ) throws TransformException
	{

		/* -------------------------------------------------------------------- */
		/*      Short cut if either datum is undefined.                         */
		/* -------------------------------------------------------------------- */
		if( srcdefn.datum_type == 0 || dstdefn.datum_type == 0 )
			return xyzs;

		// Both datums start from their a_orig and es_orig values; only the destination pair may be
		// swapped below.
		double src_a = srcdefn.a_orig;
		double src_es = srcdefn.es_orig;

		double dst_a = dstdefn.a_orig;
		double dst_es = dstdefn.es_orig;

		/* -------------------------------------------------------------------- */
		/*      Polynomial transformations need not be applied on geocentric    */
		/*      values.                                                         */
		/* -------------------------------------------------------------------- */
		if( srcdefn.datum_type == 3 )
			throw new RuntimeException("Gridshift not implemented yet.");

		if( dstdefn.datum_type == 3 ) {
			dst_a = SRS_WGS84_SEMIMAJOR;
			dst_es = SRS_WGS84_ESQUARED;
		}

		/* -------------------------------------------------------------------- */
		/*      Do we need to go through geocentric coordinates?                */
		/* -------------------------------------------------------------------- */
		if(src_es != dst_es || src_a != dst_a
			|| srcdefn.datum_type == 1
			|| srcdefn.datum_type == 2
			|| dstdefn.datum_type == 1
			|| dstdefn.datum_type == 2) {

			/* -------------------------------------------------------------------- */
			/*      Convert to geocentric coordinates.                              */
			/* -------------------------------------------------------------------- */
			srcdefn.ctx.last_errno = pj_geodetic_to_geocentric( src_a, src_es, 
											point_count, point_offset, xyzs);
			// The geocentric round trip runs when the two ellipsoids differ or either datum has
			// type 1 or 2; otherwise the points are returned unchanged. The conversion's code is
			// stored first, so a setup failure (-45) throws here.
			checkReturn(srcdefn);

			/* -------------------------------------------------------------------- */
			/*      Convert between datums.                                         */
			/* -------------------------------------------------------------------- */
			if( srcdefn.datum_type == 1 || srcdefn.datum_type == 2 ){
				pj_geocentric_to_wgs84( srcdefn, point_count, point_offset, xyzs);
				// pj_geocentric_to_wgs84's result isn't stored, so this check sees the code left
				// by the geocentric conversion.
				checkReturn(srcdefn);
			}

			if( dstdefn.datum_type == 1 || dstdefn.datum_type == 2 ){
				pj_geocentric_from_wgs84( dstdefn, point_count, point_offset, xyzs );
				checkReturn(dstdefn);
			}

			/* -------------------------------------------------------------------- */
			/*      Convert back to geodetic coordinates.                           */
			/* -------------------------------------------------------------------- */
			dstdefn.ctx.last_errno = pj_geocentric_to_geodetic( dst_a, dst_es, point_count, point_offset, xyzs );
			// Uses dst_a and dst_es, which hold the WGS84 values when the destination type is 3.
			checkReturn(dstdefn);
		}

		/* -------------------------------------------------------------------- */
		/*      Apply grid shift to destination if required.                    */
		/* -------------------------------------------------------------------- */
		if( dstdefn.datum_type == 3 ){
			throw new RuntimeException("Gridshift not implemented yet.");
		}
		// This is the same array that was passed in, with its points modified in place.
		return xyzs;
	}


	/************************************************************************/
	/*                    pj_geodetic_to_geocentric()                       */
	/************************************************************************/
	public static int pj_geodetic_to_geocentric(double a, double es, 
									long point_count, int point_offset,
									XYZ[] xyzs)
	{
		int			ret_errno = 0;

		GeocentricInfo gi = new GeocentricInfo();
		double		b;

		// The semi-minor axis is b = a*sqrt(1-es). For a = 100 and es = 0.19, b = 100*0.9 = 90; an
		// es of 0 gives b = a.
		if( es == 0.0 )
			b = a;
		else
			b = a * Math.sqrt(1-es);

		if( GeodeticUtil.pj_Set_Geocentric_Parameters(gi, a, b) != 0 ){
			return PJD_ERR_GEOCENTRIC;
		}

		// Only indices point_offset through point_offset+point_count-1 are touched, and the caller
		// must keep them within xyzs.
		for( int i = point_offset; i < point_offset+point_count; i++)
		{
			XYZ xyz = xyzs[i];

			if(Double.isNaN(xyz.x)) continue;
			if( GeodeticUtil.pj_Convert_Geodetic_To_Geocentric(gi, xyz) != 0 )
			{
				// A failing point gets NaN in x and y so that later steps skip it. The loop goes
				// on, and -14 is returned, which checkReturn treats as transient.
				ret_errno = -14;
				xyz.x = Double.NaN;
				xyz.y = Double.NaN;
			}
		}
		return ret_errno;
	}

	/************************************************************************/
	/*                    pj_geocentric_to_geodetic()                       */
	/************************************************************************/

	public static int pj_geocentric_to_geodetic( double a, double es,
										long point_count, int point_offset,
										XYZ[] xyzs) throws TransformException
	{
		GeocentricInfo gi = new GeocentricInfo();
		double b;

		if( es == 0.0 )
			b = a;
		else
			b = a * Math.sqrt(1-es);

		if( GeodeticUtil.pj_Set_Geocentric_Parameters(gi, a, b) != 0 )
		{
			return PJD_ERR_GEOCENTRIC;
		}

		for( int i = point_offset; i < point_offset+point_count; i++)
		{
			XYZ xyz = xyzs[i];

			if(Double.isNaN(xyz.x))
				continue;

			// The per-point result is ignored, so once setup succeeds this method returns 0.
			GeodeticUtil.pj_Convert_Geocentric_To_Geodetic(gi, xyz);
		}
		return 0;
	}

	/************************************************************************/
	/*                      pj_geocentric_to_wgs84()                        */
	/*                                                                      */
	/*      Convert geocentric coordinates from the indicated datum to      */
	/*      WGS84 so that they can be converted to geodetic coordinates.    */
	/************************************************************************/

	public static int pj_geocentric_to_wgs84( Datum defn, 
								   long point_count, int point_offset,
								   XYZ []xyzs)
	{
		// Type 1 adds the first three datum_params: with (10, -5, 2), the point (1000, 2000, 3000)
		// becomes (1010, 1995, 3002). Types other than 1 and 2 leave the points unchanged.
		if( defn.datum_type == 1 )
		{
			/* -------------------------------------------------------------------- */
			/*      Handle based on datum type.                                     */
			/* -------------------------------------------------------------------- */
			for(int i = point_offset; i < point_offset+point_count; i++ )
			{
				XYZ xyz = xyzs[i];

				if(Double.isNaN(xyz.x))
					continue;

				double	Dx_BF =defn.datum_params[0];
				double	Dy_BF =defn.datum_params[1];
				double	Dz_BF =defn.datum_params[2];

				xyz.x = xyz.x + Dx_BF;
				xyz.y = xyz.y + Dy_BF;
				xyz.z = xyz.z + Dz_BF;
			}
		}

		else if( defn.datum_type == 2 )
		{
			for( int i = point_offset; i < point_offset+point_count; i++) 
			{
				XYZ xyz = xyzs[i];

				if(Double.isNaN(xyz.x))
					continue;

				double	Dx_BF =defn.datum_params[0];
				double	Dy_BF =defn.datum_params[1];
				double	Dz_BF =defn.datum_params[2];
				double	Rx_BF =defn.datum_params[3];
				double	Ry_BF =defn.datum_params[4];
				double	Rz_BF =defn.datum_params[5];
				double	M_BF  =defn.datum_params[6];
				// Type 2 multiplies the point by a small-angle rotation matrix built from Rx, Ry
				// and Rz, scales it by M_BF and adds the offsets. The outputs go into temporaries
				// first because each one needs the original x, y and z.
				double	x_out = M_BF*(       xyz.x - Rz_BF*xyz.y + Ry_BF*xyz.z) + Dx_BF;
				double	y_out = M_BF*( Rz_BF*xyz.x +       xyz.y - Rx_BF*xyz.z) + Dy_BF;
				double	z_out = M_BF*(-Ry_BF*xyz.x + Rx_BF*xyz.y +       xyz.z) + Dz_BF;

				xyz.x	= x_out;
				xyz.y	= y_out;
				xyz.z	= z_out;
			}
		}
		return 0;
	}

	public static int pj_geocentric_from_wgs84( Datum defn,
									 long point_count, int point_offset,
									 XYZ[] xyzs)
	{
		
		// Undoes pj_geocentric_to_wgs84. For type 1 the offsets are subtracted, so (1010, 1995,
		// 3002) with (10, -5, 2) returns to (1000, 2000, 3000).
		if(defn.datum_type == 1) 
		{
			/* -------------------------------------------------------------------- */
			/*      Handle based on datum type.                                     */
			/* -------------------------------------------------------------------- */
			for(int i = point_offset; i < point_offset+point_count; i++ )
			{
				XYZ xyz = xyzs[i];

				if(Double.isNaN(xyz.x))
					continue;

				double	Dx_BF =defn.datum_params[0];
				double	Dy_BF =defn.datum_params[1];
				double	Dz_BF =defn.datum_params[2];

				xyz.x = xyz.x - Dx_BF;
				xyz.y = xyz.y - Dy_BF;
				xyz.z = xyz.z - Dz_BF;
			}
		}

		else if( defn.datum_type == 2 ) 
		{
			for(int i = point_offset; i < point_offset+point_count; i++ )
			{
				XYZ xyz = xyzs[i];

				if(Double.isNaN(xyz.x))
					continue;

				double	Dx_BF =defn.datum_params[0];
				double	Dy_BF =defn.datum_params[1];
				double	Dz_BF =defn.datum_params[2];
				double	Rx_BF =defn.datum_params[3];
				double	Ry_BF =defn.datum_params[4];
				double	Rz_BF =defn.datum_params[5];
				double	M_BF  =defn.datum_params[6];
				// Removes the offsets and divides out the scale, then applies the transpose of the
				// forward rotation matrix. That transpose is the matrix's inverse only up to
				// squared rotation terms, so a round trip is close to the identity but not exact.
				double	x_tmp = (xyz.x - Dx_BF) / M_BF;
				double	y_tmp = (xyz.y - Dy_BF) / M_BF;
				double	z_tmp = (xyz.z - Dz_BF) / M_BF; 

				xyz.x	=       x_tmp + Rz_BF*y_tmp - Ry_BF*z_tmp;
				xyz.y	= -Rz_BF*x_tmp +	y_tmp + Rx_BF*z_tmp;
				xyz.z	= Ry_BF*x_tmp - Rx_BF*y_tmp +       z_tmp;
			}
		}
		return 0;
	}

}
