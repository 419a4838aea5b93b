/*
 * Shows a map screen whose top bar offers a basemap picker and a confirm action. Creating the
 * screen builds a navigation toolbar from the action list and shows it. Confirming exports the
 * shared map view as an image asynchronously. When the export finishes, this screen is popped if
 * it is still visible, and a photo markup screen is pushed with the image, feature detail,
 * read-only flag and attribute id.
 */
package com.welvavex.unity.ui.appscreen

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.core.geometry.Geometry
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.featurelayers.BasemapDialog
import javafx.scene.image.Image

class MapCaptureScreen(
    val featureDetail: FeatureDetail?,
    val mapGeometry: MapGeometry?,
    val geometryType: Geometry.Type?,
    val isReadOnly: Boolean,
    val attributeId: Long? = null,
    val onGeometryCapture: (MapGeometry, List<BasePositionMetaData>) -> Unit
) : ShowMapScreen() {

    /**
     * The list order is the order of the toolbar actions.
     */
    private val actions = listOf(
            //Basemaps
            ActionItem(
                    titleId = R.string.basemaps,
                    icon = Image("menu_basemap_normal".imageUrl("Menu")),
                    action = {
                        javafx.application.Platform.runLater {
                            // runLater queues the dialog onto the JavaFX application thread, where
                            // JavaFX requires UI to be created and shown.
                            BasemapDialog().show()
                        }
                    }
            ),
            //Confirm
            ActionItem(
                    title = getText(R.string.map_select_layers_confirm),
                    icon = Image("tick".imageUrl("General")),
                    action = { onConfirmClicked() }
            )
    )

    override fun onCreate() {
        super.onCreate()
        // The toolbar is built after super.onCreate so the base screen is set up first; back just
        // pops the navigator.
        defaultPrimaryTopBar = NavigationToolbar(
                title = (Platform.getInstance() as FxPlatform).getString(R.string.map_screen_capture),
                isBackButtonVisible = true,
                actions = actions,
                onBack = { Navigator.pop() }
        ).buildNode(BuildContext())
        presentPrimaryTopBar(defaultPrimaryTopBar)
    }

    /**
     * Handles confirm button click in the navigation bar
     */
    private fun onConfirmClicked() {
        LogUtils.i("MapCaptureScreen.onConfirmClicked")

        val mapImage: ListenableFuture<Image> =
                SharedScreen.mapView.exportImageAsync()
        // The listener runs once the export completes, whether it succeeded or failed.
        mapImage.addDoneListener({
            try {
                // get rethrows an export failure into the catch below, so no navigation happens
                // then.
                val image: Image = mapImage.get()
                // If the user already left this screen, nothing is popped, but the markup screen
                // is still pushed.
                if (Navigator.visibleScreen() is MapCaptureScreen) Navigator.pop()
                Navigator.push(PhotoMarkupScreen(
                        (Platform.getInstance() as FxPlatform).getString(R.string.map_screen_capture),
                        featureDetail,
                        image,
                        null,
                        isReadOnly, attributeId
                ))

            }
            catch (ex: Exception) {
                // Failures are only printed, and the user stays on this screen.
                ex.printStackTrace()
            }
        })
    }
}
