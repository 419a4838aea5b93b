/*
 * Builds a screen with a two-by-two grid of ArcGIS map views above a row of buttons; each view
 * gets its own tiled basemap plus the same twelve feature layers and starting viewpoint.
 * _buildNode creates the views and stores them in lateinit fields from a posted FX runnable, and
 * onCreate fills them with maps from another posted runnable, so the grid runnable must run first.
 * Pressing the mouse in a view makes it the active view held in mapView, which the map buttons and
 * drawing buttons act on. showMap moves one of the four recorded maps into the active view,
 * swapping maps between views so that no map sits in two views at once. onDestroy disposes all
 * four views.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.layers.ArcGISTiledLayer
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Basemap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.BackgroundGrid
import com.esri.arcgisruntime.mapping.view.DrawStatus
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.security.UserCredential
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.Node
import javafx.scene.input.MouseButton
import javafx.scene.layout.BorderPane
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.RowConstraints

class MapDSLScreen : Screen() {

    private lateinit var mapView1: MapView
    private lateinit var mapView2: MapView
    private lateinit var mapView3: MapView
    private lateinit var mapView4: MapView
    /**
     * Reassigned by each view's mouse-press handler and set to mapView1 at the start of onCreate;
     * the Map 1 to Map 4, Envelope(), Draw Env and Draw Dots buttons all read it, so they act on
     * whichever view was pressed last.
     */
    private lateinit var mapView: MapView // active mapView

    /**
     * Hold the maps built in onCreate, one per view at first; showMap uses these references to
     * find and move a map no matter which view currently shows it.
     */
    private lateinit var map1: ArcGISMap
    private lateinit var map2: ArcGISMap
    private lateinit var map3: ArcGISMap
    private lateinit var map4: ArcGISMap

    private val spatialReference: SpatialReference by lazy {
        SpatialReferences.getWgs84()
    }

    init {
        println("init")
    }

    private val scale = 10_000.0

    private val url1 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer"
    private val url2 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer"
    private val url3 = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer"
    private val url4 = "https://gis.utility.example/gis/rest/services/BaseMapStreet/MapServer"

    /**
     * One credential object, created on first use, is shared by all forty-eight feature tables
     * built in onCreate (twelve per view, four views).
     */
    private val userCredential by lazy { UserCredential("username", "password") }
    /**
     * Computed once on first read and then shared by all four views, so they all start on the same
     * extent; the JSON gives rotation 0 and an envelope whose spatial reference has wkid 102100.
     */
    private val viewpoint by lazy {
        // builds the same viewpoint with the custom types; the result is unused
        MyViewPoint(0L, MyEnvelope2().apply {
            xMin = -8.622319998445103E+006
            yMin = 4.725523072288769E+006
            xMax = -8.619475510820247E+006
            yMax = 4.726977909188565E+006
            spatialReference = MySpatialReference(102100L, 3857L)
        })

        Viewpoint.fromJson("""{"rotation":0,"targetGeometry":{"xmin":-8622319.9984451029,"ymin":4725523.0722887693,"xmax":-8619475.5108202472,"ymax":4726977.9091885649,"spatialReference":{"wkid":102100,"latestWkid":3857}}}""")
    }


    /**
     * All work is posted to the FX thread with runLater. It reads the lateinit view fields, so the
     * runnable posted by _buildNode must already have assigned them; FX runs posted runnables in
     * posting order, and reading a lateinit field before assignment throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate() {
        Platform.runLater {
            // The top-left view starts as the active one until the user presses another view.
            mapView = mapView1
            mapView1.apply {
                val url = url1
                // Each view gets a fresh map built from wkid 102100, with that view's tiled
                // service as its only basemap layer.
                map = ArcGISMap(SpatialReference.create(102100)).apply {
                    basemap = Basemap(ArcGISTiledLayer(url))
                }

                setViewpointAsync(viewpoint)

                // Adds layers 0 through 11 of one feature service, twelve in all, in index order;
                // each gets its own ServiceFeatureTable with the shared credential, and the other
                // three views repeat this with their own tables.
                for (i in 0..11) {
                    map.operationalLayers.add(FeatureLayer(
                            ServiceFeatureTable("https://gis.utility.example/gis/rest/services/Unity/ReclaimedWater/FeatureServer/$i").apply {
                                setCredential(userCredential)
                            }
                    ))
                }

                // put a dot at the lower-left corner of the initial viewpoint
                run {
                    val overlay = GraphicsOverlay()
                    val dot = Graphic().apply {
                        geometry =  Point(-8.622319998445103E+006, 4.725523072288769E+006, SpatialReferences.getWebMercator())
                        symbol = SimpleMarkerSymbol().apply {
                            style = SimpleMarkerSymbol.Style.CIRCLE
                            color = Colors.red.fx
                            size = 20.0f

                            outline = SimpleLineSymbol().apply {
                                style = SimpleLineSymbol.Style.SOLID
                                color = Colors.green.fx
                                width = 2.0f
                            }
                        }
                    }
                    overlay.graphics.add(dot)
                    graphicsOverlays.add(overlay)
                }
                // Recording the map lets showMap find it later, after swaps have moved it to
                // another view.
                map1 = map
            }

            // Same setup as the first view but with the second basemap and no marker overlay; the
            // third and fourth views follow the same pattern with their own basemaps.
            mapView2.apply {
                val url = url2

                map = ArcGISMap(SpatialReference.create(102100)).apply {
                    basemap = Basemap(ArcGISTiledLayer(url))
                }
                setViewpointAsync(viewpoint)

                for (i in 0..11) {
                    map.operationalLayers.add(FeatureLayer(
                        ServiceFeatureTable("https://gis.utility.example/gis/rest/services/Unity/ReclaimedWater/FeatureServer/$i").apply {
                            setCredential(userCredential)
                        }
                    ))
                }
                map2 = map
            }

            mapView3.apply {
                val url = url3

                map = ArcGISMap(SpatialReference.create(102100)).apply {
                    basemap = Basemap(ArcGISTiledLayer(url))
                }

                setViewpointAsync(viewpoint)
                for (i in 0..11) {
                    map.operationalLayers.add(FeatureLayer(
                        ServiceFeatureTable("https://gis.utility.example/gis/rest/services/Unity/ReclaimedWater/FeatureServer/$i").apply {
                            setCredential(userCredential)
                        }
                    ))
                }
                map3 = map
            }

            mapView4.apply {
                val url = url4

                map = ArcGISMap(SpatialReference.create(102100)).apply {
                    basemap = Basemap(ArcGISTiledLayer(url))
                }
                setViewpointAsync(viewpoint)

                for (i in 0..11) {
                    map.operationalLayers.add(FeatureLayer(
                        ServiceFeatureTable("https://gis.utility.example/gis/rest/services/Unity/ReclaimedWater/FeatureServer/$i").apply {
                            setCredential(userCredential)
                        }
                    ))
                }
                map4 = map
            }
        }
    }

    /**
     * Calls dispose on every lateinit view with no check, so all four must have been assigned by
     * the grid runnable or this throws before reaching the superclass cleanup.
     */
    override fun onDestroy() {
        mapView1.dispose()
        mapView2.dispose()
        mapView3.dispose()
        mapView4.dispose()
        super.onDestroy()
    }

    /**
     * Returns a border pane with a toolbar on top, the map grid in the center and buttons at the
     * bottom. The grid's contents are added in a posted runnable, so the returned center pane
     * starts empty and the view fields stay unassigned until that runnable runs.
     */
    override fun _buildNode(context: BuildContext): Node {

        return BorderPane().apply {
            top = NavigationToolbar(title = "Map").buildNode(BuildContext())

            // Each view's margins mix fullBorder and halfBorder by position; both are 0.0, so
            // every margin is zero and the four views sit edge to edge.
            val fullBorder = 0.0
            val halfBorder = fullBorder

            center = GridPane().apply {
                Platform.runLater {
                    setBackgroundColor(Colors.green[800])
                    // Two 50% columns and two 50% rows split the center into four equal cells, one
                    // per view.
                    columnConstraints.addAll(
                            ColumnConstraints().apply { percentWidth = 50.0 },
                            ColumnConstraints().apply { percentWidth = 50.0 })
                    rowConstraints.addAll(
                            RowConstraints().apply { percentHeight = 50.0 },
                            RowConstraints().apply { percentHeight = 50.0 })
                    children.addAll(

                            MapView().apply {
                                // Assigning the lateinit field while the view is built is what
                                // onCreate, onDestroy and the button handlers depend on.
                                mapView1 = this

                                backgroundGrid = BackgroundGrid().apply {
                                    color = Colors.red.fx
                                    gridLineColor = Colors.green.fx
                                    gridLineWidth = 1.5f
                                    gridSize = 20f
                                }

                                // Pressing makes this view active and gives it keyboard focus; the
                                // press fires before the click, so the click handler below sees
                                // this view as mapView.
                                setOnMousePressed {
                                    mapView = this

                                    requestFocus()
                                }
                                // Logs the start and end of each draw pass and ignores every other
                                // status.
                                addDrawStatusChangedListener { drawStatusChangedEvent ->
                                    when (drawStatusChangedEvent.drawStatus) {
                                        DrawStatus.IN_PROGRESS -> { println("drawing in progress") }
                                        DrawStatus.COMPLETED -> println("drawing complete")
                                        else -> {}
                                    }
                                }
                                // Acts only on primary-button clicks where the mouse did not move
                                // since the press, so a drag that pans the map adds no dot.
                                setOnMouseClicked { event ->

                                    if (event.isStillSincePress && event.button == MouseButton.PRIMARY) {

                                        val screenPoint = Point2D(event.x, event.y)
                                        // The event coordinates are relative to this view while
                                        // the conversion uses mapView, which the press handler has
                                        // just set to this view; a null result ends the handler
                                        // without adding a dot.
                                        val mapPoint = mapView.screenToLocation(screenPoint) ?: return@setOnMouseClicked

                                        // Normalizing brings the x coordinate back into the map's
                                        // standard range when the map has been panned across the
                                        // antimeridian; the cast holds because a point input
                                        // yields a point.
                                        val point = GeometryEngine.normalizeCentralMeridian(mapPoint) as Point
                                        println(point.toJson())

                                        // add dot at the clicked point
                                        run {
                                            // Each click adds a new overlay holding one dot, so
                                            // overlays pile up on this view, and nothing here
                                            // removes them.
                                            val overlay = GraphicsOverlay()
                                            val dot = Graphic().apply {
                                                geometry = point
                                                symbol = SimpleMarkerSymbol().apply {
                                                    style = SimpleMarkerSymbol.Style.CIRCLE
                                                    color = Colors.red.fx
                                                    size = 20.0f

                                                    outline = SimpleLineSymbol().apply {
                                                        style = SimpleLineSymbol.Style.SOLID
                                                        color = Colors.green.fx
                                                        width = 2.0f
                                                    }
                                                }
                                            }
                                            overlay.graphics.add(dot)
                                            this.graphicsOverlays.add(overlay)
                                        }
                                    }
                                }

                                // Places the view at column 0, row 0, the top-left cell; the later
                                // views use (1, 0), (0, 1) and (1, 1) for top right, bottom left
                                // and bottom right.
                                GridPane.setConstraints(this, 0, 0)
                                GridPane.setMargin(this, EdgeInsets.fromSTEB(fullBorder, fullBorder, halfBorder, halfBorder))
                            },
                            MapView().apply {

                                // The other three views get only the active-view press handler,
                                // with no click-to-dot handler, draw-status listener or background
                                // grid.
                                mapView2 = this
                                setOnMousePressed {
                                    mapView = this

                                    requestFocus()
                                }

                                GridPane.setConstraints(this, 1, 0)
                                GridPane.setMargin(this, EdgeInsets.fromSTEB(halfBorder, fullBorder, fullBorder, halfBorder))
                            },
                            MapView().apply {
                                mapView3 = this
                                setOnMousePressed {
                                    mapView = this
                                    requestFocus()
                                }

                                GridPane.setConstraints(this, 0, 1)
                                GridPane.setMargin(this, EdgeInsets.fromSTEB(fullBorder, halfBorder, halfBorder, fullBorder))
                            },

                            MapView().apply {
                                mapView4 = this
                                setOnMousePressed {
                                    mapView = this
                                    requestFocus()
                                }

                                GridPane.setConstraints(this, 1, 1)
                                GridPane.setMargin(this, EdgeInsets.fromSTEB(halfBorder, halfBorder, fullBorder, fullBorder))
                            },

                            )
                }
            }
            // A flow pane wraps the buttons onto further rows when they don't fit the width.
            bottom = FlowPane().apply {
                prefHeight = 50.0
                children.addAll(
                        RaisedButton().apply {
                            text = "Map 1"
                            onAction = EventHandler {
                                // Puts map 1 in the active view. A view already showing it takes
                                // the active view's previous map.
                                showMap(map1)
                            }
                        },
                        RaisedButton().apply {
                            text = "Map 2"
                            onAction = EventHandler {
                                showMap(map2)
                            }
                        },
                        RaisedButton().apply {
                            text = "Map 3"
                            onAction = EventHandler {
                                showMap(map3)
                            }
                        },
                        RaisedButton().apply {
                            text = "Map 4"
                            onAction = EventHandler {
                                showMap(map4)
                            }
                        },

                        RaisedButton().apply {
                            text = "Json"
                            onAction = EventHandler {
                                // Reads mapView1 directly rather than the active view and prints
                                // its current bounding-geometry viewpoint as JSON.
                                val vp = mapView1.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
                                println(vp.toJson())
                            }
                        },

                        RaisedButton().apply {
                            text = "Envelope()"
                            onAction = EventHandler {
                                // Prints the active view's current extent as the text of an
                                // Envelope constructor call, ready to paste into code.
                                val vp = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
                                val env = vp.targetGeometry.extent
                                val txt = "Envelope(${env.xMin}, ${env.yMin}, ${env.xMax}, ${env.yMax}, SpatialReferences.getWebMercator())"
                                println(txt)
                            }
                        },

                        RaisedButton().apply {
                            text = "Draw Env"
                            onAction = EventHandler {
                                val vp = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
                                // Each press adds another overlay outlining the active view's
                                // current extent, and earlier ones stay.
                                mapView.graphicsOverlays.add(makeRectangle(vp.targetGeometry.extent))
                            }
                        },
                        RaisedButton().apply {
                            text = "Draw Dots"
                            onAction = EventHandler {
                                val vp = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
                                // Adds the overlay from makeDots for the current extent, one more
                                // overlay per press.
                                mapView.graphicsOverlays.add(makeDots(vp.targetGeometry.extent))
                            }
                        },


                        RaisedButton().apply {
                            text = "B1"
                            onAction = EventHandler {  }
                        },
                        RaisedButton().apply {
                            text = "B2"
                            onAction = EventHandler {  }
                        },
                        RaisedButton().apply {
                            text = "B3"
                            onAction = EventHandler {  }
                        },
                        RaisedButton().apply {
                            text = "B4"
                            onAction = EventHandler {  }
                        },
                )

            }
        }
    }

    /**
     * Shows the map in the active view, handing the active view's previous map to any view that held it.
     */
    private fun showMap(target: ArcGISMap) {
        // Nothing changes if the active view already shows the target.
        if (mapView.map === target) return
        val old = mapView.map
        // Finds whichever of the four views now holds the target; the result is null if none does.
        val holder = listOf(mapView1, mapView2, mapView3, mapView4).firstOrNull { it.map === target }
        // The holder is cleared before the target goes into the active view, so the target is
        // never attached to two views at once. For example, with view 2 active showing map2 and
        // map1 in view 1, pressing Map 1 sets old to map2, clears view 1, gives view 2 map1, then
        // gives view 1 map2: a swap.
        holder?.map = null
        mapView.map = target
        // When no view held the target, holder is null and old simply leaves the screen, still
        // reachable through its mapN field.
        holder?.map = old
    }

    /**
     * Returns a fresh overlay holding one graphic: the envelope drawn with a solid red line symbol
     * of width 2.
     */
    private fun makeRectangle(env: Envelope): GraphicsOverlay  {
        val overlay = GraphicsOverlay()
        val graphic = Graphic().apply {
            geometry = env
            symbol = SimpleLineSymbol().apply {
                style = SimpleLineSymbol.Style.SOLID
                color = Colors.red.fx
                width = 2.0f
            }
        }
        overlay.graphics.add(graphic)
        return overlay
    }

    /**
     * Same as makeRectangle, but the envelope gets the red circle marker symbol with a green
     * outline that the click dots use.
     */
    private fun makeDots(env: Envelope): GraphicsOverlay  {
        val overlay = GraphicsOverlay()
        val graphic = Graphic().apply {
            geometry = env
            symbol = SimpleMarkerSymbol().apply {
                style = SimpleMarkerSymbol.Style.CIRCLE
                color = Colors.red.fx
                size = 20.0f

                outline = SimpleLineSymbol().apply {
                    style = SimpleLineSymbol.Style.SOLID
                    color = Colors.green.fx
                    width = 2.0f
                }
            }
        }
        overlay.graphics.add(graphic)
        return overlay
    }

    /**
     * Builds the same marker-symbol graphic for the envelope as makeDots, but returns the graphic
     * itself instead of wrapping it in an overlay.
     */
    private fun makeSimpleGraphic(env: Envelope): Graphic {
        return Graphic().apply {
            geometry = env
            symbol = SimpleMarkerSymbol().apply {
                style = SimpleMarkerSymbol.Style.CIRCLE
                color = Colors.red.fx
                size = 20.0f

                outline = SimpleLineSymbol().apply {
                    style = SimpleLineSymbol.Style.SOLID
                    color = Colors.green.fx
                    width = 2.0f
                }
            }
        }
    }



}
