/*
 * Extension helpers on ISsiPositioning that create typed positioning parameters. Each one requests
 * a parameter type, casts the result and, in two of the three, sets the value before returning it.
 */
@file:JvmName("MotionStateExtKt")

package com.welvavex.unity.receiver

import welvavex.jssi.interfaces.gnss.positioning.IPositioningParameterMotionState
import welvavex.jssi.interfaces.gnss.positioning.IPositioningParameterRate
import welvavex.jssi.interfaces.gnss.positioning.ISsiPositioning
import welvavex.jssi.interfaces.gnss.positioning.MotionState
import welvavex.jssi.interfaces.gnss.positioning.PositionRate
import welvavex.jssi.interfaces.gnss.positioning.PositioningParameterType

fun ISsiPositioning.makeMotionStateParameter(): IPositioningParameterMotionState {
    // The cast throws ClassCastException if the SDK returns another parameter type. This overload
    // leaves the state unset.
    return this.createPositioningParameter(PositioningParameterType.MotionState) as IPositioningParameterMotionState

}

fun ISsiPositioning.makeMotionStateParameter(state: MotionState): IPositioningParameterMotionState {
    // apply sets the state and still returns the parameter, so callers get a configured object in
    // one expression.
    return (this.createPositioningParameter(PositioningParameterType.MotionState) as IPositioningParameterMotionState).apply {
        this.setState(state)
    }
}

fun ISsiPositioning.makePositionRateParameter(rate: PositionRate): IPositioningParameterRate {
    return (this.createPositioningParameter(PositioningParameterType.PositionRate) as IPositioningParameterRate).apply {
        this.setRate(rate)
    }
}
