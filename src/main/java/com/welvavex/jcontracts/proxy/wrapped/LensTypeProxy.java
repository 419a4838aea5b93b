/*
 * Enum-like class pairing each constant with a name and an int code; swigToEnum turns a code back
 * into its constant.
 */
package com.welvavex.jcontracts.proxy.wrapped;

public final class LensTypeProxy {
  public final static LensTypeProxy RectilinearLens = new LensTypeProxy("RectilinearLens");
  public final static LensTypeProxy FThetaLens = new LensTypeProxy("FThetaLens");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path indexes swigValues directly when the code equals its position; otherwise a
   * linear scan runs, then IllegalArgumentException is thrown. RectilinearLens is 0 and FThetaLens
   * is 1, so both codes hit the fast path.
   */
  public static LensTypeProxy swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + LensTypeProxy.class + " with value " + swigValue);
  }

  private LensTypeProxy(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private LensTypeProxy(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private LensTypeProxy(String swigName, LensTypeProxy swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static LensTypeProxy[] swigValues = { RectilinearLens, FThetaLens };
  /**
   * Initialized after the constants above, so resetting to 0 here does not change their codes.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}
