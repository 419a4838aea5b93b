/*
 * Declares the native entry points through which the proxy classes of this package read and write
 * spatial image property objects held by a native library. Most calls take a native object address
 * as a long and return a primitive or another address, and the class itself has no fields or
 * Java-side state. The usual path starts at a spatial image property address: its getters return
 * addresses of sub-properties (camera, extrinsic camera, EDM and telescope poses, cropping,
 * distortion, intrinsic image). Those addresses then go into the matching sub-property getters and
 * setters, and finally into that type's delete function.
 */
package com.welvavex.jcontracts.proxy.wrapped;

/**
 * Each native method binds to a C symbol built from the package, class and method name.
 * Underscores are escaped as "_1", so delete_ICameraPropertyProxy binds to
 * Java_com_welvavex_jcontracts_proxy_wrapped_WelvavexContractsJNI_delete_1ICameraPropertyProxy.
 * Renaming the package, the class or any method therefore breaks linking. Nothing in this class
 * loads the native library. It must already be loaded, for example with System.loadLibrary, or the
 * first call throws UnsatisfiedLinkError.
 */
public class WelvavexContractsJNI {
    /**
     * Takes no address and returns a type code from the native side, so Java code can compare it
     * with getType results without hardcoding the number in Java.
     */
    public final static native int SpatialImagePropertyType_Unknown_get();

    /**
     * Receives only the address, with no owning proxy, so it can be called from proxy cleanup
     * code. Once this returns, the same long must not be passed to any other method here, because
     * nothing on the Java side would stop a second use.
     */
    public final static native void delete_ISpatialImagePropertyProxy(long jarg1);

    /**
     * Returns the type code as a Java int (a 32-bit jint on the native side). The second argument
     * is the proxy that holds jarg1. Passing it keeps that proxy reachable until the call returns,
     * so garbage collection cannot trigger cleanup of the native object mid-call. The same pairing
     * applies to every method below that takes both arguments.
     */
    public final static native int ISpatialImagePropertyProxy_getType(long jarg1, ISpatialImagePropertyProxy jarg1_);

    /**
     * Returns the address of the camera sub-property as a long rather than a Java object. The
     * calling proxy must wrap it in an ICameraPropertyProxy before use, and must decide whether
     * that wrapper owns the address and so later calls delete_ICameraPropertyProxy.
     */
    public final static native long ISpatialImagePropertyProxy_getCameraProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    /**
     * The three extrinsic getters that follow each return a raw address that can be passed only to
     * the functions carrying the same type prefix, since a long carries no type and a mismatched
     * address is not caught in Java.
     */
    public final static native long ISpatialImagePropertyProxy_getExtrinsicCameraRelativeToTelescopeImageProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    public final static native long ISpatialImagePropertyProxy_getExtrinsicEdmRelativeToTelescopeImageProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    public final static native long ISpatialImagePropertyProxy_getExtrinsicTelescopeRelativeToInstrumentImageProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    /**
     * The cropping, distortion and intrinsic getters here work the same way: one address in, one
     * address of a different native type out.
     */
    public final static native long ISpatialImagePropertyProxy_getIntrinsicCroppingProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    public final static native long ISpatialImagePropertyProxy_getIntrinsicDistortionImageProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    public final static native long ISpatialImagePropertyProxy_getIntrinsicImageProperty(long jarg1, ISpatialImagePropertyProxy jarg1_);

    /**
     * Releases a camera property address obtained through getCameraProperty or a wrapper built
     * around one.
     */
    public final static native void delete_ICameraPropertyProxy(long jarg1);

    /**
     * Pixel size is the only value readable on the camera type from Java, and it has no setter
     * here.
     */
    public final static native double ICameraPropertyProxy_getPixelSize(long jarg1, ICameraPropertyProxy jarg1_);

    /**
     * The camera-relative-to-telescope pose exposes six doubles, three positions and three
     * rotations, each with its own getter and setter pair.
     */
    public final static native void delete_IExtrinsicCameraRelativeToTelescopeImagePropertyProxy(long jarg1);

    /**
     * Each getter returns the current native value, and each setter takes the new value in jarg2
     * as a 64-bit double. No range or unit check happens in Java, so whatever the native side
     * accepts is stored.
     */
    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionX(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    /**
     * A setter changes the native object itself, so every proxy wrapping the same address sees the
     * new value on its next get.
     */
    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionX(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionY(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionY(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraPositionZ(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraPositionZ(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    /**
     * The rotation getters and setters mirror the position ones, with X, Y and Z as separate
     * calls. Updating a full rotation therefore takes three native calls, and the calls are not
     * grouped into a single step.
     */
    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationX(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationX(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationY(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationY(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_getCameraRotationZ(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_setCameraRotationZ(long jarg1, IExtrinsicCameraRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    /**
     * Releases a telescope-relative-to-instrument pose address. Its members below are named
     * Position and Rotation with no prefix, unlike the Camera and Edm prefixes used by the other
     * two pose types.
     */
    public final static native void delete_IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy(long jarg1);

    /**
     * Same get/set pattern as the camera pose: three position and three rotation components, each
     * passed as a double.
     */
    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionX(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionX(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionY(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionY(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getPositionZ(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setPositionZ(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationX(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationX(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationY(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationY(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_getRotationZ(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_);

    public final static native void IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_setRotationZ(long jarg1, IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy jarg1_, double jarg2);

    /**
     * Releases an EDM-relative-to-telescope pose address.
     */
    public final static native void delete_IExtrinsicEdmRelativeToTelescopeImagePropertyProxy(long jarg1);

    /**
     * EDM position and rotation accessors keep the same six-component get/set layout as the other
     * two pose types.
     */
    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionX(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionX(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionY(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionY(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmPositionZ(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmPositionZ(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationX(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationX(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationY(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationY(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    public final static native double IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_getEdmRotationZ(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_);

    public final static native void IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_setEdmRotationZ(long jarg1, IExtrinsicEdmRelativeToTelescopeImagePropertyProxy jarg1_, double jarg2);

    /**
     * Releases a cropping property address.
     */
    public final static native void delete_IIntrinsicCroppingPropertyProxy(long jarg1);

    /**
     * Cropping values are ints with getters only, so the crop window cannot be changed through
     * this class. Output image size and the source window (column, row, width, height) are fetched
     * one value per native call.
     */
    public final static native int IIntrinsicCroppingPropertyProxy_getImageWidthInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    public final static native int IIntrinsicCroppingPropertyProxy_getImageHeightInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    /**
     * Source column and row give the top-left corner of the source window in pixels, and the width
     * and height that follow give its size.
     */
    public final static native int IIntrinsicCroppingPropertyProxy_getSourceColumnInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    public final static native int IIntrinsicCroppingPropertyProxy_getSourceRowInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    public final static native int IIntrinsicCroppingPropertyProxy_getSourceWidthInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    public final static native int IIntrinsicCroppingPropertyProxy_getSourceHeightInPixel(long jarg1, IIntrinsicCroppingPropertyProxy jarg1_);

    /**
     * Releases a distortion property address.
     */
    public final static native void delete_IIntrinsicDistortionImagePropertyProxy(long jarg1);

    /**
     * The lens value crosses as a 32-bit int in both directions, and no Java-side mapping for its
     * values exists in this class.
     */
    public final static native int IIntrinsicDistortionImagePropertyProxy_getLens(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setLens(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, int jarg2);

    /**
     * The distortion model's values are doubles with both getters and setters. They comprise the
     * angular magnification, four symmetric terms numbered 2, 4, 6 and 8, and two asymmetric terms
     * for row and column.
     */
    public final static native double IIntrinsicDistortionImagePropertyProxy_getAngularMagnification(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setAngularMagnification(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    /**
     * Each symmetric term is set on its own, so a caller changing several terms calls each setter
     * in turn.
     */
    public final static native double IIntrinsicDistortionImagePropertyProxy_getSymmetric2(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setSymmetric2(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    public final static native double IIntrinsicDistortionImagePropertyProxy_getSymmetric4(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setSymmetric4(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    public final static native double IIntrinsicDistortionImagePropertyProxy_getSymmetric6(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setSymmetric6(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    public final static native double IIntrinsicDistortionImagePropertyProxy_getSymmetric8(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setSymmetric8(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    /**
     * The asymmetric row and column terms are separate from the symmetric series and use the same
     * double get/set pattern.
     */
    public final static native double IIntrinsicDistortionImagePropertyProxy_getAsymmetricRow(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setAsymmetricRow(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    public final static native double IIntrinsicDistortionImagePropertyProxy_getAsymmetricCol(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_);

    public final static native void IIntrinsicDistortionImagePropertyProxy_setAsymmetricCol(long jarg1, IIntrinsicDistortionImagePropertyProxy jarg1_, double jarg2);

    /**
     * Releases an intrinsic image property address.
     */
    public final static native void delete_IIntrinsicImagePropertyProxy(long jarg1);

    /**
     * Width and height come back as ints, while principal distance and principal point come back
     * as doubles. All are read-only here.
     */
    public final static native int IIntrinsicImagePropertyProxy_getWidthInPixel(long jarg1, IIntrinsicImagePropertyProxy jarg1_);

    public final static native int IIntrinsicImagePropertyProxy_getHeightInPixel(long jarg1, IIntrinsicImagePropertyProxy jarg1_);

    /**
     * Principal distance and the principal point column and row are in pixels, so they can be
     * compared directly with the width and height above.
     */
    public final static native double IIntrinsicImagePropertyProxy_getPrincipalDistanceInPixel(long jarg1, IIntrinsicImagePropertyProxy jarg1_);

    public final static native double IIntrinsicImagePropertyProxy_getPrincipalPointColumnInPixel(long jarg1, IIntrinsicImagePropertyProxy jarg1_);

    public final static native double IIntrinsicImagePropertyProxy_getPrincipalPointRowInPixel(long jarg1, IIntrinsicImagePropertyProxy jarg1_);

    /**
     * Takes a derived-type address and returns the address to use for its base type. The two
     * values can differ for native types, so the returned long, not the original, is what goes to
     * base-type functions.
     */
    public final static native long ICameraPropertyProxy_SWIGUpcast(long jarg1);

    public final static native long IExtrinsicCameraRelativeToTelescopeImagePropertyProxy_SWIGUpcast(long jarg1);

    public final static native long IExtrinsicTelescopeRelativeToInstrumentImagePropertyProxy_SWIGUpcast(long jarg1);

    public final static native long IExtrinsicEdmRelativeToTelescopeImagePropertyProxy_SWIGUpcast(long jarg1);

    public final static native long IIntrinsicCroppingPropertyProxy_SWIGUpcast(long jarg1);

    public final static native long IIntrinsicDistortionImagePropertyProxy_SWIGUpcast(long jarg1);

    /**
     * One upcast exists for each of the seven sub-property types. None takes an owning proxy, so
     * the caller must keep the source object alive while it uses the returned address.
     */
    public final static native long IIntrinsicImagePropertyProxy_SWIGUpcast(long jarg1);
}
