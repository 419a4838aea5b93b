/*
 * Links a user account to a licensed feature through a two-column table whose columns are named by
 * the constants below. The composite primary key uses ON CONFLICT REPLACE, so inserting the same
 * pair twice leaves a single row.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * A duplicate user and feature pair replaces the existing row instead of raising a conflict.
 */
@Table(key = "PRIMARY KEY (USERACCOUNT_ID, LICENSEDFEATURE_ID) ON CONFLICT REPLACE")
public class UserAccount_LicensedFeature {

    /**
     * Rows are read ordered by user account id.
     */
    public static final GenericConfigTable<UserAccount_LicensedFeature> TABLE =
            new GenericConfigTable<>(UserAccount_LicensedFeature.class,
                    "useraccount_id ASC");

    public static final String USERACCOUNT_ID = "useraccount_id";
    public static final String LICENSEDFEATURE_ID = "licensedfeature_id";

    @Column(type = INTEGER, nullable = false, name = USERACCOUNT_ID)
    private long userAccount_id;

    @Column(type = INTEGER, nullable = false, name = LICENSEDFEATURE_ID)
    private long licensedfeature_id;

    public UserAccount_LicensedFeature() {

    }

    public UserAccount_LicensedFeature(long useraccount_id, long licensedfeature_id) {
        this.userAccount_id = useraccount_id;
        this.licensedfeature_id = licensedfeature_id;
    }

    public long getUserAccount_id() {
        return userAccount_id;
    }

    public void setUserAccount_id(long userAccount_id) {
        this.userAccount_id = userAccount_id;
    }

    public long getLicensedfeature_id() {
        return licensedfeature_id;
    }

    public void setLicensedfeature_id(long licensedfeature_id) {
        this.licensedfeature_id = licensedfeature_id;
    }

}
