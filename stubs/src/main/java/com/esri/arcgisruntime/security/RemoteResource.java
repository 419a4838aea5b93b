// Stand-in for the map SDK's RemoteResource: something fetched from a URL.
package com.esri.arcgisruntime.security;

public interface RemoteResource {
    String getUri();
}
