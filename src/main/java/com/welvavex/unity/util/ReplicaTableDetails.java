/*
 * Names one table within a replica and derives its URL by appending the table name to the
 * replica's URL. Equality and hashing combine the replica's equality with the table name, so the
 * same table of equal replicas compares equal.
 */
package com.welvavex.unity.util;

import java.io.Serializable;

public class ReplicaTableDetails implements Serializable {
    private final ReplicaDetails replicaDetails;
    private final String tableName;

    public ReplicaTableDetails(ReplicaDetails replicaDetails, String tableName) {
        this.replicaDetails = replicaDetails;
        this.tableName = tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicaTableDetails that = (ReplicaTableDetails) o;

        // Both fields are dereferenced without null checks, so replicaDetails and tableName must
        // be non-null for equals and hashCode.
        return replicaDetails.equals(that.replicaDetails) && tableName.equals(that.tableName);
    }

    @Override
    public int hashCode() {
        int result = replicaDetails.hashCode();
        result = 31 * result + tableName.hashCode();
        return result;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUrl() {
        // The replica URL "base/r1/" plus table "t" gives "base/r1/t/".
        return replicaDetails.getUrl() + tableName + "/";
    }

    public ReplicaDetails getReplicaDetails() {
        return replicaDetails;
    }

    @Override
    public String toString() {
        return "ReplicaTableDetails{" +
            "replicaDetails=" + replicaDetails +
            ", tableName='" + tableName + '\'' +
            '}';
    }
}
