/*
 * Immutable error status for a map operation. It pairs an overall web service status with optional
 * ESRI detail text and the service, layer name and layer index involved. The four detail fields
 * can be flattened into a pipe-separated string and rebuilt from one; the status itself travels
 * outside that string.
 */
package com.welvavex.unity.map;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.util.android.concurrent.CallbackResult;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.Serializable;

/**
 * Custom exception details class for ESRI to unpack information from ESRI exception
 */
public class EsriErrorStatus implements CallbackResult, Serializable {

  /** Serialization identifier */
  private static final long serialVersionUID = -1;

  /** Overall error status of requested operation */
  private final WebServiceException.ErrorStatus status;

  /** Detail of ESRI error message */
  private final String esriDetailMessage;

  /**
   * When the status is built from a MapLayer, this holds the layer's tiled service URL.
   */
  private final String mapServiceName;
  private final String layerName;
  /**
   * Set to -1 when no layer is given or the packed id cannot be parsed.
   */
  private final int layerId;

  public EsriErrorStatus(WebServiceException.ErrorStatus status) {
    this(status, null, null);
  }

  /**
   * A null mapLayer leaves the service and layer name null and sets layerId to -1.
   */
  public EsriErrorStatus(WebServiceException.ErrorStatus status, String esriDetailMessage, MapLayer mapLayer) {
    this(status, esriDetailMessage, mapLayer == null ? null : mapLayer.getTiledServiceUrl(), mapLayer == null ? null : mapLayer.getLayerName(),
        mapLayer == null ? -1 : mapLayer.getLayerIndex());
  }

  public EsriErrorStatus(WebServiceException.ErrorStatus status, String esriDetailMessage, String mapServiceName, String layerName, int layerId) {
    super();

    // Rejecting a null status guarantees that getStatus never returns null.
    if (status == null) {
      throw new IllegalArgumentException("Status must be provided");
    }

    this.status = status;
    this.esriDetailMessage = esriDetailMessage;
    this.mapServiceName = mapServiceName;
    this.layerName = layerName;
    this.layerId = layerId;
  }

  /**
   * Rebuilds a status from packToString output. For example, "3|svc|Roads|timed out" gives layerId
   * 3, service "svc", layer "Roads" and message "timed out". Empty fields come back as empty
   * strings, not null.
   */
  public static EsriErrorStatus unpackFromString(WebServiceException.ErrorStatus status, String s) {
    int layerId = -1;
    String mapServiceName = null;
    String layerName = null;
    String esriDetailMessage = null;

    // keep trailing empty tokens so that empty fields do not change the token count
    String tokens[] = s.split("[|]", -1);

    // A '|' inside any field produces more than four tokens, so every field falls back to its
    // default: null, or -1 for layerId.
    if (tokens.length == 4) {

      try {
        // An id that cannot be parsed stays -1, while the other three fields are still read.
        layerId = Integer.parseInt(tokens[0]);
      } catch (NumberFormatException e) {
        LogUtils.e("Can't parse EsriErrorStatus.layerId", e);
      }

      mapServiceName = tokens[1];
      layerName = tokens[2];
      esriDetailMessage = tokens[3];
    }

    return new EsriErrorStatus(status, esriDetailMessage, mapServiceName, layerName, layerId);
  }

  /**
   * Writes the fields in the order layerId, service, layer name, message. A null field is written
   * as an empty string, so it comes back from unpackFromString as "" rather than null.
   */
  public String packToString() {
    StringBuilder result = new StringBuilder();

    // 0
    result.append(layerId);
    result.append('|');

    // 1
    result.append(mapServiceName == null ? "" : mapServiceName);
    result.append('|');

    // 2
    result.append(layerName == null ? "" : layerName);
    result.append('|');

    // 3
    result.append(esriDetailMessage == null ? "" : esriDetailMessage);

    return result.toString();
  }

  @Override
  public WebServiceException.ErrorStatus getStatus() {
    return status;
  }

  public String getEsriDetailMessage() {
    return esriDetailMessage;
  }

  public String getMapServiceName() {
    return mapServiceName;
  }

  public String getLayerName() {
    return layerName;
  }

  public int getLayerId() {
    return layerId;
  }
}
