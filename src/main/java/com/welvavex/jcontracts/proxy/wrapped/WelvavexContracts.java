/*
 * Declares an empty public class that holds no members or state.
 */
package com.welvavex.jcontracts.proxy.wrapped;

public class WelvavexContracts {
}
