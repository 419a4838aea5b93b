/*
 * Reads and holds the per-table metadata rows that a replica stores in its table_meta_data table:
 * the table name, GIS field and column names, and a case-sensitivity flag. Wrappers for a metadata
 * table are cached in a static map keyed by replica details and table name, and are made on first
 * use. findAll returns every metadata row for a replica, while findForTable keeps only the rows
 * whose tableName equals the given table's name.
 */
package com.welvavex.unity.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.AnyProperty;
import com.welvavex.common.db.AnyPropertyTable;
import com.welvavex.common.db.DynamicDatabaseTable;
import com.welvavex.common.db.SqliteType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReplicaTableMetaData implements AnyProperty<ReplicaTableMetaData> {

	/**
	 * Cache filled by getTable, one entry per replica and table-name pair; reuse depends on how
	 * ReplicaTableDetails defines equality.
	 */
	public static Map<ReplicaTableDetails, DynamicDatabaseTable<ReplicaTableMetaData>> tables =
			new HashMap<ReplicaTableDetails, DynamicDatabaseTable<ReplicaTableMetaData>>();

	private static final String TABLE_NAME = "table_meta_data";

	@Column
	private String tableName;
	@Column
	private String gisFieldName;
	@Column
	private String gisColumn;
	/**
	 * Stored in a TEXT column although the field is a Boolean.
	 */
	@Column(type = SqliteType.TEXT)
	private Boolean caseSensitive;

	/**
	 * Holds columns of a metadata row that have no field of their own; it is created on first
	 * setValue, which keeps insertion order.
	 */
	private Map<String, Object> values;

	public static DynamicDatabaseTable<ReplicaTableMetaData> getTable(ReplicaDetails replicaDetails, String tableName) {

		// A fresh details object is built for every call and serves only as the cache key and the
		// table's identity.
		ReplicaTableDetails tableDetails = new ReplicaTableDetails(replicaDetails, tableName);

		DynamicDatabaseTable<ReplicaTableMetaData> t = tables.get(tableDetails);

		if (t == null) {
			// Created as an AnyPropertyTable so that unmapped columns reach setValue; rows are
			// sorted by tableName.
			t = new AnyPropertyTable<ReplicaTableMetaData>(tableDetails, ReplicaTableMetaData.class, "tableName ASC");
			tables.put(tableDetails, t);
		}

		return t;
	}

	public String getTableName() {
		return tableName;
	}

	public ReplicaTableMetaData setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public String getGisFieldName() {
		return gisFieldName;
	}

	public ReplicaTableMetaData setGisFieldName(String gisFieldName) {
		this.gisFieldName = gisFieldName;
		return this;
	}

	public String getGisColumn() {
		return gisColumn;
	}

	public ReplicaTableMetaData setGisColumn(String gisColumn) {
		this.gisColumn = gisColumn;
		return this;
	}

	public Boolean getCaseSensitive() {
		return caseSensitive;
	}

	public ReplicaTableMetaData setCaseSensitive(Boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		return this;
	}

	@Override
	@JsonIgnore
	public ReplicaTableMetaData setValue(String key, Object value) {
		if (this.values == null) {
			this.values = new LinkedHashMap<String, Object>();
		}
		this.values.put(key, value);
		return this;
	}

	@JsonIgnore
	public Object getValue(String key) {
		if (this.values != null) {
			return this.values.get(key);
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return "ReplicaTableMetaData{" + "tableName='" + tableName + '\'' + ", gisFieldName='" + gisFieldName + '\''
				+ ", gisColumn='" + gisColumn + '\'' + ", caseSensitive='" + caseSensitive + '\'' + '}';
	}

	public static List<ReplicaTableMetaData> findAll(ReplicaDetails replicaDetails) {
		// A null selection and null arguments return every row in the metadata table.
		return getTable(replicaDetails, TABLE_NAME).query(false, (String) null, null);
	}

	public static List<ReplicaTableMetaData> findForTable(ReplicaTableDetails replicaTableDetails) {

		// The filter is an exact match on the table name of the given details, bound as a
		// parameter; one table can have several metadata rows, so a list is returned.
		return getTable(replicaTableDetails.getReplicaDetails(), TABLE_NAME).query(false, "tableName = ?",
				new String[] {replicaTableDetails.getTableName()});
	}
}
