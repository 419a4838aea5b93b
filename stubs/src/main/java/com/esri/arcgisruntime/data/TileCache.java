// Stand-in for the map SDK's TileCache: reads the tiling scheme and extent of a tile package file (.tpk/.tpkx zip).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail;
import com.esri.arcgisruntime.arcgisservices.TileInfo;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.fasterxml.jackson.databind.JsonNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads either a compact cache's conf.xml (TileCacheInfo: SpatialReference WKID or WKT, LODInfos with LevelID,
 * Scale, Resolution) with conf.cdi (EnvelopeN XMin, YMin, XMax, YMax), or a root.json (tileInfo.lods,
 * tileInfo.spatialReference, fullExtent), wherever they sit in the zip.
 */
public class TileCache extends LoadableBase {
    private final String path;
    private volatile TileInfo tileInfo;
    private volatile Envelope fullExtent;

    public TileCache(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public TileInfo getTileInfo() {
        return tileInfo;
    }

    public Envelope getFullExtent() {
        return fullExtent;
    }

    @Override
    protected void onLoad() throws Exception {
        try (ZipFile zip = new ZipFile(path)) {
            ZipEntry conf = null;
            ZipEntry cdi = null;
            ZipEntry root = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName().toLowerCase(java.util.Locale.ROOT);
                if (name.endsWith("conf.xml") && conf == null) {
                    conf = entry;
                } else if (name.endsWith("conf.cdi") && cdi == null) {
                    cdi = entry;
                } else if (name.endsWith("root.json") && root == null) {
                    root = entry;
                }
            }
            if (root != null) {
                try (InputStream in = zip.getInputStream(root)) {
                    readRootJson(Http.JSON.readTree(in));
                }
            } else if (conf != null) {
                readConf(xml(zip, conf), cdi == null ? null : xml(zip, cdi));
            } else {
                throw new IllegalArgumentException("No tiling scheme (conf.xml or root.json) in " + path);
            }
        }
    }

    private static Document xml(ZipFile zip, ZipEntry entry) throws Exception {
        try (InputStream in = zip.getInputStream(entry)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private void readConf(Document conf, Document cdi) {
        Element info = conf.getDocumentElement();
        Element srElement = (Element) info.getElementsByTagName("SpatialReference").item(0);
        SpatialReference sr = null;
        if (srElement != null) {
            String wkid = text(srElement, "LatestWKID") != null ? text(srElement, "LatestWKID") : text(srElement, "WKID");
            sr = wkid != null ? SpatialReference.create(Integer.parseInt(wkid)) : SpatialReference.create(text(srElement, "WKT"));
        }
        List<LevelOfDetail> lods = new ArrayList<>();
        NodeList lodInfos = info.getElementsByTagName("LODInfo");
        for (int i = 0; i < lodInfos.getLength(); i++) {
            Element lod = (Element) lodInfos.item(i);
            lods.add(new LevelOfDetail(Integer.parseInt(text(lod, "LevelID")),
                    Double.parseDouble(text(lod, "Resolution")), Double.parseDouble(text(lod, "Scale"))));
        }
        tileInfo = new TileInfo(lods, sr);
        if (cdi != null) {
            Element e = cdi.getDocumentElement();
            fullExtent = new Envelope(Double.parseDouble(text(e, "XMin")), Double.parseDouble(text(e, "YMin")),
                    Double.parseDouble(text(e, "XMax")), Double.parseDouble(text(e, "YMax")), sr);
        }
    }

    private void readRootJson(JsonNode root) {
        JsonNode info = root.path("tileInfo");
        SpatialReference sr = ArcGISFeatureTable.spatialReferenceOf(info);
        List<LevelOfDetail> lods = new ArrayList<>();
        for (JsonNode lod : info.path("lods")) {
            lods.add(new LevelOfDetail(lod.path("level").asInt(), lod.path("resolution").asDouble(), lod.path("scale").asDouble()));
        }
        tileInfo = new TileInfo(lods, sr);
        JsonNode extent = root.has("fullExtent") ? root.get("fullExtent") : root.get("initialExtent");
        if (extent != null && extent.isObject()) {
            fullExtent = new Envelope(extent.path("xmin").asDouble(), extent.path("ymin").asDouble(),
                    extent.path("xmax").asDouble(), extent.path("ymax").asDouble(), sr);
        }
    }
}
