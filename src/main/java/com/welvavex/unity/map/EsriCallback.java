/*
 * Holds the error status reported by one asynchronous ESRI operation and exposes it as the
 * Callback result, so a waiting group can collect it.
 */
package com.welvavex.unity.map;

import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.concurrent.Callback;
import com.welvavex.util.android.ws.WebServiceException;

/**
 * Provides a callback mechanism to gain a result
 */
public class EsriCallback implements Callback<EsriErrorStatus> {
  /**
   * Stays null until a status is set, and getResult returns null until then.
   */
  protected EsriErrorStatus esriErrorStatus = null;

  @Override
  public EsriErrorStatus getResult() {
    return esriErrorStatus;
  }

  public EsriErrorStatus getEsriErrorStatus() {
    return esriErrorStatus;
  }

  /**
   * Once a non-SUCCESS status is stored it is kept, and later statuses are logged and dropped. A
   * SUCCESS status can still be replaced: SUCCESS followed by TIMEOUT leaves TIMEOUT.
   */
  public void setEsriErrorStatus(EsriErrorStatus esriErrorStatus) {
    // ignore 'duplicates' after first fail
    if (this.esriErrorStatus != null && WebServiceException.ErrorStatus.SUCCESS != this.esriErrorStatus.getStatus()) {
      LogUtils.w("Ignoring new " + esriErrorStatus.getStatus() + " status for existing " + this.esriErrorStatus.getStatus() + " status");
      return;
    }

    this.esriErrorStatus = esriErrorStatus;
  }

}
