/*
 * Identifies a single item by the table it belongs to and its id; both are fixed at construction,
 * and toString includes the full table and replica details.
 */
package com.welvavex.unity.util;

public class ReplicaItemDetails {
    private final ReplicaTableDetails tableDetails;
    private final String id;

    public ReplicaItemDetails(ReplicaTableDetails tableDetails, String id) {
        this.tableDetails = tableDetails;
        this.id = id;
    }

    public ReplicaTableDetails getTableDetails() {
        return tableDetails;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ReplicaItemDetails{" +
            "tableDetails=" + tableDetails +
            ", id='" + id + '\'' +
            '}';
    }
}
