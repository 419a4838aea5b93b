package com.welvavex.unity.json.config;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows with an existing id replace the old row, because the key is declared ON CONFLICT REPLACE.
 */
@Table(key = "PRIMARY KEY (id) ON CONFLICT REPLACE")
public class UserGroup extends AbstractModel implements Serializable, IJsonObject {

	public static final GenericConfigTable<UserGroup> TABLE = new GenericConfigTable<>(UserGroup.class,
			"id ASC");

	private static final long serialVersionUID = -1L;

	/**
	 * Unique ID of the parent user group, or -1 if none.
	 */
	@Column(type = SqliteType.INTEGER, name = "parent_usergroup_id")
	private long parentUserGroupId = -1;

	/**
	 * User Accounts.
	 */
	private Set<Long> members;

	/**
	 * Child User Groups.
	 */
	private Set<UserGroup> groups;

	public static final String TABLE_NAME = "usergroup";

	/** Default constructor. */
	public UserGroup() {
	}

	public UserGroup(final long id, final String description, final long parentUserGroupId) {
		// id and description are inherited fields, set directly here.
		this.id = id;
		this.description = description;
		this.parentUserGroupId = parentUserGroupId;
	}

	/**
	 * Unique ID of the parent user group, or -1 if none.
	 */
	public long getParentUserGroupId() {
		return parentUserGroupId;
	}

	/**
	 * Unique ID of the parent user group, or -1 if none.
	 *
	 * @param parentUserGroupId parent user group ID
	 */
	public void setParentUserGroupId(final long parentUserGroupId) {
		this.parentUserGroupId = parentUserGroupId;
	}

	/**
	 * User Accounts.
	 */
	public Set<Long> getMembers() {
		return members;
	}

	public void setMembers(Set<Long> members) {
		this.members = members;
	}

	/**
	 * Child User Groups.
	 */
	public Set<UserGroup> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroup> groups) {
		this.groups = groups;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		final UserGroup that = (UserGroup) o;

		// Compares the parent id beyond super.equals. members and groups are not compared.
		return getParentUserGroupId() == that.getParentUserGroupId();

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Uses the same parent id as equals so that equal groups hash alike.
		result = 31 * result + (int) (getParentUserGroupId() ^ (getParentUserGroupId() >>> 32));
		return result;
	}

	public static UserGroup findById(final boolean tempDb, final long id) {
		final String where = "id = ?";
		final String[] selectionArgs = { String.valueOf(id) };
		return TABLE.querySingleItem(tempDb, where, selectionArgs);
	}

	/**
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		// No mandatory fields are checked here, so this never throws.
		final List<String> missingFields = new ArrayList<String>();

		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.USER_GROUP;
	}

	public static class UserGroupList extends ArrayList<UserGroup> {}

	/**
	 * Find Child UserGroups, if they exist otherwise an empty set
	 * @param parentUserGroupId
	 * @return set of child UserGroups
	 */
	public static Set<UserGroup> findChildUserGroups(final long parentUserGroupId) {
		// The inner join returns only children whose parent row exists. Always queries the main
		// database, and an empty set means no children.
		final String query = "select ug1.*" +
				"from usergroup ug1\n" +
				"inner join usergroup ug2\n" +
				"on ug1.parent_usergroup_id = ug2.id\n" +
				"where ug1.parent_usergroup_id = ?";
		final String[] selectionArgs = { String.valueOf(parentUserGroupId) };
		// LinkedHashSet keeps query order and drops rows that are equal by equals.
		return TABLE.rawQuery(new LinkedHashSet<>(), false, query, selectionArgs);
	}

	/**
	 * Find user groups config table for specific action
	 * @param actionId
	 * @return set of usergroups
	 */
	public static Set<UserGroup> findUserGroupsForAction(final long actionId) {
		// The action is matched on its _id column, while user groups are matched on id. Always
		// queries the main database.
		final String query =
				  "select usergroup.*\n"
				+ "from action_usergroup as j\n"
				+ "inner join action on j.action_id=action._id\n"
				+ "inner join usergroup on j.usergroup_id=usergroup.id\n"
				+ "where action._id = ?";
		final String[] selectionArgs = { String.valueOf(actionId) };
		return TABLE.rawQuery(new LinkedHashSet<>(), false, query, selectionArgs);
	}
}
