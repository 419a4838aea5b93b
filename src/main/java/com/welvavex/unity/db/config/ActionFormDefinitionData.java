/*
 * Records one link between an action id and a form definition id as an immutable serializable
 * pair. Equality and hashing use both ids, so each distinct pair is a distinct key in sets and
 * maps.
 */
package com.welvavex.unity.db.config;

import java.io.Serializable;

/**
 * Off-line unchanging data relating an Action to a FormDefinition.
 *
 * Immutable.
 */
public class ActionFormDefinitionData implements Serializable {
    private static final long serialVersionUID = (long) -1;

    private final long actionId;
    private final long formDefinitionId;

    public ActionFormDefinitionData(long actionId, long formDefinitionId) {
        this.actionId = actionId;
        this.formDefinitionId = formDefinitionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ActionFormDefinitionData that = (ActionFormDefinitionData) o;

        if (this.actionId != that.actionId) {
            return false;
        }
        if (this.formDefinitionId != that.formDefinitionId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (this.actionId ^ (this.actionId >>> 32));
        // Mixes the two folded ids with a multiplier of 31, so order matters: actionId 1 with
        // formDefinitionId 2 hashes to 31 * 1 + 2 = 33, while the swapped pair gives 31 * 2 + 1 =
        // 63.
        result = 31 * result + (int) (this.formDefinitionId ^ (this.formDefinitionId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "ActionFormDefinitionData{" +
                "actionId=" + this.actionId +
                ", formDefinitionId=" + this.formDefinitionId +
                '}';
    }

    public long getActionId() {
        return actionId;
    }

    public long getFormDefinitionId() {
        return formDefinitionId;
    }
}
