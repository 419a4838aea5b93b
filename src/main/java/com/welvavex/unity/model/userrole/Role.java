/*
 * Role is a JSON-mapped role record with an internal name, null until set, and a visibility flag.
 * It reports JsonDataType.UNKNOWN rather than a role-specific type, and its toString prints both
 * fields.
 */
package com.welvavex.unity.model.userrole;

import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.SimpleJsonObject;

public class Role extends SimpleJsonObject {
    private static final long serialVersionUID = -1L;

    private String internalName = null;
    private boolean visible;    //true if the user can view in the role modules UI

    @Override
    public JsonDataType getJsonDataType() {
        return JsonDataType.UNKNOWN;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Role{" +
                "internalName='" + internalName + '\'' +
                "visible='" + visible + '\'' +
                '}';
    }
}
