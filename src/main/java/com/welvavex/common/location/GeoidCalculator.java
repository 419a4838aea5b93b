/*
 * Works out the geoid separation at a longitude and latitude. The separation comes from either a
 * fixed constant or an interpolating grid handler. The constructor reads the grid file name from
 * the positioning config and resolves it through the overridable getFile. It then passes the file
 * to setGeoidSeparation, which sets up exactly one of the two modes. Because initialize always
 * passes NaN as the constant, construction only ever tries the grid. getGeoidSeparation then
 * returns the constant, an interpolated value, or NaN when neither mode is available.
 */
package com.welvavex.common.location;

import com.welvavex.common.Platform;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.util.LogUtils;

import java.io.File;

/**
 * Class for calculating Ellipsoid Separation, used to convert a position
 * measured relative to the WGS84 ellipsoid to a position measured
 * above mean sea level.
 * <p>
 * A simple constant ellipsoid separation can be used, or a grid file
 * can be provided to obtain a more accurate geoid separation.
 */
public class GeoidCalculator {

	/**
	 * NaN means no fixed value; when set, it takes precedence over geoidHandler in
	 * getGeoidSeparation.
	 */
	private double fixedGeoidSeparation = Double.NaN;
	private GeoidHandler geoidHandler = null;
	private String geoidName;
    private String configuredGeoidName;

    protected GeoidCalculator(PositioningConfig config) {
        initialize(config);
    }

    private void initialize(PositioningConfig config) {
        // NaN makes setGeoidSeparation skip the fixed branch and try the grid file.
        double geoidSeparation = Double.NaN; // TODO Make fixed value configurable?
        File geoidFile = null;
        
        // A null config or a missing grid file name leaves geoidFile null, so no handler is loaded
        // and every lookup returns NaN.
        if(config != null) {
            configuredGeoidName = config.getGeoidGridFile();
            // attempt to load geoid 
            if(configuredGeoidName != null) {
                geoidFile = getFile(configuredGeoidName);
            }
        }
        
        setGeoidSeparation(geoidSeparation, geoidFile);
    }

    /**
     * Subclasses can override this to resolve the name elsewhere, and isGeoidGridFilePresent
     * treats a null result as absent.
     */
    protected File getFile(String gridFileName) { return new File(gridFileName); }

    public boolean isGeoidGridFilePresent(String gridFileName) {
        File f = getFile(gridFileName);
        if(f == null) {
            return false;
        }
        return f.exists(); 
    }

    public void promptForMissingGridFile(String gridFileName) {
        Platform.getInstance().showError("Geoid Grid Required", String.format("The selected configuration requires a Geoid Grid File to capture Height above Mean Sea Level: %1$s", gridFileName));
    }

    protected String getConfiguredGeoidName() {
        return configuredGeoidName;
    }

    public void destroy() {

	}

	/**
	 * Returns true only when a fixed value was stored or a valid grid was opened; a missing or
	 * invalid file leaves geoidHandler null.
	 */
	private boolean setGeoidSeparation(double separation, File geoidFile) {
		LogUtils.i(String.format("GeoidCalculator params set %1$s, %2$s", separation, geoidFile));
    	if(!Double.isNaN(separation)) {
    		fixedGeoidSeparation = separation;
    		geoidHandler = null;
    		return true;
    	} 
    	
    	if(geoidFile != null) {
    		fixedGeoidSeparation = Double.NaN;
    		
    		// attempt to load geoid if required
    	    if ( !geoidFile.exists() ) {
    		    LogUtils.w(String.format("Geoid file [%1$s] doesn't exist", geoidFile));    			
    		    return false;
    		}
    	    
    		geoidHandler = new GeoidHandler(geoidFile.getAbsolutePath());
    		
    		// An invalid grid is dropped so that lookups return NaN instead of using it.
    		if(geoidHandler.isValid()) {
    		    geoidName = geoidHandler.getName();
    		    LogUtils.i(String.format("Open geoid %1$s from file %2$s", geoidName, geoidFile.getAbsolutePath()));
    		} else {
    		    LogUtils.w(String.format("Geoid file [%1$s] is not correct", geoidFile.getAbsolutePath()));
    		    geoidHandler = null;
    		    return false;
    		}
    		return true;
    	} 
    	return false;
    }
    
    /**
     * Longitude comes first; for example, with a fixed value of 30.0 any point returns 30.0, while
     * a grid point outside the handler's extents returns NaN.
     */
    protected double getGeoidSeparation(double lng, double lat) {
    	double geoidSep = Double.NaN;
		if(!Double.isNaN(fixedGeoidSeparation)) {
			geoidSep = fixedGeoidSeparation;
		} else if(geoidHandler != null ) {
			if(geoidHandler.canInterpolate(lng, lat)) {
				geoidSep = geoidHandler.interpolate(lng, lat);
				LogUtils.d(String.format("calculated geoid separation %1$f", geoidSep));
			} else {
				LogUtils.d(String.format("coordinate %1$f, %2$f outside geoid extents ", lng, lat));
			}
		}
		return geoidSep;
	}
}
