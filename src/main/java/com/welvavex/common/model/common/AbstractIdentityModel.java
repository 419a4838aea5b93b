package com.welvavex.common.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.db.SqliteType;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * A stored object with an id, stored in the "id" column, the table's primary key unless the table
 * declares its own. Two objects are equal when they are of the same class and have the same id.
 */
public class AbstractIdentityModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys each item by its id.
     */
    public static class AbstractIdentityModelKeyGen<T extends AbstractIdentityModel> extends KeyGen<Long, T> {
        @Override
        protected Long getKey(T item) {
            return item.getId();
        }
    }

    @Column(type = SqliteType.INTEGER, id = true)
    protected Long id;

    @Column(type = SqliteType.INTEGER)
    protected Long version;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * Checks, when Java assertions are enabled, that the given ids are usable: a local id is never
     * 0, and a server id is positive. Null means the id is not known, and passes.
     */
    public static void assertIds(Long id, Long serverId) {
        assert id == null || id != 0 : "Invalid id 0";
        assert serverId == null || serverId > 0 : "Invalid server id " + serverId;
    }

    /**
     * True when nothing but the id is known, as for the references built from a stored id or a
     * bare JSON id: every other field still holds what a new instance of the class holds. Such an
     * object has to be loaded in full before use.
     */
    @JsonIgnore
    public boolean isShallow() {
        try {
            Constructor<? extends AbstractIdentityModel> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            AbstractIdentityModel blank = constructor.newInstance();
            for (Class<?> c = getClass(); c != AbstractIdentityModel.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!Objects.equals(field.get(this), field.get(blank))) {
                        return false;
                    }
                }
            }
            return Objects.equals(version, blank.version);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A class that cannot be made blank is not an id-only reference.
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractIdentityModel that = (AbstractIdentityModel) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
