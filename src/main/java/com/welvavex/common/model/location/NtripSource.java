/*
 * Persisted source name that belongs to an NtripServer through the INTEGER ntripServer column,
 * which is left out of JSON so serialising a server does not recurse back into it.
 * NtripServer.findById loads these through findByNtripServerId, and NtripServer.insert saves them
 * with the two-argument insert.
 */
package com.welvavex.common.model.location;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.db.TPSDKTable;
import com.welvavex.common.model.common.AbstractModel;

import java.util.List;

public class NtripSource extends AbstractModel {

    private static final long serialVersionUID = 8058220204351290855L;
    public static CommonGenericConfigTable<NtripSource> TABLE = new TPSDKTable<NtripSource>(NtripSource.class);

    @Column
    private String source;

    @Column(type = SqliteType.INTEGER)
    @JsonIgnore
    private NtripServer ntripServer;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public NtripServer getNtripServer() {
        return ntripServer;
    }

    public void setNtripServer(NtripServer ntripServer) {
        this.ntripServer = ntripServer;
    }

    public static NtripSource findById(Long id) {
        String where = "active = ? AND id = ?";
        String[] selectionArgs = {"1", String.valueOf(id)};
        return TABLE.querySingleItem(false, where, selectionArgs);
    }

    public void insert(boolean tempDb) {
        TABLE.insert(tempDb, this);
    }

    /**
     * Sets the parent before the insert so the row is stored with its server reference.
     */
    public void insert(boolean tempDb, NtripServer ntripServer) {
        this.setNtripServer(ntripServer);
        TABLE.insert(tempDb, this);

    }

    public static List<NtripSource> findByNtripServerId(Long id) {
        // Matches only on the server column, with no active condition, unlike findById.
        return TABLE.query(false, "ntripServer = ?", new String[]{String.valueOf(id)});
    }

}
