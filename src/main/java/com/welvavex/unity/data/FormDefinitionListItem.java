/*
 * Sortable, serializable list row wrapping a form definition and a single-form-only flag; it sorts
 * and displays by the definition's name or description.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.db.config.FormDefinitionData;

import java.io.Serializable;

public class FormDefinitionListItem implements Serializable, Comparable<FormDefinitionListItem>
{
    private static final long serialVersionUID = -1L;
    private final FormDefinitionData formDefinition;
    private final boolean singleFormOnly;

    public FormDefinitionListItem(FormDefinitionData formDefinition, boolean singleFormOnly)
    {
        this.formDefinition = formDefinition;
        this.singleFormOnly = singleFormOnly;
    }

    @Override
    public int compareTo(FormDefinitionListItem other)
    {
        // Plain String ordering, so it is case-sensitive and uppercase sorts before lowercase;
        // both names must be non-null.
        return this.formDefinition.getNameOrDescription().compareTo(other.formDefinition.getNameOrDescription());
    }

    @Override
    public String toString()
    {
        return formDefinition.getNameOrDescription();
    }

    public FormDefinitionData getFormDefinition()
    {
        return formDefinition;
    }

    public boolean isSingleFormOnly()
    {
        return singleFormOnly;
    }
}
