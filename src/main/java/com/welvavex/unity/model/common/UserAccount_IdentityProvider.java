/*
 * Links a user account to an identity provider through a two-column table whose columns are named
 * by the constants below. The composite primary key uses ON CONFLICT REPLACE, so inserting a pair
 * that already exists replaces the row instead of adding a duplicate.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * A duplicate user and provider pair replaces the existing row instead of raising a conflict.
 */
@Table(key = "PRIMARY KEY (USERACCOUNT_ID, IDENTITYPROVIDER_ID) ON CONFLICT REPLACE")
public class UserAccount_IdentityProvider {

    /**
     * Rows are read ordered by user account id.
     */
    public static final GenericConfigTable<UserAccount_IdentityProvider> TABLE =
            new GenericConfigTable<>(UserAccount_IdentityProvider.class,
                    "useraccount_id ASC");

    public static final String USERACCOUNT_ID = "useraccount_id";
    public static final String IDENTITYPROVIDER_ID = "identityprovider_id";

    @Column(type = INTEGER, nullable = false, name = USERACCOUNT_ID)
    private long userAccount_id;

    @Column(type = INTEGER, nullable = false, name = IDENTITYPROVIDER_ID)
    private long identityProvider_id;

    public UserAccount_IdentityProvider() {

    }

    public UserAccount_IdentityProvider(long useraccount_id, long identityprovider_id) {
        this.userAccount_id = useraccount_id;
        this.identityProvider_id = identityprovider_id;
    }

    public long getUserAccount_id() {
        return userAccount_id;
    }

    public void setUserAccount_id(long userAccount_id) {
        this.userAccount_id = userAccount_id;
    }

    public long getIdentityProvider_id() {
        return identityProvider_id;
    }

    public void setIdentityProvider_id(long identityProvider_id) {
        this.identityProvider_id = identityProvider_id;
    }
}
