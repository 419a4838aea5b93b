/*
 * Maps which inspection templates apply to which entity type, keyed on the entityType and
 * inspTemplateId pair so a repeated pair replaces the row. findTemplateIdByEntityType returns the
 * template ids for one entity type whose QA model is Linear or Null.
 */
package com.welvavex.unity.cityworks.sql.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.cityworks.api.models.QASequenceModel
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import kotlin.jvm.JvmStatic

@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (entityType, inspTemplateId) ON CONFLICT REPLACE")
class CWInspectionTemplateEntityType {

    @Column(type = SqliteType.TEXT)
    var entityType: String? = null
    @Column(type = SqliteType.INTEGER)
    var inspTemplateId: Int? = null
    @Column(type = SqliteType.INTEGER)
    var templateQAModel: Int? = null

    companion object {
        const val TABLE_NAME = "CWInspectionTemplateEntityType"

        @JvmStatic
        val TABLE = GenericConfigTable(CWInspectionTemplateEntityType::class.java,
                "entityType ASC", TABLE_NAME)

        /**
         * templateQAModel is compared with enum ordinals, so reordering QASequenceModel changes
         * which rows match. Rows without an inspTemplateId are dropped by mapNotNull.
         */
        @JvmStatic
        fun findTemplateIdByEntityType(entityType: String): List<Long> = TABLE.query(false,
                "entityType = ? AND (templateQAModel = ? OR templateQAModel = ?)",
                arrayOf(entityType, QASequenceModel.Linear.ordinal.toString()
                , QASequenceModel.Null.ordinal.toString())).mapNotNull { it.inspTemplateId?.toLong() }
    }
}
