// Stand-in for the map SDK's ArcGISRuntimeException: an error with a code and the domain it came from.
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {
    public enum ErrorDomain { ARCGIS_RUNTIME, ARCGIS_SERVER, UNKNOWN }

    private final int errorCode;
    private final ErrorDomain errorDomain;

    public ArcGISRuntimeException(int errorCode, ErrorDomain errorDomain, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorDomain = errorDomain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorDomain getErrorDomain() {
        return errorDomain;
    }
}
