/*
 * Result of a map query task. It carries separate offline and online ESRI error statuses, local
 * items in a list, keyed items in a map, and two flags that are passed through unchanged.
 */
package com.welvavex.unity.map;

import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MapQueryTaskResult extends MapTaskResult {

  /** Serialization identifier */
  private static final long serialVersionUID = 2193491923871150667L;

  private final Map<String, FeatureListItem> featureListItems;
  private final ArrayList<FeatureListItem> localFeatureListItems;
  private final boolean loadDetailIfSingleResult;
  private final boolean notifyUserAboutResults;
  private final EsriErrorStatus esriOnlineErrorStatus;

  public EsriErrorStatus getEsriOnlineErrorStatus() {
    return esriOnlineErrorStatus;
  }

  /**
   * The offline status goes to the base class, so getEsriErrorStatus returns it. The online status
   * can only be read through getEsriOnlineErrorStatus.
   */
  public MapQueryTaskResult(Date timestamp, WebServiceException.ErrorStatus status, EsriErrorStatus esriOfflineErrorStatus, EsriErrorStatus esriOnlineErrorStatus,
      ArrayList<FeatureListItem> localFeatureListItems, Map<String, FeatureListItem> featureListItems, boolean loadDetailIfSingleResult,
      boolean notifyUserAboutResults) {
    super(timestamp, status, esriOfflineErrorStatus);

    this.localFeatureListItems = localFeatureListItems;
    this.featureListItems = featureListItems;
    this.loadDetailIfSingleResult = loadDetailIfSingleResult;
    this.notifyUserAboutResults = notifyUserAboutResults;

    this.esriOnlineErrorStatus = esriOnlineErrorStatus;
  }

  public Map<String, FeatureListItem> getFeatureListItems() {
    return featureListItems;
  }

  public ArrayList<FeatureListItem> getLocalFeatureListItems() {
    return localFeatureListItems;
  }

  public boolean isLoadDetailIfSingleResult() {
    return loadDetailIfSingleResult;
  }

  public boolean isNotifyUserAboutResults() {
    return notifyUserAboutResults;
  }

}
