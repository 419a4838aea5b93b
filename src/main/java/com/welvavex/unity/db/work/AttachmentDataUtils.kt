package com.welvavex.unity.db.work

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.GlobalParameterData
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/**
 * AttachmentData table utilities
 *
 */
object AttachmentDataUtils {

    private const val DEFAULT_ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS = 30L

    /**
     * this function will get attachment data entries that are linked with the domain item id.
     * it gets domain item ids as input and returns the file global ids of the attachments.
     */
    fun findDomainItemsAttachmentGlobalIds(domainItemIds: List<Long>): List<String> {
        // Ids are quoted as text, so [3, 7] becomes ('3','7'). An empty list gives ('').
        val formattedIds = domainItemIds.joinToString("','", "('", "')")
        val attachmentDatas = AttachmentData.TABLE.rawQuery(
            ArrayList<AttachmentData>(), false,
            "SELECT * FROM " + AttachmentData.TABLE.tableName + " WHERE formid IN " + formattedIds, null
        )

        return attachmentDatas?.map { attachmentData ->
            attachmentData.fileGlobalId
        } ?: listOf()
    }

    /**
     * function to fetch list of attachmentData entries from globalids.
     */
    fun findByGlobalIds(globalIds: List<String>): ArrayList<AttachmentData>? {
        // single quotes are doubled so the ids stay inside the SQL string literals
        val formattedGlobalIds = globalIds.joinToString(prefix = "('", separator = "','", postfix = "')") { it.replace("'", "''") }
        // The result is nullable, so callers must handle null as well as an empty list.
        return AttachmentData.TABLE.rawQuery(
            ArrayList<AttachmentData>(), false,
            "SELECT * FROM " + AttachmentData.TABLE.tableName + " WHERE fileGlobalId IN " + formattedGlobalIds, null
        )
    }

    /**
     * removes all the AttachmentData and AttachmentFiles from local that are removed from Server.
     */
    fun removeAttachmentEntriesFromDatabase(globalIdsRemovedFromServer: Collection<String>) {
        // single quotes are doubled so the ids stay inside the SQL string literals
        val globalIds = globalIdsRemovedFromServer.joinToString(separator = "','", prefix = "('", postfix = "')") { it.replace("'", "''") }
        
        // Remove attachmentData entries from DB.
        AttachmentData.TABLE.execSQL(
            false,
            "DELETE FROM " + AttachmentData.TABLE.tableName + " WHERE fileGlobalId IN " + globalIds)
      
        // Remove attachmentFiles entries from DB.
        AttachmentFile.TABLE.execSQL(
            false,
            "DELETE FROM " + AttachmentFile.TABLE.tableName + " WHERE globalId IN " + globalIds)
    }

    /**
     * removes attachment entries that are orphaned. a party that this attachment belongs to no longer exists (i.e. attached to a deleted form).
     */
    fun removeOrphanedAttachmentEntriesFromDatabase()
    {
        // update the status of the orphaned attachments.
        AttachmentData.TABLE.execSQL(false,
                        """
        UPDATE attachment
        SET active = -1
        WHERE attachment.fileGlobalId IN (
            SELECT attachment.fileGlobalId
        	FROM attachment
        	LEFT JOIN workorder ON workorder.id = attachment.formid
LEFT JOIN customform ON customform.id = attachment.formid
        	LEFT JOIN attachmentFile ON attachment.fileGlobalId = attachmentFile.globalId
        	WHERE workorder.id IS NULL AND customform.id iS NULL
        )""".trimIndent())
        // delete the orphaned attachmentFile.
        AttachmentFile.TABLE.execSQL(false,"""DELETE FROM attachmentFile
WHERE attachmentFile.globalid IN (
	SELECT attachmentFile.globalId
	FROM attachment
	LEFT JOIN workorder ON workorder.id = attachment.formid
    LEFT JOIN customform ON customform.id = attachment.formid
	LEFT JOIN attachmentFile ON attachment.fileGlobalId = attachmentFile.globalId
	WHERE workorder.id IS NULL AND customform.id iS NULL
)""")

        // delete the orphaned attachment.
        AttachmentData.TABLE.execSQL(false,"""DELETE FROM attachment
WHERE attachment.active = -1""")
    }

    /**
     * marks orphaned/obsolete AttachmentFiles for deletion
     *
     * This method renames the files to include a 'DELETE_[yyyyMMdd]_' prefix to indicate
     * the date when they became obsolete and when they can be considered for deletion
     */
    fun renameOrphanedAttachmentFilesForPendingDeletion() {
        // Starting from attachmentFile means a file with no attachment row at all also counts as
        // orphaned, because both form joins come back null.
        val where = """
            SELECT attachmentFile.*
            FROM attachmentFile
            LEFT JOIN attachment ON attachment.fileGlobalId = attachmentFile.globalId
            LEFT JOIN workorder ON workorder.id = attachment.formid
            LEFT JOIN customform ON customform.id = attachment.formid
            WHERE workorder.id IS NULL AND customform.id iS NULL
            """.trimIndent()

        val orphanedAttachments = AttachmentFile.TABLE.rawQuery(ArrayList<AttachmentFile>(), false, where, null) as List<AttachmentFile?>

        // The result is cast as List<AttachmentFile?>, so null entries are dropped before
        // renaming.
        orphanedAttachments.filterNotNull().forEach { attachmentFile ->
            renameOrphanedAttachmentFileForPendingDeletion(attachmentFile)
        }
    }

    /**
     * deletes AttachmentFiles marked with the DELETE_[yyyyMMdd]_ prefix
     *
     * A marked file is deleted once the grace period (in days) since its marking date has passed
     */
    fun deleteExpiredOrphanedAttachmentFiles() {
        val attachmentsBaseDir = State.getInstance().attachmentsDir
        // The directory is created first so that listFiles has a directory to read. A null result
        // is still handled below.
        attachmentsBaseDir.mkdirs()

        val filesInsideDirectory = attachmentsBaseDir.listFiles()
        if (filesInsideDirectory.isNullOrEmpty()) {
            return
        }

        // Read once for the whole sweep, so every marked file uses the same grace period.
        val attachmentDeleteGracePeriodInDays = getAttachmentDeleteGracePeriodInDays()

        for (sourceFile in filesInsideDirectory) {
            val sourceFilename = sourceFile.name
            // A marked name such as DELETE_<yyyyMMdd>_my_photo.jpg yields [DELETE, <yyyyMMdd>, my,
            // photo.jpg]. Only the first two tokens are used, so underscores in the original name
            // do not matter.
            val filenameTokens = sourceFilename.split("_")

            if (filenameTokens.size < 2 || filenameTokens[0] != "DELETE") {
                // file is not marked for deletion
                continue
            }

            deleteExpiredOrphanedAttachmentFile(
                sourceFile,
                filenameTokens[1],
                attachmentDeleteGracePeriodInDays
            )
        }
    }

    private fun getAttachmentDeleteGracePeriodInDays(): Long {
        val deleteGracePeriodInDaysGlobalParam: GlobalParameterData? = ConfigData.getGlobalParameter(
            false,
            null,
            "ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS"
        )

        var attachmentDeleteGracePeriodInDays =
            deleteGracePeriodInDaysGlobalParam?.`val`?.toLong()
        if (attachmentDeleteGracePeriodInDays == null) {
            LogUtils.i("GlobalParameter ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS is not available. Using default value of $DEFAULT_ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS days.")
            attachmentDeleteGracePeriodInDays = DEFAULT_ATTACHMENT_DELETE_GRACE_PERIOD_IN_DAYS
        }
        return attachmentDeleteGracePeriodInDays
    }

    private fun renameOrphanedAttachmentFileForPendingDeletion(attachmentFile: AttachmentFile) {
        val filename = attachmentFile.filename
        if (filename.isNullOrEmpty()) {
            // The file is left unmarked, so this pass will not delete it.
            LogUtils.e("Attachent '" + attachmentFile.name + "' - filename is NULL")
            return
        }

        val attachmentsBaseDir = State.getInstance().attachmentsDir
        attachmentsBaseDir.mkdirs()

        val pathSeparator : String = if (Platform.isWindows()) { "\\" } else { "/" }

        // The stored filename may be a path. Only its last segment is looked up, and only inside
        // the attachments directory.
        val sourceFilename = filename.split(pathSeparator).last().trim()
        val sourceFile = File(attachmentsBaseDir, sourceFilename)

        if (!sourceFile.exists()) {
            LogUtils.e("Cannot rename file '$sourceFile' - source file does not exist")
            return
        }

        // This pattern must match the one used to parse the marker at deletion time, or the marked
        // file is never deleted.
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
        val currentDate = dateFormat.format(Date())

        // For example, photo.jpg becomes DELETE_<yyyyMMdd>_photo.jpg, and
        // deleteExpiredOrphanedAttachmentFiles reads the date back from it.
        val targetFilename = "DELETE_" + currentDate + "_" + sourceFilename
        val targetFile = File(attachmentsBaseDir, targetFilename)

        // The boolean result is ignored. Success is judged by checking whether the target file
        // exists.
        sourceFile.renameTo(targetFile)

        if (!targetFile.exists()) {
            LogUtils.e("Cannot rename file '$targetFile' - target file does not exist")
            return
        }
    }

    private fun deleteExpiredOrphanedAttachmentFile(
        sourceFile: File,
        dateString: String,
        attachmentDeleteGracePeriodInDays: Long
    ) {
        try {
            val markedDate = LocalDate.parse(
                dateString,
                DateTimeFormatter.ofPattern("yyyyMMdd")
            )

            val currentDate = LocalDateTime.now()
            // Counts whole days from the marking date to now. A marking date in the future gives a
            // negative count, so that file is kept.
            val numberOfDays = ChronoUnit.DAYS.between(markedDate, currentDate)

            // The comparison is strict. With a 30-day grace period, a file marked on day D is
            // deleted on a run at day D+31 or later.
            if (numberOfDays > attachmentDeleteGracePeriodInDays) {
                sourceFile.delete()
                if (sourceFile.exists()) {
                    LogUtils.e("Cannot delete file '$sourceFile' - File still exists")
                    return
                }
            }
        } catch (e: DateTimeParseException) {
            // A name that starts with DELETE_ but has no valid date is logged and kept on every
            // run.
            LogUtils.e("Processing of file marked as 'DELETE' does not have a date in yyyyMMdd format: $sourceFile")
        }
    }
}
