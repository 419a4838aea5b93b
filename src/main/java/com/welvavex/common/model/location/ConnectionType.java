/*
 * Persisted model that stores a connection type as its enum name string and maps it, through the
 * nested Type enum, to a Category. getCategory parses the stored string on each call, and TABLE
 * handles insertion and lookup of active rows by id.
 */
package com.welvavex.common.model.location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.TPSDKTable;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.LogUtils;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectionType extends AbstractModel {

    private static final long serialVersionUID = -567258362824989462L;
    
    @Column
    private String type;

    public enum Category {
        LocationAPI,
        TPSDK_RSeries,
        Unknown,
        TMM,
    }

    public enum Type {
        GPS(Category.LocationAPI),
        MM300(Category.LocationAPI),
        R1(Category.TPSDK_RSeries),
        R2(Category.TPSDK_RSeries),
        UNKNOWN(Category.LocationAPI),
        TMM(Category.TMM);

        private final Category category;

        Type(Category category) {
            this.category = category;
        }

        /**
         * valueOf is case-sensitive, so gps or any other unknown name logs a warning and returns
         * UNKNOWN, whose category is LocationAPI; null returns null instead.
         */
        public static Type fromString(String str) {
            if (str == null) {
                return null;
            }
            try {
                return Type.valueOf(str);
            } catch (IllegalArgumentException iae) {
                LogUtils.w("Unrecognised connection type: " + str + " " + iae.getMessage(), iae);
                return UNKNOWN;
            }
        }

        public Category getCategory() {
            return category;
        }

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * For example R2 gives TPSDK_RSeries, an unrecognised string gives LocationAPI through
     * UNKNOWN, and a null type gives null.
     */
    public Category getCategory() {
        Type typeEnum = Type.fromString(type);
        if (typeEnum != null) {
            return typeEnum.getCategory();
        }
        return null;
    }

    /**
     * Uses CONFLICT_NONE and rethrows SQLException as DataStoreException, so callers handle a
     * single checked exception type.
     */
    public long insert(boolean tempDb) throws DataStoreException {
        try {
            return TABLE.insertWithOnConflict(tempDb, this, SQLiteDatabase.CONFLICT_NONE);
        } catch (SQLException se) {
            throw new DataStoreException(se);
        }

    }

    public static final CommonGenericConfigTable<ConnectionType> TABLE = new TPSDKTable<>(ConnectionType.class);

    public static ConnectionType findById(Long id) {
        // Only rows with active set to 1 are matched.
        String where = "active = ? AND id = ?";
        String[] selectionArgs = {"1", String.valueOf(id)};
        return TABLE.querySingleItem(false, where, selectionArgs);
    }


}
