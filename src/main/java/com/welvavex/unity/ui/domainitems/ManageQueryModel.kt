/*
 * Holds a query's id, its display name and a mutable cached flag.
 */
package com.welvavex.unity.ui.domainitems

data class ManageQueryModel(val queryId: Int,
                                    val queryName: String,
                                    var isCached: Boolean)
