/*
 * Holds the metadata of one document attached to a site and saves it as an attachment record
 * linked to that site. `save` locates the site's `DomainItem` using the site id and a base URL
 * from global configuration. It copies the fields into an `AvailableAttachmentJson` and tags it
 * with the TMO form definition. It then merges into the existing `AttachmentData` that matches
 * `globalId` and the site item, or inserts a new one. The companion holds a JSON text of default
 * attachment limits.
 */
package com.welvavex.unity.ws.telog

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.GlobalParameterData
import com.welvavex.unity.db.work.AttachmentData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.json.work.AvailableAttachmentJson
import com.welvavex.unity.model.common.DomainItemClassification
import java.util.Date

class SiteDocument
{
    companion object
    {
        /**
         * Default attachment configuration for Telog sites.
         */
        const val TELOG_SITE_DEFAULT_ATTACHMENT_CONFIG = "\n" +
         "            {\n" +
         "              \"video\": {\n" +
         "                \"maxNumber\": -1,\n" +
         "                \"maxSizeMB\": 25.0,\n" +
         "                \"durationMinutes\": 3,\n" +
         "                \"autoDownloadMaxSizeMB\": 0.0\n" +
         "              },\n" +
         "              \"photo\": {\n" +
         "                \"maxNumber\": -1,\n" +
         "                \"maxSizeMB\": 25.0,\n" +
         "                \"autoDownloadMaxSizeMB\": 0.0\n" +
         "              },\n" +
         "              \"other\": {\n" +
         "                \"maxNumber\": -1,\n" +
         "                \"maxSizeMB\": 25.0,\n" +
         "                \"autoDownloadMaxSizeMB\": 0.0\n" +
         "              },\n" +
         "              \"maxTotalSizeMB\": 0.0\n" +
         "            }            \n" +
         "        "
    }

    var documentId: Long? = null

    var siteId: Long? = null

    var globalId: String? = null

    var name: String? = null

    var description: String? = null

    var contentType: String? = null

    var size: Long? = null

    var createdTime: Date? = null

    var modifiedTime: Date? = null

    // When the site item is not found, or `globalId` is null, this only logs an error: nothing is
    // stored and no exception is raised.
    fun save() {

        // Site items are matched by the value of the `TELOG_DHS_TWA_URL` parameter with
        // "/api/sites/" appended, together with the site id as text.
        val baseUrl: GlobalParameterData? = ConfigData.getGlobalParameter(false, null, "TELOG_DHS_TWA_URL")
        val relatedSiteBaseUrl = baseUrl?.`val` + "/api/sites/"

        // First find the site that the attachment relates to.
        val siteDomainItem = DomainItem.findByRelatedIdAndBaseUrl(siteId?.toString(), relatedSiteBaseUrl)
        if (siteDomainItem != null) {
            // Found the site.
            // Now create the site attachment.
            val siteClassification = DomainItemClassification.domainItemClassificationByShortCodeCache.get(DomainItemClassification.ShortCodes.TMO)
            val availableAttachmentJson = AvailableAttachmentJson().apply {
                globalId = this@SiteDocument.globalId
                name = this@SiteDocument.name
                description = this@SiteDocument.description
                contentType = this@SiteDocument.contentType
                size = this@SiteDocument.size ?: 0L  // Provide a default value if `size` is null
                relatedId = this@SiteDocument.siteId ?: 0L  // Provide a default if `siteId` is null
                relatedFormDefinitionId = siteClassification.formDefinition
                relatedInternalAndroidId = siteDomainItem.id

                // Example: a size of null or 0 gives UNSYNCED, and a size of 2048 gives SYNCED.
                // The status is stored as the enum ordinal, so reordering `SyncStatus` would
                // change the meaning of stored values.
                syncStatus = if ((this@SiteDocument.size ?: 0L) == 0L) {
                    AttachmentData.SyncStatus.UNSYNCED.ordinal
                } else {
                    AttachmentData.SyncStatus.SYNCED.ordinal
                }
            }
            val attachmentJson = availableAttachmentJson
            if (globalId != null) {
                // The lookup uses both `globalId` and the site item's id, so saving the same
                // document again updates its record instead of adding a second one.
                val attachmentData = AttachmentData.findByGlobalIdAndFormId(globalId, siteDomainItem.id)
                if (attachmentData != null) {
                    // Copies the new values into the stored record before it is written back with
                    // `update(true)`.
                    attachmentData.merge(attachmentJson)
                    attachmentData.update(true)
                } else {
                    attachmentJson.relatedInternalAndroidId = siteDomainItem.id
                    // No record matches yet, so a new `AttachmentData` is built from the JSON and
                    // inserted.
                    AttachmentData(attachmentJson).insert()
                }
            } else {
                LogUtils.e("Site document global id null $name")
            }
        }  else {
            LogUtils.e("Could not find site for site document with site id, ignoring: $siteId documentId: $documentId name: $name")
        }
    }
}
