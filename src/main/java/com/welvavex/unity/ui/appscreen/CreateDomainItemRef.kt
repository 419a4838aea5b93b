/*
 * Function object that calls showCreateDomainItem on its screen with the given id.
 */
package com.welvavex.unity.ui.appscreen

internal class CreateDomainItemRef(private val screen: BaseMapScreen) : (Long) -> Unit {
    override fun invoke(p0: Long) {
        screen.showCreateDomainItem(p0)
    }
}
