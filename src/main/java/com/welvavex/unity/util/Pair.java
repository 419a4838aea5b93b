/*
 * Holds two public, mutable values. Both equals and hashCode use a and b, so changing either while
 * the pair keys a map changes its hash.
 */
package com.welvavex.unity.util;

import java.util.Objects;

/**
 * Two values, compared by value.
 */
public class Pair<A, B> {
    public A a;
    public B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) o;
        // Null-safe, so Pair(null, 2) equals Pair(null, 2).
        return Objects.equals(a, that.a) && Objects.equals(b, that.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }
}
