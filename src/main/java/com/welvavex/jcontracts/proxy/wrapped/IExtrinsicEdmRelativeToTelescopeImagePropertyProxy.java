/*
 * Gives Java access to the Edm position and rotation of a native object along X, Y and Z, six
 * double properties in all. Every accessor hands the address stored here, together with this
 * handle, to its own WelvavexContractsJNI function and caches nothing. Construction takes a native
 * address and an ownership flag, and delete releases the object once, either explicitly or through
 * finalize. Accessors called after delete pass address 0.
 */
package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Java handle on a native ExtrinsicEdmRelativeToTelescopeImageProperty. The base handle gets the upcast address; this one keeps
 * its own address for the calls below.
 */
public class IExtrinsicEdmRelativeToTelescopeImagePropertyProxy extends ISpatialImagePropertyProxy {
  /**
   * Typed native address used by every accessor below; delete sets it to 0.
   */
  private long swigCPtr;

  public IExtrinsicEdmRelativeToTelescopeImagePropertyProxy(long cPtr, boolean cMemoryOwn) {
    super(WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_SWIGUpcast(cPtr), cMemoryOwn);
    // The base handle has already taken the upcast form of cPtr, so this keeps the untouched
    // address for this type's own calls.
    swigCPtr = cPtr;
  }

  public static long getCPtr(IExtrinsicEdmRelativeToTelescopeImagePropertyProxy obj) {
    // Returns 0 for null, the address native code receives when no object is given.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * If delete was never called, collection of this handle still frees an owned native object; if
   * it was called, this finds address 0 and frees nothing more.
   */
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
        WelvavexContractsJNI.delete_IExtrinsicEdmRelativeToTelescopeImagePropertyProxy(swigCPtr);
      }
      // Runs whether or not the object was owned, so the handle never reuses an address it has
      // given up.
      swigCPtr = 0;
    }
    super.delete();
  }

  public double getEdmPositionX() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionX(swigCPtr, this);
  }

  public void setEdmPositionX(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionX(swigCPtr, this, value);
  }

  public double getEdmPositionY() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionY(swigCPtr, this);
  }

  public void setEdmPositionY(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionY(swigCPtr, this, value);
  }

  public double getEdmPositionZ() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionZ(swigCPtr, this);
  }

  public void setEdmPositionZ(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionZ(swigCPtr, this, value);
  }

  public double getEdmRotationX() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationX(swigCPtr, this);
  }

  public void setEdmRotationX(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationX(swigCPtr, this, value);
  }

  public double getEdmRotationY() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationY(swigCPtr, this);
  }

  public void setEdmRotationY(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationY(swigCPtr, this, value);
  }

  public double getEdmRotationZ() {
    return WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationZ(swigCPtr, this);
  }

  /**
   * A value set here is read back only through getEdmRotationZ, which asks the native object
   * again.
   */
  public void setEdmRotationZ(double value) {
    WelvavexContractsJNI.IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationZ(swigCPtr, this, value);
  }
}
