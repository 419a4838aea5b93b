/*
 * Bundles a query against one replica table: the table, the column to search and the query text.
 * All three are fixed at construction and exposed through getters, and toString nests the table's
 * own description, which in turn includes the replica.
 */
package com.welvavex.unity.util;

public class ReplicaQueryDetails {
    private final ReplicaTableDetails tableDetails;
    private final String column;
    private final String queryText;

    public ReplicaQueryDetails(ReplicaTableDetails tableDetails, String column, String queryText) {
        this.tableDetails = tableDetails;
        this.column = column;
        this.queryText = queryText;
    }

    public ReplicaTableDetails getTableDetails() {
        return tableDetails;
    }

    public String getColumn() {
        return column;
    }

    public String getQueryText() {
        return queryText;
    }

    @Override
    public String toString() {
        return "ReplicaQueryDetails{" +
            "tableDetails=" + tableDetails +
            ", column='" + column + '\'' +
            ", queryText='" + queryText + '\'' +
            '}';
    }
}
