/*
 * Loads the layers configured for each feature service of an FxFeatureServicesManager on a
 * background coroutine and hands them to the manager. Online layers become FeatureLayer objects,
 * styled from the web map definition in WebGIS modules; offline layers are looked up by layer
 * index in cached geodatabases; tables without geometry are gathered in the manager's tables list.
 * The scan runs under GEO_DATABASE_LOCK, so two calls never run their loading loops at the same
 * time, and then it switches to the main thread to set the completion flag and call
 * postAddGeoDatabaseLayers. Each job is recorded in the shared jobs list, and cancelJobs cancels
 * and clears that list.
 */
package com.welvavex.unity.ui.mapmanager.porting

import com.welvavex.util.arcgis.FxGeodatabaseWrapper
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.esri.arcgisruntime.data.Geodatabase
import android.widget.Toast
import com.esri.arcgisruntime.arcgisservices.LabelDefinition
import com.esri.arcgisruntime.layers.FeatureLayer
import com.welvavex.common.Platform
import com.welvavex.common.util.BaseNetworkUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigDataKt.Companion.getFeatureLayerDefinition
import com.welvavex.unity.model.common.MapLayerSelection
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.ui.appscreen.BaseMapScreen
import com.welvavex.unity.ui.mapmanager.FxFeatureServicesManager
import com.welvavex.util.arcgis.FxMapUtils.LoadingException
import com.welvavex.util.arcgis.FxMapUtils.getLabelingInfoFromJson
import com.welvavex.util.arcgis.FxMapUtils.getRendererFromJson
import com.welvavex.util.arcgis.FxMapUtils.getServiceFeatureTable
import com.welvavex.util.arcgis.FxMapUtils.load
import com.welvavex.util.arcgis.GeodatabaseCache
import java.util.TreeMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every job started by loadGeoDatabaseTables goes here, and only cancelJobs removes entries, by
 * clearing the whole list, so an empty list seen inside a running job means it was cancelled.
 */
val jobs = mutableListOf<Job>()

var GEO_DATABASE_LOCK = Any()

fun FxFeatureServicesManager.loadGeoDatabaseTables() {

    // Created lazily so it can be registered in jobs before any of its code runs, and on
    // Dispatchers.Default so the loading work stays off the main thread.
    val job = GlobalScope.launch(Dispatchers.Default, CoroutineStart.LAZY) {
        // Held for the whole scan, so a second call's job waits here until the first has finished
        // filling tables and onlineAssetLayers.
        synchronized(GEO_DATABASE_LOCK) {
            // Reset once the lock is held; the list is recreated on first use when a table without
            // geometry is found.
            tables = null
            run {
                // One pass per feature service; the selection map and both flags below are rebuilt
                // for each URL.
                for (featureServiceUrl in this@loadGeoDatabaseTables.assetMapLayers.keys) {
                    val assetMapLayer = assetMapLayers[featureServiceUrl] ?: emptySet()

                    // Selections keyed by layer index, sorted in descending order.
                    val layerIndexMapSelections =
                        TreeMap<Int, MapLayerSelection>(object : Comparator<Int> {
                            // Reverses the natural order, so keys 0, 3, 1 are visited as 3, 1, 0
                            // in the offline pass; a null key would sort before any number.
                            override fun compare(lhs: Int?, rhs: Int?): Int {
                                return if (lhs == null && rhs == null) {
                                    0
                                } else if (lhs == null) {
                                    -1
                                } else if (rhs == null) {
                                    1
                                } else {
                                    rhs.compareTo(lhs)
                                }
                            }
                        })

                    // These flags defer work: offline layers are resolved after the loop from the
                    // geodatabase cache, and the no-network toast is shown once per service rather
                    // than once per layer.
                    var hasOfflineLayers = false
                    var noConnection = false

                    for (mapLayerSelection in assetMapLayer) {
                        // Leaves only this service's loop; the offline pass below still runs for
                        // it, and the outer loop moves on to the next URL.
                        if (jobs.isEmpty()) {
                            break // jobs were cancelled meanwhile
                        }

                        // The first selection for a layer index wins. It is recorded before the
                        // online check, so offline selections also reach the map that the offline
                        // pass reads.
                        val layerSelection = layerIndexMapSelections[mapLayerSelection.mapLayer.layerIndex]
                        if (layerSelection == null) {
                            layerIndexMapSelections[mapLayerSelection.mapLayer.layerIndex] =
                                mapLayerSelection
                        } else {
                            LogUtils.w(
                                "Ignoring same layer configured multiple times on this module: " +
                                        "mapLayerSelection ids: [" + layerSelection.id + "] [" + mapLayerSelection.id + "] " + mapLayerSelection.mapLayer.layerUrl
                            )
                            continue
                        }

                        if (!mapLayerSelection.mapLayer.isOnline) {
                            hasOfflineLayers = true
                            continue
                        }

                        // Checked per layer, so a connection lost partway through skips only the
                        // remaining online layers.
                        if (!BaseNetworkUtils.getInstance().isNetworkOk) {
                            noConnection = true
                            continue
                        }

                        try {
                            val serviceFeatureTable = getServiceFeatureTable(mapLayerSelection.mapLayer)
                            // Tables with geometry become map layers; tables without geometry are
                            // only collected in tables.
                            if (serviceFeatureTable.hasGeometry()) {
                                // Reuses the layer already attached to the table when there is
                                // one, instead of wrapping the table in a second FeatureLayer.
                                val featureLayer = (if (serviceFeatureTable.layer == null)
                                    FeatureLayer(serviceFeatureTable)
                                else serviceFeatureTable.layer) as FeatureLayer

                                load(featureLayer)

                                // The layer definition's overrides apply only in WebGIS modules;
                                // elsewhere the layer is added without them.
                                if (Module.isWebGISModule(State.getInstance().currentModuleId))

                                    getFeatureLayerDefinition(
                                        mapLayerSelection.mapLayer.featureLayerUrl,
                                        mapLayerSelection.mapLayer.webMapLayerId
                                    )

                                        ?.also { assetFeatureLayer ->


                                            if (assetFeatureLayer.drawingInfoJson != null) {

                                                val renderer = getRendererFromJson(
                                                    assetFeatureLayer.drawingInfoJson, null
                                                )

                                                // A null renderer leaves the layer's current
                                                // renderer in place.
                                                if (renderer != null) {
                                                    featureLayer.renderer = renderer
                                                }

                                                (getLabelingInfoFromJson(
                                                    (assetFeatureLayer.drawingInfoJson)
                                                ) as? ArrayList<LabelDefinition>)?.let {
                                                    // Labels are appended to any definitions the layer
                                                    // already has, and labeling is switched on only when
                                                    // the cast to ArrayList succeeds.
                                                    featureLayer.labelDefinitions.addAll(it)
                                                    featureLayer.setLabelsEnabled(true)
                                                }

                                            }

                                            // keep visibility if set
                                            if (assetFeatureLayer.maxScale != 0.0) {
                                                // A scale of 0.0 is treated as unset, so only a
                                                // nonzero limit from the definition replaces the
                                                // layer's own.
                                                featureLayer.maxScale = assetFeatureLayer.maxScale
                                            }
                                            if (assetFeatureLayer.minScale != 0.0) {
                                                featureLayer.minScale = assetFeatureLayer.minScale
                                            }

                                        }

                                onlineAssetLayers[mapLayerSelection] = featureLayer
                                configureLayer(featureLayer, mapLayerSelection)
                            } else {
                                // Lazily recreates the list that was reset to null at the start of
                                // the run, so tables stays null when no table without geometry is
                                // found.
                                if (this@loadGeoDatabaseTables.tables == null) {
                                    this@loadGeoDatabaseTables.tables = mutableListOf()
                                }
                                this@loadGeoDatabaseTables.tables?.add(serviceFeatureTable)
                            }
                        } catch (le: LoadingException) {
                            // A layer that fails to load is reported by log and a long toast, then
                            // skipped; the service's remaining layers still load.
                            val message =
                                Platform.getInstance().getString(
                                    R.string.er_failed_to_load_online_layer,
                                    mapLayerSelection.mapLayer.layerUrl, le.message
                                )
                            LogUtils.e(message, le)
                            Platform.getInstance().showToast(message, Toast.LENGTH_LONG)
                        }
                    }

                    if (hasOfflineLayers) {
                        // All cached geodatabases registered for this service URL.
                        val geodatabases = GeodatabaseCache.getInstance<Geodatabase, GeodatabaseFeatureTable, Feature, FxGeodatabaseWrapper>().getWrapped(featureServiceUrl)
                        if (geodatabases.isEmpty()) {
                            LogUtils.w("Failed to find offline geodatabase for service: $featureServiceUrl")
                        } else {
                            // Walks the deduplicated selections, highest layer index first, and
                            // handles only the offline ones.
                            for (mapLayerSelection in layerIndexMapSelections.values) {
                                if (!mapLayerSelection.mapLayer.isOnline) {
                                    for (geodatabase in geodatabases) {
                                        val gdbFeatureTable = geodatabase.getTableByLayerIndex(mapLayerSelection.mapLayer.layerIndex.toLong())
                                        if (gdbFeatureTable != null) {
                                            if (!gdbFeatureTable.geodatabaseTable.hasGeometry()) {
                                                if (this@loadGeoDatabaseTables.tables == null) {
                                                    this@loadGeoDatabaseTables.tables =
                                                        mutableListOf()
                                                }
                                                this@loadGeoDatabaseTables.tables?.add(
                                                    gdbFeatureTable.geodatabaseTable
                                                )
                                            } else {
                                                addLayerForGeodatabaseTable(
                                                    gdbFeatureTable.geodatabaseTable,
                                                    mapLayerSelection
                                                )
                                            }
                                            // Stops at the first geodatabase holding the index;
                                            // the remaining geodatabases are not searched.
                                            break
                                        }
                                        // Reached only when this geodatabase had no table for the
                                        // index, so on the last one it means none had it. With
                                        // three geodatabases, the error is logged once, after the
                                        // third misses.
                                        if (geodatabase === geodatabases.last()) LogUtils.et(
                                            "Failed to find geodatabase table for service " +
                                                    "(found geodatabase but didn't find table?): " +
                                                    featureServiceUrl + "/" + mapLayerSelection.mapLayer.layerIndex
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Shown once per service that skipped online layers for lack of network, so
                    // two such services give two toasts.
                    if (noConnection) {
                        Platform.getInstance().showToast(
                            Platform.getInstance().getString(R.string.er_online_layers_not_loaded_no_network),
                            Toast.LENGTH_SHORT
                        )
                    }
                }
            }
        }
        // Runs after the lock is released; the flag and the callback are set from the main thread.
        withContext(Dispatchers.Main) {
            BaseMapScreen.isGeoDatabaseLayersAdded.set(true)
            postAddGeoDatabaseLayers()
        }

    }
    // Registered before it starts, so cancelJobs can cancel it and so the loop's emptiness check
    // sees it as running.
    jobs.add(job)
    job.start()
}

/**
 * Cancels every registered job and empties the list. A running load stops early because it sees
 * the empty list, since its loop tests the list rather than the coroutine's cancellation state.
 */
fun cancelJobs() {
    jobs.forEach { job ->
        job.apply {
            cancel()
            LogUtils.i("Cancelling Job: ${job.key}")
            // Logs isActive after cancel, which reads false for a job that is cancelling or
            // already finished.
            LogUtils.i("${job.key} Job is $isActive")
        }
    }
    jobs.clear()
}
