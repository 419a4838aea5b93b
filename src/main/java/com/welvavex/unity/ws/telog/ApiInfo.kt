/*
 * Holds a single mutable version string with no parsing.
 */
package com.welvavex.unity.ws.telog

class ApiInfo(var version: String) {
}
