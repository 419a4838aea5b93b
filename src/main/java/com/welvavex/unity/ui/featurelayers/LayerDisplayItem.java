/*
 * Holds one overlay layer's display row: a title, a visibility flag, the ids of the selection,
 * layer and service records it came from, and a value that orders rows. LayerUtil fills every
 * field and sorts rows by title and then by sortOrder.
 */
package com.welvavex.unity.ui.featurelayers;

public class LayerDisplayItem {
    private String title;
    private boolean visible;
    private long mapLayerSelectionId;
    private long mapLayerId;
    private long mapServiceId;
    /**
     * Primary sort key; rows with equal values keep their title order.
     */
    private long sortOrder;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public long getMapLayerSelectionId() {
        return mapLayerSelectionId;
    }

    public void setMapLayerSelectionId(long mapLayerSelectionId) {
        this.mapLayerSelectionId = mapLayerSelectionId;
    }

    public long getMapLayerId() {
        return mapLayerId;
    }

    public void setMapLayerId(long mapLayerId) {
        this.mapLayerId = mapLayerId;
    }

    public long getMapServiceId() {
        return mapServiceId;
    }

    public void setMapServiceId(long mapServiceId) {
        this.mapServiceId = mapServiceId;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }
}
