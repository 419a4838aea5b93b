package com.welvavex.jcontracts.interfaces;

/**
 * Read-only camera sensor property.
 */
public interface ICameraProperty extends ISpatialImageProperty
{
    double getPixelSize();
}
