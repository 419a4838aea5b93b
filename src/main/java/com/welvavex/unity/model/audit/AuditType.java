/*
 * Maps each known audit kind, through the Name enum, to a display name and numeric id, and builds
 * reference models from it; the second constructor copies both values into the inherited id and
 * description fields.
 */
package com.welvavex.unity.model.audit;

import com.welvavex.unity.model.common.AbstractReferenceModel;

public class AuditType extends AbstractReferenceModel {

    private static final long serialVersionUID = 5944430208781816375L;

    /**
     * The known audit types with their names and ids
     */
    public enum Name {
        /**
         * These ids are what audit queries compare against when excluding audit types.
         */
        CREATE("Create", 1),
        UPDATE("Update", 2),
        CREATE_FORM("Create Form", 3),
        DELETE_FORM("Delete Form", 4);

        private final String name;
        private final long id;

        private Name(String name, long id) {
            this.name = name;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public AuditType() {
        // construct the super
        super();
    }

    /**
     * For example, CREATE_FORM gives id 3 and description "Create Form".
     */
    public AuditType(Name auditType) {
        id = auditType.getId();
        description = auditType.getName();
    }

}
