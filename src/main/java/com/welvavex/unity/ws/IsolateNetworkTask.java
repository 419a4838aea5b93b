/*
 * Turns the named output parameters of an isolation trace into grouped feature lists and
 * geometries for an IsolateNetworkTaskResult. A subclass runs the request and calls createResult
 * with the status and parameters. createResult first resolves the full related feature service,
 * then offers each parameter to parseParam under the valves, hydrants and customers prefixes in
 * turn, and finally checks it against the affected-area name. parseParam maps the rest of the
 * parameter name to offline geodatabase tables and a map layer, then hands the value to the
 * subclass's convert, which also fills the shared gpServiceMapGeometries map, for example through
 * postProcessResult. A parsing problem does not stop the run: the result keeps whatever was
 * collected and also carries a parsing error title and message.
 */
package com.welvavex.unity.ws;

import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapService;
import com.welvavex.util.android.task.IsolateNetworkTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.GeodatabaseCache;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;
import com.welvavex.util.arcgis.GeodatabaseWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * PARAM is the type of one output parameter value as the subclass receives it; the subclass
 * supplies both convert methods and the code that calls createResult.
 */
public abstract class IsolateNetworkTask<PARAM> extends Task<IsolateNetworkTaskResult> {

    /**
     * The three prefixes are matched with startsWith and each routes a parameter to its own
     * feature group.
     */
    private static final String ISOLATING_VALVES_PREFIX = "Isolating_Valves";
    private static final String ISOLATED_HYDRANTS_PREFIX = "Isolated_Hydrants";
    private static final String ISOLATED_CUSTOMERS_PREFIX = "Isolated_Customers";
    /**
     * Unlike the prefixes, this name must match the parameter name exactly.
     */
    private static final String AFFECTED_AREA = "Affected_Area";
    public static final String FLAGS = "Flags";
    public static final String SKIP_VALVES = "SkipLocations";

    protected final SpatialReference targetSpatialReference;
    protected final MapService mapService;
    protected final MapGeometry point;
    protected final MapGeometry[] skipValves;

    public IsolateNetworkTask(TaskResultStore<IsolateNetworkTaskResult> taskResultStore,
            SpatialReference targetSpatialReference,
            MapService mapService,
            MapGeometry point,
            MapGeometry[] skipValves) throws TaskCreateException {

        super("Base Geoprocessing Task", State.getInstance().getTaskIdGenerator(), taskResultStore);

        this.targetSpatialReference = targetSpatialReference;
        this.mapService = mapService;
        this.point = point;
        this.skipValves = skipValves;

        super.setPublishProgressEvents(true);
    }

    /**
     * Returns one of three values: false when the name lacks prefix, so the caller can try the
     * next prefix; true when features were converted and merged into map; and null when the prefix
     * matched but no table, map layer or conversion result could be found.
     */
    private Boolean parseParam(Collection<GeodatabaseWrapper> gdbs, String featureServiceUrl,
                               Map<String,ArrayList<FeatureListItem>> map,
                               Map<String, MapGeometry> gpServiceMapGeometries,
                               String prefix,
                               String parameterName, PARAM parameter) {
        if (parameterName.startsWith(prefix)) {
            LogUtils.i("Parsing isolation trace result output parameter: " + parameterName);
            // The separator at the start of the remainder leaves an empty first part. Example:
            // "Isolating_Valves-5-FACILITYID" gives key "-5-FACILITYID", which splits into "", "5"
            // and "FACILITYID", so the layer key is "5" and the field key is "FACILITYID".
            String key = parameterName.substring(prefix.length());
            String[] parts;
            // A single dash anywhere in the key selects dash splitting; otherwise a double
            // underscore is the separator, as in "__Hydrant__ID".
            if (key.contains("-")) {
                parts = key.split("-",3);
            } else {
                parts = key.split("__",3);
            }
            String layerKey;
            String fieldKey;
            // Any other part count uses the whole key as the layer key, with the field left to the
            // objectId default below. For example, "-5" splits into only two parts, so the layer
            // key is "-5".
            if (parts.length == 3) {
                layerKey = parts[1];
                fieldKey = parts[2];
            } else {
                layerKey = key;
                fieldKey = null;
            }
            // Stays -1 when nothing resolves, but in that case gdbts is empty and the method
            // returns before the value is used.
            long layerIndex = -1;
            Collection<GeodatabaseTableWrapper> gdbts = new ArrayList<>();
            // Each geodatabase is tried by layer name first, then by numeric index. The last value
            // assigned in this loop is the one used to look up the map layer.
            for (GeodatabaseWrapper gdb : gdbs) {
                GeodatabaseTableWrapper gdbt = gdb.getTableByLayerName(layerKey);
                if (gdbt != null) {
                    layerIndex = gdbt.getServiceLayerId();
                } else {
                    try {
                        layerIndex = Integer.parseInt(layerKey);
                        gdbt = gdb.getTableByLayerIndex(layerIndex);
                    } catch (NumberFormatException nfe) {
                        MapService relatedService = mapService.getRelatedService();
                        String debugRelatedService = relatedService == null ? null : relatedService.getRestUrl();
                        LogUtils.e("Failed to get layer name or index from parameter: " + parameterName +
                                " key " + layerKey + " related service " + debugRelatedService);
                        // A key that is neither a layer name nor a number skips only this
                        // geodatabase; the others are still tried.
                        continue;
                    }
                }
                if (gdbt != null) {
                    gdbts.add(gdbt);
                    // The first table found fixes the field key to its objectId field, and later
                    // tables leave it unchanged.
                    if (fieldKey == null) {
                        LogUtils.i("Using objectId field as parameter had no explicit unique field: parameter: " + parameterName + " objectId field: " + gdbt.getObjectIdField());
                        fieldKey = gdbt.getObjectIdField();
                    }
                }
            }
            if (gdbts.isEmpty()) {
                MapService relatedService = mapService.getRelatedService();
                String debugRelatedService = relatedService == null ? null : relatedService.getRestUrl();
                LogUtils.e("Failed to find table in offline geodatabase for layer key: " + parameterName +
                        " (parameter:  " + parameterName + ") relatedService: " + debugRelatedService);
                return null;
            }
            LogUtils.i("Parsed parameter name, found map service: " + featureServiceUrl + " layer index: " + layerIndex);
            // The map layer is found by feature service URL, layer index as text, and the current
            // module.
            MapLayer mapLayer = MapLayer.find(featureServiceUrl, String.valueOf(layerIndex), State.getInstance().getCurrentModuleId());
            if (mapLayer != null) {
                ArrayList<FeatureListItem> featureListItems = convert(mapLayer, gdbts, parameter, fieldKey, gpServiceMapGeometries);
                LogUtils.i("Found features: " + (featureListItems == null ? "null" : featureListItems.size()));
                // A null from the subclass's convert counts as a failed parse for this parameter.
                if (featureListItems == null) {
                    return null;
                }
                // Entries are keyed by field name, so a later parameter with the same field key
                // is appended to the earlier list.
                ArrayList<FeatureListItem> existing = map.get(fieldKey);
                if (existing != null) {
                    existing.addAll(featureListItems);
                } else {
                    map.put(fieldKey, featureListItems);
                }
                return true;
            } else {
                LogUtils.e("Failed to find map layer for url: " + featureServiceUrl + "/" + layerIndex);
                return null;
            }
        } else {
            return false;
        }
    }

    /**
     * On a non-success status only the general failure strings are returned, and outParams is not
     * read.
     */
    protected IsolateNetworkTaskResult createResult(WebServiceException.ErrorStatus status, Map<String, ? extends PARAM> outParams) {

        if (WebServiceException.ErrorStatus.SUCCESS == status) {
            HashMap<String, ArrayList<FeatureListItem>> isolatingValves = new HashMap<>();
            HashMap<String, ArrayList<FeatureListItem>> isolatedHydrants = new HashMap<>();
            HashMap<String, ArrayList<FeatureListItem>> isolatedCustomers = new HashMap<>();
            ArrayList<MapGeometry> areaAffected = null;
            // The related feature service's tables hold the result features. Without it, the
            // result is a permanent error with the offline failure strings.
            MapService featureService = mapService.getRelatedService();
            if (featureService == null) {
                LogUtils.e("No related feature service configured for isolate network service: " + mapService.getRestUrl());
                return new IsolateNetworkTaskResult(new Date(), WebServiceException.ErrorStatus.ERROR_PERMANENT,
                        R.string.isolate_network_fail_title_offline,
                        R.string.isolate_network_fail_offline);
            } else {
                if (featureService.isShallow()) {
                    // We may have a shallow related feature service so we need to get full details separately
                    featureService = ConfigData.mapServices.get(featureService.getId());
                }
                // Null when the id is missing from ConfigData.mapServices; an entry that is still
                // shallow is rejected as well.
                if (featureService == null || featureService.isShallow()) {
                    LogUtils.e(String.format("Couldn't find details of related features service for isolate network service. Isolate service: %1$d: %2$s. Related service id %3$d. This might happen if the related service is not configured via application/mapLayer relationship.",
                            mapService.getId(),
                            mapService.getRestUrl(),
                            mapService.getRelatedService().getId()));
                    return new IsolateNetworkTaskResult(new Date(), WebServiceException.ErrorStatus.ERROR_PERMANENT,
                            R.string.isolate_network_fail_title_offline,
                            R.string.isolate_network_fail_offline);
                }
            }
            String featureServiceUrl = featureService.getRestUrl();
            Collection<GeodatabaseWrapper> gdbs = (Collection) GeodatabaseCache.getInstance().getWrapped(featureService.getRestUrl());
            // Shared by every parseParam call and filled by the subclass's convert, keyed by that
            // method's result keys.
            HashMap<String, MapGeometry> gpServiceMapGeometries = new HashMap<>();
            boolean problemParsing = false;
            // The prefixes are tried in order and the first match stops the search, so a valves
            // name is never checked against the hydrant or customer prefixes. A null at any stage
            // marks a problem and skips the remaining checks for that parameter.
            for (Map.Entry<String, ? extends PARAM> entry : outParams.entrySet()) {
                String parameterName = entry.getKey();
                PARAM parameter = entry.getValue();
                Boolean parsed = parseParam(gdbs, featureServiceUrl, isolatingValves, gpServiceMapGeometries, ISOLATING_VALVES_PREFIX, parameterName, parameter);
                if (parsed == null) {
                    problemParsing = true;
                    continue;
                }
                if (!parsed) {
                    parsed = parseParam(gdbs, featureServiceUrl, isolatedHydrants, gpServiceMapGeometries, ISOLATED_HYDRANTS_PREFIX, parameterName, parameter);
                    if (parsed == null) {
                        problemParsing = true;
                        continue;
                    }
                    if (!parsed) {
                        parsed = parseParam(gdbs, featureServiceUrl,
                                isolatedCustomers, gpServiceMapGeometries, ISOLATED_CUSTOMERS_PREFIX, parameterName, parameter);
                        if (parsed == null) {
                            problemParsing = true;
                            continue;
                        }
                        if (!parsed) {
                            // outParams is a map, so this name appears at most once; areaAffected
                            // stays null when it is absent.
                            if (AFFECTED_AREA.equals(parameterName)) {
                                areaAffected = convert(parameter);
                                parsed = true;
                            }
                        }
                    }
                }
                // An unrecognised parameter is only logged and does not count as a parsing
                // problem.
                if (!parsed) {
                    LogUtils.w("Didn't recognise parameter returned from Isolation Trace, ignoring: " + entry.getKey());
                }
            }
            Integer errorTitle = null;
            Integer errorMessage = null;
            // The result keeps the caller's status and the partial data, and adds the parsing
            // error title and message.
            if (problemParsing) {
                errorTitle = R.string.isolate_network_fail_title_parsing_params;
                errorMessage = R.string.isolate_network_fail_parsing_params;

            }
            return new IsolateNetworkTaskResult(new Date(), status,
                    areaAffected, isolatingValves, isolatedHydrants, isolatedCustomers, gpServiceMapGeometries,
                    errorTitle, errorMessage);
        } else {
            return new IsolateNetworkTaskResult(new Date(), status,
                    R.string.isolate_network_fail_title, R.string.isolate_network_fail);
        }
    }

    /**
     * Converts one parameter value into feature items for mapLayer, using fieldName to match
     * features in tables, and records service geometries in gpServiceMapGeometries. A null return
     * makes parseParam report a failure.
     */
    protected abstract ArrayList<FeatureListItem> convert(MapLayer mapLayer, Collection<GeodatabaseTableWrapper> tables, PARAM param, String fieldName, Map<String, MapGeometry> gpServiceMapGeometries);

    /**
     * For each result entry, reads the display attribute named fieldNameCorrectCase and looks up
     * its text form in geometryByServiceKey. It stores the geometry found under the entry's own
     * key. Example: entry "42" whose attribute is 1007 stores geometryByServiceKey.get("1007")
     * under "42". A missing attribute becomes "null", and a missing geometry is stored as null.
     */
    protected ArrayList<FeatureListItem> postProcessResult(Map<String, MapGeometry> gpServiceMapGeometries, String fieldNameCorrectCase, Map<String, MapGeometry> geometryByServiceKey, Map<String, FeatureListItem> result) {
        if (result != null) {
            // now we have a list of pairs of key value and MapGeometry, extract that into the
            // results.
            for (Map.Entry<String, FeatureListItem> entry : result.entrySet()) {
                Object key = entry.getValue().getDisplayAttributes().get(fieldNameCorrectCase);
                MapGeometry gpServiceMapGeometry = geometryByServiceKey.get(String.valueOf(key));
                gpServiceMapGeometries.put(entry.getKey(), gpServiceMapGeometry);
            }
            // A null result is passed through, which parseParam treats as a failure.
            return new ArrayList<>(result.values());
        } else {
            return null;
        }
    }

    /**
     * Converts the affected-area parameter into geometries.
     */
    protected abstract ArrayList<MapGeometry> convert(PARAM param);
}
