package com.welvavex.unity.model.forms;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.forms.attributetype.BaseTypeView;
import com.welvavex.unity.forms.attributetype.TypeFactory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a sharable and a serializable flag. The one-argument constructor always
 * makes the type serializable.
 */
public enum FieldType {
    FieldTypeString(true),
    CODED_VALUE(true),
    FieldTypeBoolean(true),
    FieldTypeInteger(true),
    FieldTypeUser(true),
    FieldTypeDouble(true),
    FieldTypeBarcode(true),
    FieldTypeDate(true),
    FieldTypeGeometry(false),
    FieldTypeAltitude(false),   //For internal system use only at the moment
    FieldTypeHorizontalAccuracy(false), //For internal system use only at the moment
    FieldTypeVerticalAccuracy(false),   //For internal system use only at the moment
    FieldTypeSignature(false),  //Currently a string type
    FieldTypePhotos(false, false),  //Either 1 for a set of multiple photos to be taken. Or 2+ for list of fixed photos based on number of categories that user can only take a single photo in each category
    FieldTypeSignatures(false, false), //either 1 for a set of multiple signatures to be performed or 2+ for list of a fixed number of signatures based on number of names that must exist
    FieldTypeTimestampSignature(false),
    FieldTypePositionMetaData(false),
    FieldTypeAssets(false),
    FieldTypeIntegerArray(false), //A set of integer values send as a single JSON array (not currently sharable)
    FieldTypeStringArray(false),
    @Deprecated FieldTypeChildWorkOrders(false, false), //The displayed list of child work orders (not currently sharable)
    FieldTypeDomainItems(false, false),//The displayed form items for a given domain (not currently sharable)
    FieldTypeForms(false, false),
    FieldTypeIsolateNetwork(false),//A hidden field that can only ever exist as an isolate network filter field in which case the min/max zoom is ignored
    FieldTypeJson(true),//A free format JSON object
    FieldTypeFormList(false, false),//Hidden list of forms completed for this work order
    FieldTypeWebView(false),//A web page
    FieldTypeRestService(false),//A REST web service url
    FieldTypeJavaScript(false),//This is a field that retrieves a JavaScript file and executes the defined function on it
    FieldTypeHistoricFormList(false, false),//Hidden list of forms completed for this historic work order
    FieldTypeTelogAlarms(false, false),//Hidden list of Telog Alarms names and types
    FieldTypeTelogMeasurements(false, false),//Hidden list Telog Measurements names and types
    FieldTypeCityworksTasks(false, false),//Hidden list Cityworks Tasks details
    Unknown (false);

    public static final String _CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS = "_CHILD_DOMAIN_ITEM_COLUMN_NAME_OLD_SERVERS";
    public static final String _WINDOWS_BLANK_PADDING_COLUMN_NAME = "_WINDOWS_BLANK_PADDING_COLUMN_NAME";

    private final boolean sharable;
    private final boolean serializable;

    FieldType(final boolean sharable) {
        this.sharable = sharable;
        this.serializable = true;
    }

    FieldType(final boolean sharable, final boolean serializable) {
        this.sharable = sharable;
        this.serializable = serializable;
    }

    public boolean isSharable() {
        return sharable;
    }

    public boolean isSerializable() {
        return serializable;
    }

    /**
     * The caller's assignment picks T; the factory is handed this constant to choose the view
     * type.
     */
    public <T extends BaseTypeView> T getType() {
        return TypeFactory.<T>getInstance().getType(this);
    }

    /**
     * Geometry and blob fields return null, so callers must skip a null result. Any unlisted type,
     * such as GUID, raster or XML, logs a warning and falls back to FieldTypeString. A null
     * argument throws NullPointerException from the switch.
     */
    public static FieldType fromEsriField(final String esriFieldType) {
        final FieldType fieldType;
        switch (esriFieldType) {
            case Field.esriFieldTypeString:
            case Field.esriFieldTypeGlobalID:
                fieldType = FieldTypeString;
                break;
            case Field.esriFieldTypeInteger:
            case Field.esriFieldTypeOID:
            case Field.esriFieldTypeSmallInteger:
                fieldType = FieldTypeInteger;
                break;
            case Field.esriFieldTypeDate:
                fieldType = FieldTypeDate;
                break;
            case Field.esriFieldTypeDouble:
            case Field.esriFieldTypeSingle:
                fieldType = FieldTypeDouble;
                break;
            case Field.esriFieldTypeGeometry:
                return null;    //We have a geometry field, which we will ignore
            case Field.esriFieldTypeBlob:
                return null;    //We have a blob field, which we will ignore
            default:
                LogUtils.w("Found ESRI field with unknown type " + esriFieldType);
                fieldType = FieldTypeString;
                break;
        }
        return fieldType;
    }

    /**
     * Keys come from toString(), which is not overridden here and so equals the constant name.
     * Renaming a constant changes the text fromString accepts.
     */
    private static final Map<String, FieldType> lookupString = new HashMap<String, FieldType>();
    static {
        for(FieldType t : EnumSet.allOf(FieldType.class))
            lookupString.put(t.toString(), t);
    }

    /**
     * An unrecognised or null string gives Unknown, never null.
     */
    public static FieldType fromString(String string) {
        final FieldType t = lookupString.get(string);
        if(t == null) {
            return Unknown;
        } else {
            return t;
        }
    }
}
