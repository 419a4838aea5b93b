package com.welvavex.unity.eula;

import com.welvavex.unity.data.Eula;

/**
 * Carries the fetched Eula as a SUCCESS payload, or only a status with a null payload.
 */
public class EULAFetchEvent extends ResponseEvent<Eula> {

	public EULAFetchEvent(Eula eula) {
		super(eula);
	}

	public EULAFetchEvent(ResponseStatus status) {
		super(status);
	}

}
