/*
 * Parses a tab-separated torque file into a ChartPlotModel and renders such a model as a JavaFX
 * area chart saved to PNG. convertWachsOutputToChartModel gathers x and y values and derives
 * torque statistics and the x range. plotWachsTorqueChart then splits the points into about 254
 * grey-shaded series and, when both turn bounds are set, draws a dashed red line at max torque
 * between them. It snapshots the chart into the output file and maps write errors to a
 * FileErrorCode.
 */
package com.welvavex.unity.forms

import com.welvavex.common.Platform
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.util.android.FileErrorCode
import java.awt.Color
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.chart.AreaChart
import javafx.scene.chart.NumberAxis
import javafx.scene.chart.XYChart
import javafx.scene.image.WritableImage
import javafx.stage.Stage
import javax.imageio.ImageIO
import kotlin.math.ceil

object ExternalProcessUtils {

    /*
    * Wachs usage :
    * Use "convertWachsOutputToChartModel" this method to parse the output and set it to chartPlotModel
    * */
    fun plotWachsTorqueChart(
        chartPlotModel: ChartPlotModel,
        outputFile: File,
        legendVisible: Boolean = true,
        showPlotWindow: Boolean = false
    ): FileErrorCode {

        val xAxis = NumberAxis()
        val yAxis = NumberAxis()
        xAxis.label = chartPlotModel.xAxisLabel
        yAxis.label = chartPlotModel.yAxisLabel
        val lineChart = AreaChart(xAxis, yAxis)
        lineChart.title = chartPlotModel.title
        lineChart.isLegendVisible = legendVisible
        lineChart.createSymbols = false
        // The 1280x720 scene sets the size that the snapshot below renders at.
        val scene = Scene(lineChart, 1280.0, 720.0)
        val (xAxisInputs, yAxisInputs) = chartPlotModel.chartInputs
        val numberOfSeries = 254.0
        // Points per series; 1000 points give ceil(1000 / 254) = 4. With no points this is 0, but
        // the loop then never runs, so the modulo below never divides by zero.
        val numberOfSeriesDataPoints = (ceil(xAxisInputs.size / numberOfSeries)).toInt()
        var series = XYChart.Series<Number, Number>()
        series.name = chartPlotModel.xAxisLabel
        lineChart.data.add(series)
        var color = 0
        for (index in xAxisInputs.indices) {
            series.data.add(XYChart.Data(xAxisInputs[index], yAxisInputs[index]))
            // True at the last index of each chunk (3, 7, 11 for chunks of 4); the boundary point
            // is repeated into the new series so adjacent segments join.
            if (index % numberOfSeriesDataPoints == numberOfSeriesDataPoints - 1) {
                series = XYChart.Series<Number, Number>()
                series.name = chartPlotModel.xAxisLabel
                lineChart.data.add(series)
                // series.node exists only once the series is in the chart, so the add above must
                // come first; the first series keeps default styling.
                val seriesAreaPath: Node = series.node.lookup(".chart-series-area-fill")
                val seriesLinePath: Node = series.node.lookup(".chart-series-area-line")
                // Color.rgb is ARGB with alpha 255, so the hex always has 8 digits; color 10 gives
                // "ff0a0a0a", trimmed to "#0a0a0a". At most 254 new series are made, so color
                // stays within 0..255.
                val colorCode = "#" + (toHex(Color(color, color, color).rgb)).substring(2)
                seriesAreaPath.style = "-fx-fill: $colorCode; -fx-stroke: $colorCode;"
                seriesLinePath.style = "-fx-stroke: $colorCode;"
                color++;
                series.data.add(XYChart.Data(xAxisInputs[index], yAxisInputs[index]))
            }
        }

        // A null turnBounds yields two nulls and skips the marker.
        val (start, end) = chartPlotModel.turnBounds ?: Pair(null, null)

        if (start != null && end != null) {
            series = XYChart.Series<Number, Number>()
            // Two points at the same y draw a horizontal line at max torque; the transparent fill
            // below leaves only the dashed stroke.
            series.data.add(XYChart.Data(start, chartPlotModel.maxTorqueValue))
            series.data.add(XYChart.Data(end, chartPlotModel.maxTorqueValue))
            lineChart.data.add(series)
            val seriesAreaPath: Node = series.node.lookup(".chart-series-area-fill")
            val seriesLinePath: Node = series.node.lookup(".chart-series-area-line")
            seriesAreaPath.style = "-fx-fill: rgba(0,0,0,0);"
            seriesLinePath.style = "-fx-stroke: red; -fx-stroke-width: 1; -fx-stroke-dash-array: 4 4;"
        }

        if (showPlotWindow) {
            val stage = Stage()
            stage.setScene(scene)
            stage.show()
        }

        // Snapshots the chart whether or not the window was shown; an IOException is logged and
        // reported as FILE_NOT_FOUND.
        val wImage: WritableImage = lineChart.snapshot(SnapshotParameters(), null)
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(wImage, null), "png", outputFile)
        } catch (e: IOException) {
            LogUtils.e("Chart PNG Export, Error on saving image in disk ${e.message}")
            return FileErrorCode.FILE_NOT_FOUND
        }
        return FileErrorCode.SUCCESS

    }

    private fun toHex(value: Int): String {
        return Integer.toHexString(value)
    }

    /**
     * Returns null when the file has no nonzero torque value.
     */
    fun convertWachsOutputToChartModel(fileUri:String) : ChartPlotModel? {
        val bufferReader = BufferedReader(FileReader(fileUri))
        val xArray = ArrayList<Double>()
        val yArray = ArrayList<Double>()
        bufferReader.use {
        var line: String? = bufferReader.readLine()
        while (line != null) {
            // Keeps only lines containing "RH" or "LH" anywhere. Column 0 is x and column 2 is y.
            // Fewer than three columns or a non-numeric value throws.
            if(line.contains("RH") || line.contains("LH")) {
                val wordsArray = line.split("\t")
                xArray.add(wordsArray[0].toDouble())
                yArray.add(wordsArray[2].toDouble())
            }
            line = bufferReader.readLine()
        }
        }
            // Zeros are left out of the statistics but stay in yArray for plotting.
            val torqueValues = yArray.filter { it != 0.0 }
            if ( torqueValues.isNotEmpty()) {
                val maxTorqueValue = torqueValues.maxOrNull()
                // Middle of the last five nonzero torques sorted; [5,7,6,9,8] sorts to [5,6,7,8,9]
                // and index 2 gives 7. With four values it takes the upper of the middle pair.
                val finalTorqueValue = torqueValues.takeLast(5).sorted().let { it[it.size / 2] }
                val turnBoundLowerLimit = xArray.minOrNull()
                val turnBoundUpperLimit = xArray.maxOrNull()
                // Turn count is the x span; min 0.5 and max 3.0 give 2.5.
                val numberOfTurns: Number =
                    if (turnBoundLowerLimit != null && turnBoundUpperLimit != null) {
                        (turnBoundUpperLimit - turnBoundLowerLimit)
                    } else {
                        0.0
                    }
                // Turn bounds are the full x range, so the marker line spans the whole plotted
                // data.
                return ChartPlotModel(
                    Platform.getInstance().getString(R.string.wachs_chart_title),
                    Platform.getInstance().getString(R.string.wachs_chart_x_axis),
                    Platform.getInstance().getString(R.string.wachs_chart_y_axis),
                    Pair(xArray.toDoubleArray(), yArray.toDoubleArray()),
                    maxTorqueValue,
                    finalTorqueValue,
                    numberOfTurns,
                    Pair(turnBoundLowerLimit, turnBoundUpperLimit)
                )
            }
        return null
    }
}
