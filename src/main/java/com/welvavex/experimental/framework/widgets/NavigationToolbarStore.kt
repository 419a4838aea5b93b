/*
 * Holds the navigation toolbar state in one shared store seeded with a fixed starting state, with
 * reduceNavigationToolbarState as its single listed reducer.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.uniflow.AppStore

object NavigationToolbarStore : AppStore<NavigationToolbarState>(
    NavigationToolbarState(
        "HOME",
        false,
        true,
        false,
        Colors.black,
        Colors.white,
        1,
        1,
        listOf(),
        listOf(),
        false
    ),
    reducers = listOf(::reduceNavigationToolbarState)
)
