/*
 * Binds a generic config table to the global device database. getHelper ignores tempDb and always
 * looks up the helper registered under GLOBAL_DATABASE_NAME in DatabaseManager. The insert, query
 * and querySingleItem overloads pass false as the first argument to the inherited versions.
 */
package com.welvavex.common.db.global

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.db.CommonGenericConfigTable
import com.welvavex.common.db.DatabaseManager

class GenericDeviceGlobalTable<T> : CommonGenericConfigTable<T> {

    constructor(clazz: Class<T>, defaultSortOrder: String, tableName: String) : super(clazz, defaultSortOrder, tableName)

    constructor(clazz: Class<T>, defaultSortOrder: String) : super(clazz, defaultSortOrder)

    /**
     * The default sort is by id ascending, so the type's table is taken to have an id column.
     */
    constructor(clazz: Class<T>) : super(clazz, "id ASC")

    override fun getHelper(tempDb: Boolean): CommonDatabaseHelper =
        DatabaseManager.getInstance().get(DeviceGlobalDatabaseHelper.GLOBAL_DATABASE_NAME);

    fun insert(item: T): Long {
        return insert(false, item)
    }

    fun query(where: String?, selectionArgs: Array<String>?): List<T>? {
        return query(
            false, where,selectionArgs
        )
    }

    fun querySingleItem(where: String?, selectionArgs: Array<String>?): T? {
        return querySingleItem(
            false, where, selectionArgs
        )
    }
}
