/*
 * Base for the response events, pairing a status with an optional payload. The payload constructor
 * always sets SUCCESS, and the status constructor always leaves the payload null. So FAILURE
 * events never carry data, and passing SUCCESS directly gives a success event with a null payload.
 */
package com.welvavex.unity.eula;

public class ResponseEvent<T> {

    public enum ResponseStatus {
        SUCCESS,
        FAILURE
    }

    private ResponseStatus status;
    private T payload;

    public ResponseEvent(T payload){
        this.status = ResponseStatus.SUCCESS;
        this.payload = payload;
    }

    public ResponseEvent(ResponseStatus status){
        this.status = status;
        this.payload = null;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public T getPayload() {
        return payload;
    }
}
