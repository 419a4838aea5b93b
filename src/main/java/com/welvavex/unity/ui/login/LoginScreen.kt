/*
 * Builds the JavaFX node tree for the login view and wires each control into a new FxLoginManager,
 * whose methods the event handlers call for organisation entry, username/password login, changing
 * organisation and settings. _buildNode creates the manager first, because every widget stores
 * itself on LoginManager.instance while its apply block runs. onResume then calls the manager's
 * onCreate with the shared firstLoad flag, then its onResume, then handleSsoLoginLayoutVisibility;
 * onPause forwards to the manager before the base class. Three RowConstraints fields let
 * visibility and height listeners grow and collapse rows of the username/password grid.
 */
package com.welvavex.unity.ui.login

import com.jfoenix.controls.JFXButton
import com.jfoenix.controls.JFXPasswordField
import com.jfoenix.controls.JFXTextField
import com.welvavex.common.Platform
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.R
import com.welvavex.unity.ui.LoginManager
import com.welvavex.util.arcgis.FxGeodatabaseCache
import javafx.event.EventHandler
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.Priority
import javafx.scene.layout.RowConstraints
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Paint
import javafx.scene.shape.Line
import javafx.scene.text.TextAlignment

/**
 * A JavaFX implementation of the login screen.
 */
class LoginScreen : Screen() {

    /**
     * Constraint of row 2 in the username/password grid, which holds errorText2. It starts at 0,
     * follows the label's height plus 5 while the label is shown, and drops back to 0 when the
     * label hides or when the next, login or change-organisation handler clears it. Being lateinit
     * and assigned only inside _buildNode, it must not be read before the node tree is built.
     */
    private lateinit var errorRowHeightConstraint: RowConstraints

    /**
     * Constraint of row 3, the divider row; its listener keeps it at 20 while the divider is
     * hidden and sets it to 40 when the divider is shown.
     */
    private lateinit var agoLoginSeparatorRowHeightConstraint: RowConstraints

    /**
     * Constraint of row 4, the AGO login buttons row; 0 while that layout is hidden, and 58 per
     * child when it is shown, so 3 buttons give 174.
     */
    private lateinit var agoLoginButtonsRowHeightConstraint: RowConstraints

    /**
     * Callback method - see [Screen.onCreate].
     */
    override fun onCreate() {}

    /**
     * Callback method - see [Screen.onResume].
     */
    override fun onResume() {
        // Once destroyed is set, nothing below runs: no cache reset and no manager callback.
        if (destroyed) return
        super.onResume()
        // Resets the geodatabase cache on every resume, before any manager callback.
        FxGeodatabaseCache.reset()
        // firstLoad lives in the companion object, so it is shared by every LoginScreen; only the
        // first resume to reach this line passes true.
        LoginManager.instance?.onCreate(this, firstLoad)
        // Cleared right after onCreate, so every later resume, including resumes of newly built
        // screens, passes false.
        firstLoad = false
        // The order holds on each resume: the manager's onCreate, then onResume, then the SSO
        // layout visibility check.
        LoginManager.instance?.onResume(this)
        LoginManager.instance?.handleSsoLoginLayoutVisibility()
    }

    /**
     * Callback method - see [Screen.onPause].
     */
    override fun onPause() {
        // The manager is paused before the base class pause runs.
        LoginManager.instance?.onPause()
        super.onPause()
    }

    /**
     * See [Screen._buildNode].
     */
    override fun _buildNode(context: BuildContext): Node {
        // A fresh manager replaces any earlier one on each build. It must be set before the
        // widgets below are created, since each one registers itself on it. Handlers read
        // LoginManager.instance when an event fires, so the handlers of any earlier tree now reach
        // this new manager.
        LoginManager.instance = FxLoginManager()
        return AnchorPane().also {
            // The id and stylesheet apply to the whole tree, including the style classes set on
            // the widgets below.
            it.id = "login"
            it.stylesheets.add("style.css")
            it.children.addAll(
                GridPane().apply {
                    alignment = Pos.CENTER
                    hgap = 10.0
                    vgap = 10.0
                    // Zero anchors on all four sides stretch the grid over the entire anchor pane,
                    // and its CENTER alignment keeps the content in the middle.
                    AnchorPane.setBottomAnchor(this, 0.0)
                    AnchorPane.setLeftAnchor(this, 0.0)
                    AnchorPane.setRightAnchor(this, 0.0)
                    AnchorPane.setTopAnchor(this, 0.0)

                    // The logo sits in row 0. The organisation grid and the username/password grid
                    // are both put in row 1, so they share one cell; the second one starts hidden.
                    children.addAll(
                        ImageView().apply {
                            // Width is capped at 250, and preserving the ratio scales the height
                            // to match.
                            fitWidth = 250.0
                            isPickOnBounds = true
                            isPreserveRatio = true
                            // Loaded by resource path rather than from a file on disk.
                            image = Image("com/welvavex/unity/ui/login/logo.png")
                            GridPane.setMargin(this, Insets(0.0, 25.0, 0.0, 25.0))
                        },
                        GridPane().apply {
                            (LoginManager.instance as FxLoginManager)?.organisationContainer = this
                            GridPane.setRowIndex(this, 1)

                            // Arguments are min 10, pref 250, max 350, SOMETIMES growth, centred,
                            // with fill width.
                            columnConstraints.add(
                                ColumnConstraints(
                                    10.0, 250.0, 350.0, Priority.SOMETIMES, HPos.CENTER, true
                                )
                            )
                            // Two fixed rows: 120 for the organisation field and 40 for the next
                            // button. Row 2, holding errorText1, has no constraint and so sizes to
                            // its content.
                            rowConstraints.addAll(
                                RowConstraints(120.0, 120.0, 120.0),
                                RowConstraints(40.0, 40.0, 40.0)
                            )

                            children.addAll(
                                JFXTextField().apply {
                                    (LoginManager.instance as FxLoginManager)?.organisation = this
                                    // Pressing Enter in the field calls onOrganisationEnter, with
                                    // no mouse click needed.
                                    setOnAction {
                                        (LoginManager.instance as FxLoginManager)?.onOrganisationEnter()
                                    }
                                    prefHeight = 40.0
                                    promptText = Platform.instance.getString(R.string.login_organisation_hint)
                                    styleClass.add("login-text-input")
                                    GridPane.setRowIndex(this, 0)
                                },
                                JFXButton().apply {
                                    (LoginManager.instance as FxLoginManager)?.nextButton = this
                                    isMnemonicParsing = false
                                    // Collapses the error row of the username/password grid before
                                    // onNextClick, so a stale login error leaves no gap when that
                                    // grid shows.
                                    onMouseClicked = EventHandler {
                                        errorRowHeightConstraint.prefHeight = 0.0
                                        errorRowHeightConstraint.maxHeight = 0.0
                                        (LoginManager.instance as FxLoginManager)?.onNextClick()
                                    }
                                    prefHeight = 64.0
                                    prefWidth = 350.0
                                    styleClass.add("login-button")
                                    text = Platform.instance.getString(R.string.login_next_button)
                                    GridPane.setRowIndex(this, 1)
                                },
                                Label().apply {
                                    (LoginManager.instance as FxLoginManager)?.errorText1 = this
                                    alignment = Pos.CENTER
                                    prefWidth = 350.0
                                    textFill = Paint.valueOf("#FF0000")
                                    isWrapText = true
                                    GridPane.setRowIndex(this, 2)
                                    padding = Insets(20.0, 5.0, 0.0, 5.0)
                                }
                            )
                        },
                        GridPane().apply {
                            (LoginManager.instance as FxLoginManager)?.usernamePasswordContainer = this
                            // Hidden at start, so only the organisation grid shows in the shared
                            // row 1.
                            isVisible = false
                            GridPane.setRowIndex(this, 1)

                            columnConstraints.add(
                                ColumnConstraints(
                                    10.0, 250.0, 350.0, Priority.ALWAYS, HPos.CENTER, true
                                )
                            )
                            // Six rows: 0 fields at 120, 1 login button at 40, 2 error text
                            // starting at 0, 3 divider at 20, 4 AGO buttons starting at 0, and 5
                            // change-organisation at 40. Each three-number constructor sets min,
                            // pref and max alike.
                            rowConstraints.addAll(
                                RowConstraints(120.0, 120.0, 120.0),
                                RowConstraints(40.0, 40.0, 40.0),
                                RowConstraints(0.0, 0.0, 0.0, Priority.ALWAYS, VPos.CENTER, true).also {
                                    // Kept in a field so the listeners and click handlers can
                                    // resize this row later.
                                    errorRowHeightConstraint = it
                                },
                                RowConstraints(20.0, 20.0, 20.0, Priority.ALWAYS, VPos.CENTER, true).also {
                                    agoLoginSeparatorRowHeightConstraint = it
                                },
                                RowConstraints(0.0, 0.0, 0.0, Priority.ALWAYS, VPos.CENTER, true).also {
                                    agoLoginButtonsRowHeightConstraint = it
                                },
                                RowConstraints(40.0, 40.0, 40.0)
                            )

                            children.addAll(
                                // this layout holds the username and password
                                VBox().apply {
                                    GridPane.setRowIndex(this, 0)
                                    prefHeight = 250.0
                                    prefWidth = 350.0
                                    spacing = 20.0
                                    children.addAll(
                                        JFXTextField().apply {
                                            (LoginManager.instance as FxLoginManager)?.username = this
                                            // Enter in the username field calls onUsernameEnter.
                                            setOnAction {
                                                (LoginManager.instance as FxLoginManager)?.onUsernameEnter()
                                            }
                                            prefHeight = 40.0
                                            promptText = Platform.instance.getString(R.string.login_username_hint)
                                            styleClass.add("login-text-input")
                                        },
                                        JFXPasswordField().apply {
                                            (LoginManager.instance as FxLoginManager)?.password = this
                                            // Enter in the password field calls onPasswordEnter.
                                            setOnAction {
                                                (LoginManager.instance as FxLoginManager)?.onPasswordEnter()
                                            }
                                            prefHeight = 40.0
                                            promptText = Platform.instance.getString(R.string.login_password_hint)
                                            styleClass.add("login-text-input")
                                        }
                                    )
                                },
                                // this is the login button
                                JFXButton().apply {
                                    GridPane.setRowIndex(this, 1)
                                    isMnemonicParsing = false
                                    // Same clearing as the next button: the error row collapses
                                    // before onLoginClick runs.
                                    onMouseClicked = EventHandler {
                                        errorRowHeightConstraint.prefHeight = 0.0
                                        errorRowHeightConstraint.maxHeight = 0.0
                                        (LoginManager.instance as FxLoginManager)?.onLoginClick()
                                    }
                                    prefHeight = 64.0
                                    prefWidth = 350.0
                                    styleClass.add("welvavex-login-button")
                                    textAlignment = TextAlignment.CENTER
                                    text = Platform.instance.getString(R.string.login_button)
                                },
                                // this is the login error text
                                Label().apply {
                                    GridPane.setRowIndex(this, 2)
                                    (LoginManager.instance as FxLoginManager)?.errorText2 = this
                                    textAlignment = TextAlignment.CENTER
                                    textFill = Paint.valueOf("FF0000")
                                    isWrapText = true
                                    alignment = Pos.CENTER
                                    // With managed bound to visible, a hidden label is left out of
                                    // layout and takes no space.
                                    managedProperty().bind(visibleProperty())
                                    padding = Insets(15.0, 5.0, 0.0, 5.0)
                                    isVisible = false
                                    // Every height change resizes the error row to the new height
                                    // plus 5, through Platform.instance.foreground; a height of 34
                                    // gives 39.
                                    heightProperty().addListener { _, _, newValue ->
                                        Platform.instance.foreground {
                                            errorRowHeightConstraint.maxHeight = (newValue as Double) + 5.0
                                            errorRowHeightConstraint.prefHeight = newValue.toDouble() + 5.0
                                        }
                                    }
                                    // Hiding collapses the row to 0. Showing sizes it to
                                    // errorText2's current height plus 5, or 0 if the manager or
                                    // label is null.
                                    visibleProperty().addListener { _, _, newValue ->
                                        if (!newValue) {
                                            Platform.instance.foreground {
                                                errorRowHeightConstraint.maxHeight = 0.0
                                                errorRowHeightConstraint.prefHeight = 0.0
                                            }
                                        } else {
                                            Platform.instance.foreground {
                                                errorRowHeightConstraint.maxHeight =
                                                    (LoginManager.instance as FxLoginManager)
                                                        ?.errorText2?.height?.plus(5) ?: 0.0
                                                errorRowHeightConstraint.prefHeight =
                                                    (LoginManager.instance as FxLoginManager)
                                                        ?.errorText2?.height?.plus(5) ?: 0.0
                                            }
                                        }
                                    }
                                },
                                // this is the divider with a label between two lines
                                StackPane().apply {
                                    GridPane.setRowIndex(this, 3)
                                    (LoginManager.instance as FxLoginManager)?.agoLoginSeparator = this
                                    // As with the error label, hiding removes the divider from
                                    // layout.
                                    managedProperty().bind(visibleProperty())
                                    isVisible = false
                                    children.addAll(
                                        // line to the left of the divider text
                                        Line(0.0, 0.0, 130.0, 0.0).apply {
                                            stroke = Paint.valueOf("#ffffff")
                                            StackPane.setAlignment(this, Pos.CENTER_LEFT)
                                        },
                                        // the divider text itself
                                        Label().apply {
                                            StackPane.setAlignment(this, Pos.CENTER)
                                            text = Platform.instance.getString(R.string.login_button_divider)
                                            textFill = Paint.valueOf("#ffffff")
                                        },
                                        // line to the right of the divider text
                                        Line(0.0, 0.0, 130.0, 0.0).apply {
                                            stroke = Paint.valueOf("#ffffff")
                                            StackPane.setAlignment(this, Pos.CENTER_RIGHT)
                                        }
                                    )
                                    // Unlike the other rows, this one keeps 20 while the divider
                                    // is hidden and doubles to 40 when it is shown.
                                    visibleProperty().addListener { _, _, newValue ->
                                        if (!newValue) {
                                            Platform.instance.foreground {
                                                agoLoginSeparatorRowHeightConstraint.maxHeight = 20.0
                                                agoLoginSeparatorRowHeightConstraint.prefHeight = 20.0
                                            }
                                        } else {
                                            Platform.instance.foreground {
                                                agoLoginSeparatorRowHeightConstraint.maxHeight = 40.0
                                                agoLoginSeparatorRowHeightConstraint.prefHeight = 40.0
                                            }
                                        }
                                    }
                                },
                                // this is the AGO login buttons layout
                                VBox().apply {
                                    GridPane.setRowIndex(this, 4)
                                    (LoginManager.instance as FxLoginManager)?.agoLoginLayout = this
                                    prefWidth = 350.0
                                    spacing = 20.0
                                    // Hiding takes the layout out of layout passes, and its
                                    // listener also shrinks the row.
                                    managedProperty().bind(visibleProperty())
                                    isVisible = false
                                    // The height comes from the child count at the moment the
                                    // layout becomes visible: 2 buttons give 116. Buttons added
                                    // while it stays visible do not change the row until
                                    // visibility changes again.
                                    visibleProperty().addListener { _, _, newValue ->
                                        if (!newValue) {
                                            Platform.instance.foreground {
                                                agoLoginButtonsRowHeightConstraint.maxHeight = 0.0
                                                agoLoginButtonsRowHeightConstraint.prefHeight = 0.0
                                            }
                                        } else {
                                            Platform.instance.foreground {
                                                agoLoginButtonsRowHeightConstraint.maxHeight =
                                                    (LoginManager.instance as FxLoginManager)
                                                        ?.agoLoginLayout?.children?.size?.times(58)?.toDouble() ?: 0.0
                                                agoLoginButtonsRowHeightConstraint.prefHeight =
                                                    (LoginManager.instance as FxLoginManager)
                                                        ?.agoLoginLayout?.children?.size?.times(58)?.toDouble() ?: 0.0
                                            }
                                        }
                                    }
                                    // Bottom padding of 5 sits inside the row height computed
                                    // above.
                                    padding = Insets(0.0, 0.0, 5.0, 0.0)
                                },
                                // this is the "change organisation" button
                                VBox().apply {
                                    GridPane.setRowIndex(this, 5)
                                    spacing = 3.0
                                    // A click anywhere in this box collapses the error row through
                                    // Platform.instance.foreground, then calls
                                    // onChangeOrganisation.
                                    onMouseClicked = EventHandler {
                                        Platform.instance.foreground {
                                            errorRowHeightConstraint.maxHeight = 0.0
                                            errorRowHeightConstraint.prefHeight = 0.0
                                        }
                                        (LoginManager.instance as FxLoginManager)?.onChangeOrganisation()
                                    }
                                    alignment = Pos.BASELINE_CENTER
                                    children.addAll(
                                        Label().apply {
                                            (LoginManager.instance as FxLoginManager)?.organisationLabel = this
                                            alignment = Pos.CENTER
                                            prefWidth = 350.0
                                            text = ""
                                            styleClass.add("organisation-name")
                                            textFill = Paint.valueOf("FFFFFF")
                                        },
                                        Label().apply {
                                            alignment = Pos.CENTER
                                            prefWidth = 350.0
                                            text = Platform.instance.getString(R.string.login_change_organization)
                                            textFill = Paint.valueOf("FFFFFF")
                                        }
                                    )
                                    padding = Insets(10.0, 0.0, 0.0, 0.0)
                                }
                            )
                        }
                    )
                    // This single constraint applies to row 0, fixing the logo row at 80; row 1
                    // has no constraint.
                    rowConstraints.addAll(
                        RowConstraints(80.0, 80.0, 80.0)
                    )
                },
                JFXButton().apply {
                    // Added after the grid, so it is drawn above it. It is anchored 10 from the
                    // bottom-right corner, and its action calls onSettingsClick.
                    setButtonType(JFXButton.ButtonType.RAISED)
                    onAction = EventHandler { (LoginManager.instance as FxLoginManager)?.onSettingsClick() }
                    prefHeight = 50.0
                    prefWidth = 50.0
                    styleClass.add("settings-button")
                    text = " "
                    AnchorPane.setBottomAnchor(this, 10.0)
                    AnchorPane.setRightAnchor(this, 10.0)
                }
            )
        }
    }

    /**
     * Holds state shared by all LoginScreen instances.
     */
    companion object {
        /**
         * True until the first resume has passed it to the manager's onCreate.
         */
        var firstLoad = true
    }
}
