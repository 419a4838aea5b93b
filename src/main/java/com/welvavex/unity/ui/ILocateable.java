/*
 * Exposes a primary and an alternative map location plus a string key.
 */
package com.welvavex.unity.ui;

import com.welvavex.unity.data.MapGeometry;

public interface ILocateable
{
	MapGeometry getLocation();

	MapGeometry getAlternativeLocation();

  String getKey();
}
