package com.welvavex.unity.ws.telog

import com.google.gson.reflect.TypeToken
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.json.work.telog.TelogRecorder
import com.welvavex.unity.json.work.telog.TelogRecorderAndTemplates
import com.welvavex.unity.ws.ProgressDelegate
import com.welvavex.unity.ws.telog.general.TelogAPIService
import java.io.Serializable
import java.lang.reflect.Type
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each launch method returns at once; the inherited call runs later on a GlobalScope coroutine,
 * and results reach the caller only through the delegate.
 */
class TelogService : TelogAPIService(), Serializable, TelogAPI, NewTelogAPI, TelogLaunchAPI {

    /**
     * This method will get recorder and template data
     *
     * @param featureDetail  Domain Item
     * @param delegate       Callback methods
     */
    override fun launchGetRecorderAndTemplates(
        featureDetail: FeatureDetail,
        delegate: ProgressDelegate<TelogRecorderAndTemplates, ErrorResponse>
    ): Job = GlobalScope.launch { getRecorderAndTemplates(featureDetail, delegate) }

    /**
     * This method will set Template For RTU - legacy Method Calls
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateName          Name of the template
     * @param delegate              API call delegate
     */
    override fun launchLegacySetTemplateForRTU(
        rtuDomainItemId: String,
        templateName: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // The legacy overload sends only the template name, not full TemplateSettings.
        return GlobalScope.launch { setTemplateForRTU(rtuDomainItemId, templateName, delegate) }
    }

    /**
     * This method will set Template For RTU
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateSettingsJson  Device settings for RTU
     * @param delegate              API call delegate
     */
    override fun launchSetTemplateForRTU(
        rtuDomainItemId: String,
        templateSettingsJson: String,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // Parsing happens inside the coroutine, so malformed JSON throws there rather than to the
        // caller of this method.
        return GlobalScope.launch {
            // Attempt to parse TemplateSettingsJson
            val templateSettings = gson.fromJson(templateSettingsJson, TemplateSettings::class.java)
            setTemplateForRTU(rtuDomainItemId, templateSettings, delegate)
        }
    }

    /**
     * This method will set Template For RTU
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param templateSettings      Device settings for RTU
     * @param delegate              API call delegate
     */
    override fun launchSetTemplateForRTU(
        rtuDomainItemId: String,
        templateSettings: TemplateSettings,
        delegate: ProgressDelegate<TelogRecorder, ErrorResponse>
    ): Job {
        // GlobalScope ties this work to no lifecycle, so the returned Job is the only way to
        // cancel it.
        return GlobalScope.launch {
            setTemplateForRTU(rtuDomainItemId, templateSettings, delegate)
        }
    }

    /**
     * This method will update list of sensors for given RTU
     *
     * NOTE: This is done as an upsert operation \
     *       Any sensor that exists will be updated with latest information \
     *       Any sensor that doesn't exist will be added \
     *       Any sensor that was removed in a new update will also be removed
     *
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param sensorsJson           Sensors to add (As JSON)
     * @param delegate              API call delegate
     */
    override fun launchUpdateSensorsToRTU(
        rtuDomainItemId: String,
        sensorsJson: String,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job {
        return GlobalScope.launch {
            // Attempt to parse sensors JSON
            val sensorsType: Type = object : TypeToken<List<TelogSensor>>() {}.type
            val sensors: List<TelogSensor> = gson.fromJson(sensorsJson, sensorsType)
            // The parsed list is passed whole, since the upsert also removes sensors that are
            // missing from it.
            updateSensorsForRTU(rtuDomainItemId, sensors, delegate)
        }
    }

    /**
     * This method will update list of sensors for given RTU
     *
     * NOTE: This is done as an upsert operation \
     *       Any sensor that exists will be updated with latest information \
     *       Any sensor that doesn't exist will be added \
     *       Any sensor that was removed in a new update will also be removed
     *
     * @param rtuDomainItemId       Recorder device domain item
     * @param sensors               Sensors to add
     * @param delegate              API call delegate
     */
    override fun launchUpdateSensorsToRTU(
        rtuDomainItemId: String,
        sensors: List<TelogSensor>,
        delegate: ProgressDelegate<SuccessResponse, ErrorResponse>
    ): Job {
        // The list is passed whole; sensors left out of it are removed by the upsert.
        return GlobalScope.launch { updateSensorsForRTU(rtuDomainItemId, sensors, delegate) }
    }
}
