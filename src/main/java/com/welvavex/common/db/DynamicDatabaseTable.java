/*
 * Config table whose table name and database file both come from a ReplicaTableDetails, so one
 * class can serve tables in many named database files.
 */
package com.welvavex.common.db;

import com.welvavex.unity.util.ReplicaTableDetails;

public class DynamicDatabaseTable<T> extends CommonGenericConfigTable<T> {
    protected final ReplicaTableDetails tableDetails;

    public interface DynamicDatabaseItem {
        public void setTableDetails(ReplicaTableDetails tableDetails);
    }

    public DynamicDatabaseTable(ReplicaTableDetails tableDetails, Class<T> clazz, String defaultSortOrder) {
        super(clazz, defaultSortOrder, tableDetails.getTableName());
        this.tableDetails = tableDetails;
    }

    /**
     * tempDb is ignored; tables naming the same replica file share one helper from
     * NamedDatabaseHelper.
     */
    @Override protected CommonDatabaseHelper getHelper(boolean tempDb) {
        return NamedDatabaseHelper.getHelper(tableDetails.getReplicaDetails().getFileName());
    }
}
