package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import org.codehaus.jackson.annotate.JsonIgnoreProperties

/**
 * Handles the CW_WOTemplateBase config Table in the DB
 */
@Table(key = "PRIMARY KEY (applyToEntity, description, woTemplateId) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class CWWOTemplateBase {

    /**
     * The key spans applyToEntity, description and woTemplateId, so one template id can own
     * several rows; saving a row with the same three values replaces the old one.
     */
    @Column(type = SqliteType.TEXT)
    var applyToEntity: String? = null
    @Column(type = SqliteType.TEXT)
    var description: String? = null
    @Column(type = SqliteType.INTEGER)
    var woTemplateId: Int? = null
    @Column(type = SqliteType.INTEGER)
    var workOrderTypeId: Long? = null
    @Column(type = SqliteType.INTEGER)
    var woCustomFieldCatId: Int? = null
    @Column(type = SqliteType.TEXT)
    var woComments: String? = null
    @Column(type = SqliteType.TEXT)
    var instructions: String? = null
    @Column(type = SqliteType.TEXT)
    var priority: String? = null
    @Column(type = SqliteType.INTEGER)
    var submitToEmployeeSid: Int? = null
    @Column(type = SqliteType.INTEGER)
    var supervisorEmployeeSid: Int? = null

    companion object {

        const val TABLE_NAME = "CW_WOTemplateBase"

        /**
         * Used to query the config table for this object
         */
        @JvmStatic
        val TABLE = GenericConfigTable(CWWOTemplateBase::class.java, "woTemplateId ASC", TABLE_NAME)

        /**
         * Find all WOTemplateBase objects that are associated with the given template
         * @param templateId the template being searched for
         * @return Item if found else empty list
         */
        fun findByTemplateId(templateId: Long): List<CWWOTemplateBase> {
            // The Long id is passed as decimal text; a null query result becomes an empty list.
            return TABLE.query(false, "woTemplateId = ?", arrayOf(templateId.toString())) ?: emptyList()
        }

        /**
         * Find the WOTemplateBase object that is associated with the given workOrderType
         * @param workOrderTypeId the work order type being searched for
         * @return Item if found else null
         */
        fun findByWorkOrderTypeId(workOrderTypeId: Long): CWWOTemplateBase? {
            // workOrderTypeId is not part of the key, so more than one row may match this filter.
            return TABLE.querySingleItem(false, "workOrderTypeId = ?", arrayOf(workOrderTypeId.toString()))
        }

        /**
         * Retrieve all templates
         * @return list of CWWOTemplateBase if found, or empty list
         */
        fun findAllTemplates(): List<CWWOTemplateBase> {
            // Callers never receive null; a null query result becomes an empty list.
            return TABLE.query(false, "", arrayOf()) ?: emptyList()
        }
    }
}
