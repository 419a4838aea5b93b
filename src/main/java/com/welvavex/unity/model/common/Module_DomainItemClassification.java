/*
 * Link rows between a module (application_id) and a domain item classification, with a sort order.
 * The composite primary key uses ON CONFLICT REPLACE, so inserting the same pair again replaces
 * the existing row instead of failing. This is why validate can insert the module link to
 * classification -1 each time it runs.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * A repeated pair replaces the earlier row, and its sortOrder with it.
 */
@Table(key = "PRIMARY KEY (APPLICATION_ID, DOMAINITEMCLASSIFICATION_ID) ON CONFLICT REPLACE")
public class Module_DomainItemClassification {

    /**
     * Rows are read in ascending sortOrder by default.
     */
    public static final GenericConfigTable<Module_DomainItemClassification> TABLE =
            new GenericConfigTable<>(Module_DomainItemClassification.class,
                    "sortOrder ASC");

    public static final String APPLICATION_ID = "application_id";
    public static final String DOMAINITEMCLASSIFICATION_ID = "domainitemclassification_id";

    @Column(type = INTEGER, nullable = false, name = APPLICATION_ID)
    private long applicationId;

    @Column(type = INTEGER, nullable = false, name = DOMAINITEMCLASSIFICATION_ID)
    private long domainItemClassificationId;

    @Column(type = INTEGER, nullable = false)
    private long sortOrder;

    public Module_DomainItemClassification() {
    }

    /**
     * sortOrder is taken as an int and widened to the long field.
     */
    public Module_DomainItemClassification(long applicationId,
            long domainItemClassificationId, int sortOrder) {

        this.applicationId = applicationId;
        this.domainItemClassificationId = domainItemClassificationId;
        this.sortOrder = sortOrder;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public long getDomainItemClassificationId() {
        return domainItemClassificationId;
    }

    public void setDomainItemClassificationId(long domainItemClassificationId) {
        this.domainItemClassificationId = domainItemClassificationId;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    /**
     * Returns this so calls can be chained.
     */
    public Module_DomainItemClassification setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }
}
