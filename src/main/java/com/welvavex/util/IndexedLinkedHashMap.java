package com.welvavex.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were first put.
 */
public class IndexedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
