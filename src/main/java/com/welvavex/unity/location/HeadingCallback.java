/*
 * Callback interface that receives a new heading value.
 */
package com.welvavex.unity.location;

public interface HeadingCallback
{
  void onHeadingChanged(double newValue);
}
