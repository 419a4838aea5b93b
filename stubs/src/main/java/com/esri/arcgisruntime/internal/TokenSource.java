// Stand-in helper for the map SDK: how a credential turns into a token for a request.
package com.esri.arcgisruntime.internal;

public interface TokenSource {
    /** The token to send with a request to the URL, or null to send none. */
    String tokenFor(String url) throws Exception;

    /** The server the credential belongs to, or null when it is not tied to one. */
    String getServerUrl();
}
