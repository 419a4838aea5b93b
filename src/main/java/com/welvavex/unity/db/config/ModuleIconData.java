/*
 * Holds a module's two icon images as byte arrays, normal and selected, under its module id.
 * Instances are built through a static factory, which must be installed with setFactory before
 * create is called. Equality and hashing use the module id alone.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.util.LogUtils;

import java.io.Serializable;

/**
* POJO class embodying a module's (Unity Mobile) icon.
*/
public class ModuleIconData implements Serializable {
    private static final long serialVersionUID = 6002147366922587533L;

    private final long moduleId;
    protected final byte[] normal;
    protected final byte[] selected;

    /**
     * Shared by every call to create; until setFactory runs it is null, and create then throws
     * NullPointerException.
     */
    private static ModuleIconData.Factory factory;

    protected ModuleIconData(long moduleId, byte[] normal, byte[] selected) {
        this.moduleId = moduleId;
        this.normal = normal;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ModuleIconData that = (ModuleIconData) o;

        // Image bytes are not compared, so two icons for the same module are equal even when their
        // images differ.
        if (moduleId != that.moduleId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (moduleId ^ (moduleId >>> 32));
    }

    @Override
    public String toString() {
        return LogUtils.toStringWithValidId(moduleId, null);
    }

    public long getModuleId() {
        return moduleId;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show up in this instance.
     */
    public byte[] getNormal() {
        return normal;
    }

    public byte[] getSelected() {
        return selected;
    }

    public static void setFactory(Factory factory) {
        ModuleIconData.factory = factory;
    }

    public static ModuleIconData create(long moduleId, byte[] normal, byte[] selected) {
        return factory.create(moduleId, normal, selected);
    }

    public interface Factory {
        ModuleIconData create(long moduleId, byte[] normal, byte[] selected);
    }
}
