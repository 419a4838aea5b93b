/*
 * Runs a network isolation trace as an asynchronous geoprocessing job against the map service's
 * REST endpoint, then turns its outputs into map geometries or into matching local geodatabase
 * features. runTask builds the inputs with createParams, starts the job, and blocks on a
 * CountDownLatch until the job-done listener fires, while status changes are pushed to the shared
 * progress UI. Every ArcGIS async step here (adding features, fetching outputs) is made blocking
 * in the same way: a one-count latch plus a Tuple that carries the value or exception out of the
 * listener. Both convert overrides read a GeoprocessingFeatures output through getFeatureSet.
 */
package com.welvavex.unity.ws

import com.esri.arcgisruntime.concurrent.Job
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureCollectionTable
import com.esri.arcgisruntime.data.FeatureSet
import com.esri.arcgisruntime.data.Field
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.tasks.geoprocessing.GeoprocessingFeatures
import com.esri.arcgisruntime.tasks.geoprocessing.GeoprocessingParameter
import com.esri.arcgisruntime.tasks.geoprocessing.GeoprocessingParameters
import com.esri.arcgisruntime.tasks.geoprocessing.GeoprocessingResult
import com.esri.arcgisruntime.tasks.geoprocessing.GeoprocessingTask
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.common.FxMapGeometry
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureListItem
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.model.common.MapLayer
import com.welvavex.unity.model.common.MapService
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.util.Tuple
import com.welvavex.util.android.task.IsolateNetworkTaskResult
import com.welvavex.util.android.task.Task
import com.welvavex.util.android.task.TaskCreateException
import com.welvavex.util.android.ws.WebServiceException
import com.welvavex.util.arcgis.FxGeodatabaseUtils
import com.welvavex.util.arcgis.FxMapUtils
import com.welvavex.util.arcgis.FxWktUtils
import com.welvavex.util.arcgis.GeodatabaseTableWrapper
import java.util.concurrent.CountDownLatch

class FxIsolateNetworkTask @Throws(TaskCreateException::class) constructor(spatialReference: SpatialReference?,
                         point: MapGeometry?,
                         mapService: MapService?,
                         skipValves: Array<MapGeometry>?)
    : IsolateNetworkTask<GeoprocessingParameter>(IsolateNetworkTaskResult.GEOPROCESSING_RESULT_STORE,
    spatialReference,
    mapService,
    point,
    skipValves) {

    /**
     * Runs the isolation trace geoprocessing job and waits for it to finish.
     *
     * @return the result of the isolation trace, built from the job's output parameters
     */
    override protected fun runTask(): IsolateNetworkTaskResult? {

        // Left unassigned here; the success path and the interrupted path below both set it before
        // createResult reads it.
        var errorStatus: WebServiceException.ErrorStatus

        // The cast fails at once if the helper does not return a Credential, before any job is
        // created.
        val userCredentials = FxMapUtils.getEsriCredentials(mapService) as Credential

        val gpTask = GeoprocessingTask(mapService.restUrl)
        val parameters = createParams()
        // createParams returns null when adding the point or skip-valve features fails or is
        // interrupted, so no job is started and a permanent error with no outputs is reported.
        if (parameters == null) {
            return createResult(WebServiceException.ErrorStatus.ERROR_PERMANENT, null)
        }

        val gpJob = gpTask.createJob(parameters)

        // Latch for waiting for AGS async task result
        val latch = CountDownLatch(1)
        gpJob.credential = userCredentials
        val result = Tuple<GeoprocessingResult, Exception, Void>()
        // Runs on each progress change only to relabel the shared progress dialog; it does not
        // touch the result or the latch.
        gpJob.addProgressChangedListener {
            try {
                val status = gpJob.status.let {
                    when (it) {
                        Job.Status.FAILED -> "Failed"
                        Job.Status.NOT_STARTED -> "Not Started"
                        Job.Status.STARTED -> "Started"
                        Job.Status.SUCCEEDED -> "Succeeded"
                        Job.Status.PAUSED -> "Paused"
                        else -> "Unknown: $it"
                    }
                }

                // No percentage is derived from the job, so the status text is the only thing that
                // changes between updates.
                val progress = Task.TaskProgress("Isolate Network: $status", -1)
                progress.isCancelHidden = true
                BaseUiUtils.getInstance().updateOrShowProgress(progress.message, progress, false, true)

                LogUtils.i("Isolate network status: $status")
            } catch (e: Error) {
                LogUtils.e("Error in GeoprocessingJob", e)
            }
        }

        // Stores the job's error and result before counting down, so both are visible to runTask
        // as soon as await returns.
        gpJob.addJobDoneListener {
            BaseUiUtils.getInstance().dismissProgress()
            result.b = gpJob.error
            result.a = gpJob.result
            latch.countDown()
        }

        try {
            gpJob.start()
            // If runTask ran on the thread that delivers this listener, the latch would never be
            // released, so it must be called from another thread.
            latch.await()

            // Only the job error decides the status: any non-null error gives FAILURE, whatever
            // result was also stored.
            errorStatus = if (result.b != null) {
                LogUtils.w("Isolate Network error${result.b?.message}")
                WebServiceException.ErrorStatus.FAILURE
            } else {
                WebServiceException.ErrorStatus.SUCCESS
            }
        } catch (ie: InterruptedException) {
            // After an interrupt the outputs are read from whatever the done listener had stored,
            // which is null if it had not yet run.
            LogUtils.e("Error waiting for isolation trace", ie)
            errorStatus = WebServiceException.ErrorStatus.FAILURE
        }

        // copy the output parameters into a new map for the task result
        val outputParameters = result.a?.outputs
        // When no job result was stored, the task result carries a null output map alongside the
        // error status.
        val o = toMap(outputParameters)

        return createResult(errorStatus, o)
    }

    /**
     * Copies the given map into a new HashMap
     *
     * @param map the map to convert
     * @param <KEY> the key type
     * @param <VALUE> the value type
     * @return the converted Map or null if no map was given
     */
    private fun <KEY, VALUE> toMap(map: Map<KEY, VALUE>?): Map<KEY, VALUE>? {
        var result: MutableMap<KEY, VALUE>? = null

        if (map != null) {
            result = HashMap()
            for ((key, value) in map) {
                result[key] = value
            }
        }

        return result
    }

    /**
     * Builds the job inputs: a Flags feature set with the start point and, when skip valves are
     * given, a SkipLocations feature set with each valve's centre. Each table is filled
     * asynchronously and awaited; a failure or interrupt returns null.
     */
    private fun createParams(): GeoprocessingParameters? {

        // point must be an FxMapGeometry whose geometry is a com.esri.core.geometry.Point. Anything
        // else fails the casts with ClassCastException.
        val apoint = point as FxMapGeometry

        // Both tables share this one-field schema; the Place field is never filled in here, so the
        // features carry only geometry.
        val pointFields = ArrayList<Field>()
        val field = Field.createString("Place", "Place Name", 50)
        pointFields.add(field)

        val fct = FeatureCollectionTable(pointFields, GeometryType.POINT, FxWktUtils.convert(targetSpatialReference))

        val feature = fct.createFeature()
        val p = apoint.geometry as com.esri.core.geometry.Point
        // Rebuilt from x and y only, so any z value is dropped, e.g. (512.3, 874.1, 12.0) becomes
        // (512.3, 874.1).
        val pointWithNoZ = com.esri.arcgisruntime.geometry.Point(p.x, p.y, apoint.nativeSpatialReference)
        feature.geometry = pointWithNoZ

        val latch = CountDownLatch(1)
        val result = Tuple<Exception, Any, Void>()
        val addFuture = fct.addFeatureAsync(feature)
        // The finally block counts down on both paths, so await returns whether the add succeeded
        // or threw; a thrown exception is kept for the check after the wait.
        addFuture.addDoneListener {
            try {
                addFuture.get()
            } catch (e: Exception) {
                result.a = e
                return@addDoneListener
            } finally {
                latch.countDown()
            }
        }

        try {
            latch.await()
        }catch (ie: InterruptedException) {
            LogUtils.e("Error waiting to add isolation trace target feature to feature collection table parameter", ie)
            return null
        }

        if (result.a != null) {
            LogUtils.e("Error setting point parameter for isolation trace: ${result.a!!.message}")
            return null
        }
        // The tuple is reused to carry any skip-valve failure.
        result.a = null

        val gpf = GeoprocessingFeatures(fct)
        val inputParameters = HashMap<String, GeoprocessingParameter>()
        // The keys must match the input parameter names published by the geoprocessing service.
        inputParameters["Flags"] = gpf

        // skip valve params
        if (skipValves != null && skipValves.isNotEmpty()) {
            val svct = FeatureCollectionTable(pointFields, GeometryType.POINT, FxWktUtils.convert(targetSpatialReference))
            val skipValveFeatures = ArrayList<Feature>()
            for (g in skipValves) {
                val skipValve = svct.createFeature()
                // Each valve is projected into the start point's spatial reference and reduced to
                // its centre, so whatever its geometry it is sent as one point without z.
                val skipValveProjected =
                        BaseMapUtils.getInstance<Any, Any, Any>().project(g, this.point.spatialReference) as FxMapGeometry
                val skipValveProjectedCentre: com.esri.arcgisruntime.geometry.Point = skipValveProjected.getNativeCentre()
                val skipValveProjectedNoZ = com.esri.arcgisruntime.geometry.Point(skipValveProjectedCentre.x, skipValveProjectedCentre.y,
                        skipValveProjectedCentre.spatialReference)
                skipValve.geometry = skipValveProjectedNoZ
                skipValveFeatures.add(skipValve)
            }

            // Latch for waiting for AGS async task result
            val valveLatch = CountDownLatch(1)
            val addValvesFuture = svct.addFeaturesAsync(skipValveFeatures)
            addValvesFuture.addDoneListener {
                try {
                    addValvesFuture.get()
                } catch (e: Exception) {
                    result.a = e
                    return@addDoneListener
                } finally {
                    valveLatch.countDown()
                }
            }

            try {
                valveLatch.await()
            }catch (ie: InterruptedException) {
                LogUtils.e("Error waiting to add skip valve eatures to feature collection table parameter", ie)
                return null
            }

            if (result.a != null) {
                LogUtils.e("Error setting skip valves parameter for isolation trace: ${result.a?.message}")
                return null
            }

            val gpSkipValves = GeoprocessingFeatures(svct)
            inputParameters["SkipLocations"] = gpSkipValves
        }

        // Submitted asynchronously, which is why runTask waits on the job-done listener.
        val parameters = GeoprocessingParameters(GeoprocessingParameters.ExecutionType.ASYNCHRONOUS_SUBMIT)
        parameters.inputs.putAll(inputParameters)

        return parameters

    }

    /**
     * Collects the distinct fieldKey values of the output features as the match set for
     * FxGeodatabaseUtils.loadFeatures, and keeps each output geometry by the value's string form
     * for postProcessResult. Returns null when no feature set is read or loading throws a
     * RuntimeException.
     */
    override fun convert(mapLayer: MapLayer?, gdfts: Collection<GeodatabaseTableWrapper<*, *>>, parameter: GeoprocessingParameter, fieldKey: String, gpServiceMapGeometries: Map<String, MapGeometry>?): ArrayList<FeatureListItem>? {

        val featureSet = getFeatureSet(parameter)

        if (featureSet != null) {
            var fieldNameCorrectCase = fieldKey
            val iterator = featureSet.iterator()
            // Only the first wrapper's table is used to find the local spelling, and gdfts must
            // not be empty or next() throws.
            val geodatabaseTable = gdfts.iterator().next().geodatabaseTable as GeodatabaseFeatureTable
            val fields = geodatabaseTable.fields
            for (field in fields) {
                val localFieldName = field.name
                // Matching ignores case, e.g. service key ASSETID finds local field AssetId; if
                // nothing matches, fieldKey is used unchanged.
                if (localFieldName.equals(fieldKey, ignoreCase = true)) {
                    LogUtils.i("Using local field name: $localFieldName for service field name: $fieldKey")
                    fieldNameCorrectCase = localFieldName
                    break
                }
            }
            val values = HashSet<Any?>()
            var f: Feature
            val geometryByServiceKey = HashMap<String, MapGeometry>()

            while (iterator.hasNext()) {
                f = iterator.next() as Feature
                // Attributes are read with fieldKey as given, not the corrected name; the set
                // keeps each value once.
                val value = f.attributes[fieldKey]
                values.add(value)
                val key = value.toString()
                // A null value is keyed as "null", and a later feature with the same value
                // replaces the earlier geometry.
                geometryByServiceKey[key] = FxMapGeometry(f.geometry)
            }

            LogUtils.i("Output parameter feature count: ${values.size}")

            try {
                val result = FxGeodatabaseUtils.loadFeatures(mapLayer, gdfts, fieldKey, values, targetSpatialReference, State.getInstance().currentModuleId)

                LogUtils.i("Output parameter features found in offline cache: ${result.size}")
                return postProcessResult(gpServiceMapGeometries, fieldNameCorrectCase, geometryByServiceKey, result)

            } catch (re: RuntimeException) {
                LogUtils.e("Error loading features from geodatabase: ${re.message}", re)
            }
        } else {
            LogUtils.e("Failed to extract features from output parameter.")
        }

        return null

    }

    /**
     * Returns every output feature's geometry, null when no feature set could be read, or an empty
     * list for an empty set.
     */
    override fun convert(parameter: GeoprocessingParameter): ArrayList<MapGeometry>? {
        val fs = getFeatureSet(parameter)
        return toMapGeometries(fs)
    }

    private fun toMapGeometries(featureSet: FeatureSet?): ArrayList<MapGeometry>? {
        var result: ArrayList<MapGeometry>? = null

        if (featureSet != null) {
            val iterator = featureSet.iterator()
            result = ArrayList<MapGeometry>()
            while (iterator.hasNext()) {
                val g = iterator.next() as Feature
                result.add(FxMapGeometry(g.geometry))
            }
        }

        return result
    }

    /**
     * Only GeoprocessingFeatures parameters are read; anything else is logged and gives null.
     * Features already present are returned directly, otherwise they are fetched from the service
     * and awaited on a latch.
     */
    private fun getFeatureSet(parameter: GeoprocessingParameter?): FeatureSet? {

        var ofs: GeoprocessingFeatures? = null
        var AGSFeatureSet: FeatureSet? = null
        val iso: GeoprocessingParameter?
        if (parameter is GeoprocessingFeatures) {
            iso = parameter

            ofs = iso
            AGSFeatureSet = ofs.features

            if (AGSFeatureSet == null) {
                // Latch for waiting for AGS async task result
                val latch = CountDownLatch(1)
                val result = Tuple<Any, Exception, Void>()
                ofs.fetchOutputFeaturesAsync().addDoneListener {
                    try {
                        result.a = ofs.features
                        result.b = null
                        latch.countDown()
                    } catch (e: Exception) {
                        result.b = e
                    }
                }

                try {
                    latch.await()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                if (result.b != null) {
                    LogUtils.e("Error retrieving output parameter features: ${result.b!!.message}")
                    return null
                }

                // Inside this branch AGSFeatureSet was null before the fetch, so a fetched value
                // that is not a FeatureSet, or none at all, makes the method return null.
                AGSFeatureSet = if (result.a != null) {
                    when {
                        result.a is FeatureSet -> {
                            result.a as FeatureSet
                        }
                        else -> {
                            LogUtils.i("Attempting to cast result to AGSFeatureSet..." + result.a)
                            AGSFeatureSet
                        }
                    }
                } else {
                    return AGSFeatureSet
                }
            }

        } else {
            LogUtils.w("Don't know how to parse parameter: ${parameter}")
        }

        return AGSFeatureSet
    }

}
