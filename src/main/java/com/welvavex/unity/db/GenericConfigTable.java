package com.welvavex.unity.db;

import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.CommonGenericConfigTable;

/**
 * The GenericConfigTable is a class for any table that will manage data that is stored in a separate database
 * that stores configuration data.
 *
 */
public class GenericConfigTable<T> extends CommonGenericConfigTable<T> {

	public GenericConfigTable(Class<T> clazz) {
	    super(clazz);
	}
	
	public GenericConfigTable(Class<T> clazz, String defaultSortOrder) {
	    super(clazz, defaultSortOrder);
	}
	
	public GenericConfigTable(Class<T> clazz, String defaultSortOrder, String tableName) {
	    super(clazz, defaultSortOrder, tableName);
	}
	
	/**
	 * Delegates to ConfigTable so generic config tables use the same config.db or config_temp.db
	 * helper as typed ones.
	 */
	@Override
	protected CommonDatabaseHelper getHelper(boolean tempDb) {
		return ConfigTable.getConfigDatabaseHelper(tempDb);
	}
}
