package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.AttributeDefinition;

import java.io.Serializable;

/**
 * The base type model.
 *
 */
public class BaseTypeView<T extends BaseAbstractType> implements Serializable {
	private static final long serialVersionUID = -3512954184764153219L;

	/**
	 * The type that supplies conversion and display rules for this view.
	 */
	protected final T baseAbstractType;

	protected BaseTypeView(T type) {
		baseAbstractType = type;
	}

	public T getBaseAbstractType() {
		return baseAbstractType;
	}

	/**
	 * Is the state of the field configured as editable.
	 *
	 * @param create whether form is in create mode.
	 * @param readOnly whether form is readOnly as a result of workflow.
	 * @param attributeDefinition the field's attribute definition.
	 *
	 * @return whether the field is configured as editable.
	 */
	public static boolean isEditable(boolean create, boolean readOnly,
	        AttributeDefinition attributeDefinition) {
		// Workflow read-only overrides both flags. Otherwise create mode uses isEditable and edit
		// mode uses isEditableInEditMode.
		return !readOnly
		        && ((create && attributeDefinition.isEditable()) || (!create && attributeDefinition.isEditableInEditMode()));
	}
}
