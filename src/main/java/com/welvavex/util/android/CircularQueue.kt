package com.welvavex.util.android

import java.util.LinkedList

/** A list that drops its oldest element once [capacity] is reached. */
class CircularQueue<E>(private val capacity: Int) : LinkedList<E>() {
    @Synchronized
    override fun add(element: E): Boolean {
        // Removes only one element per add, so the size holds at capacity once it is reached.
        if (size >= capacity) {
            removeFirst()
        }
        return super.add(element)
    }
}
