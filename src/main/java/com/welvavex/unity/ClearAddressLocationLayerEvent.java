/*
 * Event without a payload, signalling that the address location layer should be cleared.
 */
package com.welvavex.unity;

import com.welvavex.util.AbstractEvent;

public class ClearAddressLocationLayerEvent extends AbstractEvent {

	public ClearAddressLocationLayerEvent() {
	}
}
