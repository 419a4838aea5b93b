/*
 * Read-only pixel values: an integer image size, plus a double principal distance and double
 * principal point column and row.
 */
package com.welvavex.jcontracts.interfaces;

public interface IIntrinsicImageProperty extends ISpatialImageProperty
{
    int getWidthInPixel();
    int getHeightInPixel();
    double getPrincipalDistanceInPixel();
    double getPrincipalPointColumnInPixel();
    double getPrincipalPointRowInPixel();
}
