/*
 * Immutable wrapper pairing an Esri geometry with its spatial reference, both required non-null,
 * with equality over both. Jackson writes it as a single string "wkid;WKT" through the nested
 * serializer and reads it back through parseJsonGeometry. Concrete instances are built by a static
 * Factory. That factory must be installed with setFactory before create, parseJsonGeometry, or
 * getCentreMapGeometry on a non-point runs.
 */
package com.welvavex.unity.data;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.annotation.JsonTypeId;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.io.IOException;
import java.io.Serializable;

@JsonSerialize(using = MapGeometry.MapGeometrySerializer.class)
@JsonDeserialize(using = MapGeometry.MapGeometryDeserializer.class)
public abstract class MapGeometry implements Serializable
{
    private static final long serialVersionUID = -1873282826215970052L;

    private final Geometry geometry;
    private final SpatialReference spatialReference;
    /**
     * Shared by all instances and null until setFactory is called; every creation path here
     * dereferences it.
     */
    private static Factory factory;

    /**
     * Constant type id for Jackson, the same for every subclass.
     */
    @JsonTypeId
    public String getTypeId()
    {
        return "MapGeometry";
    }

    static public class MapGeometrySerializer extends JsonSerializer<MapGeometry>
    {
        @Override
        public void serialize(MapGeometry mapGeometry, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
        {
            if (mapGeometry != null)
            {
                // Writes the "wkid;WKT" string from formatJsonGeometry, or JSON null.
                jsonGenerator.writeString(mapGeometry.formatJsonGeometry());
            }
            else
            {
                jsonGenerator.writeNull();
            }
        }

        /**
         * When polymorphic typing is on, the scalar string is wrapped in the type serializer's
         * prefix and suffix so the type info travels with it.
         */
        @Override
        public void serializeWithType(MapGeometry mapGeometry, JsonGenerator gen, SerializerProvider provider, TypeSerializer typeSer) throws IOException, JsonProcessingException
        {
            typeSer.writeTypePrefixForScalar(mapGeometry, gen, MapGeometry.class);
            serialize(mapGeometry, gen, provider);
            typeSer.writeTypeSuffixForScalar(mapGeometry, gen);
        }
    }

    static public class MapGeometryDeserializer extends JsonDeserializer<MapGeometry>
    {
        @Override
        public MapGeometry deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException
        {
            // Reads the current token's text; empty or malformed strings come back as null rather
            // than throwing.
            String value = jsonParser.getText();
            return parseJsonGeometry(value);
        }

        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException
        {
            return super.deserializeWithType(p, ctxt, typeDeserializer);
        }
    }

    /**
     * Rejects a null geometry or spatial reference, so every method here may dereference both
     * without checks.
     */
    public MapGeometry(Geometry geometry, SpatialReference spatialReference)
    {
        if (geometry == null)
        {
            throw new IllegalArgumentException("geometry may not be null");
        }
        if (spatialReference == null)
        {
            throw new IllegalArgumentException("spatialReference may not be null");
        }
        this.geometry = geometry;
        this.spatialReference = spatialReference;
    }

    abstract public String getDisplayText();

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof MapGeometry)) return false;

        MapGeometry that = (MapGeometry) o;

        if (!geometry.equals(that.geometry)) return false;
        if (!spatialReference.equals(that.spatialReference)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same two fields equals uses, so equal objects hash alike.
        int result = geometry.hashCode();
        result = 31 * result + spatialReference.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // An empty geometry prints just "empty", without its spatial reference.
        if (geometry.isEmpty())
        {
            return "empty";
        }

        String geometryStr;
        if (geometry instanceof Point)
        {
            Point point = (Point) geometry;
            geometryStr = "[" + point.getX() + ", " + point.getY() + "]";
        }
        else if (geometry instanceof Line)
        {
            Line line = (Line) geometry;
            geometryStr = "Line [" + line.getStartX() + ", " + line.getStartY() + "] to [" + line.getEndX() + ", " + line.getEndY() + "]";
        }
        else if (geometry instanceof Envelope)
        {
            Envelope envelope = (Envelope) geometry;
            geometryStr = "Envelope [" + envelope.getXMin() + ", " + envelope.getYMin() + "] to [" + envelope.getXMax() + ", " + envelope.getYMax() + "]";
        }
        else
        {
            // Geometries other than point, line and envelope show only their type name.
            geometryStr = String.valueOf(geometry.getType());
        }

        return geometryStr + " (spatial reference " + spatialReference.getID() + ")";
    }

    public Geometry getGeometry()
    {
        return geometry;
    }

    public SpatialReference getSpatialReference()
    {
        return spatialReference;
    }

    /**
     * Points return this object; other geometries get a new point instance in the same spatial
     * reference, built by the factory.
     */
    public MapGeometry getCentreMapGeometry()
    {
        if (geometry instanceof Point)
        {
            return this;
        }
        else
        {
            Point centre = getCentre();
            return factory.create(centre, spatialReference);
        }
    }

    /**
     * Return the centre point of the geometry's envelope.
     *
     * @return the centre point of the geometry calculated in its own spatial reference.
     */
    public Point getCentre()
    {
        if (geometry instanceof Point)
        {
            return (Point) geometry;
        }

        // Uses the bounding envelope's centre, not a centroid: a polyline through (0,0), (10,0)
        // and (10,4) has envelope 0..10 by 0..4, giving (5,2).
        Envelope envelope = new Envelope();
        geometry.queryEnvelope(envelope);
        return envelope.getCenter();
    }

    public String formatJsonGeometry()
    {
        String srStr;
        // The three Web Mercator ids are all written as 3857, so a geometry in 102100 becomes
        // "3857;POINT (...)" and parses back with reference 3857.
        if (isAnyWebMercator())
        {
            srStr = "3857;";
        }
        else
        {
            srStr = spatialReference.getID() + ";";
        }
        int exportFlags = getWktExportFlags();
        return srStr + GeometryEngine.geometryToWkt(geometry, exportFlags);
    }

    private boolean isAnyWebMercator()
    {
        int spatialReferenceWkid = spatialReference.getID();
        return (spatialReferenceWkid == 3857) || (spatialReferenceWkid == 102100) || (spatialReferenceWkid == 102113);
    }

    private int getWktExportFlags()
    {
        return 64;
    }

    public static MapGeometry parseJsonGeometry(String text)
    {
        // Null or empty text gives null without logging.
        if (TextUtils.isEmpty(text))
        {
            return null;
        }

        try
        {
            // Splits at the first semicolon: "4326;POINT (1 2)" gives code 4326 and WKT "POINT (1
            // 2)".
            int splitPoint = text.indexOf(';');
            if (splitPoint < 0)
            {
                throw new IllegalArgumentException("No semicolon found in '" + text + "'");
            }
            String spatialReferenceStr = text.substring(0, splitPoint);
            int spatialReferenceCode;
            try
            {
                spatialReferenceCode = Integer.parseInt(spatialReferenceStr);
            }
            catch (NumberFormatException e)
            {
                // Rethrown as IllegalArgumentException so the single catch below logs it and
                // returns null.
                throw new IllegalArgumentException("Spatial reference '" + spatialReferenceStr + "' is not a number in '" + text + "'");
            }
            SpatialReference spatialReference = SpatialReference.create(spatialReferenceCode);
            String wktStr = text.substring(splitPoint + 1);
            // The Unknown type lets the WKT text decide the geometry type.
            Geometry geometry = GeometryEngine.geometryFromWkt(wktStr, 0, Geometry.Type.Unknown);
            if (geometry == null)
            {
                throw new IllegalArgumentException("Null geometry returned from WKT string '" + wktStr + "' in '" + text + "'");
            }

            return factory.create(geometry, spatialReference);
        }
        catch (IllegalArgumentException e)
        {
            LogUtils.e("Geometry string '" + text + "' is not valid: " + e.getMessage());
            return null;
        }
    }

    public static void setFactory(Factory mapGeometryFactory)
    {
        factory = mapGeometryFactory;
    }

    public static MapGeometry create(Geometry geometry, SpatialReference spatialReference)
    {
        return factory.create(geometry, spatialReference);
    }

    public static MapGeometry create(BasePositionMetaData positionMetaData)
    {
        return factory.create(positionMetaData);
    }

    /**
     * Compares only the numeric ids; a null argument gives false.
     */
    public boolean hasSpatialReference(SpatialReference other)
    {
        if (other == null)
        {
            return false;
        }
        return spatialReference.getID() == other.getID();
    }

    /**
     * Supplies concrete subclasses, either from a geometry and spatial reference or from position
     * metadata.
     */
    public interface Factory
    {
        MapGeometry create(Geometry geometry, SpatialReference spatialReference);
        MapGeometry create(BasePositionMetaData positionMetaData);
    }
}
