// Stand-in for the map SDK's PictureMarkerSymbol: an image drawn at points.
package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.internal.Http;
import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.scene.image.Image;

public class PictureMarkerSymbol extends MarkerSymbol {
    private final Image image;
    private float width;
    private float height;

    public PictureMarkerSymbol(Image image) {
        this.image = image;
        this.width = image == null ? 0 : (float) image.getWidth();
        this.height = image == null ? 0 : (float) image.getHeight();
    }

    public Image getImage() {
        return image;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    @Override
    ObjectNode json() {
        // Writes just the type, size and y offset, while the SDK's JSON for this symbol also
        // carries the image and the x offset.
        ObjectNode node = Http.JSON.createObjectNode();
        node.put("type", "esriPMS");
        node.put("width", width);
        node.put("height", height);
        node.put("yoffset", getOffsetY());
        return node;
    }
}
