/*
 * Status-only response that EULAAcceptedRequest posts after its PUT; its payload is always null.
 */
package com.welvavex.unity.eula;

public class EULAAcceptedEvent extends ResponseEvent<String> {

    public EULAAcceptedEvent(ResponseStatus status) {
        super(status);
    }
}
