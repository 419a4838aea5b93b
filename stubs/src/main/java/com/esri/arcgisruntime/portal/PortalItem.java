// Stand-in for the map SDK's PortalItem: an item of a portal, its description and its data, over HTTP.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.internal.TaskFuture;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

public class PortalItem extends LoadableBase {
    private final Portal portal;
    private final String itemId;
    private volatile JsonNode info;

    public PortalItem(Portal portal, String itemId) {
        this.portal = portal;
        this.itemId = itemId;
    }

    public Portal getPortal() {
        return portal;
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return info == null ? null : info.path("title").asText(null);
    }

    private String itemUrl() {
        return portal.base() + "sharing/rest/content/items/" + itemId;
    }

    @Override
    protected void onLoad() throws Exception {
        info = Http.json(itemUrl(), portal.session);
    }

    /** The item's data (for a web map, its JSON). */
    public ListenableFuture<InputStream> fetchDataAsync() {
        return TaskFuture.run(() -> new ByteArrayInputStream(
                Http.request(itemUrl() + "/data", Map.of("f", "json"), false, portal.session)));
    }
}
