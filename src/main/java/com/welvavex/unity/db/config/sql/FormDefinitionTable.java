/*
 * Maps form definition records to and from the formdefinition SQLite table, keyed by an integer
 * _id. FormDefinitionColumn lists the 22 columns with their SQLite types. createTable emits them
 * in declaration order, getItem reads a cursor row into a FormDefinitionData by position, and
 * setItem builds ContentValues from one using the same constants. Because _id is declared ON
 * CONFLICT REPLACE, writing a form whose id already exists replaces the stored row instead of
 * failing. TABLE is the instance callers share, as the constructor is private.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.FormDefinitionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class FormDefinitionTable extends ConfigTable<FormDefinitionData> {

    /**
     * A hard-coded form id for child work orders created with backward 
     * compatibility.
     */
    public static final long CHILD_WO_BACKWARD_COMPATIBILITY_ID = -2L;
	
	public static final String TABLE_NAME = "formdefinition";
	
	/**
	 * getItem reads positions 0 to 21 in this declaration order, which is also the column order in
	 * createTable. Adding a column means appending it here, in createTable, in getItem and in
	 * setItem together, or every later index shifts.
	 */
	public static enum FormDefinitionColumn implements SqliteColumn {
		_ID                 (SqliteType.INTEGER, SqliteDefault.NULL), 
        DESCRIPTION         (SqliteType.TEXT, SqliteDefault.NULL),
        MAPLAYER_ID         (SqliteType.INTEGER, SqliteDefault.SPECIAL),
        POSTLOAD            (SqliteType.TEXT, SqliteDefault.NULL),
        PRESAVE             (SqliteType.TEXT, SqliteDefault.NULL),
        CLONEABLE           (SqliteType.INTEGER, SqliteDefault.EMPTY),
        ONATTRIBUTECHANGED  (SqliteType.TEXT, SqliteDefault.NULL),
        NAME                (SqliteType.TEXT, SqliteDefault.NULL),
        DATADELETABLE       (SqliteType.INTEGER, SqliteDefault.NULL),
        EXTERNALID          (SqliteType.TEXT, SqliteDefault.NULL),
        FORM_TYPE			(SqliteType.TEXT, SqliteDefault.NULL),
        CARD_CONFIG			(SqliteType.TEXT, SqliteDefault.NULL),
        SORT_CONFIG			(SqliteType.TEXT, SqliteDefault.NULL),
        FILTER_CONFIG		(SqliteType.TEXT, SqliteDefault.NULL),
        ATTACHMENT_CONFIG	(SqliteType.TEXT, SqliteDefault.NULL),
        SCORING_ENABLED		(SqliteType.INTEGER, SqliteDefault.EMPTY),
        BULK_DATA           (SqliteType.INTEGER, SqliteDefault.EMPTY),
        TILT_TOLERANCE      (SqliteType.TEXT, SqliteDefault.NULL),
        ACCURACY_TOLERANCE  (SqliteType.TEXT, SqliteDefault.NULL),
        DISABLE_DIGITIZATION(SqliteType.INTEGER, SqliteDefault.EMPTY),
        DISPLAY_ATTRIBUTE   (SqliteType.TEXT, SqliteDefault.EMPTY),
        VERSION             (SqliteType.INTEGER, SqliteDefault.EMPTY);
		
		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;
		
		private FormDefinitionColumn(final SqliteType sqliteType, 
		        final SqliteDefault sqliteDefault) {
		    mSqliteType = sqliteType;
		    mSqliteDefault = sqliteDefault;
		}
		
		/**
		 * _ID maps to "_id"; every other constant maps to its lower-cased name, so FORM_TYPE
		 * becomes form_type and MAPLAYER_ID becomes maplayer_id.
		 */
		@Override
		public String toString() {
			switch(this) {
			case _ID:
				return "_id";
			default:
				return name().toLowerCase();
			}
		}

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        /**
         * For example, VERSION gives "version", a space, then the SQLite name of its INTEGER type.
         */
        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }
	}
	
	public static final FormDefinitionTable TABLE = 
	        new FormDefinitionTable();
	
	public static void createTable(final SQLiteDatabase sqliteDatabase) {
		// Only _id (primary key) and description (NOT NULL) carry constraints; every other column
		// accepts NULL. With ON CONFLICT REPLACE, inserting id 7 when a row with id 7 exists
		// deletes the old row and stores the new one.
		sqliteDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ FormDefinitionColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE,"
				+ FormDefinitionColumn.DESCRIPTION.getSqliteDefn() + " NOT NULL,"
				+ FormDefinitionColumn.MAPLAYER_ID.getSqliteDefn() + ","
				+ FormDefinitionColumn.POSTLOAD.getSqliteDefn() + ","
				+ FormDefinitionColumn.PRESAVE.getSqliteDefn() + ","
				+ FormDefinitionColumn.CLONEABLE.getSqliteDefn() + ","
				+ FormDefinitionColumn.ONATTRIBUTECHANGED.getSqliteDefn() + ","
				+ FormDefinitionColumn.NAME.getSqliteDefn() + ","
				+ FormDefinitionColumn.DATADELETABLE.getSqliteDefn() + ","
				+ FormDefinitionColumn.EXTERNALID.getSqliteDefn() + ","
				+ FormDefinitionColumn.FORM_TYPE.getSqliteDefn() + ","
				+ FormDefinitionColumn.CARD_CONFIG.getSqliteDefn() + ","
				+ FormDefinitionColumn.SORT_CONFIG.getSqliteDefn() + ","
				+ FormDefinitionColumn.FILTER_CONFIG.getSqliteDefn() + ","
				+ FormDefinitionColumn.ATTACHMENT_CONFIG.getSqliteDefn() + ","
				+ FormDefinitionColumn.SCORING_ENABLED.getSqliteDefn() + ","
				+ FormDefinitionColumn.BULK_DATA.getSqliteDefn() + ","
				+ FormDefinitionColumn.TILT_TOLERANCE.getSqliteDefn() + ","
                + FormDefinitionColumn.ACCURACY_TOLERANCE.getSqliteDefn() + ","
                + FormDefinitionColumn.DISABLE_DIGITIZATION.getSqliteDefn() + ","
                + FormDefinitionColumn.DISPLAY_ATTRIBUTE.getSqliteDefn() + ","
				+ FormDefinitionColumn.VERSION.getSqliteDefn()
				+ ");");
	}
	
    public static void destroyTable(final SQLiteDatabase sqliteDatabase) {
        // IF EXISTS lets this run even when the table is absent.
        sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
	
	private FormDefinitionTable() {
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public SqliteColumn[] getSqliteColumns() {
		return FormDefinitionColumn.values();
	}
	
	@Override
	public FormDefinitionData getItem(final Cursor cursor) {
	    
		// Positions must match enum order: 0 is _id, 10 is form_type and 21 is version. id,
		// mapLayerId and version are boxed types, while cloneable, datadeletable, scoring_enabled
		// and disable_digitization come back as primitive booleans.
		final Long id = DbUtils.getLong(cursor, 0, FormDefinitionColumn._ID);
        final String description = DbUtils.getString(cursor, 1, FormDefinitionColumn.DESCRIPTION);
        final Long mapLayerId = DbUtils.getLong(cursor, 2, FormDefinitionColumn.MAPLAYER_ID);
        final String postLoad = DbUtils.getString(cursor, 3, FormDefinitionColumn.POSTLOAD);
        final String preSave = DbUtils.getString(cursor, 4, FormDefinitionColumn.PRESAVE);
        // getBooleanPrimitive returns a plain boolean, so cloneable cannot be null whatever the
        // column holds.
        final boolean cloneable = DbUtils.getBooleanPrimitive(cursor, 5, FormDefinitionColumn.CLONEABLE);
        final String onAttributeChanged = DbUtils.getString(cursor, 6, FormDefinitionColumn.ONATTRIBUTECHANGED);
        final String name = DbUtils.getString(cursor, 7, FormDefinitionColumn.NAME);
        final boolean dataDeletable = DbUtils.getBooleanPrimitive(cursor, 8, FormDefinitionColumn.DATADELETABLE);
        final String externalId = DbUtils.getString(cursor, 9, FormDefinitionColumn.EXTERNALID);
		final String formType = DbUtils.getString(cursor, 10, FormDefinitionColumn.FORM_TYPE);
		final String cardConfig = DbUtils.getString(cursor, 11, FormDefinitionColumn.CARD_CONFIG);
		final String sortConfig = DbUtils.getString(cursor, 12, FormDefinitionColumn.SORT_CONFIG);
		final String filterConfig = DbUtils.getString(cursor, 13, FormDefinitionColumn.FILTER_CONFIG);
		final String attachmentConfig = DbUtils.getString(cursor, 14, FormDefinitionColumn.ATTACHMENT_CONFIG);
		final boolean scoringEnabled = DbUtils.getBooleanPrimitive(cursor, 15, FormDefinitionColumn.SCORING_ENABLED);
		// The primitive from getBooleanPrimitive is autoboxed into Boolean here, so bulkData is
		// never null even though its type allows null.
		final Boolean bulkData = DbUtils.getBooleanPrimitive(cursor, 16, FormDefinitionColumn.BULK_DATA);
		final String tiltTolerance = DbUtils.getString(cursor, 17, FormDefinitionColumn.TILT_TOLERANCE);
		final String accuracyTolerance = DbUtils.getString(cursor, 18, FormDefinitionColumn.ACCURACY_TOLERANCE);
		final boolean disableDigitization = DbUtils.getBooleanPrimitive(cursor, 19, FormDefinitionColumn.DISABLE_DIGITIZATION);
		final String displayAttribute = DbUtils.getString(cursor, 20, FormDefinitionColumn.DISPLAY_ATTRIBUTE);
		// version is read as Integer, so a row without one can still be carried through to the
		// data object.
		final Integer version = DbUtils.getInt(cursor, 21, FormDefinitionColumn.VERSION);
      
		// Arguments follow column order, so an added column needs a new constructor parameter at
		// the matching place.
		return new FormDefinitionData(id, description, mapLayerId, postLoad,
		        preSave,cloneable, onAttributeChanged,
		        name, dataDeletable, externalId, formType, cardConfig,
		        sortConfig, filterConfig, attachmentConfig, scoringEnabled,
		        bulkData, tiltTolerance, accuracyTolerance,
		        disableDigitization, displayAttribute, version);
	}

	@Override
	public ContentValues setItem(final FormDefinitionData data) {
		final ContentValues contentValues = new ContentValues();
		
		// Each getter's value is put under the constant whose position getItem reads it from. For
		// example, the id written under _ID is read back from index 0, and the four boolean
		// getters go into INTEGER flag columns.
		DbUtils.put(contentValues, FormDefinitionColumn._ID, data.getId());
        DbUtils.put(contentValues, FormDefinitionColumn.DESCRIPTION, data.getDescription());
        DbUtils.put(contentValues, FormDefinitionColumn.MAPLAYER_ID, data.getMapLayerId());
        DbUtils.put(contentValues, FormDefinitionColumn.POSTLOAD, data.getPostLoad());
        DbUtils.put(contentValues, FormDefinitionColumn.PRESAVE, data.getPreSave());
        DbUtils.put(contentValues, FormDefinitionColumn.CLONEABLE, data.isCloneable());
        DbUtils.put(contentValues, FormDefinitionColumn.ONATTRIBUTECHANGED, data.getOnAttributeChanged());
        DbUtils.put(contentValues, FormDefinitionColumn.NAME, data.getName());
        DbUtils.put(contentValues, FormDefinitionColumn.DATADELETABLE, data.isDataDeletable());
        DbUtils.put(contentValues, FormDefinitionColumn.EXTERNALID, data.getExternalId());
		DbUtils.put(contentValues, FormDefinitionColumn.FORM_TYPE, data.getFormType());
		DbUtils.put(contentValues, FormDefinitionColumn.CARD_CONFIG, data.getCardConfig());
		DbUtils.put(contentValues, FormDefinitionColumn.SORT_CONFIG, data.getSortConfig());
		DbUtils.put(contentValues, FormDefinitionColumn.FILTER_CONFIG, data.getFilterConfig());
		DbUtils.put(contentValues, FormDefinitionColumn.ATTACHMENT_CONFIG, data.getAttachmentConfig());
		DbUtils.put(contentValues, FormDefinitionColumn.SCORING_ENABLED, data.isScoringEnabled());
		DbUtils.put(contentValues, FormDefinitionColumn.BULK_DATA, data.isBulkData());
		DbUtils.put(contentValues, FormDefinitionColumn.TILT_TOLERANCE, data.getTiltTolerance());
		DbUtils.put(contentValues, FormDefinitionColumn.ACCURACY_TOLERANCE, data.getAccuracyTolerance());
		DbUtils.put(contentValues, FormDefinitionColumn.DISABLE_DIGITIZATION, data.isDisableDigitization());
		DbUtils.put(contentValues, FormDefinitionColumn.DISPLAY_ATTRIBUTE, data.getDisplayAttribute());
		DbUtils.put(contentValues, FormDefinitionColumn.VERSION, data.getVersion());
		return contentValues;
	}
}
