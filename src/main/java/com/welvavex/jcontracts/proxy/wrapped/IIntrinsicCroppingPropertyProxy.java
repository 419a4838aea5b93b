package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native IntrinsicCroppingProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IIntrinsicCroppingPropertyProxy extends ISpatialImagePropertyProxy {
  private long swigCPtr;

  public IIntrinsicCroppingPropertyProxy(long cPtr, boolean cMemoryOwn) {
    super(WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(IIntrinsicCroppingPropertyProxy obj) {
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
        WelvavexContractsJNI.delete_IIntrinsicCroppingPropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public int getImageWidthInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getImageWidthInPixel(swigCPtr, this);
  }

  public int getImageHeightInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getImageHeightInPixel(swigCPtr, this);
  }

  public int getSourceColumnInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getSourceColumnInPixel(swigCPtr, this);
  }

  public int getSourceRowInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getSourceRowInPixel(swigCPtr, this);
  }

  public int getSourceWidthInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getSourceWidthInPixel(swigCPtr, this);
  }

  public int getSourceHeightInPixel() {
    return WelvavexContractsJNI.IIntrinsicCroppingPropertyProxy_getSourceHeightInPixel(swigCPtr, this);
  }
}
