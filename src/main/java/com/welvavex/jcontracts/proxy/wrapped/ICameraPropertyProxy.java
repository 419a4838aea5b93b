package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native CameraProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class ICameraPropertyProxy extends ISpatialImagePropertyProxy {
  private long swigCPtr;

  public ICameraPropertyProxy(long cPtr, boolean cMemoryOwn) {
    super(WelvavexContractsJNI.ICameraPropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(ICameraPropertyProxy obj) {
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
        WelvavexContractsJNI.delete_ICameraPropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public double getPixelSize() {
    return WelvavexContractsJNI.ICameraPropertyProxy_getPixelSize(swigCPtr, this);
  }
}
