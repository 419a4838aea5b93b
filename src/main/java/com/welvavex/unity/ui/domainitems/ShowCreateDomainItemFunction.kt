/*
 * Passes a domain item type id on to the screen's create view, doing nothing when the id is null.
 */
package com.welvavex.unity.ui.domainitems

internal class ShowCreateDomainItemFunction(private val screen: RelatedDomainItemListScreen) : (Long?) -> Unit {
    override fun invoke(domainItemTypeId: Long?) {
        domainItemTypeId?.let { screen.showCreateDomainItem(it) }
    }
}
