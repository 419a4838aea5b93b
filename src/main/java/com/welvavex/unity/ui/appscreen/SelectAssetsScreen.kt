/*
 * Builds the add-assets map screen: after the base setup, it replaces the default top bar with a
 * titled toolbar that has a back button, no menu button, and only the search action.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.unity.R
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen

class SelectAssetsScreen(fullscreen: Boolean = true) : BaseMapScreen(fullscreen), IMapScreen {
    override fun onCreate() {
        super.onCreate()
        val title = Platform.getInstance().getString(R.string.add_assets)
        defaultPrimaryTopBar = NavigationToolbar(
            title,
            isMenuButtonVisible = false,
            isBackButtonVisible = true,
            actions = listOf(searchActionItem)
        ).buildNode(BuildContext())
        presentPrimaryTopBar(defaultPrimaryTopBar)
    }
}
