/*
 * Holds one state value and passes each dispatched action through the reducers in list order, each
 * reducer getting the previous one's result. Subscribers are called only when the result is not
 * equal to the current state. Subscribing also delivers the current state at once.
 */
package com.welvavex.experimental.uniflow

open class AppStore<State>(
    state: State,
    private val reducers: List<(State, Action) -> State>
) : Store<State> {
    final override var state: State = state
        private set

    private val subscriptions = ArrayList<(State) -> Unit>()

    /**
     * Replaces the state without notifying any subscriber.
     */
    fun setInitialState(state: State) {
        this.state = state
    }

    override fun dispatch(action: Action) {
        val newState = reducers.fold(state) { acc, reducer -> reducer(acc, action) }
        if (newState == state) return
        state = newState
        // Iterates a copy so a subscriber can subscribe or unsubscribe during notification.
        subscriptions.toList().forEach { it(state) }
    }

    override fun subscribe(subscription: (State) -> Unit) {
        subscriptions.add(subscription)
        subscription(state)
    }

    override fun unsubscribe(subscription: (State) -> Unit) {
        subscriptions.remove(subscription)
    }
}
