/*
 * Runs a free-text place search against the ArcGIS world geocoding service and hands the matches
 * to a callback. Every call to getGeocodeResults first rebuilds the locator task and the shared
 * suggest and geocode parameters, blocking until they are ready. Those parameters lean toward the
 * device's latest position and its country. The locator is then loaded, and suggestions are
 * requested for the text. Each suggestion is geocoded, and the collected results are passed to the
 * callback from the futures' done listeners rather than returned.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.tasks.geocode.GeocodeParameters
import com.esri.arcgisruntime.tasks.geocode.GeocodeResult
import com.esri.arcgisruntime.tasks.geocode.LocatorTask
import com.esri.arcgisruntime.tasks.geocode.ReverseGeocodeParameters
import com.esri.arcgisruntime.tasks.geocode.SuggestParameters
import com.esri.arcgisruntime.tasks.geocode.SuggestResult
import com.esri.core.geometry.SpatialReference
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.util.arcgis.FxWktUtils
import kotlinx.coroutines.runBlocking
import java.util.Locale
import java.util.concurrent.ExecutionException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FxLocationSearch {
    private var locatorTask: LocatorTask? = null
    private var geocodeParameters: GeocodeParameters? = null
    private var suggestParameters: SuggestParameters? = null

    /**
     * The load listener is registered before loadAsync is called, and every path through it ends
     * in one call to onLocatorTaskComplete, possibly with an empty list.
     */
    fun getGeocodeResults(searchString: String, spatialReference: SpatialReference?, onLocatorTaskComplete: (List<GeocodeResult>) -> Unit) {
        // Blocks the calling thread until the continuation resumes, which waits for the reverse
        // geocode when a position is known and returns at once otherwise.
        runBlocking {
            initializeGeocodeParameters(spatialReference)
        }

        val locatorTaskObj = locatorTask
        if (locatorTaskObj != null) {
            locatorTaskObj.addDoneLoadingListener {
                // Any state other than LOADED reports no results, as a failed suggest does.
                if (locatorTask?.loadStatus == LoadStatus.LOADED) {
                    val suggestionsFuture: ListenableFuture<List<SuggestResult>>? =
                            locatorTask?.suggestAsync(searchString, suggestParameters)
                    // A failed suggest becomes an empty list, which makes
                    // getGeocodeForSuggestionResult report an empty result straight away.
                    suggestionsFuture?.addDoneListener {
                        val suggestResultList = try {
                            suggestionsFuture.get()
                        } catch (ex: InterruptedException) {
                            LogUtils.e("Suggest error: " + ex.message)
                            emptyList<SuggestResult>()
                        } catch (ex: ExecutionException) {
                            LogUtils.e("Suggest error: " + ex.message)
                            emptyList<SuggestResult>()
                        }
                        getGeocodeForSuggestionResult(suggestResultList, onLocatorTaskComplete)
                    }
                } else {
                    LogUtils.e("Locator load error: " + locatorTask?.loadError?.message)
                    onLocatorTaskComplete(emptyList())
                }
            }
        }
        locatorTask?.loadAsync()
    }

    private fun getGeocodeForSuggestionResult(
        suggestResultList: List<SuggestResult>,
        onLocatorTaskComplete: (List<GeocodeResult>) -> Unit
    ) {
        val geocodeResult = arrayListOf<GeocodeResult>()
        // Counts finished futures, failed ones too, so the callback runs once after the last
        // suggestion (at once when there is none). Failed ones add nothing, so the list can be
        // shorter than the suggestions.
        var geocodesRetrieved = 0
        // With no suggestions the loop below does nothing, so this is the only call of the
        // callback.
        if (suggestResultList.isEmpty()) onLocatorTaskComplete(geocodeResult)
        for (suggestResult in suggestResultList) {
            val geocodeResultListenableFuture: ListenableFuture<List<GeocodeResult>>? =
                    locatorTask?.geocodeAsync(suggestResult, geocodeParameters)
            geocodeResultListenableFuture?.addDoneListener {
                geocodesRetrieved += 1
                try {
                    // Only the first candidate of each suggestion's geocode is kept; an empty list
                    // adds nothing but still counts as retrieved.
                    geocodeResultListenableFuture.get().firstOrNull()?.let { geocodeResult.add(it) }
                } catch (ex: InterruptedException) {
                    LogUtils.e("Geocode error: " + ex.message)
                } catch (ex: ExecutionException) {
                    LogUtils.e("Geocode error: " + ex.message)
                } finally {
                    // Report once every suggestion has been geocoded
                    if (geocodesRetrieved == suggestResultList.size) {
                        onLocatorTaskComplete(geocodeResult)
                    }
                }
            }
        }
    }

    /**
     * Every call replaces the locator task and both parameter objects, capping each at 50 results,
     * requesting all attributes and using the default locale's language for output. The
     * continuation is resumed on each branch: in the finally of the reverse-geocode listener, or
     * directly when no position is available.
     */
    suspend fun initializeGeocodeParameters(spatialReference: SpatialReference?) = suspendCoroutine<Unit> { continuation ->
        locatorTask = LocatorTask("https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer")

        geocodeParameters = GeocodeParameters()
        suggestParameters = SuggestParameters()
        suggestParameters?.setMaxResults(50)
        geocodeParameters?.setMaxResults(50)
        geocodeParameters?.resultAttributeNames?.add("*")
        val langId = Locale.getDefault().language
        geocodeParameters?.setOutputLanguageCode(langId)

        if (spatialReference != null) {
            // Only applied when a spatial reference is given; otherwise the parameters keep their
            // own default output reference.
            geocodeParameters?.setOutputSpatialReference(FxWktUtils.convert(spatialReference))
        }
        val instance = FxGlobalLocationListener.getInstance(true)
        val data = instance?.getLatestPositionMetaData()
        if (data != null) {
            val params = ReverseGeocodeParameters()
            val p = Point(data.x, data.y)
            setPreferredSearchLocationParameter(p)
            val geocodeResultListenableFuture: ListenableFuture<List<GeocodeResult>>? =
                    locatorTask?.reverseGeocodeAsync(p, params)
            geocodeResultListenableFuture?.addDoneListener {
                try {
                    // The locale country is applied first, so it stays in force if the reverse
                    // geocode fails or yields no usable country code.
                    var countryCode = Locale.getDefault().country
                    setCountryCodeParameter(countryCode)
                    setPreferredSearchLocationParameter(p)
                    val result = geocodeResultListenableFuture.get()
                    if (result.isNotEmpty()) {
                        // A first result with no CountryCode, a non-String one, or an empty one
                        // leaves the locale country in place.
                        countryCode = result[0].attributes.get("CountryCode") as? String ?: ""
                        if (countryCode.isNotEmpty()) {
                            setCountryCodeParameter(countryCode)
                        }
                    }
                } catch (ex: InterruptedException) {
                    LogUtils.e("Reverse Geocode error: " + ex.message)
                } catch (ex: ExecutionException) {
                    LogUtils.e("Reverse Geocode error: " + ex.message)
                } finally {
                    continuation.resume(Unit)
                }
            }
        } else {
            // Without position metadata, no preferred search location is set and only the locale
            // country biases the search.
            setCountryCodeParameter(Locale.getDefault().country)
            continuation.resume(Unit)
        }
    }

    /**
     * Both parameter objects get the same point, so suggestions and their geocodes share one bias;
     * before initialization this does nothing.
     */
    fun setPreferredSearchLocationParameter(p: Point) {
        geocodeParameters?.setPreferredSearchLocation(p)
        suggestParameters?.setPreferredSearchLocation(p)
    }

    /**
     * Like setPreferredSearchLocationParameter, this keeps suggest and geocode filtered to the
     * same country and does nothing while the parameters are null.
     */
    fun setCountryCodeParameter(countryCode: String) {
        geocodeParameters?.setCountryCode(countryCode)
        suggestParameters?.setCountryCode(countryCode)
    }
}
