/*
 * Maps an action to a role as a row of the action_role config table, keyed by the action id and
 * role internal name pair, so saving the same pair again replaces the earlier row. A null role
 * internal name is filled in from the role id through the shared role map.
 */
package com.welvavex.unity.model.common;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.util.RoleMap;

@Table(key = "PRIMARY KEY (action_id, role_internal_name) ON CONFLICT REPLACE")
public class ActionRole {

	public static final GenericConfigTable<ActionRole> TABLE = new GenericConfigTable<>(ActionRole.class, "action_id ASC", "action_role");
	@Column(name = ACTION_ID, type = SqliteType.INTEGER, nullable = false)
	private long actionId;
	@Column(name = ROLE_INTERNAL_NAME, type = SqliteType.TEXT)
	private String roleInternalName;
	@Column(name = ROLE_ID, type = SqliteType.INTEGER)
	private Long roleId;
	public static final String ACTION_ID = "action_id";
	public static final String ROLE_INTERNAL_NAME = "role_internal_name";
	public static final String TABLE_NAME = "action_role";
	public static final String ROLE_ID = "role_id";

	public ActionRole() {
		// do nothing
	}

	/**
	 * The role id is assigned before the name setter runs because a null name is resolved from
	 * this.roleId; in the other order the lookup would always use a null id.
	 */
	public ActionRole(long actionId, String roleInternalName, Long roleId) {
		this.actionId = actionId;
		this.roleId = roleId;
		setRoleInternalName(roleInternalName);
	}

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public String getRoleInternalName() {
		return roleInternalName;
	}

	public void setRoleInternalName(String roleInternalName) {
		if (roleInternalName != null) {
			this.roleInternalName = roleInternalName;
		} else {
			// The lookup happens only at this point, so a later setRoleId call leaves a name
			// derived here unchanged.
			this.roleInternalName = RoleMap.INSTANCE.getRoleMap().get(this.roleId);
		}
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}
}
