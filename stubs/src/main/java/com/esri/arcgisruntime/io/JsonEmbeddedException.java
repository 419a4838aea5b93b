// Stand-in for the map SDK's JsonEmbeddedException: an error a server reported inside its JSON reply.
package com.esri.arcgisruntime.io;

public class JsonEmbeddedException extends RuntimeException {
    private final int code;

    public JsonEmbeddedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
