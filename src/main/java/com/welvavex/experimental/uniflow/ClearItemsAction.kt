/*
 * Action that makes reduceItemState return a new, empty ItemState.
 */
package com.welvavex.experimental.uniflow

class ClearItemsAction : Action
