/*
 * A list of nullable subscriptions with a fixed element type. Every override only delegates to
 * ArrayList, so it behaves like a plain ArrayList and accepts null elements.
 */
package com.welvavex.unity.model.common

/**
 * List of [UnitySubscriptions] with a concrete element type.
 */
class UnitySubscriptionsList : ArrayList<UnitySubscriptions?>() {

    /**
     * UnitySubscriptions does not override equals, so remove, contains and indexOf match by
     * reference identity.
     */
    override fun remove(element: UnitySubscriptions?) = super.remove(element)
    override fun contains(element: UnitySubscriptions?) = super.contains(element)
    override fun removeAt(index: Int) = super.removeAt(index)
    override fun indexOf(element: UnitySubscriptions?) = super.indexOf(element)
    override fun lastIndexOf(element: UnitySubscriptions?) = super.lastIndexOf(element)
    override val size: Int
        get() = super.size
}
