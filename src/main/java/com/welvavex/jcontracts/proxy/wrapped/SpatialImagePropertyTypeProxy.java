/*
 * Enum-like class naming the kinds of spatial image property, each with an int code. The first
 * constant's code is read from native code, and each later one counts up from it. swigToEnum maps
 * a code returned by native calls back to its constant.
 */
package com.welvavex.jcontracts.proxy.wrapped;

public final class SpatialImagePropertyTypeProxy {
  /**
   * Uses the explicit-value constructor, which also sets swigNext so the following constants
   * continue from here. For example, if the native value were 0, Intrinsic would be 1 and Camera
   * 7.
   */
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_Unknown = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_Unknown", WelvavexContractsJNI.SpatialImagePropertyType_Unknown_get());
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_Intrinsic = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_Intrinsic");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_IntrinsicCropping = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_IntrinsicCropping");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_IntrinsicDistortion = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_IntrinsicDistortion");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_ExtrinsicCameraRelativeToTelescope = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_ExtrinsicCameraRelativeToTelescope");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_ExtrinsicEdmRelativeToTelescope = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_ExtrinsicEdmRelativeToTelescope");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_ExtrinsicTelescopeRelativeToInstrument = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_ExtrinsicTelescopeRelativeToInstrument");
  public final static SpatialImagePropertyTypeProxy SpatialImagePropertyType_Camera = new SpatialImagePropertyTypeProxy("SpatialImagePropertyType_Camera");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Codes equal array positions only when Unknown is 0; otherwise every lookup falls back to the
   * linear scan. A code with no constant throws IllegalArgumentException.
   */
  public static SpatialImagePropertyTypeProxy swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + SpatialImagePropertyTypeProxy.class + " with value " + swigValue);
  }

  private SpatialImagePropertyTypeProxy(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Sets swigNext to one past the given value so the next no-value constant follows it.
   */
  private SpatialImagePropertyTypeProxy(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private SpatialImagePropertyTypeProxy(String swigName, SpatialImagePropertyTypeProxy swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Listed in declaration order, so position i holds code i whenever Unknown is 0.
   */
  private static SpatialImagePropertyTypeProxy[] swigValues = { SpatialImagePropertyType_Unknown, SpatialImagePropertyType_Intrinsic, SpatialImagePropertyType_IntrinsicCropping, SpatialImagePropertyType_IntrinsicDistortion, SpatialImagePropertyType_ExtrinsicCameraRelativeToTelescope, SpatialImagePropertyType_ExtrinsicEdmRelativeToTelescope, SpatialImagePropertyType_ExtrinsicTelescopeRelativeToInstrument, SpatialImagePropertyType_Camera };
  /**
   * Assigned after the constants are built, so this reset leaves their codes intact.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
