// Stand-in for the map SDK's ArcGISTiledLayer: a tiled map service (described by <url>?f=json) or a local tile cache; draws nothing.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.data.TileCache;
import com.esri.arcgisruntime.internal.Dispatch;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.security.Credential;

public class ArcGISTiledLayer extends Layer {
    private final String uri;
    private final TileCache tileCache;
    private final Http.Session session = new Http.Session();

    public ArcGISTiledLayer(String uri) {
        this.uri = uri;
        this.tileCache = null;
    }

    public ArcGISTiledLayer(TileCache tileCache) {
        this.uri = null;
        this.tileCache = tileCache;
    }

    public String getUri() {
        return uri;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    public Credential getCredential() {
        return session.credential;
    }

    public void setCredential(Credential credential) {
        session.credential = credential;
    }

    @Override
    protected void onLoad() throws Exception {
        if (tileCache != null) {
            Dispatch.await(tileCache);
            if (tileCache.getLoadStatus() != LoadStatus.LOADED) {
                throw tileCache.getLoadError();
            }
            fullExtent = tileCache.getFullExtent();
            if (getName() == null) {
                setName(new java.io.File(tileCache.getPath()).getName());
            }
        } else {
            describe(Http.json(uri, session));
        }
    }
}
