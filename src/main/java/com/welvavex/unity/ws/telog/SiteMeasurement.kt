/*
 * Maps measurement rows to the "telogmeasurement" table through one shared GenericWorkTable held
 * in the companion object. Instances are saved one at a time, while the companion deletes all rows
 * or queries by site. The site query runs on the IO dispatcher, so callers must suspend. JSON
 * readers skip unknown properties when building instances.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@JsonIgnoreProperties(ignoreUnknown = true)
class SiteMeasurement : Serializable {
    @Column(id = true)
    var id: Int? = null

    @Column
    var siteId: Long? = null

    @Column
    var name: String? = null

    @Column
    var typeId: Long? = null

    @Column
    var unitId: Long? = null

    @Column
    var isRaw: Boolean? = null

    @Column
    var isHidden: Boolean? = null

    @Column
    var isVirtual: Boolean? = null

    /**
     * Returns the text "null" when name is null, because Kotlin's toString on a null receiver
     * yields that text.
     */
    override fun toString() = name.toString()

    fun save() {
        TABLE.insert(false, this)
    }

    companion object {
        @JvmField
        val TABLE = GenericWorkTable(SiteMeasurement::class.java, "id ASC", "telogmeasurement")

        /**
         * Remove all rows from the database
         */
        @JvmStatic
        fun deleteAll() {
            TABLE.delete(null, null)
        }

        /**
         * Returns a list of measurements for a site.
         */
        suspend fun findBySiteId(siteId: Long): List<SiteMeasurement> = withContext(Dispatchers.IO) {
            // The Long id is passed as a string bind argument, so 42L is sent as "42".
            TABLE.query("siteId = ?", arrayOf(siteId.toString()))
        }

    }
}
