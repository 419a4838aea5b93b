/*
 * Maps each question of a template to an attribute column name, stored in a SQLite work table
 * behind the companion's shared TABLE. Instances are written with save, then read back by template
 * alone or by template and question, and deleteAll clears the table. The key (templateId,
 * questionId) with ON CONFLICT REPLACE means saving a pair again overwrites its earlier column
 * name.
 */
package com.welvavex.unity.cityworks.sql.work

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable

@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (templateId, questionId) ON CONFLICT REPLACE")
class CityworksTemplateQuestion {

    companion object {

        @JvmStatic
        val TABLE = GenericWorkTable(
            CityworksTemplateQuestion::class.java, "templateId ASC", "cityworkstemplatequestions"
        )

        @JvmStatic
        fun deleteAll() {
            TABLE.delete(null, null)
        }

        @JvmStatic
        fun findByTemplateIdAndQuestionId(templateId: Int, questionId: Int): List<CityworksTemplateQuestion> =
            TABLE.query(false, "templateId = ? AND questionId = ?", arrayOf(templateId.toString(), questionId.toString()))

        @JvmStatic
        fun findByTemplateId(templateId: Int): List<CityworksTemplateQuestion> =
            TABLE.query(false, "templateId = ?", arrayOf(templateId.toString()))
    }

    @Column(type = SqliteType.INTEGER)
    var templateId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var questionId: Int? = null

    /**
     * Only this field is free-form text; the other two form the key.
     */
    @Column(type = SqliteType.TEXT)
    var attributeColumnName: String? = null

    fun save() {
        TABLE.insert(false, this)
    }
}
