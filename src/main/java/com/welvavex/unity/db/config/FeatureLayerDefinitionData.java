/*
 * Holds one feature layer's configuration (URL, name, geometry type string, renderer JSON, display
 * field, scale range, attachment flag, subtype settings and web-map layer id) as a serializable
 * record. The constructor turns an empty renderer string into null. For that case,
 * getFallbackRendererJson supplies a built-in simple renderer chosen by geometry type, though it
 * does not itself check the stored renderer. Equality needs both the layer URL and the web-map
 * layer id to match, while hashing uses the URL alone, so equal objects still hash alike.
 */
package com.welvavex.unity.db.config;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.io.Serializable;

/**
 * Off-line unchanging data about an feature layer.
 *
 * Immutable.
 */
public class FeatureLayerDefinitionData implements Serializable
{
    private static final long serialVersionUID = (long) -1;

    private final String featureLayerUrl;
    private final String name;
    private final String geometryTypeStr;
    private final String drawingInfoJson;
    private final String displayFieldName;
    private final double minScale;
    private final double maxScale;
    private final boolean allowAttachments;
    private final String defaultSubtypeCode;
    private final String subtypeField;
    private final String subtypes;

    /**
     * Unlike the other fields it is not final, yet nothing in the class assigns it after the
     * constructor.
     */
    private String webMapLayerId;

    /**
     * Simple-renderer JSON for polygons: a solid fill whose colour has alpha 0, outlined in opaque
     * black at width 2.
     */
    private static final String FALLBACK_POLYGON_RENDERER = "  {\n" +
            "   \"type\": \"simple\",\n" +
            "   \"symbol\": {\n" +
            "    \"type\": \"esriSFS\",\n" +
            "    \"style\": \"esriSFSSolid\",\n" +
            "    \"color\": [\n" +
            "     0,\n" +
            "     0,\n" +
            "     0,\n" +
            "     0\n" +
            "    ],\n" +
            "    \"outline\": {\n" +
            "     \"type\": \"esriSLS\",\n" +
            "     \"style\": \"esriSLSSolid\",\n" +
            "     \"color\": [\n" +
            "      0,\n" +
            "      0,\n" +
            "      0,\n" +
            "      255\n" +
            "     ],\n" +
            "     \"width\": 2\n" +
            "    }\n" +
            "   },\n" +
            "   \"label\": \"\",\n" +
            "   \"description\": \"\"\n" +
            " }";

    /**
     * Simple-renderer JSON for lines: a single solid, opaque line of width 1.
     */
    private static final String FALLBACK_LINE_RENDERER = "  {\n" +
            "   \"type\": \"simple\",\n" +
            "   \"symbol\": {\n" +
            "    \"type\": \"esriSLS\",\n" +
            "    \"style\": \"esriSLSSolid\",\n" +
            "    \"color\": [\n" +
            "     133,\n" +
            "     0,\n" +
            "     11,\n" +
            "     255\n" +
            "    ],\n" +
            "    \"width\": 1\n" +
            "   },\n" +
            "   \"label\": \"\",\n" +
            "   \"description\": \"\"\n" +
            " }";

    /**
     * Simple-renderer JSON for points, also used for unknown geometry types: a circle marker of
     * size 4 with an opaque black outline of width 1.
     */
    private static final String FALLBACK_POINT_RENDERER =
            "{\n" +
            "   \"type\": \"simple\",\n" +
            "   \"symbol\": {\n" +
            "    \"type\": \"esriSMS\",\n" +
            "    \"style\": \"esriSMSCircle\",\n" +
            "    \"color\": [\n" +
            "     0,\n" +
            "     40,\n" +
            "     150,\n" +
            "     255\n" +
            "    ],\n" +
            "    \"size\": 4,\n" +
            "    \"angle\": 0,\n" +
            "    \"xoffset\": 0,\n" +
            "    \"yoffset\": 0,\n" +
            "    \"outline\": {\n" +
            "     \"color\": [\n" +
            "      0,\n" +
            "      0,\n" +
            "      0,\n" +
            "      255\n" +
            "     ],\n" +
            "     \"width\": 1\n" +
            "    }\n" +
            "   },\n" +
            "   \"label\": \"\",\n" +
            "   \"description\": \"\"\n" +
            " }";

    public FeatureLayerDefinitionData(String featureLayerUrl, String name, String geometryTypeStr, String rendererJson,
                                      String displayFieldName, double minScale, double maxScale, boolean allowAttachments,
                                      String defaultSubtypeCode, String subtypeField, String subtypes, String webMapLayerId)
    {
        this.featureLayerUrl = featureLayerUrl;
        this.name = name;
        this.geometryTypeStr = geometryTypeStr;
        // Null and empty input both end up as null, so a caller only needs to test
        // getDrawingInfoJson against null before turning to the fallback.
        if (!TextUtils.isEmpty(rendererJson))
        {
            this.drawingInfoJson = rendererJson;
        }
        else
        {
            this.drawingInfoJson = null;
        }
        this.displayFieldName = displayFieldName;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.allowAttachments = allowAttachments;
        this.defaultSubtypeCode = defaultSubtypeCode;
        this.subtypeField = subtypeField;
        this.subtypes = subtypes;
        this.webMapLayerId = webMapLayerId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        FeatureLayerDefinitionData that = (FeatureLayerDefinitionData) o;

        // Two records with the same URL but web-map ids a and b are not equal, yet hashCode gives
        // them the same value because it reads only the URL.
        if (this.featureLayerUrl.equals(that.featureLayerUrl) && this.webMapLayerId.equals(that.webMapLayerId))
        {
            return true;
        }
        else
        {
            return false;
        }


    }

    @Override
    public int hashCode()
    {
        return this.featureLayerUrl.hashCode();
    }

    @Override
    public String toString()
    {
        return LogUtils.toString(this.featureLayerUrl, this.name);
    }

    public String getFeatureLayerUrl()
    {
        return featureLayerUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getGeometryTypeStr()
    {
        return geometryTypeStr;
    }

    public String getDrawingInfoJson()
    {
        return drawingInfoJson;
    }

    public String getFallbackRendererJson()
    {
        // Matches the Esri JSON geometry type names by exact, case-sensitive comparison.
        // "esriGeometryLine" is treated like a polyline, and null or any other value falls through
        // to the point renderer after a debug log.
        if ("esriGeometryPoint".equals(geometryTypeStr))
        {
            return FALLBACK_POINT_RENDERER;
        }
        else if ("esriGeometryPolyline".equals(geometryTypeStr) || "esriGeometryLine".equals(geometryTypeStr))
        {
            return FALLBACK_LINE_RENDERER;
        }
        else if ("esriGeometryPolygon".equals(geometryTypeStr))
        {
            return FALLBACK_POLYGON_RENDERER;
        }
        else
        {
            // The log line names the layer, its URL and its geometry type, so an unrecognised type
            // can be traced back to its layer.
            LogUtils.d("Layer has null drawingInfoJson and unknown geometry type, " +
                    "using default point renderer: " + name + " url: " + featureLayerUrl + " geometryType: " + geometryTypeStr);
            return FALLBACK_POINT_RENDERER;
        }
    }

    public String getDisplayFieldName()
    {
        return displayFieldName;
    }

    public double getMinScale()
    {
        return minScale;
    }

    public double getMaxScale()
    {
        return maxScale;
    }

    public boolean isAllowAttachments()
    {
        return allowAttachments;
    }

    public String getDefaultSubtypeCode()
    {
        return defaultSubtypeCode;
    }

    public String getSubtypeField()
    {
        return subtypeField;
    }

    public String getSubtypes()
    {
        return subtypes;
    }

    public String getWebMapLayerId()
    {
        return webMapLayerId;
    }
}
