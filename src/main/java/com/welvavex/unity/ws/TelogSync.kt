/*
 * Pulls Telog measurements, sensor channels and site documents from the server into local tables,
 * and pushes pending attachments of Telog-site forms back as site documents. Each function is a
 * suspend function on the companion object and returns a SimpleTaskResult. The three pull
 * functions return SUCCESS without calling the server when the user has no Telog work order types.
 * The measurement and channel pulls link records by joining the values named in the response's
 * relationKeys into a pipe-separated key, which they look up in the linked relations map. A
 * WebServiceException becomes FAILURE, except a 404 on sensor channels, which counts as SUCCESS.
 */
package com.welvavex.unity.ws

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.AttachmentFile
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.ws.telog.MeasurementType
import com.welvavex.unity.ws.telog.MeasurementUnit
import com.welvavex.unity.ws.telog.SiteMeasurement
import com.welvavex.unity.ws.telog.TelogChannelConfig
import com.welvavex.unity.ws.telog.TelogSensorChannel
import com.welvavex.unity.ws.telog.TelogService
import com.welvavex.unity.ws.telog.TelogSiteDocument
import com.welvavex.util.android.task.SimpleTaskResult
import com.welvavex.util.android.ws.WebServiceException
import java.io.File
import java.util.Date
import kotlin.reflect.full.memberProperties

/**
 * Holds only a companion object, so every sync function is called on the class itself.
 */
class TelogSync {
    companion object {
        /**
         * Replaces the local SiteMeasurement, MeasurementUnit and MeasurementType tables with the
         * server's current data, and points matching TelogChannelConfig rows at their measurement
         * id.
         */
        suspend fun pullTelogMeasurements(userId: Long): SimpleTaskResult {
            val workOrderTypes = ConfigData.getTelogWorkOrderTypes(userId)
            if (workOrderTypes.isEmpty()) {
                return SimpleTaskResult.SUCCESS
            }

            try {
                val sites = TelogService().getMeasurements()
                // A null response ends the pull before any table is cleared, so the previous local
                // data stays in place.
                if (sites == null) {
                    return SimpleTaskResult.FAILURE
                }

                // Measurement types are keyed by the type id as a string and may be null, in which
                // case no measurement is dropped because of its type.
                val measurementTypes = sites.linked?.measurementtypes?.models
                // Keep only site measurements that are not hidden and whose measurement type is not hidden
                val activeMeasurements =
                    sites.data.filter {
                        if (it.isHidden == true) {
                            false
                        } else {
                            val measurementType = measurementTypes?.get(
                                it.typeId?.toString()
                            )
                            // A type missing from the map gives null, and null != true, so a
                            // measurement with an unknown type is kept.
                            measurementType?.isHidden != true
                        }
                    }
                // The table is cleared only after a successful fetch, so afterwards it holds just
                // the active measurements from this response.
                SiteMeasurement.deleteAll()
                // Update all the site measurement table
                val siteMeasurementProperties =
                    SiteMeasurement::class.memberProperties
                // The channels' relationKeys name SiteMeasurement properties. Their values, joined
                // with "|", form the key into channels.relations, and each relation found there
                // indexes channels.models.
                val linked = sites.linked.channels
                val keys = linked.relationKeys
                activeMeasurements.forEach { measurement ->
                    if (measurement.isHidden != true) {
                        val measurementType =
                            measurementTypes?.get(measurement.typeId?.toString())
                        if (measurementType?.isHidden != true) {
                            measurement.save()
                        }
                    }
                    // With relationKeys ["siteId", "typeId"] and a measurement with siteId 12 and
                    // typeId 3, the key becomes "12|3". A null value is appended as the text
                    // "null" by string concatenation.
                    var key = ""
                    keys.forEachIndexed { index, propertyName ->
                        val property =
                            siteMeasurementProperties.first { _property ->
                                _property.name == propertyName
                            }
                        @Suppress("KotlinConstantConditions")
                        key += when (property.name) {
                            SiteMeasurement::siteId.name ->
                                measurement.siteId
                            SiteMeasurement::typeId.name ->
                                measurement.typeId
                            SiteMeasurement::unitId.name ->
                                measurement.unitId
                            SiteMeasurement::isVirtual.name ->
                                measurement.isVirtual
                            SiteMeasurement::id.name ->
                                measurement.id
                            SiteMeasurement::name.name ->
                                measurement.name
                            SiteMeasurement::isRaw.name ->
                                measurement.isRaw
                            else -> ""
                        }
                        // The separator goes only between parts, so the key has no trailing pipe.
                        if (index != keys.lastIndex) {
                            key += "|"
                        }
                    }
                    // Each related channel model is matched to a local TelogChannelConfig by
                    // recorder id and channel id. Configs not found are skipped, and the !!
                    // assertions throw if the model lacks either id.
                    linked.relations[key]?.let { relations ->
                        relations.forEach { relation ->
                            linked.models[relation]?.let { model ->
                                TelogChannelConfig.findByRecorderIdAndChannelId(
                                    model.recId!!, model.id!!
                                )?.let { config ->
                                    config.measurementId = measurement.id
                                    config.save()
                                }
                            }
                        }
                    }
                }
                // Units are replaced wholesale from the linked units, with no hidden filtering.
                val units = sites.linked.units.models.values
                MeasurementUnit.deleteAll()
                units.forEach {
                    it.save()
                }

                // Update all the measurement type table
                MeasurementType.deleteAll()
                // Every type in the map is saved, hidden ones included, because this list is not
                // filtered.
                measurementTypes?.values?.forEach {
                    it.save()
                }
                return SimpleTaskResult.SUCCESS
            } catch (e: WebServiceException) {
                return SimpleTaskResult.FAILURE
            }
        }

        /**
         * Replaces the local TelogSensorChannel table with the server's channels, setting each
         * channel's measurementId from the linked measurements.
         */
        suspend fun pullTelogSensorChannels(userId: Long): SimpleTaskResult {
            val workOrderTypes = ConfigData.getTelogWorkOrderTypes(userId)
            if (workOrderTypes.isEmpty()) {
                return SimpleTaskResult.SUCCESS
            }

            try {
                val channelResponse = TelogService().getSensorChannels()
                // The table is cleared right after the fetch, so it ends up holding only the
                // channels from this response.
                TelogSensorChannel.deleteAll()
                val telogSensorChannelProperties =
                    TelogSensorChannel::class.memberProperties
                val measurements = channelResponse.linked.measurements
                val keys = measurements.relationKeys
                // Keys are built the same way as in the measurement pull. For example,
                // relationKeys ["recId", "channelIndex"] with recId 5 and channelIndex 2 gives
                // "5|2".
                channelResponse.data.forEach { channel ->
                    var key = ""
                    keys.forEachIndexed { index, propertyName ->
                        val property =
                            telogSensorChannelProperties.first { _property ->
                                _property.name == propertyName
                            }
                        @Suppress("KotlinConstantConditions")
                        key += when (property.name) {
                            TelogSensorChannel::nativeUnitId.name ->
                                channel.nativeUnitId
                            TelogSensorChannel::displayedUnitId.name ->
                                channel.displayedUnitId
                            TelogSensorChannel::channelIndex.name ->
                                channel.channelIndex
                            TelogSensorChannel::chnlRange.name ->
                                channel.chnlRange
                            TelogSensorChannel::category.name ->
                                channel.category
                            TelogSensorChannel::recId.name ->
                                channel.recId
                            TelogSensorChannel::channelName.name ->
                                channel.channelName
                            TelogSensorChannel::sensorIndex.name ->
                                channel.sensorIndex
                            TelogSensorChannel::measurementId.name ->
                                channel.measurementId
                            TelogSensorChannel::chnlType.name ->
                                channel.chnlType
                            else -> ""
                        }
                        if (index != keys.lastIndex) {
                            key += "|"
                        }
                    }
                    // If several measurement models match, each one overwrites measurementId, so
                    // the last one wins. If none match, the measurementId received from the server
                    // is kept.
                    measurements.relations[key]?.let { relations ->
                        relations.forEach { relation ->
                            measurements.models[relation]?.let { model ->
                                channel.measurementId = model.id
                            }
                        }
                    }
                    // Each channel is saved whether or not a relation matched.
                    channel.save()
                }
                return SimpleTaskResult.SUCCESS
            } catch (e: WebServiceException) {
                // Any other error code leaves the table as far as it got, cleared or partly
                // refilled.
                return if (e.responseCode == 404) {
                    // A 404 means the server has no sensor channel endpoint
                    LogUtils.w("Server doesn't have an endpoint to fetch Sensor Channels")
                    SimpleTaskResult.SUCCESS
                } else {
                    SimpleTaskResult.FAILURE
                }
            }
        }

        /**
         * Pull all site documents. These are equivalent to Attachments in other endpoints.
         */
        suspend fun pullTelogAttachments(userId: Long): SimpleTaskResult {
            val workOrderTypes = ConfigData.getTelogWorkOrderTypes(userId)
            if (workOrderTypes.isEmpty()) {
                return SimpleTaskResult.SUCCESS
            }
            val lastSync = State.getInstance().lastSyncDateMillis
            val isNewSync = TelogSyncTaskCheck.isNewTelogSync()
            // Only a positive last sync time with no new Telog sync requested narrows the fetch.
            // For example, lastSync 0 or isNewSync true gives null, which pulls every document.
            val modifiedSince =
                if (lastSync > 0 && !isNewSync) {
                    Date(lastSync) // Get all site documents updated/created since last sync
                } else {
                    null // Get everything
                }

            try {
                // Check if the server's API version is recent enough to have site documents
                val telogApiVersion = TelogService().getApiVersion()
                // Photo fields on the TMO form are switched on or off according to the server API
                // version, so the form offers attachments only when the server supports site
                // documents.
                val form = DomainItemClassification.domainItemClassificationByShortCodeCache.get(
                    DomainItemClassification.ShortCodes.TMO
                ).formDefinition
                // For an older server the site documents are not fetched at all, and the pull
                // still returns SUCCESS.
                if (telogApiVersion.isPreTwoPointFour()) {
                    LogUtils.i("Disabling Telog attachments as version is not recent enough: $telogApiVersion")
                    AttributeDefinition.updateActive(
                        form, FieldType.FieldTypePhotos, false
                    )
                } else {
                    LogUtils.i("Enabling Telog attachments as version is recent enough: $telogApiVersion")
                    AttributeDefinition.updateActive(
                        form, FieldType.FieldTypePhotos, true
                    )
                    val siteDocuments = TelogService().getSiteDocuments(modifiedSince)
                    // A null result saves nothing and still counts as SUCCESS. Documents are saved
                    // over local ones without clearing the table first.
                    siteDocuments?.forEach { it.save() }
                }
                return SimpleTaskResult.SUCCESS
            } catch (e: WebServiceException) {
                LogUtils.w("Fetching /sitedocuments returned an error", e)
                return SimpleTaskResult.FAILURE
            }
        }

        /**
         * Push pending attachments to Telog as site documents.
         */
        suspend fun pushTelogAttachments(userId: Long): SimpleTaskResult {
            // status starts as SUCCESS and turns to FAILURE on any failed upload, but the loop
            // goes on with the remaining attachments.
            var status = SimpleTaskResult.SUCCESS

            val attachmentsToAdd = AttachmentData.findAttachmentsPendingSync()
            if (attachmentsToAdd.isEmpty()) {
                return status
            }
            LogUtils.i("Uploading Telog attachments total size - " + attachmentsToAdd.size)

            attachmentsToAdd.forEach { attachment ->
                try {
                    // Only attachments of forms on Telog sites are uploaded
                    val domainItem = DomainItem.findById(attachment.formId)
                    // Attachments whose form is not found, or whose work order type is not
                    // TELOG_SITE, are skipped and leave status unchanged.
                    domainItem?.let {
                        val type =
                            ConfigData.getWorkOrderTypeSource(domainItem.workOrderTypeId)
                        if (type == BaseDomainItem.DomainItemSource.TELOG_SITE) {
                            val attachmentFile = AttachmentFile.findByGlobalId(attachment.fileGlobalId)
                            val file = File(attachment.filename)

                            // The form's external domain item id is used as the Telog site id for
                            // the upload.
                            val siteId = domainItem.externalDomainItemId
                            val attachmentResponse =
                                TelogService().putSiteDocument(siteId, attachment)
                            val gson = Gson()
                            val listType =
                                object : TypeToken<TelogSiteDocument>() {}.type
                            // The response body is parsed before isSuccess is checked. A null or
                            // non-JSON body throws here, and the catch below then marks FAILURE.
                            val telogAttachment: TelogSiteDocument =
                                gson.fromJson(attachmentResponse.value as String, listType)
                            // On success, both the file record and the attachment record are
                            // marked SYNCED, and the file takes the name returned by the server.
                            if (attachmentResponse.isSuccess) {
                                LogUtils.i("Uploaded Telog attachment - "+domainItem.externalId+" path - "+file.absolutePath)
                                attachmentFile.unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
                                attachmentFile.name = telogAttachment.name
                                attachmentFile.updateCityworksAttachmentFile(attachment.fileGlobalId)
                                attachment.unityNotifiedStatus = AttachmentData.SyncStatus.SYNCED
                                attachment.getAttachmentFile()
                                attachment.updatedCityworksAttachmentData()
                            } else {
                                status = SimpleTaskResult.FAILURE
                            }
                        }
                    }
                } catch (e: Exception) {
                    // The error is only logged for this attachment, and the loop continues.
                    LogUtils.e("Error While uploading attachment to Telog - "+e.message)
                    status = SimpleTaskResult.FAILURE
                }
            }
            // Returns SUCCESS only if no Telog attachment upload failed.
            return status
        }
    }
}
