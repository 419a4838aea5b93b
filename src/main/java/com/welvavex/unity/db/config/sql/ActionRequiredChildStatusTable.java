/*
 * Reuses the ActionGroupTable schema and row mapping under the action_required_child_group table
 * name by overriding only getTableName.
 */
package com.welvavex.unity.db.config.sql;

public class ActionRequiredChildStatusTable extends ActionGroupTable {
    private static final String TABLE_NAME = "action_required_child_group";
    public static final ActionRequiredChildStatusTable TABLE = new ActionRequiredChildStatusTable();

    protected ActionRequiredChildStatusTable() {
        super();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
