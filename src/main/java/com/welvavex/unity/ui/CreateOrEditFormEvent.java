/*
 * Immutable event pairing a form definition list item with a target id, both fixed at construction
 * and only read back.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.data.FormDefinitionListItem;

public class CreateOrEditFormEvent {

    private final FormDefinitionListItem formDefinitionListItem;
    private final long targetId;

    public CreateOrEditFormEvent(final FormDefinitionListItem formDefinitionListItem, final long targetId) {
        this.formDefinitionListItem = formDefinitionListItem;
        this.targetId = targetId;
    }

    public FormDefinitionListItem getFormDefinitionListItem() {
        return formDefinitionListItem;
    }

    public long getTargetId() {
        return targetId;
    }
}
