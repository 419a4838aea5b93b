/*
 * Extends ISpatialImageProperty with writable values: a LensType lens, an angular magnification,
 * four symmetric coefficients indexed 2, 4, 6 and 8, and two asymmetric coefficients for row and
 * column. All values except the lens are doubles.
 */
package com.welvavex.jcontracts.interfaces;

public interface IIntrinsicDistortionImageProperty extends ISpatialImageProperty
{
    LensType getLens();
    void setLens(LensType value);

    double getAngularMagnification();
    void setAngularMagnification(double value);

    double getSymmetric2();
    void setSymmetric2(double value);

    double getSymmetric4();
    void setSymmetric4(double value);

    double getSymmetric6();
    void setSymmetric6(double value);

    double getSymmetric8();
    void setSymmetric8(double value);

    double getAsymmetricRow();
    void setAsymmetricRow(double value);

    double getAsymmetricCol();
    void setAsymmetricCol(double value);
}
