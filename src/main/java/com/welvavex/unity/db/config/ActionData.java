/*
 * Holds one action's fixed configuration (description, target status id, single-form flag, script
 * chain, type string and sort order) as a serializable value that is set once in the constructor
 * and read through getters. Two instances are equal whenever their ids match, whatever their other
 * fields hold, so an id is expected to pick out a single action.
 */
package com.welvavex.unity.db.config;

import com.welvavex.unity.model.config.ScriptChain;

import java.io.Serializable;

/**
 * Off-line unchanging data about an Action.
 *
 * Immutable.
 */
public class ActionData implements Serializable {
    /**
     * A fixed serial version stops the runtime from deriving one from the class shape, so stored
     * instances still read back after compatible edits.
     */
    private static final long serialVersionUID = (long) -1;

    private final long id;
    private final String description;
    private final long toStatusId;
    private final boolean singleFormOnly;
    private final ScriptChain scriptChain;
    private final String actionType;
    private final int sortOrder;

    public ActionData(long id, String description, long toStatusId, boolean singleFormOnly, ScriptChain scriptChain, String actionType, int sortOrder) {
        this.id = id;
        this.description = description;
        this.toStatusId = toStatusId;
        this.singleFormOnly = singleFormOnly;
        this.scriptChain = scriptChain;
        this.actionType = actionType;
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        ActionData that = (ActionData) o;

        if (this.id != that.id) {
            return false;
        }
        
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32 so both halves count: id 5 gives 5, and
        // id 4294967296 (2^32) gives 1. Like equals, it looks only at the id.
        return (int) (this.id ^ (this.id >>> 32));
    }
    
    @Override
    public String toString() {
        // Leaves out the script chain and sort order, so two logged actions can print alike yet
        // differ in those fields.
        return "ActionData{" + 
                  "id=" + this.id + 
                ", description='" + this.description + '\'' + 
                ", toStatusId=" + this.toStatusId + 
                ", singleFormOnly=" + this.singleFormOnly + 
                ", actionType=" + this.actionType + 
                '}';
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public long getToStatusId() {
        return toStatusId;
    }

    public boolean isSingleFormOnly() {
        return singleFormOnly;
    }

    public ScriptChain getScriptChain() {
        return scriptChain;
    }

    public String getActionType() {
        return actionType;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
