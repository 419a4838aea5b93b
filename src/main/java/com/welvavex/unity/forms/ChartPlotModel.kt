/*
 * Holds one torque chart: title and axis labels, x and y arrays paired by index, and optional max
 * torque, final torque, turn count and x range for a marker line.
 */
package com.welvavex.unity.forms

data class ChartPlotModel(val title: String,
                          val xAxisLabel: String,
                          val yAxisLabel: String,
                          val chartInputs: Pair<DoubleArray, DoubleArray>,
                          var maxTorqueValue: Double? = null,
                          var finalTorqueValue: Double? = null,
                          var numberOfTurns: Number? = null,
                          val turnBounds: Pair<Double?, Double?>? = null)
