/*
 * Describes one replica by its base URL, its name and the file name of its local SQLite database.
 * getUrl joins the base URL and the name into the replica's address, and ReplicaTableDetails
 * extends that address per table. getTables opens the database named by fileName and wraps each
 * user table in a ReplicaTableDetails that points back to this object. Equality and hashing cover
 * all three fields, so table details compare equal only when their replicas do. The chaining
 * setters change those same fields, so an instance should not be mutated while it serves as a hash
 * key.
 */
package com.welvavex.unity.util;

import android.database.Cursor;

import com.welvavex.common.db.NamedDatabaseHelper;
import com.welvavex.common.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Replication details containing reference to the replica database file.
 */
public class ReplicaDetails implements Serializable {
    /**
     * Name passed to NamedDatabaseHelper.getHelper when getTables opens the replica's database.
     */
    private String fileName;
    /* base url of the replica */
    private String baseUrl;
    /* name of replica */
    private String replicaName;

    public ReplicaDetails(String baseUrl, String replicaName, String fileName) {
        this.baseUrl = baseUrl;
        this.replicaName = replicaName;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public ReplicaDetails setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public ReplicaDetails setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getReplicaName() {
        return replicaName;
    }

    public ReplicaDetails setReplicaName(String replicaName) {
        this.replicaName = replicaName;
        return this;
    }

    /**
     * No separator is added between the parts, so baseUrl must already end with one: "base/" and
     * "r1" give "base/r1/".
     */
    public String getUrl() {
        return baseUrl + replicaName + "/";
    }

    /**
     * Lists the replica's own tables from sqlite_master, leaving out the metadata tables
     * table_meta_data and android_metadata; an empty database yields an empty list.
     */
    public List<ReplicaTableDetails> getTables() {
        SQLiteDatabase database = NamedDatabaseHelper.getHelper(getFileName()).getReadableDatabase();
        List<ReplicaTableDetails> result = new ArrayList<ReplicaTableDetails>();
        try {
            final Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master" +
                                                            " WHERE type = 'table'" +
                                                            " AND name <> 'table_meta_data'" +
                                                            " AND name <> 'android_metadata'", null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        result.add(new ReplicaTableDetails(this, cursor.getString(0)));
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            // The exception is only logged and then rethrown, so callers still see the failure.
            LogUtils.e("Unexpected " + e.getClass().getName(), e);
            throw e;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicaDetails that = (ReplicaDetails) o;

        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) {
            return false;
        }
        if (baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null) {
            return false;
        }
        return replicaName != null ? replicaName.equals(that.replicaName) : that.replicaName == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, with each null counting as 0, so equal objects
        // hash alike.
        int result = fileName != null ? fileName.hashCode() : 0;
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (replicaName != null ? replicaName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ReplicaDetails{" +
            "fileName='" + fileName + '\'' +
            ", baseUrl='" + baseUrl + '\'' +
            ", replicaName='" + replicaName + '\'' +
            '}';
    }
}
