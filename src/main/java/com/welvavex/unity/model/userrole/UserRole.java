/*
 * UserRole is one row of the user_role table, linking a user name to a role internal name and an
 * optional role id. TABLE maps the class to that table, ordered by user_name. The static finders
 * query it by user name, in either the main database or a temporary one. getActualRoleFromRoleText
 * works on comma-separated role text rather than on the table, and picks a role other than
 * ROLE_USER.
 */
package com.welvavex.unity.model.userrole;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Under SQLite's ON CONFLICT REPLACE, storing a second row for the same user and role internal
 * name replaces the first instead of failing, so role_id is not part of the key.
 */
@Table(key = "PRIMARY KEY (user_name, role_internal_name) ON CONFLICT REPLACE")
public class UserRole implements Serializable {
    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_SUPERVISOR = "ROLE_SUPERVISOR";
    public static final String ROLE_RM_MANAGE_RTU = "ROLE_RM_MANAGE_RTU";

    public static final String ROLE_CITYWORKS_CONNECTOR = "ROLE_CW_CONNECTOR";
    public static final String ROLE_CITYWORKS_MOBILE_CONNECTOR = "ROLE_CWM_CONNECTOR";

    public static final String ROLE_RM_VIEW_ONLY = "ROLE_RM_VIEW_ONLY";
    public static final String ROLE_RM_ADMIN = "ROLE_RM_ADMIN";
    public static final String RM_ROLES_PREFIX = "ROLE_RM";
    /**
     * A mutable list of five role names that share RM_ROLES_PREFIX; ROLE_RM_ADMIN is not in it.
     */
    public static List<String> RM_ROLES = new ArrayList<>(Arrays.asList("ROLE_RM_VIEW_ONLY",
            "ROLE_RM_MANAGE_RTU", "ROLE_RM_MANAGE_REPORT", "ROLE_RM_ANNOTATE", "ROLE_RM_DATA_EDIT"));

    public static final String USER_NAME = "user_name";
    public static final String ROLE_INTERNAL_NAME = "role_internal_name";
    public static final String ROLE_ID = "role_id";
    public static final String TABLE_NAME = "user_role";


    public static final GenericConfigTable<UserRole> TABLE = new GenericConfigTable<>(UserRole.class, "user_name ASC", TABLE_NAME);

    private static final long serialVersionUID = -880516014135191618L;

    @Column(type = SqliteType.TEXT, nullable = false, name = USER_NAME)   //The user for whom this role is listed
    private String userName;
    @Column(type = SqliteType.TEXT, nullable = false, name = ROLE_INTERNAL_NAME)   //The role's internal name
    private String roleInternalName;
    @Column(type = SqliteType.INTEGER, name = ROLE_ID)  //The role's id
    private Long roleId;

    public UserRole() {
    }

    public UserRole(String userName, String roleInternalName, Long roleId) {
        this.userName = userName;
        this.roleInternalName = roleInternalName;
        this.roleId = roleId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRoleInternalName() {
        return roleInternalName;
    }

    public void setRoleInternalName(String roleInternalName) {
        this.roleInternalName = roleInternalName;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public static List<UserRole> findUserRole(final String userName) {
        return findUserRole(false, userName);
    }

    public static List<UserRole> findUserRole(final boolean tempDb, final String userName) {
        final ArrayList<UserRole> userRoles = new ArrayList<>();
        // The user name is bound as the parameter for the single placeholder. The result list
        // starts empty and holds only what the query adds.
        TABLE.query(userRoles, tempDb, USER_NAME + " = ?", new String[]{userName});
        return userRoles;
    }

    public static List<String> getUserRoleInternalNames(final String userName) {
        final List<String> userRoleInternalNames = new ArrayList<>();
        final List<UserRole> userRoles = UserRole.findUserRole(false, userName);
        for (UserRole userRole : userRoles) {
            userRoleInternalNames.add(userRole.getRoleInternalName());
        }
        return userRoleInternalNames;
    }

    //This function returns an actual role name found in user_role table.
    public static String getActualRoleFromRoleText(final String roleName) {
        // Input without a comma, including a single role name, is returned untouched and
        // untrimmed.
        String actualRoleName = roleName;

        if (!TextUtils.isEmpty(roleName) && roleName.contains(",")) {
            String roleNames[] = roleName.split(",");

            //Need to find actual role from the role_text which has format: ROLE_RM_ANNOTATE, ROLE_FIELD_CREWS, ROLE_USER
            for (String role : roleNames) {
                String trimmedRole = role.trim();
                // The last entry that is not ROLE_USER wins: for "ROLE_RM_ANNOTATE,
                // ROLE_FIELD_CREWS, ROLE_USER" the loop returns "ROLE_FIELD_CREWS". If every entry
                // is ROLE_USER, the original text comes back unchanged.
                if (!trimmedRole.equalsIgnoreCase(ROLE_USER)) {
                    actualRoleName = trimmedRole;
                }
            }
        }
        return actualRoleName;
    }
}
