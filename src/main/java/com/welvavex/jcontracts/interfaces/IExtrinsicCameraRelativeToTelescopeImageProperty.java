/*
 * Extends ISpatialImageProperty with six readable and writable doubles: a position and a rotation,
 * each split into X, Y and Z. No units or rotation order are fixed here.
 */
package com.welvavex.jcontracts.interfaces;

public interface IExtrinsicCameraRelativeToTelescopeImageProperty extends ISpatialImageProperty
{
    double getCameraPositionX();
    void setCameraPositionX(double value);

    double getCameraPositionY();
    void setCameraPositionY(double value);

    double getCameraPositionZ();
    void setCameraPositionZ(double value);

    double getCameraRotationX();
    void setCameraRotationX(double value);

    double getCameraRotationY();
    void setCameraRotationY(double value);

    double getCameraRotationZ();
    void setCameraRotationZ(double value);
}
