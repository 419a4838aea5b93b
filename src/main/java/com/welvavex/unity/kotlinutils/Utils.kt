/*
 * Two standalone helpers: one returns the strings that appear in exactly one of two lists, and the
 * other clones a Serializable object by writing it to an in-memory byte stream and reading it
 * back.
 */
package com.welvavex.unity.kotlinutils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun getUncommonElementsFromLists(
    list1: List<String>,
    list2: List<String>
): Set<String> {
    // Each subtract gives a set, so duplicates collapse; for example, [a, b, b] and [b, c] give
    // {a, c}.
    return list1.subtract(list2) + list2.subtract(list1)
}

fun <T : Serializable> deepCopy(obj: T?): T? {
    if (obj == null) {
        return null
    }
    val baos = ByteArrayOutputStream()
    val oos = ObjectOutputStream(baos)
    oos.writeObject(obj)
    oos.close()
    val bais = ByteArrayInputStream(baos.toByteArray())
    val ois = ObjectInputStream(bais)

    return ois.readObject() as T
}
