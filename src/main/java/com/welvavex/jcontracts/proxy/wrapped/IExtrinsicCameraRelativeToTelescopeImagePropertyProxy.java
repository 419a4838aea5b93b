/*
 * Exposes the native object's camera position and rotation along X, Y and Z as six double
 * properties. Each get and set forwards this handle's own address, plus the handle itself, to a
 * matching WelvavexContractsJNI function, and no value is kept in Java. A handle is built from a
 * native address and an ownership flag, used through its accessors, and released by delete, called
 * directly or from finalize. After delete the stored address is 0, and the accessors pass that 0
 * on.
 */
package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native ExtrinsicCameraRelativeToTelescopeImageProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IExtrinsicCameraRelativeToTelescopeImagePropertyProxy extends ISpatialImagePropertyProxy {
  /**
   * Address of the native object as this type, kept apart from the upcast address the base handle
   * holds; it is 0 once deleted.
   */
  private long swigCPtr;

  public IExtrinsicCameraRelativeToTelescopeImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    // The base handle gets the upcast address and the same ownership flag, so both layers agree on
    // whether delete frees anything.
    super(WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(IExtrinsicCameraRelativeToTelescopeImagePropertyProxy obj) {
    // A null handle yields address 0, so a missing object can still be passed to native code.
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
        WelvavexContractsJNI.delete_IExtrinsicCameraRelativeToTelescopeImagePropertyProxy(swigCPtr);
      }
      // Zeroed even when the native object is not owned, so a borrowed handle also stops using the
      // address and getCPtr returns 0 for it.
      swigCPtr = 0;
    }
    super.delete();
  }

  public double getCameraPositionX() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionX(swigCPtr, this);
  }

  /**
   * Setters write straight through to the native object, with no range or value check on the Java
   * side.
   */
  public void setCameraPositionX(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionX(swigCPtr, this, value);
  }

  public double getCameraPositionY() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionY(swigCPtr, this);
  }

  public void setCameraPositionY(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionY(swigCPtr, this, value);
  }

  public double getCameraPositionZ() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionZ(swigCPtr, this);
  }

  public void setCameraPositionZ(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionZ(swigCPtr, this, value);
  }

  public double getCameraRotationX() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationX(swigCPtr, this);
  }

  public void setCameraRotationX(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationX(swigCPtr, this, value);
  }

  public double getCameraRotationY() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationY(swigCPtr, this);
  }

  public void setCameraRotationY(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationY(swigCPtr, this, value);
  }

  public double getCameraRotationZ() {
    return WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationZ(swigCPtr, this);
  }

  public void setCameraRotationZ(double value) {
    WelvavexContractsJNI.IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationZ(swigCPtr, this, value);
  }
}
