/*
 * Wraps a native object's position and rotation along X, Y and Z as six double get and set pairs.
 * Each pair calls a WelvavexContractsJNI function with this handle's typed address and the handle
 * itself, so the native object is always read and written directly. A handle is created from an
 * address and an ownership flag and is released through delete, by hand or from finalize. From
 * then on its address is 0 and its accessors pass that 0 to native code.
 */
package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native ExtrinsicTelescopeRelativeToInstrumentImageProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy extends ISpatialImagePropertyProxy {
  /**
   * This type's own view of the native address, separate from the upcast one in the base handle.
   */
  private long swigCPtr;

  public IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    // Ownership is passed to the base with the upcast address, and both layers then consult the
    // same flag when deleting.
    super(WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  public static long getCPtr(IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy obj) {
    // Maps a null handle to address 0 rather than throwing.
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
        // The flag is cleared before the native delete runs, so a later call, including the one
        // from finalize, finds nothing left to free.
        swigCMemOwn = false;
        WelvavexContractsJNI.delete_IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
    // Always reached, even when this address was already 0, so the base handle can release its own
    // upcast address.
    super.delete();
  }

  public double getPositionX() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionX(swigCPtr, this);
  }

  public void setPositionX(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionX(swigCPtr, this, value);
  }

  public double getPositionY() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionY(swigCPtr, this);
  }

  public void setPositionY(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionY(swigCPtr, this, value);
  }

  public double getPositionZ() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionZ(swigCPtr, this);
  }

  public void setPositionZ(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionZ(swigCPtr, this, value);
  }

  public double getRotationX() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationX(swigCPtr, this);
  }

  public void setRotationX(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationX(swigCPtr, this, value);
  }

  public double getRotationY() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationY(swigCPtr, this);
  }

  public void setRotationY(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationY(swigCPtr, this, value);
  }

  public double getRotationZ() {
    return WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationZ(swigCPtr, this);
  }

  /**
   * Like the other setters, passes the value on unchanged, with no check on the Java side.
   */
  public void setRotationZ(double value) {
    WelvavexContractsJNI.IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationZ(swigCPtr, this, value);
  }
}
