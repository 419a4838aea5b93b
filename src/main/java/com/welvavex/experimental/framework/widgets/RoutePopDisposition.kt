package com.welvavex.experimental.framework.widgets

/**
 * The three possible answers to a pop request for the current route.
 */
enum class RoutePopDisposition {
    /// The route should be popped.
    pop,

    /// The route should not be popped.
    doNotPop,

    /// The current route should not be popped, instead propagate the pop to the parent route navigator.
    bubble
}
