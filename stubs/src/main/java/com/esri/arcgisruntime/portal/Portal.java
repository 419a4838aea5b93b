// Stand-in for the map SDK's Portal: signs in (through the challenge handler when login is required) and loads portals/self.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.security.Credential;
import com.fasterxml.jackson.databind.JsonNode;

public class Portal extends LoadableBase {
    private final String url;
    private final boolean loginRequired;
    final Http.Session session = new Http.Session();
    private volatile JsonNode info;

    public Portal(String url, boolean loginRequired) {
        this.url = url;
        this.loginRequired = loginRequired;
    }

    public String getUri() {
        return url;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public Credential getCredential() {
        return session.credential;
    }

    public void setCredential(Credential credential) {
        session.credential = credential;
    }

    String base() {
        return Http.portalBase(url);
    }

    /** The portal's own description (sharing/rest/portals/self), once loaded. */
    public String toJson() {
        return info == null ? null : info.toString();
    }

    @Override
    protected void onLoad() throws Exception {
        if (loginRequired && session.credential == null) {
            session.credential = Http.challenge(base(), null);
        }
        info = Http.json(base() + "sharing/rest/portals/self", session);
    }
}
