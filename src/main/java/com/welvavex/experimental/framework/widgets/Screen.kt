/*
 * Base screen backed by an FXML layout: buildNode loads the file at path, keeps its controller,
 * and gives that controller the context and the navigator found from it. It then records the
 * root's BorderPane. Hooks do nothing by default, except that onPause(centerOnly) calls onPause()
 * and onDestroy sets destroyed.
 */
package com.welvavex.experimental.framework.widgets

import com.jfoenix.controls.JFXDrawersStack
import com.welvavex.experimental.navigator.Controller
import javafx.fxml.FXMLLoader
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.layout.BorderPane

abstract class Screen(
    observers: List<NavigatorObserver> = listOf()
) : StatefulWidget(observers) {

    open val path: String = "/fxml/navigator/home_screen.fxml"

    var scene: Scene? = null
    var controller: Controller? = null

    fun build(context: BuildContext): Widget {
        return EmptyWidget()
    }

    override fun createState(): WidgetState<StatefulWidget> {
        return NavigatorState()
    }

    open fun onCreate() {

    }

    open fun onResume() {

    }

    open fun onPause() {

    }

    open fun onPause(centerOnly: Boolean) {
        onPause()
    }

    var destroyed: Boolean = false

    open fun onDestroy() {
        destroyed = true
    }

    open fun onRefresh() {

    }

    var borderPane: BorderPane? = null

    open fun buildNode(context: BuildContext): Node {
        val node = _buildNode(context)
        // A drawers stack is unwrapped to its content, which must be a BorderPane or the cast
        // throws; any other root that is not a BorderPane leaves borderPane null.
        borderPane = if (node is JFXDrawersStack) {
            node.content as BorderPane
        } else {
            node as? BorderPane
        }
        return node
    }

    protected open fun _buildNode(context: BuildContext): Node {
        val loader = FXMLLoader(javaClass.getResource(path))
        val root: Parent = loader.load();
        controller = loader.getController<Any>() as Controller
        controller!!.apply {
            this.context = context
            navigator = NavigatorLegacy.of(context)
        }
        return root
    }

    open fun buildNavigationToolbar(): NavigationToolbar? {
        return null
    }
}
