package com.welvavex.unity.util;

import java.util.Objects;

/**
 * Three mutable values, compared by value so that a tuple can key a map. In the two-entry form c
 * stays null.
 */
public class Tuple<A, B, C> {
    public A a;
    public B b;
    public C c;

    public Tuple() {
    }

    public Tuple(A a, B b) {
        this(a, b, null);
    }

    public Tuple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> that = (Tuple<?, ?, ?>) o;
        return Objects.equals(a, that.a) && Objects.equals(b, that.b) && Objects.equals(c, that.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ", " + c + ")";
    }
}
