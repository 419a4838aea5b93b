package com.welvavex.unity.util;

import java.io.Serializable;

/**
 * Simple class that encapsulates a tuple containing 2 or 3 entries.  This is intended to be used in scenarios where 
 * several values need to be returned.
 * Entries are public final for easy access.
 */
public class STuple<A extends Serializable, B extends Serializable, C extends Serializable> implements Serializable {
    private static final long serialVersionUID = -7436891399452636606L;
    public final A a;
    public final B b;
    public final C c;
    
    public STuple(A a, B b) {
        this.a = a;
        this.b = b;
        // In the two-entry form c is always null, so readers must check c before using it.
        this.c = null;
    }
    
    public STuple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
