/*
 * Callback interface for location updates and status-text changes.
 */
package com.welvavex.unity.location;

import com.welvavex.common.model.location.BasePositionMetaData;

public interface LocationCallback<T extends BasePositionMetaData>
{
  void onStatusTextChanged(String newValue);
  void onLocationChanged(T newValue);
}
