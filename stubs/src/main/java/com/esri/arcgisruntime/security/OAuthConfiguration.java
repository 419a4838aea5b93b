// Stand-in for the map SDK's OAuthConfiguration: the OAuth client settings for one portal.
package com.esri.arcgisruntime.security;

public class OAuthConfiguration {
    private final String portalUrl;
    private final String clientId;
    private final String redirectUri;
    private final int refreshTokenExchangeInterval;

    /**
     * Nothing here checks the portal URL, unlike the SDK, whose constructor declares
     * MalformedURLException for a malformed one.
     */
    public OAuthConfiguration(String portalUrl, String clientId, String redirectUri, int refreshTokenExchangeInterval) {
        this.portalUrl = portalUrl;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.refreshTokenExchangeInterval = refreshTokenExchangeInterval;
    }

    public String getPortalUrl() {
        return portalUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public int getRefreshTokenExchangeInterval() {
        return refreshTokenExchangeInterval;
    }
}
