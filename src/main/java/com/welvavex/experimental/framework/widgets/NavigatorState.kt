/*
 * Keeps a stack of routes and, on each push or pop, rebuilds the top route's page as a JavaFX
 * Scene and puts it on the shared Stage. Routes are notified through didPush, didChangeNext,
 * didPop and didPopNext before their page is built. Each route must be a ModalRoute whose page is
 * a Screen with a Parent root. The companion's stage must be assigned before the first push,
 * because scene size is read from it, and the scene swap is deferred to the JavaFX application
 * thread.
 */
package com.welvavex.experimental.framework.widgets

import com.welvavex.common.util.LogUtils
import javafx.application.Platform
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.stage.Stage
import kotlinx.coroutines.Deferred

class NavigatorState : WidgetState<StatefulWidget>() {

    val width = 1024.0
    val height = 768.0

    private val debug = true

    /**
     * Route stack, oldest first; the last element is the visible route.
     */
    private var history = ArrayList<Any?>()
    /**
     * Collects routes removed by a successful pop while their navigator is still set.
     */
    private var poppedRoutes = HashSet<Any?>()

    override fun build(context: BuildContext): Widget {
        return EmptyWidget()
    }

    fun <T> push(route: Route<T>): Deferred<T> {
        var oldRoute: Route<T>? = null
        // When a route is already on top, it is told that its next route changed once the new
        // route has been pushed.
        if (history.isNotEmpty()) {
            oldRoute = history.last() as Route<T>
            route.navigator = this
            history.add(route)
            route.didPush()
            route.didChangeNext(null)
            oldRoute.didChangeNext(route)
        } else {
            route.navigator = this
            history.add(route)
            route.didPush()
            route.didChangeNext(null)
        }

        val context = BuildContext()
        val _screen = (route as ModalRoute<T>).buildPage(context, 0.0, 0.0)
        val screen = _screen as Screen
        val root = screen.buildNode(context)
        // Stage width and height are forced non-null here, so push throws if stage is unset.
        val scene = Scene(root as Parent, stage?.width!!, stage?.height!!)

        screen.onCreate()

        // Stylesheets go on both the outgoing scene and the new one.
        stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/jfoenix-fonts.css").toExternalForm())
        stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/jfoenix-design.css").toExternalForm())
        stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/app.css").toExternalForm())
        scene.stylesheets.add(NavigatorState::class.java.getResource("/css/jfoenix-fonts.css").toExternalForm())
        scene.stylesheets.add(NavigatorState::class.java.getResource("/css/jfoenix-design.css").toExternalForm())
        scene.stylesheets.add(NavigatorState::class.java.getResource("/css/app.css").toExternalForm())

        scene.root = root
        scene.root.requestFocus()
        screen.scene = scene

        // Stage changes run on the JavaFX thread: the stage is shown only if it is not already
        // showing, and with debug on the route stack is logged.
        Platform.runLater {
            stage?.let { stage ->
                stage.scene = scene
                if (!stage.isShowing) {
                    stage.show()
                }

                if (debug) {
                    printStack()
                }
            }
        }

        return route.popped
    }

    fun <T> pop( result: T ): Boolean {

        // Throws NoSuchElementException if nothing has been pushed.
        val route = history.last() as Route<T>

        // If the route declines the pop, nothing changes and true is still returned.
        val shouldPop =  route.didPop(result)
        if (shouldPop) {
            // The bottom route is never removed: with one route left, pop returns false after
            // didPop has already been called.
            if (history.size > 1) {
                history.removeAt(history.size - 1)
                if (route.navigator != null) {
                    poppedRoutes.add(route)
                }

                // The new top route is rebuilt from scratch and shown the same way push shows a
                // new route.
                val prevRoute = history.last() as Route<T>
                prevRoute.didPopNext(route)

                val context = BuildContext()
                val _screen = (prevRoute as ModalRoute<T>).buildPage(context, 0.0, 0.0)
                val screen = _screen as Screen
                val root = screen.buildNode(context)
                val scene = Scene(root as Parent, stage?.width!!, stage?.height!!)

                screen.onCreate()

                stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/jfoenix-fonts.css").toExternalForm())
                stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/jfoenix-design.css").toExternalForm())
                stage?.scene?.stylesheets?.add(NavigatorState::class.java.getResource("/css/app.css").toExternalForm())
                scene.stylesheets.add(NavigatorState::class.java.getResource("/css/jfoenix-fonts.css").toExternalForm())
                scene.stylesheets.add(NavigatorState::class.java.getResource("/css/jfoenix-design.css").toExternalForm())
                scene.stylesheets.add(NavigatorState::class.java.getResource("/css/app.css").toExternalForm())

                scene.root = root
                scene.root.requestFocus()
                screen.scene = scene

                Platform.runLater {
                    stage?.let { stage ->
                        stage.scene = scene
                        if (!stage.isShowing) {
                            stage.show()
                        }

                        if (debug) {
                            printStack()
                        }
                    }
                }

            } else {
                return false
            }
        }
        return true
    }

    fun printStack() {
        LogUtils.i("")
        LogUtils.i("history")
        LogUtils.i("{")
        for ( item in history ) {
            LogUtils.i(item.toString())
        }
        LogUtils.i("}")
    }

    companion object {
        var stage: Stage? = null
    }

}
