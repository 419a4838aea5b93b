package com.welvavex.common.location;

import com.welvavex.common.model.location.PositioningConfig;

/**
 * Interface to define a centralized factory to create GeoidCalculators.
 */
public interface IGeoidCalculatorFactory {	
	/**
	 * Create a geoid calculator
	 * 
	 * @param config Positioning configuration
	 * @return GeoidCalculator object.
	 */
	GeoidCalculator createGeoidCalculator(PositioningConfig config);
}
