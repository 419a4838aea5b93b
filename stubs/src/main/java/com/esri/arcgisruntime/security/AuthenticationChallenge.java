// Stand-in for the map SDK's AuthenticationChallenge: a server asked for credentials for a resource.
package com.esri.arcgisruntime.security;

public final class AuthenticationChallenge {
    public enum Type { USER_CREDENTIAL_CHALLENGE, OAUTH_CREDENTIAL_CHALLENGE }

    private final RemoteResource remoteResource;
    private final Type type;

    public AuthenticationChallenge(RemoteResource remoteResource, Type type) {
        this.remoteResource = remoteResource;
        this.type = type;
    }

    public RemoteResource getRemoteResource() {
        return remoteResource;
    }

    public Type getType() {
        return type;
    }
}
