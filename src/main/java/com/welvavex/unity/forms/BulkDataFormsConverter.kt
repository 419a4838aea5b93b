/*
 * Exports each completed bulk-data form of one domain item to a CSV file in the attachments
 * directory, then records that file as a completed attachment of the domain item. A header row is
 * built from the form definition's exportable attributes. Each form then gets one row, built with
 * the same builder and the same attribute order so that values line up under their headers. IO and
 * data store errors are logged, not thrown.
 */
package com.welvavex.unity.forms

import com.welvavex.common.db.DataStoreException
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.PhotoAttachmentInfo
import com.welvavex.unity.db.config.UserData
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.db.work.FormAttributeData
import com.welvavex.unity.db.work.FormData

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

object BulkDataFormsConverter {
    fun convertToCSV(domainItemId: Long, formDefinitionId: Long) {
        val userData = UserData.findById(State.getInstance().currentUserId)
        val formDefinition = ConfigData.getFormDefinition(formDefinitionId)
        val attachmentsDir = State.getInstance().attachmentsDir
        // The name joins the form name, the user's toString and the current milliseconds, so
        // exports made at different milliseconds get different names.
        val fileName = formDefinition.name + '_' + userData.toString() + '_' + System.currentTimeMillis() + ".csv"
        val file = File(attachmentsDir, fileName)
        try {
            val attributes = ConfigData.getAttributeDefinitions(formDefinitionId)
            val builder = StringBuilder()
            for (attribute in attributes) {
                if (attribute.baseAbstractType.isCSVExportable(attribute)) {
                    // A separator is added only before the second and later columns, so a row
                    // reads "a, b" with no leading comma.
                    if (builder.isNotEmpty()) {
                        builder.append(", ")
                    }
                    builder.append(attribute.baseAbstractType.getCSVHeader(attribute))
                }
            }
            val header = builder.toString()
            if (!file.exists()) {
                file.createNewFile()
            }
            val fw = FileWriter(file.absoluteFile)
            val bw = BufferedWriter(fw)
            bw.write(header)
            val formsInCommittedStatus = FormData.findByWorkOrderIdAndStatusAndBulkData(domainItemId, BaseDomainItem.Status.COMPLETE, true)
            for (formData in formsInCommittedStatus) {
                // Clearing the builder lets it be reused for every row, and newLine comes before
                // each row, so the file does not end with a newline.
                builder.setLength(0)
                bw.newLine()
                // Only attribute values in COMPLETE status are fetched for this form, and
                // getCSVData picks each column's value from this set.
                val formAttributeValues = FormAttributeData.findFormAttributeValues(formDefinitionId, formData.id, BaseDomainItem.Status.COMPLETE)
                for (attribute in attributes) {
                    if (attribute.baseAbstractType.isCSVExportable(attribute)) {
                        if (builder.isNotEmpty()) {
                            builder.append(", ")
                        }
                        builder.append(attribute.baseAbstractType.getCSVData(attribute, formAttributeValues))
                    }
                }
                bw.write(builder.toString())
            }
            bw.close()
            fw.close()
        } catch (e: IOException) {
            LogUtils.e("Error while writing forms to CSV file", e)
        }
        // Reached both after a successful write and after a logged IOException; formId is set to
        // the domain item id, which links the file to that item.
        val attachment = PhotoAttachmentInfo(file)
        attachment.attachmentData.formId = domainItemId
        try {
            attachment.attachmentData.status = BaseDomainItem.Status.COMPLETE
            attachment.attachmentData.insert()
        } catch (e: DataStoreException) {
            LogUtils.e("Error while inserting CSV attachment to the Work Order: $domainItemId", e)
        }
    }
}
