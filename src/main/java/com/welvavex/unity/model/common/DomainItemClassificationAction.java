/*
 * Links a domain item classification to an action as a row of the domainitemclassification_action
 * table. The primary key is the classification id and action id pair, so a repeated pair replaces
 * the earlier row. The table orders rows by classification id.
 */
package com.welvavex.unity.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.Serializable;

@Table(key = "PRIMARY KEY (classification_id, action_id) ON CONFLICT REPLACE")
public class DomainItemClassificationAction implements Serializable {

	private static final long serialVersionUID = -4742782837252348017L;
	/**
	 * The classification id is still a stored, non-null column but is left out of JSON.
	 */
	@JsonIgnore
	@Column(name = CLASSIFICATION_ID, type = SqliteType.INTEGER, nullable = false)
	private long classificationId;
	@Column(name = ACTION_ID, type = SqliteType.INTEGER, nullable = false)
	private long actionId;
	public static final String CLASSIFICATION_ID = "classification_id";
	public static final String ACTION_ID = "action_id";
	public static final String TABLE_NAME = "domainitemclassification_action";
	public static final GenericConfigTable<DomainItemClassificationAction> TABLE = new GenericConfigTable<>(DomainItemClassificationAction.class, "classification_id ASC", TABLE_NAME);
	/**
	 * Unlike the two ids, this field carries no Column annotation.
	 */
	private String actionType;
	
	public DomainItemClassificationAction() {
		// do nothing
	}
	
	public DomainItemClassificationAction(long classificationId, long actionId) {
		this.classificationId = classificationId;
		this.actionId = actionId;
	}

	public long getClassificationId() {
		return classificationId;
	}

	public void setClassificationId(long classificationId) {
		this.classificationId = classificationId;
	}

	public long getActionId() {
		return actionId;
	}

	public void setActionId(long actionId) {
		this.actionId = actionId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
}
