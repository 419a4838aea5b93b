/*
 * Exposes a native distortion property: a lens type, an angular magnification, four symmetric
 * values (2, 4, 6 and 8) and an asymmetric row and column value. All of them have get and set
 * pairs that call WelvavexContractsJNI with this handle's address and the handle itself, and none
 * is cached in Java. The lens crosses the boundary as an int, converted through LensTypeProxy in
 * both directions. A handle is made from an address and an ownership flag and freed once through
 * delete, called directly or from finalize. After that its address is 0.
 */
package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native IntrinsicDistortionImageProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IIntrinsicDistortionImagePropertyProxy extends ISpatialImagePropertyProxy {
  /**
   * Typed native address used by the accessors, kept apart from the base handle's upcast address
   * and set to 0 by delete.
   */
  private long swigCPtr;

  public IIntrinsicDistortionImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    // The base handle receives the upcast address and the same ownership flag.
    super(WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(IIntrinsicDistortionImagePropertyProxy obj) {
    // A null handle gives address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object at most once and only when owned, then lets the base handle drop its
   * address too.
   */
  @Override
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // Runs only for an owned object; the flag was already cleared, so a second delete skips
        // this call.
        WelvavexContractsJNI.delete_IIntrinsicDistortionImagePropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public LensTypeProxy getLens() {
    // The native int is turned back into a constant by LensTypeProxy.swigToEnum; LensType lists
    // the same constants in the same order.
    return LensTypeProxy.swigToEnum(WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getLens(swigCPtr, this));
  }

  public void setLens(LensTypeProxy value) {
    // value.swigValue() is called before the native call, so a null lens throws
    // NullPointerException and nothing is written.
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setLens(swigCPtr, this, value.swigValue());
  }

  public double getAngularMagnification() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getAngularMagnification(swigCPtr, this);
  }

  public void setAngularMagnification(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setAngularMagnification(swigCPtr, this, value);
  }

  public double getSymmetric2() {
    // The four symmetric values are plain doubles, each read and written separately, with no link
    // kept between them in Java.
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getSymmetric2(swigCPtr, this);
  }

  public void setSymmetric2(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setSymmetric2(swigCPtr, this, value);
  }

  public double getSymmetric4() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getSymmetric4(swigCPtr, this);
  }

  public void setSymmetric4(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setSymmetric4(swigCPtr, this, value);
  }

  public double getSymmetric6() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getSymmetric6(swigCPtr, this);
  }

  public void setSymmetric6(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setSymmetric6(swigCPtr, this, value);
  }

  public double getSymmetric8() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getSymmetric8(swigCPtr, this);
  }

  public void setSymmetric8(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setSymmetric8(swigCPtr, this, value);
  }

  /**
   * The row and column values are likewise read and written one at a time.
   */
  public double getAsymmetricRow() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getAsymmetricRow(swigCPtr, this);
  }

  public void setAsymmetricRow(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setAsymmetricRow(swigCPtr, this, value);
  }

  public double getAsymmetricCol() {
    return WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_getAsymmetricCol(swigCPtr, this);
  }

  /**
   * Passed unchanged to the native object, with no check in Java.
   */
  public void setAsymmetricCol(double value) {
    WelvavexContractsJNI.IIntrinsicDistortionImagePropertyProxy_setAsymmetricCol(swigCPtr, this, value);
  }
}
