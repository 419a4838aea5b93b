package com.welvavex.experimental.navigator

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState

/**
 * Controller of /fxml/navigator/home_screen.fxml, the page of a Screen that builds no node of its
 * own; Screen sets context and navigator after loading.
 */
class HomeScreenController : Controller {
    override lateinit var context: BuildContext
    override var params: Map<String, Any> = mapOf()
    override lateinit var navigator: NavigatorState

    override fun onInit() {
    }
}
