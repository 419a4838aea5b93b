/*
 * Maps each service kind to the string code its JSON carries, so decoding "5" yields FEATURELAYER
 * and encoding ROUTING writes "16".
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class GISServiceType {
  @SerialName("0")
  DYNAMICMAP,

  @SerialName("1")
  TILEDMAP,

  @SerialName("2")
  IMAGEMAP,

  @SerialName("3")
  GEOCODE,

  @SerialName("4")
  GEOMETRY,

  @SerialName("5")
  FEATURELAYER,

  @SerialName("6")
  WEBMAP,

  @SerialName("7")
  HEATMAP,

  @SerialName("8")
  KMLLAYER,

  @SerialName("9")
  WMSLAYER,

  @SerialName("10")
  GEODATA,

  @SerialName("11")
  SOE,

  /**
   * UNKNOWN is the ordinary code "12", not a fallback; with default Json settings, codes outside
   * "0" to "19" fail decoding.
   */
  @SerialName("12")
  UNKNOWN,

  @SerialName("13")
  RESOURCEPROXY,

  @SerialName("14")
  TILEPACKAGE,

  @SerialName("15")
  PRINTING,

  @SerialName("16")
  ROUTING,

  @SerialName("17")
  VECTORTILE,

  @SerialName("18")
  MOBILEMAPPACKAGE,

  @SerialName("19")
  WEBSCENE
}
