/*
 * Config table stored in the TPSDK files; it selects the temp or main database by name through
 * DatabaseManager according to tempDb.
 */
package com.welvavex.common.db;

public class TPSDKTable<T> extends CommonGenericConfigTable<T> {

    public TPSDKTable(Class<T> clazz) {
        super(clazz);
    }

    public TPSDKTable(Class<T> clazz, String defaultSortOrder) {
        super(clazz, defaultSortOrder);
    }

    @Override
    protected CommonDatabaseHelper getHelper(boolean tempDb) {
        return tempDb ? DatabaseManager.getInstance().get(TPSDKDatabaseHelper.TMP_DATABASE_NAME)
                : DatabaseManager.getInstance().get(TPSDKDatabaseHelper.DATABASE_NAME);
    }
}
