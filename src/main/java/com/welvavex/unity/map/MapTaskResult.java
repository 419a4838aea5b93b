/*
 * Task result that adds an ESRI error status to the timestamp and overall status kept by the base
 * result.
 */
package com.welvavex.unity.map;

import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Date;

public class MapTaskResult extends SimpleTaskResult {
  private final EsriErrorStatus esriErrorStatus;

  /**
   * The ESRI status is stored as given and may carry layer and service details beyond the overall
   * status.
   */
  public MapTaskResult(Date timestamp, WebServiceException.ErrorStatus status, EsriErrorStatus esriErrorStatus) {
    super(timestamp, status);

    this.esriErrorStatus = esriErrorStatus;
  }

  public EsriErrorStatus getEsriErrorStatus() {
    return esriErrorStatus;
  }

}
