/*
 * Builds ArcGIS spatial references and single-step datum transformations from configured text,
 * caching each result by its input. Text is tried first as a numeric WKID and, if parsing fails,
 * as a definition string. Failures are logged and give null, and that null is cached too, so a bad
 * entry is attempted only once. A transformation's direction may be given or left unknown; when
 * unknown, it is settled by checking the forward transformation's name through
 * TransformationUtils. Both caches are shared by every caller of this object.
 */
package com.welvavex.util.arcgis

import com.esri.arcgisruntime.geometry.GeographicTransformation
import com.esri.arcgisruntime.geometry.GeographicTransformationStep
import com.esri.arcgisruntime.geometry.SpatialReference
import com.fasterxml.jackson.annotation.JsonIgnore
import com.welvavex.common.location.TransformationUtils
import com.welvavex.common.util.LogUtils

object FxTransformationUtils {
    private val transformationMap = HashMap<String, GeographicTransformation?>()
    private val spatialReferenceMap = HashMap<String, SpatialReference?>()

    fun getCorrectionDatumSR(spatialReferenceText: String?): SpatialReference? {
        var correctionSpatialReference: SpatialReference? = null
        if (!spatialReferenceText.isNullOrEmpty()) {
            // containsKey rather than a null check means a cached null from an earlier failure is
            // returned without retrying creation.
            if (!spatialReferenceMap.containsKey(spatialReferenceText)) {
                try {
                    correctionSpatialReference = SpatialReference.create(spatialReferenceText.toInt())
                } catch (nfe: NumberFormatException) {
                    // Not a WKID, so treat the text as a spatial reference definition
                    try {
                        correctionSpatialReference = SpatialReference.create(spatialReferenceText)
                    } catch (e: Exception) {
                        LogUtils.e(
                            "Failed to create correction spatial reference. Configured datum: "
                                    + spatialReferenceText + e.message, e
                        )
                    }
                } catch (e: Exception) {
                    LogUtils.e(
                        "Failed to create correction spatial reference. Configured datum: "
                                + spatialReferenceText + e.message, e
                    )
                }
                spatialReferenceMap[spatialReferenceText] = correctionSpatialReference
            } else {
                correctionSpatialReference = spatialReferenceMap[spatialReferenceText]
            }
        }
        return correctionSpatialReference
    }

    @JsonIgnore
    fun getCorrectionDatumTransformationGT(transformationString: String?, forward: Boolean?): GeographicTransformation? {
        var gt: GeographicTransformation? = null
        if (!transformationString.isNullOrEmpty()) {
            // The key joins text and direction, so "1234" gives "1234true", "1234false" or
            // "1234null", and each direction is cached separately.
            val key = transformationString + forward
            if (!transformationMap.containsKey(key)) {
                gt = createToWGS84Transformation(transformationString, forward)
                transformationMap[key] = gt
            }
            // Reading back from the map lets freshly created and previously cached values share
            // one return path.
            gt = transformationMap[key]
        }
        return gt
    }

    fun createToWGS84Transformation(trans: String, forward: Boolean?): GeographicTransformation? {
        var gt: GeographicTransformation? = null
        if (forward != null) {
            gt = createGeographicTransformation(trans, forward)
        } else {
            // Direction unknown: start forward and invert if the transformation doesn't lead to WGS84
            gt = createGeographicTransformation(trans, true)
            if (gt != null) {
                val name = gt.name
                val forwardToWGS84 = TransformationUtils.isForwardToWGS84(name)
                // The transformation is rebuilt inverted only when the name check answers false; a
                // null answer keeps the forward one.
                if (forwardToWGS84 != null && !forwardToWGS84) {
                    gt = createGeographicTransformation(trans, false)
                }
            }
        }
        LogUtils.d(
            "Creating transformation [%1\$s] forward [%2\$s] result: [%3\$s] wkt [%4\$s]".format(
                trans,
                forward.toString(),
                gt?.getSteps(),
                gt?.name
            )
        )
        return gt
    }

    private fun createGeographicTransformation(trans: String, forward: Boolean): GeographicTransformation? {
        var gtStep: GeographicTransformationStep? = null
        try {
            // Numeric text is taken as a step WKID; any exception here falls back to treating the
            // text as a step definition.
            gtStep = GeographicTransformationStep.create(trans.toInt())
        } catch (e: Exception) {
            try {
                gtStep = GeographicTransformationStep.create(trans)
            } catch (ae: Exception) {
                LogUtils.e(
                    "Failed to create correction datum transformation: " + trans + " " + ae.message,
                    ae
                )
                return null
            }
        }

        // For reverse direction, the step is replaced by its inverse before the transformation is
        // built.
        if (!forward) {
            gtStep = gtStep!!.inverse
        }
        return GeographicTransformation.create(gtStep)
    }
}
