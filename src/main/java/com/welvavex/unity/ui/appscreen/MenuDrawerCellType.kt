package com.welvavex.unity.ui.appscreen

/*
 *Enum used to hold the Menu Drawer Cell Type
 */
enum class MenuDrawerCellType {
    /**
     * Declaration order fixes each constant's ordinal and the order values() returns.
     */
    USER_CELL,
    SETTINGS_CELL,
    SYNC_CELL,
    LOGOUT_CELL,
}
