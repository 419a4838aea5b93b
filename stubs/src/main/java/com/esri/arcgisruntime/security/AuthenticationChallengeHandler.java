// Stand-in for the map SDK's AuthenticationChallengeHandler: answers a server's request for credentials.
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {
    AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge);
}
