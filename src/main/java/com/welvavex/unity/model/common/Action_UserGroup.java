/*
 * Links an action to a user group as a row of a config table whose primary key is the action id
 * and group id pair, so saving the same pair again replaces the earlier row.
 */
package com.welvavex.unity.model.common;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.GenericConfigTable;

/**
 * SQLite matches column names without regard to case, so these upper-case names refer to the
 * action_id and usergroup_id columns declared below.
 */
@Table(key = "PRIMARY KEY (ACTION_ID, USERGROUP_ID) ON CONFLICT REPLACE")
public class Action_UserGroup {
	public static final GenericConfigTable<Action_UserGroup> TABLE = new GenericConfigTable<>(Action_UserGroup.class, "action_id ASC");
	public static final String ACTION_ID = "action_id";
	public static final String USERGROUP_ID = "usergroup_id";

	@Column(name = ACTION_ID, type = SqliteType.INTEGER, nullable = false)
	private long actionId;
	@Column(name = USERGROUP_ID, type = SqliteType.INTEGER, nullable = false)
	private long userGroupId;
	
	public Action_UserGroup() {
	}
	
	public Action_UserGroup(long actionId, long userGroupId) {
		this.actionId = actionId;
		this.userGroupId = userGroupId;
	}

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(long userGroupId) {
		this.userGroupId = userGroupId;
	}
	
}
