/*
 * Stores one script row: its language, its text, its sort position, an executeBefore flag and the
 * id of the chain it belongs to. Scripts are inserted one at a time through a given
 * SQLiteDatabase, or in bulk inside a transaction. They are read back per chain, filtered to
 * active rows and ordered by sortOrder.
 */
package com.welvavex.unity.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.sqlite.database.sqlite.SQLiteDatabase;

import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Script extends AbstractModel implements IJsonObject {

    public Script() {

    }

    @Column(type = TEXT)
    private String language;
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    @Column(type = TEXT)
    private String content;
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

    @Column(type = INTEGER)
    private int sortOrder;
    public int getSortOrder() {
        return sortOrder;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Defaults to true, so a script built without calling the setter is stored with executeBefore
     * set.
     */
    @Column(type = INTEGER)
    private boolean executeBefore = true;
    public boolean isExecuteBefore() {
        return executeBefore;
    }
    public void setExecuteBefore(boolean executeBefore) {
        this.executeBefore = executeBefore;
    }

    @Column(type = INTEGER)
    private long scriptChain;
    public void setScriptChain(long scriptChain) {
        this.scriptChain = scriptChain;
    }
    public long getScriptChain() {
        return scriptChain;
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.SCRIPT;
    }

    @Override
    public void validate() throws DataValidationException {

    }

    /**
     * Writes through the given database handle rather than the table's own, which lets
     * ScriptChain.insert write a chain and its scripts on the same connection.
     */
    public void insert(SQLiteDatabase database) {
        DbUtils.insert(database, Script.TABLE, Script.TABLE.setItem(this));
    }

    public static List<Script> findByScriptChainId(long scriptChainId) {
        // Only rows with active = 1 are returned, ordered by the sortOrder column named in the
        // last argument.
        return Script.TABLE.query(new ArrayList<Script>(), false, "active = 1 AND scriptChain = ?", new String[]{String.valueOf(scriptChainId)}, "sortOrder");
    }

    /**
     * Each script gets scriptChainId before its insert, and its id is read right after, so the
     * returned list follows the input order. Any exception, a DataStoreException from inside
     * included, is rethrown wrapped in a new DataStoreException. The scriptChain values already
     * set on the passed objects are not reset.
     */
    public static List<Long> insertAll(final boolean tempDb, final List<Script> scripts, final long scriptChainId) throws DataStoreException {
        try {
            return TABLE.callInTransaction(tempDb, new Callable<List<Long>>() {
                        @Override
                        public List<Long> call() throws Exception {
                            List<Long> ids = new ArrayList<>();
                            for (Script script: scripts) {
                                script.setScriptChain(scriptChainId);
                                TABLE.insert(tempDb, script);
                                ids.add(script.getId());
                            }
                            return ids;
                        }
                    }
            );
        } catch (Exception ex) {
            throw new DataStoreException(ex);
        }
    }

    public static final GenericConfigTable<Script> TABLE =
            new GenericConfigTable<>(Script.class);

    private static final long serialVersionUID = -7095987506962463557L;

}
