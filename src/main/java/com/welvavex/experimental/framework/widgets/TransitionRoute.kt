/*
 * Declares an abstract overlay route kind that adds no members of its own.
 */
package com.welvavex.experimental.framework.widgets

abstract class TransitionRoute<T>(
    settings: RouteSettings
) : OverlayRoute<T>(settings)
