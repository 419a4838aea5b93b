/*
 * Result of a feature detail task. It adds the found feature details to the timestamp, status and
 * ESRI error status of a map task result.
 */
package com.welvavex.unity.map;

import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Date;
import java.util.List;

public class MapFeatureTaskResult extends MapTaskResult {
  private final List<FeatureDetail> features;

  public MapFeatureTaskResult(Date timestamp, WebServiceException.ErrorStatus status, EsriErrorStatus esriErrorStatus, List<FeatureDetail> features) {
    super(timestamp, status, esriErrorStatus);

    this.features = features;
  }

  /**
   * Returns the first detail, or null when there are none. The features list itself must not be
   * null.
   */
  public FeatureDetail getFeature() {
    if (features.isEmpty()) {
      return null;
    }

    return features.get(0);
  }

  public List<FeatureDetail> getFeatures() {
    return features;
  }

}
