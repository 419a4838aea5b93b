/*
 * Holds one channel's configuration for a recorder's sensor as a row of a SQLite work table, with
 * each annotated field mapped to a column. The shared companion TABLE handles every read and
 * write: save inserts the instance, deleteAll clears rows, and the two finders query by recorder
 * and optionally channel. Unknown JSON fields are ignored when deserializing.
 */
package com.welvavex.unity.ws.telog

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType.FLOAT
import com.welvavex.common.db.SqliteType.INTEGER
import com.welvavex.common.db.SqliteType.TEXT
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The key covers only recId and channelIndex, so saving a second channel with the same pair
 * replaces the stored row even when sensorIndex differs.
 */
@Table(key = "PRIMARY KEY (recId, channelIndex) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class TelogSensorChannel: Serializable {

	@Column(type=TEXT, nullable=false)
	var recId: String? = null

	@Column(type=INTEGER, nullable=false)
	var sensorIndex: Int? = null

	@Column(type=INTEGER)
	var channelIndex: Int? = null

	@Column(type=TEXT)
	var channelName: String? = null

	@Column(type=INTEGER)
	var enabled: Boolean? = null

	@Column(type=INTEGER)
	var storeMin: Boolean? = null

	@Column(type=INTEGER)
	var storeAvg: Boolean? = null

	@Column(type=INTEGER)
	var storeMax: Boolean? = null

	@Column(type=INTEGER)
	var storeTotal: Boolean? = null

	@Column(type=INTEGER)
	var dataFormat: Int? = null

	@Column(type=INTEGER)
	var chnlType: Int? = null

	@Column(type=INTEGER)
	var category: Int? = null

	@Column(type=INTEGER)
	var chnlRange: Int? = null

	@Column(type=INTEGER)
	var nativeUnitId: Int? = null

	@Column(type=INTEGER)
	var displayedUnitId: Int? = null

	@Column(type=FLOAT)
	var slope: Double? = null

	@Column(type=FLOAT)
	var offset: Double? = null

	@Column(type=INTEGER)
	var measurementId: Int? = null

	@Column(type=FLOAT)
	var displaySlope: Double? = null

	@Column(type=FLOAT)
	var displayOffset: Double? = null

	fun save() {
		TABLE.insert(false, this)
	}

	companion object {
		@JvmField
		val TABLE = GenericWorkTable(
			TelogSensorChannel::class.java,
			"recId ASC, sensorIndex ASC, channelIndex ASC",
			"telogsensorchannel")

		@JvmStatic
		fun deleteAll() {
			TABLE.delete(null, null)
		}

		/**
		 * Runs the blocking query on the IO dispatcher; channelIndex is passed as text because the
		 * argument array holds strings, and firstOrNull yields null when nothing matches.
		 */
		suspend fun findByRecorderIdAndChannelIndex(recId: String, channelIndex: Int) : TelogSensorChannel? = withContext(Dispatchers.IO) {
			TABLE.query("recId = ? AND channelIndex = ?", arrayOf(recId, channelIndex.toString())).firstOrNull()
		}

		/**
		 * Yields an empty list when the recorder has no stored channels.
		 */
		suspend fun findByRecorderId(recId: String) : List<TelogSensorChannel> = withContext(Dispatchers.IO) {
			TABLE.query("recId = ?", arrayOf(recId))
		}

	}
}
