/*
 * Maps AddressData objects to and from the SQLite "address" table. The AddressColumn enum gives
 * each column its lowercase name and SQL type; createTable builds the CREATE TABLE text from those
 * definitions and adds the constraints. getItem reads one cursor row by fixed column positions
 * into an AddressData, and setItem does the reverse by filling ContentValues for an insert or an
 * update. The constructor is private, so the static TABLE field is the only instance and it holds
 * no per-row state.
 */
package com.welvavex.unity.db.work.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.BaseDomainItem;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class AddressTable extends WorkTable<AddressData> {

    public static final String TABLE_NAME = "address";

    /**
     * Each constant's lowercase name is the SQL column name, so SERVER_ID becomes server_id. The
     * declaration order matches the positions getItem reads: ID at 0, ADDRESS1 to ADDRESS6 at 1 to
     * 6, CITY at 7 and so on to status at 12.
     */
    public enum AddressColumn implements SqliteColumn {

        // Column Base Values
        ID(SqliteType.INTEGER, SqliteDefault.NULL),
        ADDRESS1(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 1
        ADDRESS2(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 2
        ADDRESS3(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 3
        ADDRESS4(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 4
        ADDRESS5(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 5
        ADDRESS6(SqliteType.TEXT, SqliteDefault.NULL), // Address Line 6
        CITY(SqliteType.TEXT, SqliteDefault.NULL),
        COUNTY(SqliteType.TEXT, SqliteDefault.NULL),
        STATE(SqliteType.TEXT, SqliteDefault.NULL),
        POSTCODE(SqliteType.TEXT, SqliteDefault.NULL),

        // Column Metadata
        SERVER_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /**
         * The lowercase constant name makes no difference to the SQL, because toString lowercases
         * every name; the column is "status" either way.
         */
        status(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private AddressColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // This text is used both in the DDL and in the UNIQUE clauses. createTable writes "id"
            // and "server_id" there as literals, and those literals must equal the lowercased ID
            // and SERVER_ID.
            return name().toLowerCase();
        }

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        /**
         * Produces only "name type", for example "city " followed by CITY's type name. The stored
         * default is not part of this string, so createTable appends NOT NULL or DEFAULT clauses
         * itself, as it does for status.
         */
        public String getSqliteDefn() {
            return (toString() + " " + mSqliteType.getSqliteName());
        }
    }

    // ------------------------------------------- STATIC TABLE REFERENCE
    public static final AddressTable TABLE = new AddressTable();

    /**
     * Both UNIQUE constraints use ON CONFLICT REPLACE. Inserting a row whose (id, status) or
     * (server_id, status) matches an existing row deletes the old row instead of failing. SQLite
     * treats NULLs as distinct in UNIQUE, so rows with a null server_id never collide on the
     * second constraint. A row inserted without status gets the text of Status.COMPLETE's name.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + AddressColumn.ID.getSqliteDefn() + " NOT NULL,"
                + AddressColumn.ADDRESS1.getSqliteDefn() + ","
                + AddressColumn.ADDRESS2.getSqliteDefn() + ","
                + AddressColumn.ADDRESS3.getSqliteDefn() + ","
                + AddressColumn.ADDRESS4.getSqliteDefn() + ","
                + AddressColumn.ADDRESS5.getSqliteDefn() + ","
                + AddressColumn.ADDRESS6.getSqliteDefn() + ","
                + AddressColumn.CITY.getSqliteDefn() + ","
                + AddressColumn.COUNTY.getSqliteDefn() + ","
                + AddressColumn.STATE.getSqliteDefn() + ","
                + AddressColumn.POSTCODE.getSqliteDefn() + ","
                + AddressColumn.SERVER_ID.getSqliteDefn() + ","
                + AddressColumn.status.getSqliteDefn() + " NOT NULL DEFAULT '" + BaseDomainItem.Status.COMPLETE.name()
                + "',"
                + "      UNIQUE (id, " + AddressColumn.status.toString() + ") ON CONFLICT REPLACE,"
                + "      UNIQUE (server_id, " + AddressColumn.status.toString() + ") ON CONFLICT REPLACE"
                + " );");
    }

    /**
     * IF EXISTS lets this run before createTable has ever been called without raising an error.
     */
    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Private, so TABLE is the only instance.
     */
    private AddressTable() {
        super();
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public SqliteColumn [] getSqliteColumns() {
        return AddressColumn.values();
    }

    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public AddressData getItem(final Cursor cursor) {
        // Offset 0 means the cursor's first column must be the address id.
        return getItem(cursor, 0);
    }

    /**
     * The offset lets the address columns start anywhere in a wider cursor row. For example, with
     * offset 5, id is read from column 5, postcode from 15 and status from 17. A null id returns
     * null instead of an AddressData, so a row without an address id yields no object.
     */
    public AddressData getItem(final Cursor cursor, int offset) {

        final Long id = DbUtils.getLong(cursor, offset + 0, AddressColumn.ID);
        if (id != null) {
            String address1 = DbUtils.getString(cursor, offset + 1, AddressColumn.ADDRESS1);
            String address2 = DbUtils.getString(cursor, offset + 2, AddressColumn.ADDRESS2);
            String address3 = DbUtils.getString(cursor, offset + 3, AddressColumn.ADDRESS3);
            String address4 = DbUtils.getString(cursor, offset + 4, AddressColumn.ADDRESS4);
            String address5 = DbUtils.getString(cursor, offset + 5, AddressColumn.ADDRESS5);
            String address6 = DbUtils.getString(cursor, offset + 6, AddressColumn.ADDRESS6);
            String city = DbUtils.getString(cursor, offset + 7, AddressColumn.CITY);
            String county = DbUtils.getString(cursor, offset + 8, AddressColumn.COUNTY);
            String state = DbUtils.getString(cursor, offset + 9, AddressColumn.STATE);
            String postCode = DbUtils.getString(cursor, offset + 10, AddressColumn.POSTCODE);
            final Long serverId = DbUtils.getLong(cursor, offset + 11, AddressColumn.SERVER_ID);

            // valueOf needs the exact constant name that setItem stores through name(); any other
            // text throws IllegalArgumentException.
            final BaseDomainItem.Status status = BaseDomainItem.Status.valueOf(
                    DbUtils.getString(cursor, offset + 12, AddressColumn.status));
            return new AddressData(id, serverId, address1, address2, address3, address4, address5, address6,
                    city, county, state, postCode, status);
        } else {
            return null;
        }
    }

    @Override
    public ContentValues setItem(final AddressData address) {
        return setItem(address, false);
    }

    /**
     * With update true, id and server_id are left out, so an update built from these values
     * rewrites only the address fields and status and keeps the row's keys. Status is written with
     * name() so that getItem's valueOf can read it back.
     */
    public ContentValues setItem(final AddressData address, boolean update) {
        final ContentValues cv = new ContentValues();

        if (!update) {
            DbUtils.put(cv, AddressColumn.ID, address.getId());
            DbUtils.put(cv, AddressColumn.SERVER_ID, address.getServerId());
        }

        DbUtils.put(cv, AddressColumn.ADDRESS1, address.getAddress1());
        DbUtils.put(cv, AddressColumn.ADDRESS2, address.getAddress2());
        DbUtils.put(cv, AddressColumn.ADDRESS3, address.getAddress3());
        DbUtils.put(cv, AddressColumn.ADDRESS4, address.getAddress4());
        DbUtils.put(cv, AddressColumn.ADDRESS5, address.getAddress5());
        DbUtils.put(cv, AddressColumn.ADDRESS6, address.getAddress6());
        DbUtils.put(cv, AddressColumn.CITY, address.getCity());
        DbUtils.put(cv, AddressColumn.COUNTY, address.getCounty());
        DbUtils.put(cv, AddressColumn.STATE, address.getState());
        DbUtils.put(cv, AddressColumn.POSTCODE, address.getPostCode());

        DbUtils.put(cv, AddressColumn.status, address.getStatus().name());
        return cv;
    }
}
