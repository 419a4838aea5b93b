/*
 * Contract for holding state, applying actions and notifying subscribers.
 */
package com.welvavex.experimental.uniflow

interface Store<State> {
    val state: State

    fun dispatch(action: Action)

    fun subscribe(subscription: (State) -> Unit)

    fun unsubscribe(subscription: (State) -> Unit)
}
