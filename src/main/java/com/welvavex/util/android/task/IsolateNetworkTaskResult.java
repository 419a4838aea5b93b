/*
 * Carries the outcome of an isolation run: the isolating valves as the inherited typed payload,
 * plus isolated hydrants, isolated customers, affected-area geometries and named service
 * geometries. A shared static store keeps such results by task id.
 */
package com.welvavex.util.android.task;

import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IsolateNetworkTaskResult extends GenericTaskResult<HashMap<String, ArrayList<FeatureListItem>>> {
	
	/**
	 * Shared by every user of this class; SimpleTaskResultStore holds results in an in-memory map
	 * with no aging, so entries stay until they are cleared.
	 */
	public static final TaskResultStore<IsolateNetworkTaskResult> GEOPROCESSING_RESULT_STORE = new SimpleTaskResultStore<IsolateNetworkTaskResult>();
	
	private static final long serialVersionUID = 7068827693369139319L;
	private final Map<String, ArrayList<FeatureListItem>> isolatedHydrants;
	private final Map<String, ArrayList<FeatureListItem>> isolatedCustomers;
	
	private final ArrayList<MapGeometry> areaAffected;
	/**
	 * The constructor stores the caller's maps and list as given, and the getters return those
	 * same references.
	 */
	private final HashMap<String, MapGeometry> gpServiceGeometries;

	public IsolateNetworkTaskResult(Date timestamp, WebServiceException.ErrorStatus status, int errorTitle, int errorMessage) {
		// Error-only form: valves, hydrants, customers, area and service geometries all become
		// null, so callers must null-check the getters on error results.
		this(timestamp, status, null, null, null, null, null, errorTitle, errorMessage);
	}
	
	public IsolateNetworkTaskResult(Date timestamp, WebServiceException.ErrorStatus status, ArrayList<MapGeometry> areaAffected, HashMap<String, 
			ArrayList<FeatureListItem>> isolatingValves, HashMap<String, ArrayList<FeatureListItem>> isolatedHydrants, HashMap<String, 
			ArrayList<FeatureListItem>> isolatedCustomers, HashMap<String, MapGeometry> gpServiceGeometries, Integer errorMessageTitle, Integer errorMessage) {
		// The valves go to the superclass as its typed result, which is why getIsolatingValves
		// reads getResult instead of a field here.
		super(timestamp, status, isolatingValves, errorMessageTitle, errorMessage);
		this.isolatedHydrants = isolatedHydrants;
		this.isolatedCustomers = isolatedCustomers;
		this.areaAffected = areaAffected;
		this.gpServiceGeometries = gpServiceGeometries;
	}
	
	public Map<String, ArrayList<FeatureListItem>> getIsolatingValves() {
		return getResult();
	}
	
	public Map<String, ArrayList<FeatureListItem>> getIsolatedHydrants() {
		return isolatedHydrants;
	}
	
	public Map<String, ArrayList<FeatureListItem>> getIsolatedCustomers() {
		return isolatedCustomers;
	}
	
	public ArrayList<MapGeometry> getAreaAffected() {
		return areaAffected;
	}
	
	public HashMap<String, MapGeometry> getGpServiceGeometries() {
		return gpServiceGeometries;
	}
}
