package com.welvavex.unity.db.config.sql;

import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.unity.db.GenericConfigTable;

import java.util.List;

/**
 * Generic table that keeps its rows in the work database ("work.db")
 * rather than the config database. The mapping between objects and
 * rows is inherited from {@link GenericConfigTable}.
 */
public class GenericWorkTable<T> extends GenericConfigTable<T> {
	/**
	 * Default sort order uses a column named "id", so T must map such a column when this
	 * constructor is used.
	 */
	public  GenericWorkTable(Class<T> type){
		this(type,"id ASC");
	}
	public  GenericWorkTable(Class<T> type, String defaultSortOrder) {
		super(type, defaultSortOrder);
	}
	public  GenericWorkTable(Class<T> type, String defaultSortOrder, String mTableName) {
		super(type, defaultSortOrder, mTableName); 
	}

	/**
	 * Get the helper of the work database.
	 * @param tempDb ignored; the work database is always used
	 * @return the helper of the work database
	 */
	@Override
	protected CommonDatabaseHelper getHelper(boolean tempDb) {
		return DatabaseManager.getInstance().get("work.db");
	}

	/**
	 * Passes false for the temp-database flag; getHelper here ignores that flag.
	 */
	public List<T> query(String selection, String[] selectionArgs){
		return query(false,selection, selectionArgs);
	}

	public int delete(String where, String[] args) {
		return delete(false,where,args);
	}

}
