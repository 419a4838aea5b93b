/*
 * Exposes only getters: an image size and a source rectangle (column, row, width, height), all in
 * integer pixels.
 */
package com.welvavex.jcontracts.interfaces;

public interface IIntrinsicCroppingProperty extends ISpatialImageProperty
{
    int getImageWidthInPixel();
    int getImageHeightInPixel();
    int getSourceColumnInPixel();
    int getSourceRowInPixel();
    int getSourceWidthInPixel();
    int getSourceHeightInPixel();
}
