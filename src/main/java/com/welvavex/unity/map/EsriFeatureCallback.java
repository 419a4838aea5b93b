package com.welvavex.unity.map;

import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.util.android.ws.WebServiceException;

import java.net.ConnectException;

/**
 * Provides a callback mechanism to gain a feature result
 */
public class EsriFeatureCallback<T> extends EsriCallback {
  /** Name of task requesting the callback */
  protected final String taskName;

  /** Map layer on which the task is being performed */
  protected final MapLayer mapLayer;

  /** Feature info for feature on which the task is being performed */
  protected final FeatureInfo featureInfo;

  /** Spatial reference of feature being accessed and/or spatial reference of map display */
  protected final SpatialReference spatialReference;

  /** Generic result containing all details of the feature */
  protected T featureResult;

  /**
   * Without a map layer, errors from this callback carry null names and layer id -1.
   */
  public EsriFeatureCallback(String taskName) {
    this(taskName, null, null, null);
  }

  public EsriFeatureCallback(String taskName, MapLayer mapLayer, FeatureInfo featureInfo, SpatialReference spatialReference) {
    this.taskName = taskName;
    this.mapLayer = mapLayer;
    this.featureInfo = featureInfo;
    this.spatialReference = spatialReference;
  }

  /**
   * Called when an unexpected error occurs
   */
  public void onError(Throwable t) {
    // ConnectException is mapped to ERROR_TRANSIENT and anything else to UNKNOWN. Going through
    // setEsriErrorStatus keeps any earlier failure.
    try {
      LogUtils.e("ESRI returned unexpected error for " + taskName + " task on " + mapLayer + " feature: " + t.getMessage(), t);

      String esriErrorDetail = BaseMapUtils.getInstance().getEsriErrorDetail(t);

      WebServiceException.ErrorStatus status;

      if (t instanceof ConnectException) {
        status = WebServiceException.ErrorStatus.ERROR_TRANSIENT;
      } else {
        status = WebServiceException.ErrorStatus.UNKNOWN;
      }

      setEsriErrorStatus(new EsriErrorStatus(status, esriErrorDetail, mapLayer));

    } catch (RuntimeException e) { // catch runtime exceptions in the ESRI callback
      LogUtils.e("Unhandled RuntimeException in EsriFeatureCallback.onError() for " + taskName + " task on " + mapLayer + " feature", e);
      throw e;
    }
  }

  public FeatureInfo getFeatureInfo() {
    return featureInfo;
  }

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public T getFeatureResult() {
    return featureResult;
  }

  /**
   * Returns this so the call can be chained.
   */
  public EsriFeatureCallback<T> setFeatureResult(T featureResult) {
    this.featureResult = featureResult;

    return this;
  }

}
