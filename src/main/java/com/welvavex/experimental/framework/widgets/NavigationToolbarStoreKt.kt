/*
 * Computes the next toolbar state from the current one and a dispatched action by building a fresh
 * NavigationToolbarState that copies every field except the ones the action carries. Each of the
 * four handled action types replaces its own fields and also sets the second and fourth
 * constructor arguments back to false. Any other action returns the same state object unchanged.
 */
@file:JvmName("NavigationToolbarStoreKt")

package com.welvavex.experimental.framework.widgets

import com.welvavex.experimental.uniflow.Action

fun reduceNavigationToolbarState(
    state: NavigationToolbarState,
    action: Action
): NavigationToolbarState {
    return when (action) {
        is UpdateTitleAction -> {
            NavigationToolbarState(
                action.title,
                false,
                state.isBackButtonVisible,
                false,
                state.backgroundColor,
                state.titleColor,
                state.nonPriorityCount,
                state.priorityCount,
                state.actions,
                state.overflowActions,
                state.showUnderline
            )
        }

        is UpdateBackButtonAction -> {
            NavigationToolbarState(
                state.title,
                false,
                action.isBackButtonVisible,
                false,
                state.backgroundColor,
                state.titleColor,
                state.nonPriorityCount,
                state.priorityCount,
                state.actions,
                state.overflowActions,
                state.showUnderline
            )
        }

        is UpdateCountsAction -> {
            // The action's emergencyCount lands in nonPriorityCount, so an action with
            // emergencyCount 3 and priorityCount 5 yields nonPriorityCount 3 and priorityCount 5.
            NavigationToolbarState(
                state.title,
                false,
                state.isBackButtonVisible,
                false,
                state.backgroundColor,
                state.titleColor,
                action.emergencyCount,
                action.priorityCount,
                state.actions,
                state.overflowActions,
                state.showUnderline
            )
        }

        is UpdateActionsAction -> {
            // Both action lists are replaced together, so a caller changing only one must pass the
            // current other list.
            NavigationToolbarState(
                state.title,
                false,
                state.isBackButtonVisible,
                false,
                state.backgroundColor,
                state.titleColor,
                state.nonPriorityCount,
                state.priorityCount,
                action.actions,
                action.overflowActions,
                state.showUnderline
            )
        }

        else -> state
    }
}
