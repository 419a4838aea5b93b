/*
 * Maps rows of the telogmeasurementtype table to objects with an id, class id and hidden flag, all
 * read, inserted and deleted through one GenericWorkTable shared in the companion. Only the read
 * suspends, on the IO dispatcher; deletion and insertion block the caller's thread.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This is the image of the telogmeasurementtype table of the database.
@JsonIgnoreProperties(ignoreUnknown = true)
class MeasurementType : Serializable {
    companion object {
        @JvmField
        val TABLE = GenericWorkTable(MeasurementType::class.java, "id ASC", "telogmeasurementtype")

        @JvmStatic
        suspend fun findAll(): List<MeasurementType> {
            // Runs the blocking query on the IO pool, so the calling coroutine's thread is not
            // held while it runs.
            return withContext(Dispatchers.IO) {
                TABLE.query(null, null)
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
    var isHidden: Boolean? = null

    fun save() {
        TABLE.insert(false, this)
    }
}
