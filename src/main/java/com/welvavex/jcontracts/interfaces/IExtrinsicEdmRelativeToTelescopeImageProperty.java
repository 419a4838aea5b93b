/*
 * Declares six readable and writable doubles: a position and a rotation, each along X, Y and Z.
 * Unlike the camera and telescope counterparts, it extends no other interface.
 */
package com.welvavex.jcontracts.interfaces;

public interface IExtrinsicEdmRelativeToTelescopeImageProperty
{
    double getEdmPositionX();
    void setEdmPositionX(double value);

    double getEdmPositionY();
    void setEdmPositionY(double value);

    double getEdmPositionZ();
    void setEdmPositionZ(double value);

    double getEdmRotationX();
    void setEdmRotationX(double value);

    double getEdmRotationY();
    void setEdmRotationY(double value);

    double getEdmRotationZ();
    void setEdmRotationZ(double value);
}
