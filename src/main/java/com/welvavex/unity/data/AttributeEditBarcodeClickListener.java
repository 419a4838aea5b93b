/*
 * Callback letting a form field request a barcode scan for its attribute definition.
 */
package com.welvavex.unity.data;

import com.welvavex.unity.model.forms.AttributeDefinition;

public interface AttributeEditBarcodeClickListener {
    public void scanBarcode(AttributeDefinition attributeDefinition);
}
