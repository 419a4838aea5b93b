/*
 * Function object that opens the screen's create view for the given domain item id.
 */
package com.welvavex.unity.ui.appscreen

internal class CreateDomainItemAction(private val screen: BaseMapScreen) : (Long) -> Unit {
    override fun invoke(it: Long) {
        screen.showCreateDomainItem(it)
    }
}
