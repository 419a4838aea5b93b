/*
 * Keeps a stack of shown screens for one JavaFX stage and moves between them. A push pauses the
 * top screen and snapshots its border-pane slots, then builds, creates, shows and resumes the new
 * screen, either as the scene root or inside a given border pane. A pop pauses and destroys
 * screens from the top, one at a time or until a match or the recorded target is on top. On a
 * later FX pulse it restores the new top's root or slots and resumes it. EventBus events trigger
 * pops and set the target, and the stage must be assigned before any push or pop.
 */
package com.welvavex.unity.ui

import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigatorState
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.unity.ui.appscreen.AppScreen
import com.welvavex.unity.ui.utils.FxBaseAlert
import com.welvavex.util.AbstractEvent
import com.welvavex.util.PopScreenStateEvent
import com.welvavex.util.TargetScreenStateEvent
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.stage.Stage
import kotlin.jvm.JvmStatic
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object Navigator {
    /**
     * Must be assigned before any push or pop: both read its scene, and push binds toolbar widths
     * to its width.
     */
    lateinit var stage: Stage

    init {
        // Runs on first access to the object, so the handlers below only get events once something
        // has touched Navigator.
        EventBus.getDefault().register(this)
    }

    /**
     * The last element is the visible screen, and each entry holds what to restore when the
     * entries above it are popped.
     */
    private var history: ArrayList<HistoryItem> = ArrayList()

    fun peek() = if(history.isNotEmpty()) history.last() else null

    // Screen that a pop of the screen state stops at
    private var targetScreen: HistoryItem? = null

    @Subscribe
    fun onTargetScreenStateEvent(event: TargetScreenStateEvent) {
        // Records the current top, or null on an empty stack; later pops stop on reaching this
        // entry.
        targetScreen = peek()
    }

    /**
     * Priority 100 makes EventBus deliver this ahead of lower-priority subscribers in the same
     * thread mode.
     */
    @Subscribe(priority = 100)
    fun onAbstractEvent(event: AbstractEvent) {
        if (event.isPopScreenState) {
            LogUtils.i("Navigator.onAbstractEvent popping screen state...")
            if (targetScreen != null) {
                // pop clears the target when it reaches it; the next line also clears it if the
                // stack ran out first.
                pop( { it == targetScreen }, null)
                targetScreen = null
            } else {
                pop()
            }
        }
    }

    @Subscribe(priority = 100)
    fun onPopScreenStateEvent(event: PopScreenStateEvent) {
        // A root request unwinds to the nearest AppScreen instead of one step.
        if (event.isRoot()) {
            popToBottom()
            return
        } else {
            pop()
        }
    }

    @JvmStatic
    fun push(screen: Screen) {
        LogUtils.i("Navigator: push $screen")
        if (history.isNotEmpty()) {
            //screen that had the focus
            history.last().apply {
                this.screen.onPause(false)
                // Snapshots the covered screen's border-pane slots so a later pop can put them
                // back.
                update()
            }
        }
        val rootNode = screen.buildNode(BuildContext())
        screen.borderPane?.top?.also {
            if (it is Region) {
                it.bindWidths(stage.widthProperty())
            }
        }
        screen.onCreate()
        stage.scene.apply {
            // The list is non-empty after the first push, so the sheets are added only once per
            // scene.
            if (stylesheets.isEmpty()) {
                stylesheets.add(NavigatorState::class.java.getResource("/com/jfoenix/assets/css/jfoenix-fonts.css").toExternalForm())
                stylesheets.add(NavigatorState::class.java.getResource("/com/jfoenix/assets/css/jfoenix-design.css").toExternalForm())
                stylesheets.add(NavigatorState::class.java.getResource("/css/app.css").toExternalForm())
            }
        }
        // buildNode must return a Parent here or the cast throws.
        history.add(HistoryItem( rootNode as Parent, screen ))

        // Showing, resuming and focusing are deferred to the FX thread, so the new entry is
        // already on the stack when onResume runs.
        Platform.runLater {
            stage.scene.apply {
                root = rootNode
                screen.onResume()
                rootNode.requestFocus()
            }
        }
    }

    // Replaces the center (and optionally the toolbar) of the given border pane instead of the scene root.
    @JvmStatic
    fun push(screen: Screen, borderPane: BorderPane, rebuildToolbar: Boolean = true) {
        LogUtils.i("Navigator: push $screen $borderPane $rebuildToolbar")
        //screen that had the focus
        if (history.isNotEmpty()) {
            history.last().apply {
                this.screen.onPause(true)
                update()
            }
        }

        val rootNode = screen.buildNode(BuildContext())
        screen.onCreate()
        borderPane.center = rootNode

        if (rebuildToolbar) {
            // Throws if the screen offers no toolbar while rebuildToolbar is true.
            val toolbar = screen.buildNavigationToolbar()!!
            val toolbarNode = toolbar.buildNode(BuildContext())
            if (toolbarNode is Region) {
                toolbarNode.bindWidths(borderPane.widthProperty())
            }
            borderPane.top = toolbarNode
        }

        val rootNodeBefore = stage.scene.root

        // The entry stores the current scene root, not the new node, so a later pop finds the
        // scene root equal to the entry's root and restores the pane's slots.
        history.add(HistoryItem( rootNodeBefore, screen, borderPane) )

        FxPlatform.getInstance().foreground {
            screen.onResume()
        }
    }


    /**
     * Pops screens until an [AppScreen] is on top.
     */
    private fun popToBottom() {
        FxBaseAlert.dismissDialogIfVisible()
        // Pops screens until an AppScreen is on top or history is empty, resuming only the new top.
        // A recorded target above the AppScreen is passed and cleared, not stopped at.
        val target = targetScreen
        // indexOf gives -1 for a target no longer on the stack, which is never above an AppScreen
        // index, so such a target is kept.
        if (target != null && history.indexOf(target) > history.indexOfLast { it.screen is AppScreen }) {
            targetScreen = null
        }
        pop({ it.screen is AppScreen }, null)
    }

    @JvmStatic
    fun pop() = pop(null, null)
    @JvmStatic
    fun pop(callback: (() -> Unit)?) = pop(null, callback)

    @JvmStatic
    fun pop(match: ((HistoryItem) -> Boolean)? = null, callback: (() -> Unit)?) {
        var popped = false
        while (history.isNotEmpty()) {
            val last = history.last()
            if (match != null && match(last) || last == targetScreen ) {
                if (last == targetScreen) {
                    targetScreen = null
                }
                break
            }
            popped = true
            LogUtils.i("Navigator: popping: $last")
            last.screen.onPause()
            last.screen.onDestroy()
            stage.scene.apply {
                // Sets the removed entry's own root; the resume step below sets the final one.
                root = last.root
            }
            history.removeAt(history.size - 1)
            if (match == null) {
                break
            }
        }
        // The callback runs in the deferred resume when a screen was popped and one remains, and
        // otherwise runs right away, even if the stack was emptied.
        if (popped && history.size > 0) {
            history.last().also { h ->
                Platform.runLater {
                    if (h == targetScreen ) {
                         targetScreen = null
                    }
                    LogUtils.i("Navigator: resuming: $h")
                    // A matching root plus a pane means the screen lives inside that pane; slots
                    // changed by later pushes are restored, and onResume runs only if a slot
                    // differed.
                    if (stage.scene.root == h.root && h.borderPane != null) {
                        var resume = false
                        if (h.borderPane!!.top != h.top) {
                            h.borderPane!!.top = h.top
                            resume = true
                        }
                        if (h.borderPane!!.center != h.center) {
                            h.borderPane!!.center = h.center
                            resume = true
                        }
                        if (h.borderPane!!.left != h.left) {
                            h.borderPane!!.left = h.left
                            resume = true
                        }
                        if (resume) {
                            h.screen.onResume()
                        }
                    } else {
                        stage.scene.apply {
                            root = h.root
                            h.screen.onResume()
                            root.requestFocus()
                        }
                    }
                    callback?.invoke()
                }
            }
        } else {
            callback?.invoke()
        }
    }

    /**
     * borderPane falls back to the screen's own pane when none is passed.
     */
    class HistoryItem(val root: Parent, val screen: Screen, borderPane: BorderPane? = null) {
        var borderPane: BorderPane? = null
        var center: Node? = null
        var top: Node? = null
        var left: Node? = null

        init {
            this.borderPane = borderPane ?: screen.borderPane
            update()
        }

        fun update() {
            center = borderPane?.center
            top = borderPane?.top
            left = borderPane?.left
        }

        override fun toString(): String {
            return "HistoryItem(screen=$screen)"
        }

    }

    /**
     * Searches from the top down, so the most recent match wins.
     */
    fun find(filter: (Screen) -> Boolean): Screen? = history.lastOrNull { filter(it.screen) }?.screen
    @JvmStatic
    fun visibleScreen(): Screen? = if (history.size > 0) history.last().screen else null
    @JvmStatic
    fun getRoot() : Pane? = history.last().run {
        if (borderPane == null && root is Pane) {
            root
        } else {
            borderPane
        }
    }

    @JvmStatic
    fun popTo(screenClass: Class<out Screen>, callback: (() -> Unit)? = null) {
        LogUtils.i("Navigator.popTo: $screenClass")
        // Matches the class or any subclass; with no match and no target on the way, every screen
        // is popped.
        pop({ screenClass.isAssignableFrom(it.screen::class.java) }, callback)
    }


}
