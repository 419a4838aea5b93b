/*
 * Treats user fields as integers, except that the unescaped value is the stored value returned as
 * is.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.forms.CustomFieldData;

public class TypeUser extends TypeInteger {

    private static final long serialVersionUID = 5988800581813097970L;

    @Override
    public Object _toUnescapedValue(CustomFieldData customFieldData) {
        return customFieldData.getValue();
    }

}
