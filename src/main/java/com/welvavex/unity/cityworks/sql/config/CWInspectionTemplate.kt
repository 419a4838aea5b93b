/*
 * Maps a SQLite config table of inspection templates to objects, with the companion object holding
 * one GenericConfigTable and finder methods that build where clauses from ? placeholders plus
 * string arguments. The key declares inspTemplateId as primary key with ON CONFLICT REPLACE, so a
 * conflicting row replaces the stored one. List finders turn a null query result into an empty
 * list.
 */
package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.DbUtils
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable
import org.codehaus.jackson.annotate.JsonIgnoreProperties

/**
 * Unknown JSON fields are ignored instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (inspTemplateId) ON CONFLICT REPLACE")
class CWInspectionTemplate {

    // Inspection template description.
    @Column(type = SqliteType.TEXT)
    var description: String? = null
    // Inspection template name.
    @Column(type = SqliteType.TEXT)
    var inspTemplateName: String? = null
    // Inspection template ID.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var inspTemplateId: Int = 0
    // Work order type ID.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var workOrderTypeId: Long = 0
    // QA model for inspection templates.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var qaModel: Int = 0
    @Column(type = SqliteType.TEXT)
    var priority: String? = null
    @Column(type = SqliteType.TEXT)
    var submitToName: String? = null
    // ID of the default employee.
    @Column(type = SqliteType.INTEGER)
    var submitToEmployeeSid: Int? = null
    @Column(type = SqliteType.INTEGER)
    var isActive: Boolean? = null

    companion object {
        const val TABLE_NAME = "CWInspectionTemplate"

        @JvmStatic
        val TABLE = GenericConfigTable(CWInspectionTemplate::class.java,
                "inspTemplateId ASC", TABLE_NAME)

        /**
         * Get all Inspection Templates
         */
        fun findAllTemplates() = TABLE.query(false, "", arrayOf<String>()) ?: emptyList()

        fun findByTemplateId(templateId: Long): List<CWInspectionTemplate> {
            // The Long id is bound as its decimal text, so 42 becomes "42".
            return TABLE.query(false, "inspTemplateId = ?", arrayOf(templateId.toString())) ?: emptyList()
        }

        fun findByTemplateIds(templateIds: List<Long>): List<CWInspectionTemplate> {
            // Builds one placeholder per id, so three ids give three tokens that getSelectionArgs
            // fills in the same order.
            val whereClause = "inspTemplateId IN (${DbUtils.getWhereTokens(templateIds.size)})"
            val argValues = DbUtils.getSelectionArgs(templateIds)
            return TABLE.query(false, whereClause, argValues) ?: emptyList()
        }

        /**
         * Matches on workOrderTypeId and returns a single template, or null when querySingleItem
         * finds none.
         */
        fun findByUnityId(workOrderTypeId: Long): CWInspectionTemplate? =
                TABLE.querySingleItem(false, "workOrderTypeId = ?", arrayOf(workOrderTypeId.toString()))
    }
}
