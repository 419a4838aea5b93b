/*
 * Marker type for values dispatched to a store, which reducers match by subtype.
 */
package com.welvavex.experimental.uniflow

interface Action
