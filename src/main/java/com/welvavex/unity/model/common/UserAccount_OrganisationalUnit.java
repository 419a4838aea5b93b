/*
 * Links a user account to an organisational unit through a two-column table whose columns are
 * named by the constants below. The composite primary key uses ON CONFLICT REPLACE, so inserting a
 * pair again replaces the existing row. The class also exposes the table name as a plain string
 * constant.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * A duplicate user and unit pair replaces the existing row instead of raising a conflict.
 */
@Table(key = "PRIMARY KEY (USERACCOUNT_ID, ORGANISATIONALUNIT_ID) ON CONFLICT REPLACE")
public class UserAccount_OrganisationalUnit {

    /**
     * Rows are read ordered by user account id.
     */
    public static final GenericConfigTable<UserAccount_OrganisationalUnit> TABLE =
            new GenericConfigTable<>(UserAccount_OrganisationalUnit.class,
                    "useraccount_id ASC");

    public static final String USERACCOUNT_ID = "useraccount_id";
    public static final String ORGANISATIONALUNIT_ID = "organisationalunit_id";
    /**
     * String form of the table name; the TABLE above is built from the class and sort order alone.
     */
    public static final String TABLE_NAME = "useraccount_organisationalunit";

    @Column(type = INTEGER, nullable = false, name = USERACCOUNT_ID)
    private long userAccount_id;

    @Column(type = INTEGER, nullable = false, name = ORGANISATIONALUNIT_ID)
    private long organisationalunit_id;

    public UserAccount_OrganisationalUnit() {

    }

    public UserAccount_OrganisationalUnit(long useraccount_id, long organisationalunit_id) {
        this.userAccount_id = useraccount_id;
        this.organisationalunit_id = organisationalunit_id;
    }

    public long getUserAccount_id() {
        return userAccount_id;
    }

    public void setUserAccount_id(long userAccount_id) {
        this.userAccount_id = userAccount_id;
    }

    public long getOrganisationalunit_id() {
        return organisationalunit_id;
    }

    public void setOrganisationalunit_id(long organisationalunit_id) {
        this.organisationalunit_id = organisationalunit_id;
    }


}
