/*
 * State holding a map of string keys to string values, empty by default.
 */
package com.welvavex.experimental.uniflow

class ItemState(val items: Map<String, String> = mapOf()) : State
