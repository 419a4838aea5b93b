/*
 * Converts between Java field values and database rows. Each Accessor subclass reads one column
 * from a Cursor as a typed object in get, and writes one object's value into ContentValues. The
 * public set fetches the value through the column's reflective getter and then hands it to the
 * subclass's setInternal, so subclasses handle only conversion and the null case. Scalar types go
 * straight to DbUtils, AbstractModel references are stored as their id, and enums are stored
 * either by string or by position.
 */
package com.welvavex.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic type for gettering and setting values to cursors and content values
 *
 */
public abstract class Accessor<T> {
    /**
     * Shared instances for the fixed types; they hold no state, so one instance serves every
     * column. The enum accessors are absent here because each needs its enum class.
     */
    public static final AbstractModelAccessor ABSTRACT_MODEL = new AbstractModelAccessor();
    public static final LongAccessor LONG = new LongAccessor();
    public static final StringAccessor STRING = new StringAccessor();
    public static final DoubleAccessor DOUBLE = new DoubleAccessor();
    public static final IntegerAccessor INTEGER = new IntegerAccessor();
    public static final BooleanAccessor BOOLEAN = new BooleanAccessor();
    public static final DateAccessor DATE = new DateAccessor();

    /**
     * Get value from cursor for column. The type of the object returned will be used for runtime
     * reflection. The caller should use the correct java type for the class field. If returning or
     * setting a primitive, use the object version instead.
     * @param c
     * @param g
     * @return
     */
    public abstract T get(Cursor c, GenericColumn g);


    /**
     * Set value in content values for given column
     */
    public void set(ContentValues cv, GenericColumn g, Object item) {
        try {
            // The cast to T is unchecked under erasure; a getter returning the wrong type fails
            // with ClassCastException when the subclass's setInternal receives it.
            T value = (T) g.getGetter().invoke(item);
            setInternal(cv, g, value);
        } catch (IllegalAccessException exception) {
            // Reflection failures are logged and rethrown unchecked, so the write stops before
            // anything is put into the ContentValues for this column.
            LogUtils.e("IllegalAccessException: " + exception.getMessage(), exception);
            throw new RuntimeException(exception);
        } catch (InvocationTargetException exception) {
            LogUtils.e("InvocationTargetException: " + exception.getMessage(), exception);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Set value on content values.
     * @param cv ContentValue to set.
     * @param g GenericCOlumn for value.
     * @param value Value to set.
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected  abstract void setInternal(ContentValues cv, GenericColumn g, T value)
            throws IllegalAccessException, InvocationTargetException;

    /**
     * Accessor for AbstractModel objects
     */
    public static class AbstractModelAccessor extends Accessor<AbstractModel> {
        @Override
        public AbstractModel get(Cursor c, GenericColumn g) {
            // The column holds only the referenced model's id; a null id yields a null reference.
            Long id = DbUtils.getLong(c, g);
            if (id == null) {
                return null;
            }
            AbstractModel am = null;
            try {
                // Builds an empty instance of the field's declared type through its no-argument
                // constructor and sets only the id, so the referenced model's other fields stay
                // unloaded. For example, a stored 42 yields a fresh object whose getId is 42.
                am =  (AbstractModel) g.getFieldType().newInstance();
                am.setId(id);
                return am;
            } catch (InstantiationException instantiate) {
                // Instantiation failures, such as a missing accessible no-argument constructor,
                // are logged and rethrown unchecked.
                LogUtils.e("InstantiationException: " + instantiate.getMessage(), instantiate);
                throw new RuntimeException(instantiate);
            } catch (IllegalAccessException illegal) {
                LogUtils.e("IllegalAccessException: " + illegal.getMessage(), illegal);
                throw new RuntimeException(illegal);
            }
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, AbstractModel value) {
            // The typed null cast selects the Long overload of DbUtils.put; a non-null model is
            // written as its id.
            if (value == null) {
                DbUtils.put(cv, g, (Long)null);
            } else {
                DbUtils.put(cv, g, value.getId());
            }
        }
    }

    /**
     * Accessor for long. Could be used for autoincrement column.
     */
    public static class LongAccessor extends Accessor<Long> {
        @Override
        public Long get(Cursor c, GenericColumn g) {
            return DbUtils.getLong(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, Long value) {
            DbUtils.put(cv, g, value);
        }
    }

    public static class IntegerAccessor extends Accessor<Integer> {
        @Override
        public Integer get(Cursor c, GenericColumn g) {
            return DbUtils.getInt(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, Integer value) {
            DbUtils.put(cv, g, value);
        }
    }

    public static class StringAccessor extends Accessor<String> {
        @Override
        public String get(Cursor c, GenericColumn g) {
            return DbUtils.getString(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, String value) {
            DbUtils.put(cv, g, value);
        }
    }

    public static class DateAccessor extends Accessor<Date> {
        @Override
        public Date get(Cursor c, GenericColumn g) {
            return DbUtils.getDate(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, Date value) {
            DbUtils.put(cv, g, value);
        }
    }

    public static class DoubleAccessor extends Accessor<Double> {
        @Override
        public Double get(Cursor c, GenericColumn g) {
            return DbUtils.getDouble(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, Double value) {
            DbUtils.put(cv, g, value);
        }
    }

    public static class BooleanAccessor extends Accessor<Boolean> {
        @Override
        public Boolean get(Cursor c, GenericColumn g) {
            return DbUtils.getBoolean(c, g);
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, Boolean value) {
            DbUtils.put(cv, g, value);
        }
    }

    /**
     * Accessor for Enum types. The enum is persisted as a string.
     */
    public static class EnumAccessor<W extends Enum<W>> extends Accessor<W> {
        /**
         * The enum class, which Enum.valueOf needs to turn a stored string back into a constant.
         */
        private final Class<W> type;

        public EnumAccessor(Class<W> type) {
            this.type = type;
        }

        @Override
        public W get(Cursor c, GenericColumn g) {
            // A null string maps to a null field; otherwise Enum.valueOf needs the constant's
            // exact name, and a string matching no constant throws IllegalArgumentException.
            String value = DbUtils.getString(c, g);
            if (value != null) {
                return Enum.valueOf(type, DbUtils.getString(c, g));
            } else {
                return null;
            }
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, W value)
                throws IllegalAccessException, InvocationTargetException {
            // Writes toString(), which equals the constant name unless the enum overrides it; get
            // relies on that name when reading back.
            if (value == null) {
                DbUtils.put(cv, g, (String) null);
            } else {
                DbUtils.put(cv, g, value.toString());
            }
        }
    }

    /**
     * Accessor for Enum type. The enum is persisted as an int.
     */
    public static class EnumIntAccessor<W extends Enum<W>> extends Accessor<W> {
        /**
         * Maps each stored integer to the enum constant at that declaration position.
         */
        private final Map<Integer, W> lookup;

        public EnumIntAccessor(Class<W> type) {
            // getEnumConstants returns constants in declaration order, so each key equals the
            // constant's ordinal. For enum {LOW, HIGH} the map is 0 to LOW and 1 to HIGH;
            // reordering or inserting constants changes what existing rows read back.
            W[] values = type.getEnumConstants();
            lookup = new HashMap<Integer, W>();
            for (int i = 0; i < values.length; i++) {
                lookup.put(i, values[i]);
            }
        }

        @Override
        public W get(Cursor c, GenericColumn g) {
            // A stored value outside 0 to size-1, such as 5 for a two-constant enum, finds no
            // entry and yields null rather than throwing.
            Integer value = DbUtils.getInt(c, g);
            if (value != null) {
                return lookup.get(value);
            } else {
                return null;
            }
        }

        @Override
        protected void setInternal(ContentValues cv, GenericColumn g, W value) throws IllegalAccessException, InvocationTargetException {
            // The typed null picks the Integer overload of DbUtils.put; otherwise the ordinal is
            // stored, matching the keys built in the constructor.
            if (value == null) {
                DbUtils.put(cv, g, (Integer) null);
            } else {
                DbUtils.put(cv, g, Integer.valueOf(value.ordinal()));
            }
        }

    }


}
