/*
 * Holds one basemap's configuration (URL, scale range, full-extent corners, spatial reference as a
 * WKID or WKT, and descriptive text) and builds the map-library objects it needs on first request.
 * The constructor checks the scale range and derives the ArcGIS Online flag from the URL. The
 * spatial reference and full-extent geometry are transient and cached lazily, so a deserialized
 * copy rebuilds them on first access. Identity is the URL alone, and a separate local-map flag can
 * be set after construction.
 */
package com.welvavex.unity.db.config;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.data.MapGeometry;

import java.io.Serializable;

/**
 * Off-line unchanging data about a basemap.
 *
 * Immutable except for the local map flag.
 */
public class BasemapDefinitionData implements Serializable
{
    private static final long serialVersionUID = (long) -1;

    private final boolean local;
    private final String basemapUrl;
    private final boolean arcgisOnline;
    protected final int spatialReferenceWkid;
    private final String unitStr;
    private final double minScale;
    private final double maxScale;

    protected final double fullExtentXmin;
    protected final double fullExtentYmin;
    protected final double fullExtentXmax;
    protected final double fullExtentYmax;

    private final String title;
    private final String author;
    private final String copyrightText;
    private final boolean singleFusedMapCache;
    /**
     * Set only through setLocalMap and kept apart from the constructor's local flag; it takes no
     * part in equals or hashCode.
     */
    private boolean isLocalMap;

    protected final String spatialReferenceWkt;

    //Saves space do not fill them in unless needed.
    protected transient MapGeometry fullExtent;
    /**
     * Transient, so it is null again after deserialization, and getSpatialReference then recreates
     * it from the stored WKID or WKT.
     */
    private transient SpatialReference spatialReference;

    public BasemapDefinitionData(boolean local, String basemapUrl, int spatialReferenceWkid, String unitStr, double minScale,
            double maxScale, double fullExtentXmin, double fullExtentYmin, double fullExtentXmax, double fullExtentYmax,
            String title, String author, String copyrightText, boolean singleFusedMapCache, String spatialReferenceWkt)
    {
        // The checks require both scales to be non-negative and minScale to be at least maxScale:
        // minScale 500000 with maxScale 1000 passes, while minScale 1000 with maxScale 5000
        // throws. Zero passes the sign checks, and equal values pass the ordering check.
        if (minScale < 0)
        {
            throw new IllegalArgumentException("Min scale must be positive");
        }
        else if (maxScale < 0)
        {
            throw new IllegalArgumentException("Max scale must be positive");
        }
        else if (minScale < maxScale)
        {
            throw new IllegalArgumentException("Min scale must be greater than max scale");
        }

        this.local = local;
        this.basemapUrl = basemapUrl;
        // True only for a non-empty URL that contains the ArcGIS Online host name; a null or empty
        // URL gives false without calling contains.
        this.arcgisOnline = !TextUtils.isEmpty(basemapUrl) && basemapUrl.contains("arcgisonline.com");
        this.spatialReferenceWkid = spatialReferenceWkid;
        this.unitStr = unitStr;
        this.minScale = minScale;
        this.maxScale = maxScale;

        this.fullExtentXmin = fullExtentXmin;
        this.fullExtentYmin = fullExtentYmin;
        this.fullExtentXmax = fullExtentXmax;
        this.fullExtentYmax = fullExtentYmax;

        this.title = title;
        this.author = author;
        this.copyrightText = copyrightText;
        this.singleFusedMapCache = singleFusedMapCache;

        this.spatialReferenceWkt = spatialReferenceWkt;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same URL also
        // counts as equal.
        if (!(o instanceof BasemapDefinitionData))
        {
            return false;
        }

        BasemapDefinitionData that = (BasemapDefinitionData) o;

        // Only the url identifies a basemap; the scales are not compared.
        if (!this.basemapUrl.equals(that.basemapUrl))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        return this.basemapUrl.hashCode();
    }

    @Override
    public String toString()
    {
        return this.basemapUrl;
    }

    public boolean isLocal()
    {
        return local;
    }

    public String getBasemapUrl()
    {
        return basemapUrl;
    }

    public boolean isArcgisOnline()
    {
        return arcgisOnline;
    }

    public double getMinScale() {
        return minScale;
    }

    public double getMaxScale() {
        return maxScale;
    }

    public int getSpatialReferenceWkid() {
        return spatialReferenceWkid;
    }

    public double getFullExtentXmin() {
        return fullExtentXmin;
    }

    public double getFullExtentYmin() {
        return fullExtentYmin;
    }

    public double getFullExtentXmax() {
        return fullExtentXmax;
    }

    public double getFullExtentYmax() {
        return fullExtentYmax;
    }

    public String getUnitStr() {
        return unitStr;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCopyrightText() {
        return copyrightText;
    }

    public boolean isSingleFusedMapCache() {
        return singleFusedMapCache;
    }

    public SpatialReference getSpatialReference()
    {
        // Built once and then cached. A WKID of 0 is taken to mean none was given, so the WKT
        // string is used instead.
        if (this.spatialReference == null)
        {
            if (this.spatialReferenceWkid != 0)
            {
                this.spatialReference = SpatialReference.create(this.spatialReferenceWkid);
            }
            else
            {
                this.spatialReference = SpatialReference.create(this.spatialReferenceWkt);
            }
        }
        return this.spatialReference;
    }

    public MapGeometry getFullExtent()
    {
        // Cached after the first call. The envelope is built from the four stored corners and
        // tagged with the spatial reference from getSpatialReference, which may itself be created
        // here.
        if (this.fullExtent == null)
        {
            Envelope fullExtentEnvelope = new Envelope(fullExtentXmin, fullExtentYmin, fullExtentXmax, fullExtentYmax);
            SpatialReference sr = getSpatialReference();
            this.fullExtent = MapGeometry.create(fullExtentEnvelope, sr);
        }
        return this.fullExtent;
    }

    public boolean isLocalMap() {
        return isLocalMap;
    }

    public void setLocalMap(boolean localMap) {
        isLocalMap = localMap;
    }

    public String getSpatialReferenceWkt()
    {
        return spatialReferenceWkt;
    }

}
