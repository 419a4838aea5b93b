/*
 * Marker type implemented by store state classes such as ItemState.
 */
package com.welvavex.experimental.uniflow

interface State
