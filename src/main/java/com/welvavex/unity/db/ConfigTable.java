package com.welvavex.unity.db;

import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DatabaseManager;

/**
 * The ConfigTable is an abstract base class for any table that will manage data that is stored in a separate database
 * that stores configuration data. The helper is taken from either the configuration database or the temporary
 * configuration database.
 */
public abstract class ConfigTable<T> extends CommonConfigTable<T> {

   @Override
	protected CommonDatabaseHelper getHelper(boolean tempDb) {
		return getConfigDatabaseHelper(tempDb);
	}
   
	/**
	 * Shared with GenericConfigTable so both table kinds resolve the same databases: tempDb true
	 * selects config_temp.db, false selects config.db.
	 */
	protected static CommonDatabaseHelper getConfigDatabaseHelper(boolean tempDb) {
		String tempDbName = "config_temp.db";
		String dbName = "config.db";
		return tempDb ? DatabaseManager.getInstance().get(tempDbName) : DatabaseManager.getInstance().get(dbName);
	}
	
}
