/*
 * Function object that passes the given level to popToSearchResultLevel on its screen.
 */
package com.welvavex.unity.ui.appscreen

internal class BaseMapScreenPopToSearchResultLevel(private val screen: BaseMapScreen) : (Int) -> Unit {
    override fun invoke(p0: Int) {
        screen.popToSearchResultLevel(p0)
    }
}
