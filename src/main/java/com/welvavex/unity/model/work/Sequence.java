package com.welvavex.unity.model.work;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.CommonGenericConfigTable;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.DatabaseHelper;

import java.util.UUID;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Hands out descending negative ids in blocks of SEQUENCE_STEP. Each block is reserved by lowering
 * the single row in the sequence table of connect.db.
 */
public class Sequence {

    @Column(type = SqliteType.INTEGER)
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public static String createGlobalId() {
        return UUID.randomUUID().toString();
    }

    private static final Object SEQUENCE_LOCK = new Object();
    /**
     * This is both the block size and the amount the table row is lowered by, so changing it
     * changes both.
     */
    private static final long SEQUENCE_STEP = 10;
    private static final String SEQUENCE_STEP_STR = String.valueOf(SEQUENCE_STEP);

    /**
     * Data in sequence table is negative number. It is decremented by SEQUENCE_STEP for each
     * touched value (not every value has to be used). These values are stepped down until given
     * SEQUENCE_STEP value of current sequence is used.
     */
    private static long sequenceCurrent = Long.MAX_VALUE;
    private static long sequenceCurrentOffset = Long.MAX_VALUE;

    /**
     * Returns next SEQUENCE value.
     * @return SEQUENCE.NEXTVAL value
     */
    public static long getNextVal() {
        synchronized (SEQUENCE_LOCK) {
            // True when the cached block is used up, or when the cache was reset to
            // Long.MAX_VALUE.
            if (sequenceCurrentOffset >= SEQUENCE_STEP) {
                // This will decrement stored value and return OLD sequence.
                sequenceCurrent = getSeq() - 1;
                sequenceCurrentOffset = 0;
            }
            sequenceCurrentOffset++;
            // With a stored -1: getSeq returns -1 and leaves -11, sequenceCurrent becomes -2, and
            // the calls return -3 through -12. The next block comes from -11 and returns -13
            // through -22.
            return sequenceCurrent - sequenceCurrentOffset;
        }
    }

    private static long getSeq() {
        long sequence = -1;
        // Runs under SEQUENCE_LOCK when called from getNextVal.
        SQLiteDatabase database = Sequence.TABLE.getWriteableDatabase(false);
        Cursor cursor = null;
        try {
            // Decreasing must happen in single transaction else could generate same sequences.
            database.beginTransaction();
            try {
                cursor = database.rawQuery("SELECT value FROM sequence", null);
                if (cursor.moveToNext()) {
                    sequence = cursor.getLong(0);
                    // There is no WHERE clause, so this relies on the table holding exactly one
                    // row.
                    database.execSQL("UPDATE sequence SET value = value - " + SEQUENCE_STEP_STR);
                } else {
                    // Negative value needed, watch sign in next line!
                    database.execSQL("INSERT INTO sequence (value) VALUES ("
                            + (-1 - SEQUENCE_STEP) + ")");
                    sequence = -1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return sequence;
    }

    /**
     * Updates Sequence with given value.
     * @param value value to set
     */
    public static void updateSequence(long value) {
        synchronized (SEQUENCE_LOCK) {
            SQLiteDatabase database = TABLE.getWriteableDatabase(false);
            ContentValues contentValues = new ContentValues();
            contentValues.put("value", value);
            database.update("sequence", contentValues, null, null);
            // Setting the offset to MAX_VALUE forces a fresh read from the table. For example,
            // updateSequence(-100) makes the next ids -102 through -111 and leaves -110 stored.
            sequenceCurrent = value;
            sequenceCurrentOffset = Long.MAX_VALUE;
        }
    }

    /**
     * Commonly used table.
     */
    public static final CommonGenericConfigTable<Sequence> TABLE = new CommonGenericConfigTable<Sequence>(Sequence.class) {

        @Override
        protected CommonDatabaseHelper getHelper(boolean tempDb) {
            return DatabaseManager.getInstance().get(DatabaseHelper.DATABASE_NAME);
        }

        @Override
        public void createTable(SQLiteDatabase db) {
            super.createTable(db);
            // Negative value needed, watch sign in next line!
            db.execSQL("INSERT INTO sequence (value) VALUES (-1)");
        }
    };

    /**
     * Resets cached sequence values.
     */
    public static void clearCache() {
        // Ids left in the current block are skipped. The next call reserves a new block from the
        // table.
        synchronized (SEQUENCE_LOCK) {
            sequenceCurrent = Long.MAX_VALUE;
            sequenceCurrentOffset = Long.MAX_VALUE;
        }
    }
}
