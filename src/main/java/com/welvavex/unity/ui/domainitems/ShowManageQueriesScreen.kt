/*
 * Pushes a new ManageQueriesScreen onto the Navigator and gives it a mutable copy of the query
 * view models.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.ui.Navigator

object ShowManageQueriesScreen : Function1<List<ManageQueriesPopOverViewModel>, Unit> {
    override fun invoke(queries: List<ManageQueriesPopOverViewModel>) {
        Navigator.push(
            ManageQueriesScreen(queries.toMutableList())
        )
    }
}
