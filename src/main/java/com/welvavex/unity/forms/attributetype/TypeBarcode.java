/*
 * Treats barcode fields as string fields that always render on a single line.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.AttributeDefinition;

/**
 * Our barcode type.
 *
 */
public class TypeBarcode extends TypeString {

    @Override
    protected boolean isSingleLine(AttributeDefinition attributeDefinition) {
        return true;
    }
}
