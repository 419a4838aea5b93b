package com.welvavex.unity.model.work;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.unity.db.DatabaseHelper;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A key/value row, with key as the id column. The database used is picked by the static
 * isDeviceUserPreference flag, which every operation below sets just before it touches TABLE.
 */
public class Preference {

    @Column(id = true)
    private String key;

    @Column
    private String value;

    /**
     * Read by TABLE.getHelper. Its value is only meaningful right after one of the methods below
     * has set it.
     */
    private static boolean isDeviceUserPreference = false;

    public Preference() {
    }

    public Preference(String prefName, String value) {
        this.key = prefName;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /*
        Preferences are stored in the global database, or in the user database
        when isDeviceUserPreference is set.
     */

    public static final CommonGenericConfigTable<Preference> TABLE = new CommonGenericConfigTable<Preference>(Preference.class) {
        @Override
        protected CommonDatabaseHelper getHelper(boolean tempDb) {
            // true selects the per-user connect.db, false selects global.db.
            if (isDeviceUserPreference)
                return DatabaseManager.getInstance().get(DatabaseHelper.DATABASE_NAME);
            else
                return DatabaseManager.getInstance().get("global.db");
        }

        @Override
        public String getDefaultSortOrder() {
            return "key ASC";
        }
    };

    /**
     * Finds preference by key.
     * @param key preference key
     * @return preference (or null if not found)
     */
    @Nullable
    public static synchronized Preference findByKey(String key) {
        // The one-argument variants always use global.db and skip the isUserHelperInitialized
        // check.
        isDeviceUserPreference = false;
        List<Preference> prefs = Preference.TABLE.query(false, "key = ?", new String[]{key});
        if (!prefs.isEmpty()) {
            // key is the id column, so at most one row is expected. Only the first row is
            // returned.
            return prefs.get(0);
        } else {
            return null;
        }
    }

    @Nullable
    public static synchronized Preference findByKey(String key, boolean isDeviceUserPreference) {
        // Returns null before the user helper is initialized, even when global.db is requested
        // with false.
        if (!DatabaseHelper.isUserHelperInitialized()) {
            return null;
        }
        Preference.isDeviceUserPreference = isDeviceUserPreference;
        List<Preference> prefs = Preference.TABLE.query(false, "key = ?", new String[]{key});
        if (!prefs.isEmpty()) {
            return prefs.get(0);
        } else {
            return null;
        }
    }

    /**
     * Saves preference into database.
     */
    public void save() {
        synchronized (Preference.class) {
            isDeviceUserPreference = false;
            Preference.TABLE.insert(false, this);
        }
    }

    public void save(boolean isDeviceUserPreference) {
        synchronized (Preference.class) {
            if (!DatabaseHelper.isUserHelperInitialized()) {
                // Before initialization this does nothing, and the caller is not told the value was
                // not saved.
                return;
            }
            Preference.isDeviceUserPreference = isDeviceUserPreference;
            Preference.TABLE.insert(false, this);
        }
    }

    /**
     * Deletes preference from database.
     * @param prefName key of preference to be deleted
     */
    public static synchronized void delete(String prefName) {
        isDeviceUserPreference = false;
        Preference.TABLE.deleteSingleItem(false, "key = ?", new String[]{prefName});
    }

    /**
     * Deletes preference from database.
     * @param prefName key of preference to be deleted
     * @param isDeviceUserPreference true to use the user database
     */
    public static synchronized void delete(@Nullable String prefName, boolean isDeviceUserPreference) {
        if (!DatabaseHelper.isUserHelperInitialized()) {
            return;
        }
        Preference.isDeviceUserPreference = isDeviceUserPreference;
        Preference.TABLE.deleteSingleItem(false, "key = ?", new String[]{prefName});
    }

    /**
     * Deletes preferences with same prefix as selected preference
     * @param prefName key of preference to be deleted
     */
    public static synchronized void deletePrefix(String prefName) {
        isDeviceUserPreference = false;
        // LIKE treats '%' and '_' in prefName as wildcards and ignores ASCII case. For example,
        // "pk_a" also deletes "pkXa1" and "PK_A2".
        Preference.TABLE.delete(false, "key like ?", new String[]{prefName + "%"});
    }

    /**
     * Deletes preferences with same prefix as selected preference
     * @param prefName key of preference to be deleted
     * @param isDeviceUserPreference true to use the user database
     */
    public static synchronized void deletePrefix(String prefName, boolean isDeviceUserPreference) {
        // Does nothing before the user helper is initialized.
        if (!DatabaseHelper.isUserHelperInitialized()) {
            return;
        }
        Preference.isDeviceUserPreference = isDeviceUserPreference;
        Preference.TABLE.delete(false, "key like ?", new String[]{prefName + "%"});
    }

}
