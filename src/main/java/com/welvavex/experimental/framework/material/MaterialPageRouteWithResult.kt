package com.welvavex.experimental.framework.material

import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.PageRoute
import com.welvavex.experimental.framework.widgets.RouteSettings
import com.welvavex.experimental.framework.widgets.Widget

/**
 * A modal route that replaces the entire screen.
 */
class MaterialPageRouteWithResult<T> constructor(
    /** Returns a widget which will be used to determine the content for this route */
    val builder: (BuildContext) -> Widget,
    /** [RouteSettings] for this [PageRoute] */
    settings: RouteSettings = RouteSettings()
) : PageRoute<T>(settings) {
    /**
     * The animation values are not read, so the page never changes with transition progress;
     * builder runs again with the given context on every call.
     */
    override fun buildPage(
        context: BuildContext,
        animation: Double,
        secondaryAnimation: Double
    ): Widget = builder(context)
}
