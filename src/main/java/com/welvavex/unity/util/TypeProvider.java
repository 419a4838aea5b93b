package com.welvavex.unity.util;

/**
 * Allows simple API clients to provide additional information about a generic entity.
 */
public interface TypeProvider {

    /**
     * Type code of the entity; each implementation defines its values.
     */
    int getType();
}
