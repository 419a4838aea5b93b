/*
 * Wraps the address of a native spatial image property and reaches it only through
 * WelvavexContractsJNI calls. getType reports which kind the native object is, and the static
 * getters cast it to one specific kind, returning null when the native side answers 0. Native
 * memory is freed by delete(), which finalize() also calls, and only when this wrapper owns it.
 * Every wrapper built by the getters here is non-owning.
 */
package com.welvavex.jcontracts.proxy.wrapped;

public class ISpatialImagePropertyProxy {
  /**
   * Native address; 0 means no object or already released.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object. It is cleared before the free, so the free
   * happens at most once.
   */
  protected boolean swigCMemOwn;

  public ISpatialImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Tolerates null: a null wrapper is passed to native code as address 0.
   */
  public static long getCPtr(ISpatialImagePropertyProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the pointer is zeroed whether or not the memory was owned, so
   * later calls and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        WelvavexContractsJNI.delete_ISpatialImagePropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public SpatialImagePropertyTypeProxy getType()
  {
      // The native int goes through swigToEnum, which throws IllegalArgumentException for a value
      // with no matching constant.
      int swigValue = WelvavexContractsJNI.ISpatialImagePropertyProxy_getType(swigCPtr, this);
      SpatialImagePropertyTypeProxy swigResult = SpatialImagePropertyTypeProxy.swigToEnum(swigValue);
      return swigResult;
  }

  public static ICameraPropertyProxy getCameraProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getCameraProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      // Built with ownership false, so deleting the returned wrapper never frees the native
      // object. The same holds for every getter below.
      return (cPtr == 0) ? null : new ICameraPropertyProxy(cPtr, false);
  }

  public static IExtrinsicCameraRelativeToTelescopeImagePropertyProxy getExtrinsicCameraRelativeToTelescopeImageProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getExtrinsicCameraRelativeToTelescopeImageProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IExtrinsicCameraRelativeToTelescopeImagePropertyProxy(cPtr, false);
  }

  public static IExtrinsicEdmRelativeToTelescopeImagePropertyProxy getExtrinsicEdmRelativeToTelescopeImageProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getExtrinsicEdmRelativeToTelescopeImageProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IExtrinsicEdmRelativeToTelescopeImagePropertyProxy(cPtr, false);
  }

  public static IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy getExtrinsicTelescopeRelativeToInstrumentImageProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getExtrinsicTelescopeRelativeToInstrumentImageProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy(cPtr, false);
  }

  public static IIntrinsicCroppingPropertyProxy getIntrinsicCroppingProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getIntrinsicCroppingProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IIntrinsicCroppingPropertyProxy(cPtr, false);
  }

  public static IIntrinsicDistortionImagePropertyProxy getIntrinsicDistortionImageProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getIntrinsicDistortionImageProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IIntrinsicDistortionImagePropertyProxy(cPtr, false);
  }

  public static IIntrinsicImagePropertyProxy getIntrinsicImageProperty(ISpatialImagePropertyProxy property)
  {
      long cPtr = WelvavexContractsJNI.ISpatialImagePropertyProxy_getIntrinsicImageProperty(ISpatialImagePropertyProxy.getCPtr(property), property);
      return (cPtr == 0) ? null : new IIntrinsicImagePropertyProxy(cPtr, false);
  }
}
