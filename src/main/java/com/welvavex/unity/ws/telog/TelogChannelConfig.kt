/*
 * Maps one recorder channel's configuration to a SQLite row keyed by recorder id and channel id,
 * and reads it from JSON with Jackson, ignoring unknown fields. Callers fill the nullable
 * properties and call save, while the companion's shared table object runs deletes and lookups.
 * Because the key uses ON CONFLICT REPLACE, saving a second config for the same recId and
 * channelId replaces the stored row instead of adding one.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The telog recorder channel configurations
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (recId, channelId) ON CONFLICT REPLACE")
class TelogChannelConfig : Serializable {

    @Column(type = SqliteType.TEXT, nullable = false)
    var recId: String? = null

    @Column(type = SqliteType.INTEGER, nullable = false)
    var channelId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var measurementId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var category: Int? = null

    /**
     * This and the other Boolean flags are stored in INTEGER columns, so the query in
     * isRecorderImpulseAvailable compares them against 0.
     */
    @Column(type = SqliteType.INTEGER)
    var impulseAvailable: Boolean? = null

    @Column(type = SqliteType.INTEGER)
    var sampleRateRequired: Boolean? = null

    @Column(type = SqliteType.INTEGER)
    var intervalLengthRequired: Boolean? = null

    @Column(type = SqliteType.INTEGER)
    var sampleRateSetId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var intervalLengthSetId: Int? = null

    @Column(type = SqliteType.INTEGER)
    var bitsPerReading: Int? = null

    @Column(type = SqliteType.FLOAT)
    var min: Double? = null

    @Column(type = SqliteType.FLOAT)
    var max: Double? = null

    @Column(type = SqliteType.FLOAT)
    var slope: Double? = null

    @Column(type = SqliteType.FLOAT)
    var offset: Double? = null

    @Column(type = SqliteType.FLOAT)
    var impulseSlope: Double? = null

    @Column(type = SqliteType.FLOAT)
    var impulseOffset: Double? = null

    @Column(type = SqliteType.INTEGER)
    var type: Int? = null

    @Column(type = SqliteType.INTEGER)
    var range: Int? = null

    @Column(type = SqliteType.INTEGER)
    var enabled: Boolean? = null


    fun save() {
        TABLE.insert(false, this)
    }


    companion object {

        @JvmField
        val TABLE = GenericWorkTable(
                TelogChannelConfig::class.java, "recId ASC, channelId ASC", "telogchannelconfig"
        )

        @JvmStatic
        fun deleteAll() {
            TABLE.delete(null, null)
        }

        /**
         * Selection arguments are strings, so channelId is converted. The composite key allows at
         * most one match, and null is returned when there is none.
         */
        suspend fun findByRecorderIdAndChannelId(recId: String, channelId: Int) = withContext(Dispatchers.IO) {
            TABLE.query("recId = ? AND channelId = ?", arrayOf(recId, channelId.toString())).firstOrNull()
        }


        suspend fun findByRecorderId(recId: String): List<TelogChannelConfig> = withContext(Dispatchers.IO) {
            TABLE.query("recId = ?", arrayOf(recId))
        }

        /**
         * Runs on the caller's thread, unlike the suspend lookups. It returns true if any channel
         * of the recorder has a non-null, non-zero impulseAvailable: for channels holding null, 0
         * and 1, the third makes it true.
         */
        fun isRecorderImpulseAvailable(recId: String): Boolean {
            val recorders = TABLE.query("recId = ? AND impulseAvailable IS NOT NULL and impulseAvailable IS NOT 0", arrayOf(recId))
            return recorders.isNotEmpty()
        }


    }
}
