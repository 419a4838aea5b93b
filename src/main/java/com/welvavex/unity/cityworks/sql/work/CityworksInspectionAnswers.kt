/*
 * Keeps the answers given to an inspection's questions as rows in a SQLite work table, one row per
 * inspection, question and answer. The companion's shared TABLE serves every instance: save
 * inserts the current object, the finders filter by inspection and optionally by question, and
 * deleteAll empties the table. Because the key uses ON CONFLICT REPLACE, saving the same triple
 * again replaces the row instead of adding one.
 */
package com.welvavex.unity.cityworks.sql.work

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable

@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (inspectionId, questionId, answerId) ON CONFLICT REPLACE")
class CityworksInspectionAnswers {

    companion object {

        @JvmStatic
        val TABLE = GenericWorkTable(
            CityworksInspectionAnswers::class.java, "inspectionId ASC", "cityworksinspectionanswers"
        )

        @JvmStatic
        fun deleteAll() {
            TABLE.delete(null, null)
        }

        /**
         * Ids go in as string selection arguments, so inspection 42 is matched with "42".
         */
        fun findByInspectionId(inspectionId: Int): List<CityworksInspectionAnswers> =
            TABLE.query(false, "inspectionId = ?", arrayOf(inspectionId.toString()))

        fun findByInspectionIdAndQuestionId(inspectionId: Int, questionId: Int): List<CityworksInspectionAnswers> =
            TABLE.query(false, "inspectionId = ? AND questionId = ?", arrayOf(inspectionId.toString(), questionId.toString()))

    }

    /**
     * Only inspectionId is declared NOT NULL, so it must be set before save.
     */
    @Column(type = SqliteType.INTEGER, nullable = false)
    var inspectionId : Int? = null

    @Column(type = SqliteType.INTEGER)
    var questionId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var answerId: Int? = null

    fun save() {
        TABLE.insert(false, this)
    }

}
