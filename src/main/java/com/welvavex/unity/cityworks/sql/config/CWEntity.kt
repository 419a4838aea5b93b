/*
 * Maps entity type definitions between JSON and a SQLite table keyed by code and module. The
 * companion object runs lookups on a shared GenericConfigTable by module, by map layer name and by
 * a list of codes.
 */
package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.DbUtils
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import java.io.Serializable
import org.codehaus.jackson.annotate.JsonIgnoreProperties

/**
 * The same code may exist once per module, and inserting an existing pair replaces that row.
 */
@Table(key = "PRIMARY KEY (code, module) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class CWEntity : Serializable {
	@Column(type = SqliteType.TEXT)
	var description: String? = null
	@Column(type = SqliteType.TEXT)
	var code: String? = null
	@Column(type = SqliteType.INTEGER)
	var entityTableType: Int? = null
	/**
	 * The Kotlin type allows null, but the column is declared non-null and starts as an empty
	 * string.
	 */
	@Column(type = SqliteType.TEXT, nullable = false)
	var module: String? = ""
	@Column(type = SqliteType.TEXT, nullable = false)
	var entityUidField: String = ""
	@Column(type = SqliteType.TEXT)
	var mapLayerName: String? = null

	companion object {
		const val TABLE_NAME = "CWEntity"

		@JvmStatic
		val TABLE = GenericConfigTable<CWEntity>(CWEntity::class.java, "code ASC", TABLE_NAME)

		fun findAllEntities(): List<CWEntity> = TABLE.query(false, "", null)

		@JvmStatic
		fun findByModule(module: String): List<CWEntity> = TABLE.query(false, "module = ?", arrayOf(module))

		/**
		 * SQLite reads the postfix "NOT NULL" as IS NOT NULL, so only rows with a layer name
		 * match.
		 */
		fun findAllEntityTypesWithLayerName(): List<CWEntity> = TABLE.query(false, "mapLayerName NOT NULL", null)

		/**
		 * Returns a nullable result for the given layer name.
		 */
		fun findByLayerName(layerName: String): CWEntity? = TABLE.querySingleItem(false, "mapLayerName = ?", arrayOf(layerName))

		/**
		 * DbUtils builds one placeholder per code and DbUtils.getSelectionArgs supplies the
		 * matching arguments. For example, three codes give three placeholders in the IN list.
		 */
		fun findByCodes(codes: List<String>): List<CWEntity> = TABLE.query(false, "code IN (${DbUtils.getWhereTokens(codes.size)})", DbUtils.getSelectionArgs(codes))
	}
}
