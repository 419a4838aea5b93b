/*
 * Field holds the server's field type names as string constants, each value spelled exactly like
 * its constant name, for FieldType.fromEsriField to switch on.
 */
package com.welvavex.unity.model.forms;

/**
 * A simplified set of known types constants representing the server side equivalents, note though that there are still sub types
 */
public class Field {
    public final static String esriFieldTypeBlob = "esriFieldTypeBlob";
    public final static String esriFieldTypeDate = "esriFieldTypeDate";
    public final static String esriFieldTypeDouble = "esriFieldTypeDouble";
    /**
     * fromEsriField returns null for geometry and blob. GUID, raster and XML have no case there
     * and fall to the default, which logs a warning and yields FieldTypeString.
     */
    public final static String esriFieldTypeGeometry = "esriFieldTypeGeometry";
    public final static String esriFieldTypeGlobalID = "esriFieldTypeGlobalID";
    public final static String esriFieldTypeGUID = "esriFieldTypeGUID";
    public final static String esriFieldTypeInteger = "esriFieldTypeInteger";
    public final static String esriFieldTypeOID = "esriFieldTypeOID";
    public final static String esriFieldTypeRaster = "esriFieldTypeRaster";
    public final static String esriFieldTypeSingle = "esriFieldTypeSingle";
    public final static String esriFieldTypeSmallInteger = "esriFieldTypeSmallInteger";
    public final static String esriFieldTypeString = "esriFieldTypeString";
    public final static String esriFieldTypeXML = "esriFieldTypeXML";
}
