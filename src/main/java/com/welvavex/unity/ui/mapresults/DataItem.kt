package com.welvavex.unity.ui.mapresults

/**
 * A class created for storing the different type of data object used to display the results on the map layers list view, adaptor
 */
open class DataItem() {
    /** Holds the specifier for if the item is selected */
    open var isItemSelected: Boolean = false
}
