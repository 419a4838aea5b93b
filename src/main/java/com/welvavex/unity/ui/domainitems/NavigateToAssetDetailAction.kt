/*
 * A function object that pushes a given asset detail screen onto the Navigator when invoked.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.forms.AssetDetailScreen

internal class NavigateToAssetDetailAction(private val assetDetailScreen: AssetDetailScreen) : () -> Unit {
    override fun invoke() {
        Navigator.push(assetDetailScreen)
    }
}
