package android.database.sqlite;

/**
 * Stand-in for Android's android.database.sqlite.SQLiteDatabase: only its conflict constant is
 * used. The databases themselves are opened through org.sqlite.database.sqlite.SQLiteDatabase,
 * which takes the same values.
 */
public final class SQLiteDatabase {
    public static final int CONFLICT_NONE = 0;

    private SQLiteDatabase() {
    }
}
