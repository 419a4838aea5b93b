/*
 * Maps rows of the telogmeasurementunit table to measurement units, each with a class id, three
 * names, a default flag and a conversion value, all through one GenericWorkTable shared in the
 * companion. Reading returns the rows keyed by id and suspends on the IO dispatcher, while
 * deletion and insertion block the caller.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.db.KeyGen
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This is the image of the telogmeasurementunit table of the database.
@JsonIgnoreProperties(ignoreUnknown = true)
class MeasurementUnit : Serializable {
    companion object {
        @JvmField
        val TABLE = GenericWorkTable(MeasurementUnit::class.java, "id ASC", "telogmeasurementunit")

        @JvmStatic
        suspend fun findAll(): Map<Int, MeasurementUnit> {
            return withContext(Dispatchers.IO) {
                // The LinkedHashMap keeps its entries in the order the query hands them over, and
                // the KeyGen gives each row's id as its key.
                TABLE.query(LinkedHashMap<Int, MeasurementUnit>(), false, null, null, object : KeyGen<Int, MeasurementUnit>() {
                    override fun getKey(measurementUnit: MeasurementUnit): Int {
                        // A row with a null id throws a NullPointerException here and fails the
                        // whole read.
                        return measurementUnit.id!!
                    }
                })
            }
        }

        @JvmStatic
        fun deleteAll() {
            TABLE.delete(null, null)
        }
    }

    @Column(id = true)
    var id: Int? = null

    @Column
    var classId: Int? = null

    @Column
    var isDefault: Boolean? = null

    @Column
    var shortName: String? = null

    @Column
    var mediumName: String? = null

    @Column
    var longName: String? = null

    @Column
    var conversion: Double? = null

    fun save() {
        TABLE.insert(false, this)
    }
}
