/*
 * String helpers: the symmetric difference of two lists, and joining two strings with a bullet.
 */
package com.welvavex.unity.util

class StringUtilsKotlin {
    fun getUncommonElementsFromLists(list1: List<String>, list2: List<String>): Set<String> = (list1.subtract(list2) + list2.subtract(list1))

    fun makeBulletString(a: String , b: String) : String? {
        // The bullet appears only when both strings are non-empty, so "a" and "" give "a".
        val bullet = if (a.isEmpty() || b.isEmpty()) "" else " \u2022 "
        return "%s%s%s".format(a, bullet , b)
    }
}
