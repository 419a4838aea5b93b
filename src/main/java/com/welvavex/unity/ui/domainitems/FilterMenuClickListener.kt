/*
 * Opens a domain item filter menu dialog built from the page's filterConfig. The passed node is
 * ignored, and a null filterConfig makes !! throw.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.ui.DomainItemListType
import com.welvavex.unity.ui.filter.filtermenu.FilterMenuDialog
import javafx.scene.Node

class FilterMenuClickListener(private val page: DomainItemPage) : Function1<Node, Unit> {

    override fun invoke(node: Node) {
        val dialog = FilterMenuDialog(DomainItemListType.DOMAIN_ITEM, page.filterConfig!!)
        dialog.show()
    }
}
