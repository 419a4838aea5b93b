package android.provider;

/**
 * Stand-in for Android's android.provider.BaseColumns: the name of the row id column.
 */
public interface BaseColumns {
    String _ID = "_id";
}
