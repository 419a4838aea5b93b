/*
 * Enum holding one constant, pk_positioning_configuration, and nothing else.
 */
package com.welvavex.unity;

public enum CommonPrefs {
    pk_positioning_configuration
}
