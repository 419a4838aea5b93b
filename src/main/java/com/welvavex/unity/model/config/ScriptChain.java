/*
 * Groups an ordered list of scripts under one identity row. insert writes the chain and then each
 * script, stamped with the chain id, on the same database handle. deepLoad reads a chain and
 * attaches its active scripts sorted by sortOrder.
 */
package com.welvavex.unity.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractIdentityModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;

import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptChain extends AbstractIdentityModel implements IJsonObject {

    private List<Script> scripts;
    public List<Script> getScripts() {
        return scripts;
    }
    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.SCRIPT_CHAIN;
    }

    @Override
    public void validate() throws DataValidationException {

    }

    /**
     * The chain row is written before the scripts, and each script takes this chain's getId() as
     * its scriptChain. A null or empty list writes only the chain.
     */
    public void insert(SQLiteDatabase database) {
        DbUtils.insert(database, TABLE, TABLE.setItem(this));
        if (scripts != null && !scripts.isEmpty()) {
            for (Script script : scripts) {
                script.setScriptChain(getId());
                script.insert(database);
            }
        }
    }

    /**
     * Returns null when no chain has this id.
     */
    public static ScriptChain deepLoad(long id) {
        ScriptChain scriptChain = TABLE.querySingleItem(false, "id = ?", new String[]{String.valueOf(id)});
        if (scriptChain != null) {
            scriptChain.setScripts(Script.findByScriptChainId(id));
        }
        return scriptChain;
    }

    /**
     * A null where clause returns every row; scripts are not attached, so use deepLoad when they
     * are needed.
     */
    public static List<ScriptChain> findAll(boolean tempDb) {
        return TABLE.query(tempDb, (String) null, null);
    }

    public static final GenericConfigTable<ScriptChain> TABLE =
            new GenericConfigTable<>(ScriptChain.class);

    private static final long serialVersionUID = 6463381892239826741L;

}
