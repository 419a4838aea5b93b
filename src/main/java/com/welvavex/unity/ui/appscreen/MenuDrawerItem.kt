package com.welvavex.unity.ui.appscreen

/*
 *Model used to hold the Menu Drawer Cell type
 */
class MenuDrawerItem(val type: MenuDrawerCellType)
