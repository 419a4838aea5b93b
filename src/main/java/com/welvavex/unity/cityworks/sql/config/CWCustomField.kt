/*
 * Maps custom field definitions between JSON and a SQLite table, and gives companion lookups on a
 * shared GenericConfigTable. Rows are grouped by categoryId, and the order clause given to the
 * table is "sequenceId ASC".
 */
package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import org.codehaus.jackson.annotate.JsonIgnoreProperties

/**
 * The key is composite, so one custFieldId can appear under several categories, and writing the
 * same (categoryId, custFieldId) pair again replaces the old row.
 */
@Table(key = "PRIMARY KEY (categoryId, custFieldId) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class CWCustomField {
	@Column(type = SqliteType.INTEGER)
	var custFieldId: Int? = null

	@Column(type = SqliteType.INTEGER)
	var custFieldType: Int? = null

	@Column(type = SqliteType.TEXT)
	var custFieldName: String? = null

	/**
	 * Booleans here and below are kept in INTEGER columns.
	 */
	@Column(type = SqliteType.INTEGER)
	var isVisible: Boolean? = null

	@Column(type = SqliteType.TEXT)
	var useCodeDesc: String? = null

	@Column(type = SqliteType.TEXT)
	var linkFieldName: String? = null

	@Column(type = SqliteType.TEXT)
	var codeType: String? = null

	@Column(type = SqliteType.FLOAT)
	var maxValue: Double? = null

	@Column(type = SqliteType.FLOAT)
	var minValue: Double? = null

	@Column(type = SqliteType.TEXT)
	var defaultValue: String? = null

	@Column(type = SqliteType.INTEGER)
	var categoryId: Int? = null

	@Column(type = SqliteType.INTEGER)
	var isRequired: Boolean? = null

	@Column(type = SqliteType.INTEGER)
	var forceSortByCode: Boolean? = null

	@Column(type = SqliteType.INTEGER)
	var useCodeForDisplay: Boolean? = null

	@Column(type = SqliteType.INTEGER)
	var sequenceId: Int? = null

	companion object {
		const val TABLE_NAME = "CWCustomField"

		@JvmStatic
		val TABLE = GenericConfigTable<CWCustomField>(CWCustomField::class.java, "sequenceId ASC", TABLE_NAME)

		@JvmStatic
		fun findByCategoryId(categoryId: Int): List<CWCustomField> = TABLE.query(false, "categoryId = ?", arrayOf("$categoryId"))

		@JvmStatic
		fun findAllCategoryIds(): List<Long> = TABLE.queryIds(false, "", arrayOf(), "categoryId").toSet().toList()

		@JvmStatic
		fun findAll(): List<CWCustomField> = TABLE.query(false, null, arrayOf())

		fun deleteAll() {
			TABLE.delete(false, null, arrayOf())
		}
	}
}
