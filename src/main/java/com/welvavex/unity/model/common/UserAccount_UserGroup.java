/*
 * Each row holds a user account id and a user group id, in columns named by the constants below.
 * The composite primary key uses ON CONFLICT REPLACE, so inserting the same pair again replaces
 * the row and never duplicates it.
 */
package com.welvavex.unity.model.common;

import static com.welvavex.common.db.SqliteType.INTEGER;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * 
 * Intersection table to link {@link UserAccount}'s with {@link UserGroup}'s
 */
@Table(key = "PRIMARY KEY (USERACCOUNT_ID, USERGROUP_ID) ON CONFLICT REPLACE")
public class UserAccount_UserGroup {

    /**
     * Rows are read ordered by user account id.
     */
    public static final GenericConfigTable<UserAccount_UserGroup> TABLE =
            new GenericConfigTable<>(UserAccount_UserGroup.class,
            "useraccount_id ASC");

    public static final String USERACCOUNT_ID = "useraccount_id";
    public static final String USERGROUP_ID = "usergroup_id";

    @Column(type = INTEGER, nullable = false, name = USERACCOUNT_ID)
    private long userAccountId;

    @Column(type = INTEGER, nullable = false, name = USERGROUP_ID)
    private long userGroupId;

    public UserAccount_UserGroup() {

    }

    public UserAccount_UserGroup(long userAccountId, long userGroupId) {
        this.userAccountId = userAccountId;
        this.userGroupId = userGroupId;
    }

    public long getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(long useraccount_id) {
        this.userAccountId = useraccount_id;
    }

    public long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(long usergroup_id) {
        this.userGroupId = usergroup_id;
    }

}
