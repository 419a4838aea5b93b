/*
 * Declares HSVColor as a class with no constructor parameters or members.
 */
package com.welvavex.experimental.framework.painting

class HSVColor
