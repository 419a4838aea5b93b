/*
 * Defines a site type that is both read from JSON and stored as a row in a local SQLite table
 * described by the @Table and @Column annotations. The table key makes name unique, and ON
 * CONFLICT REPLACE means that writing a type whose name already exists overwrites the earlier row
 * instead of failing. All reads and writes go through the shared TABLE object in the companion.
 */
package com.welvavex.unity.json.work.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType.FLOAT
import com.welvavex.common.db.SqliteType.INTEGER
import com.welvavex.common.db.SqliteType.TEXT
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (name) ON CONFLICT REPLACE")
class TelogSiteType : Serializable {

    @Column(type = TEXT, nullable = false) var name: String? = null
    @Column(type = TEXT) var description: String? = null
    @JsonProperty("isDefault")
    @Column(type = INTEGER) var isDefault: Boolean? = false
    @Column(type = FLOAT) var defaultTemplateId: Long? = null
    @Column(type = FLOAT) var defaultMeasTypeId: Long? = null
    @Column(type = TEXT) var userField1Label: String? = null
    @Column(type = TEXT) var userField2Label: String? = null
    @Column(type = TEXT) var userField3Label: String? = null
    @Column(type = TEXT) var userField4Label: String? = null
    @Column(type = TEXT) var userField5Label: String? = null
    @Column(type = INTEGER) var isCore: Boolean? = false

    /**
     * Because of the key's ON CONFLICT REPLACE rule, saving a type named "A" twice leaves one row
     * holding the later values.
     */
    fun save() {
        TABLE.insert(false, this)
    }

    companion object {
        @JvmField
        val TABLE = GenericWorkTable(TelogSiteType::class.java, "name ASC, description ASC", "telogsitetype")

        @JvmStatic
        fun deleteAll() {
            // Passes no selection and no arguments, so no filter narrows the delete.
            TABLE.delete(null, null)
        }

        @JvmStatic
        fun findByName(name: String): List<TelogSiteType> {
            // The name is bound as a parameter, not spliced into the SQL. Since name is the
            // primary key, the result holds either no entry or one.
            return TABLE.query("name = ?", arrayOf(name))
        }
    }

    // region Inner Class
    class TelogSiteTypeList : ArrayList<TelogSiteType?>() {
        /**
         * Each override only forwards to ArrayList; the element type is nullable, so the list may
         * hold null entries.
         */
        override fun remove(element: TelogSiteType?) = super.remove(element)
        override fun contains(element: TelogSiteType?) = super.contains(element)
        override fun removeAt(index: Int): TelogSiteType? {
            return super.removeAt(index)
        }

        override fun indexOf(element: TelogSiteType?): Int {
            return super.indexOf(element)
        }

        override fun lastIndexOf(element: TelogSiteType?): Int {
            return super.lastIndexOf(element)
        }

        override val size: Int
            get() = super.size
    }

    // endregion
}
