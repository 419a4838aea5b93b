/*
 * Extends ISpatialImageProperty with six readable and writable doubles: a position and a rotation
 * along X, Y and Z. No units or angle convention are fixed here.
 */
package com.welvavex.jcontracts.interfaces;

public interface IExtrinsicTelescopeRelativeToInstrumentImageProperty extends ISpatialImageProperty
{
    double getPositionX();
    void setPositionX(double value);

    double getPositionY();
    void setPositionY(double value);

    double getPositionZ();
    void setPositionZ(double value);

    double getRotationX();
    void setRotationX(double value);

    double getRotationY();
    void setRotationY(double value);

    double getRotationZ();
    void setRotationZ(double value);
}
