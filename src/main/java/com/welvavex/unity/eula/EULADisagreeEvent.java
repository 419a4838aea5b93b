package com.welvavex.unity.eula;

/**
 * Marker event with no fields; subscribers react to its type alone.
 */
public class EULADisagreeEvent {
	public EULADisagreeEvent() {
	}
}
