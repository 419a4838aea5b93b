package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native IntrinsicImageProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IIntrinsicImagePropertyProxy extends ISpatialImagePropertyProxy {
  private long swigCPtr;

  public IIntrinsicImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    super(WelvavexContractsJNI.IIntrinsicImagePropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(IIntrinsicImagePropertyProxy obj) {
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
        WelvavexContractsJNI.delete_IIntrinsicImagePropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public int getWidthInPixel() {
    return WelvavexContractsJNI.IIntrinsicImagePropertyProxy_getWidthInPixel(swigCPtr, this);
  }

  public int getHeightInPixel() {
    return WelvavexContractsJNI.IIntrinsicImagePropertyProxy_getHeightInPixel(swigCPtr, this);
  }

  public double getPrincipalDistanceInPixel() {
    return WelvavexContractsJNI.IIntrinsicImagePropertyProxy_getPrincipalDistanceInPixel(swigCPtr, this);
  }

  public double getPrincipalPointColumnInPixel() {
    return WelvavexContractsJNI.IIntrinsicImagePropertyProxy_getPrincipalPointColumnInPixel(swigCPtr, this);
  }

  public double getPrincipalPointRowInPixel() {
    return WelvavexContractsJNI.IIntrinsicImagePropertyProxy_getPrincipalPointRowInPixel(swigCPtr, this);
  }
}
