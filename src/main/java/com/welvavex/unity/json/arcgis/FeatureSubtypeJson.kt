/*
 * Pairs a code of any type with a name, each defaulted.
 */
package com.welvavex.unity.json.arcgis

class FeatureSubtypeJson(val code: Any = Any(), val name: String = "")
