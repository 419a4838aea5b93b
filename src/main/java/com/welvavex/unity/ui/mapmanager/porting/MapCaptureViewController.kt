/*
 * Lets the user build a geometry by tapping a map, then hands it to a delegate and opens a markup
 * screen with an image of the map. When the map finishes loading, a click listener is installed
 * that turns each primary click into position metadata added to the shared global location
 * listener. On confirm, submitGeometry builds a geometry from that listener's captured points and
 * checks it against the map's full extent. Confirmations of the out-of-range and discard dialogs
 * come back through EventBus while the view is showing. Captured points are copied when the view
 * loads, and the discard path restores that copy.
 */
package com.welvavex.unity.ui.mapmanager.porting

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.GeoView
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.core.geometry.Geometry
import com.welvavex.common.FxPlatform
import com.welvavex.common.Platform
import com.welvavex.common.location.PositionMetaDataFactory
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.location.BaseGlobalLocationListener
import com.welvavex.unity.location.BaseLocationUtils
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.PhotoMarkupScreen
import com.welvavex.util.FxUiUtils
import com.welvavex.util.arcgis.FxPositionMetaData
import com.welvavex.util.arcgis.FxWktUtils
import java.io.File
import javafx.geometry.Point2D
import javafx.scene.control.Button
import javafx.scene.image.Image
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MapCaptureViewController(mapView: MapView?, featureDetail: FeatureDetail?) :
    BaseMapViewController() {

    private var delegate: MapDrawingDelegate? = null
    /**
     * Snapshot of the global captured points taken in viewDidLoad; put back only when the user
     * confirms discarding changes.
     */
    private var originalPoints: List<FxPositionMetaData>? = null
    /**
     * Set by every map tap and never reset here; with the streaming flag it decides whether back
     * asks before leaving.
     */
    private var modified = false
    private var drawingMode: Geometry.Type? = null
    private var featureDetail: FeatureDetail? = null

    init {
        LogUtils.i("MapCaptureViewController")
        this.mapView = mapView
        this.featureDetail = featureDetail
    }
    override fun viewDidLoad() {
        super.viewDidLoad()
        // toList makes a separate list, so points added later by taps do not change this snapshot.
        originalPoints = (FxGlobalLocationListener.getInstance(true).capturedPoints as List<FxPositionMetaData>?)?.toList()

        // Runs once mapManager reports loading is done; only after this are clicks turned into
        // captured points.
        mapManager.completion = Runnable {
            onLoadableCompletion()

            setInteractionListener()

            val extent = State.getInstance().getInitialMapExtent()
            setInitialExtent(extent)
        }
        mapManager.mapViewDidLoad()

    }

    override fun viewWillAppear(animated: Boolean) {
        LogUtils.i("MapCaptureViewController.viewWillAppear")
        super.viewWillAppear(animated)
        // Pairs with the unregister in viewWillDisappear, so dialog confirmations reach
        // onDialogConfirmEvent only while this view is shown.
        EventBus.getDefault().register(this)
    }

    override fun viewDidAppear(animated: Boolean) {
    }
    override fun viewWillDisappear(animated: Boolean) {
        super.viewWillDisappear(animated)
        EventBus.getDefault().unregister(this)
        mapView.graphicsOverlays.remove(drawingLayer)
    }

    fun onBackClicked(sender: Button?) {
        LogUtils.i("MapCaptureViewController.onBackClicked")
        // While GPS streaming is on, back closes at once and does not restore originalPoints.
        if (modified && !BaseGlobalLocationListener.getInstance(true).isStreaming) {
            BaseUiUtils.getInstance().show(
                DialogArgs<Any>(
                    Platform.getInstance().getString(R.string.er_confirm_discard_geometry_title),
                    Platform.getInstance().getString(R.string.er_confirm_discard_geometry)
                ).setCancelable(true).setTag("DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY")
            )

        } else {
            close()

        }
    }

    fun onConfirmClicked(sender: Button?) {
        LogUtils.i("MapCaptureViewController.onConfirmClicked")
        // Runs synchronously first; the export below starts in every case, even if submitGeometry
        // showed the out-of-range dialog or already popped the screen.
        submitGeometry(false)

        val mapImage: ListenableFuture<Image> = this.mapView.exportImageAsync()
        // Runs when the export finishes; if get() throws, the trace is printed and no markup
        // screen is pushed.
        mapImage.addDoneListener(Runnable {
            var image: Image? = null


            try {

                image = mapImage.get()
                Navigator.push(
                    PhotoMarkupScreen(
                        (Platform.getInstance() as FxPlatform).getString(R.string.map_screen_capture),
                        featureDetail,
                        image, null,
                        false
                    )
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        })
    }

    private fun submitGeometry(force: Boolean) {
        var mapBoundary: MapGeometry?

        val points = FxGlobalLocationListener.getInstance(true).capturedPoints
        // Builds a geometry of drawingMode's type from the captured points in the internal spatial
        // reference; a null result skips the boundary check and the delegate, so the screen stays
        // open.
        val mapGeometry = BaseMapUtils.getInstance<Any, Any, Any>().createGeometry(
            drawingMode,
            points as MutableList<out BasePositionMetaData?>?, true, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE
        )
        var close = false
        if (mapGeometry != null) {


            // We want to check if the selected geometry is outside of the map then show a confirmation dialog for an invalid geometry
            if (!force) {
                // With force true, from the dialog confirmation, this check is skipped; a null
                // fullExtent also lets the geometry through.
                mapBoundary = mapManager.fullExtent
                if (mapBoundary != null && !BaseMapUtils.getInstance<Any, Any, Any>().contains(
                        mapBoundary,
                        mapGeometry
                    )
                ) {
                    LogUtils.w("Selected geometry $mapGeometry lies outside the map boundary")
                    val title: String = Platform.getInstance()
                        .getString(R.string.er_out_of_range_title)
                    val message: String = Platform.getInstance()
                        .getString(R.string.er_out_of_range_geometry_confirm)
                    FxUiUtils.getInstance()
                        .show(
                            DialogArgs<Any>(
                                title,
                                message
                            ).setTag("DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM")
                                .setCancelable(true)
                        )
                    // Leaves without calling the delegate; confirming the dialog re-enters with
                    // force = true.
                    return
                }
            }
            // Without a delegate, close stays false and nothing is stopped or popped.
            delegate?.let{
                close = it.onGeometryCreated(mapGeometry, points)
            }
        }

        if (close) {
            BaseGlobalLocationListener.getInstance(true).stopCaptureGPSStream(false)
            close()
        }
    }

    fun close() {
        Navigator.pop()
    }



    override fun dispose() {
        // A plain default listener stops clicks from adding points once the controller is
        // disposed.
        mapView.interactionListener = object : MapView.DefaultInteractionListener(mapView) {}
        drawingLayer = null
        delegate = null
        originalPoints = null



        super.dispose()
    }

    @Subscribe
    fun onDialogConfirmEvent(event: DialogConfirmEvent<*>) {
        // Tags match those set on the dialogs in submitGeometry and onBackClicked; any other tag
        // is ignored.
        if (event.tag == "DIALOG_TAG_GEOMETRY_OUT_OF_RANGE_CONFIRM") {
            submitGeometry(true)
        } else if (event.tag == "DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY") {
            LogUtils.i("onDialogConfirmEvent DIALOG_TAG_CONFIRM_DISCARD_GEOMETRY")
            // Drops points added by taps since the view loaded by restoring the snapshot.
            FxGlobalLocationListener.getInstance(true).setCapturedPoints(originalPoints)
            close()
        }
    }

    fun setInteractionListener() {
        this.mapView.interactionListener =
            object : MapView.DefaultInteractionListener(mapView) {
                override fun onMouseClicked(event: MouseEvent) {
                    //ensure that the drag was ended, was held at the same point while pressing, and is primary button
                    super.onMouseClicked(event)
                    if (event!!.isStillSincePress && event.button == MouseButton.PRIMARY) {
                        val fxPoint = Point2D(event!!.x, event.y)
                        val mapPoint = mapView.screenToLocation(fxPoint)
                        // Normalizing keeps x inside the spatial reference's valid range even
                        // after panning across the antimeridian.
                        val normalizedMapPoint = GeometryEngine.normalizeCentralMeridian(mapPoint) as Point
                        geoViewDidTapAtScreenPointMapPoint(mapView as GeoView, fxPoint, normalizedMapPoint)
                    }
                }
            }
    }

    fun geoViewDidTapAtScreenPointMapPoint(
        agsGeoView: GeoView?,
        screenPoint: Point2D?,
        mapPoint: Point
    ) {
        LogUtils.i("geoViewDidTouchDownAtScreenPointMapPointCompletion")
        // Rebuilds the runtime point as a core point with the same x, y and z; the spatial
        // reference is passed separately, converted to WKT.
        val point = com.esri.core.geometry.Point(mapPoint.getX(), mapPoint.getY(), mapPoint.getZ())
        modified = true
        val mapGeometry = MapGeometry.create(
            point,
            FxWktUtils.convert(mapPoint.getSpatialReference())
        )

        val positionMetaData = PositionMetaDataFactory.getInstance().createPositionMetaData()
            .init(mapGeometry) as FxPositionMetaData

        (FxGlobalLocationListener.getInstance(true) as BaseGlobalLocationListener<FxPositionMetaData>).addPoint(
            drawingMode,
            positionMetaData
        )
    }

    /**
     * Returns this so drawingMode and the delegate can be chained after construction.
     */
    fun setDrawingMode(drawingMode: Geometry.Type?): MapCaptureViewController {
        this.drawingMode = drawingMode
        return this
    }

    fun setDelegate(delegate: MapDrawingDelegate?): MapCaptureViewController {
        this.delegate = delegate
        return this
    }

    private fun getTempDirectory():String{

        val userHome = System.getProperty("user.home")
        // Built with forward slashes after user.home, for example home C:\Users\me gives
        // C:\Users\me/AppData/Local/Temp.
        return "$userHome/AppData/Local/Temp";
    }

    // Returns the newest map screenshot written at or after the given launch time, if any.
    private fun getCapturedMapImageFile(externalProcessLaunchTime: Long): List<File> {
        var mapImage = "${getTempDirectory()}/map-screenshot.png"
        if(Platform.isWindows()){
            // On Windows, every forward slash becomes a backslash, so the mixed path above becomes
            // uniform.
            mapImage = mapImage.replace("/","\\")
        }
        val outputDir: File? = File(mapImage)
        // The walk starts at the screenshot path itself, so at most that single entry passes. It
        // passes only if it is a file named map-screenshot.png, in any letter case, modified at or
        // after the launch time. The result therefore has zero or one element.
        val fileList = outputDir?.walkTopDown()
            ?.maxDepth(1)
            ?.filter{
                it.isFile
                && it.nameWithoutExtension.toLowerCase() == "map-screenshot"
                 && it.extension.toLowerCase() == "png"
                 &&  it.lastModified() >= externalProcessLaunchTime
            }
            ?.sortedByDescending{ it.lastModified() }
            ?.take(1)
            ?.toList()
        return fileList!!
    }

    /**
     * Returning true from onGeometryCreated makes submitGeometry stop GPS capture and pop the
     * screen.
     */
    interface MapDrawingDelegate {
        fun onGeometryCreated(mapGeometry: MapGeometry?, points: List<BasePositionMetaData?>?): Boolean
    }
}
