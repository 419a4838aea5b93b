// Stand-in for the map SDK's ArcGISMapImageLayer: a dynamic map service described by <url>?f=json; draws nothing.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.security.Credential;

public class ArcGISMapImageLayer extends Layer {
    private final String uri;
    private final Http.Session session = new Http.Session();

    public ArcGISMapImageLayer(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public Credential getCredential() {
        return session.credential;
    }

    public void setCredential(Credential credential) {
        session.credential = credential;
    }

    @Override
    protected void onLoad() throws Exception {
        describe(Http.json(uri, session));
    }
}
