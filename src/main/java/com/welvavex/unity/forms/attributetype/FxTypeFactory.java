/*
 * Maps every form field type to a JavaFX view object that renders and edits that kind of field.
 * The map is filled once, when the class initializes, by calling _getType for each FieldType
 * constant. getType is then only a lookup, so every caller shares the same view instance per field
 * type. Several field types reuse one view class, either through case fall-through or through
 * separate cases returning the same class.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.FieldType;

import java.util.HashMap;
import java.util.Map;

public class FxTypeFactory extends TypeFactory<FxTypeView>{

    /**
     * Static and shared: each entry is built once per JVM and handed out to all callers, so view
     * objects must not keep per-form state unless that is intended.
     */
    private static final Map<FieldType, FxTypeView> typeMap = new HashMap<>();

    static {
        // Runs at class initialization; if _getType throws for any constant, class initialization
        // fails and the factory cannot be used.
        for (FieldType type : FieldType.values()) {
            typeMap.put(type, _getType(type));
        }
    }

    @Override
    public FxTypeView getType(FieldType fieldType) {
        // Every FieldType constant has an entry, so null comes back only for a null argument.
        return typeMap.get(fieldType);
    }

    /**
     * Returns a new view for one field type. Cases without a return fall through to the next one,
     * so FieldTypeChildWorkOrders gets the domain-items view and FieldTypeIntegerArray gets the
     * coded-value view.
     */
    private static FxTypeView _getType(FieldType fieldType) {
        switch(fieldType) {
            case FieldTypeString:
                return new FxTypeViewString<>();
            case CODED_VALUE:
                return new FxTypeViewCodedValue();
            case FieldTypeBoolean:
                return new FxTypeViewBoolean();
            case FieldTypeInteger:
                return new FxTypeViewInteger<>();
            case FieldTypeUser:
                return new FxTypeViewUser();
            case FieldTypeDouble:
                return new FxTypeViewDouble();
            case FieldTypeBarcode:
                return new FxTypeViewBarcode();
            case FieldTypeDate:
                return new FxTypeViewDate();
            case FieldTypeGeometry:
                return new FxTypeViewGeometry<>();
            case FieldTypeAltitude:
                return new FxTypeViewAltitude();
            case FieldTypeHorizontalAccuracy:
                return new FxTypeViewHorizontalAccuracy();
            case FieldTypeVerticalAccuracy:
                return new FxTypeViewVerticalAccuracy();
            case FieldTypeSignature:
                return new FxTypeViewDummy();
            case FieldTypePhotos:
                return new FxTypeViewAttachments();
            case FieldTypeSignatures:
                return new FxTypeViewSignatures();
            case FieldTypeTimestampSignature:
                return new FxTypeViewSignatures();
            case FieldTypePositionMetaData:
                return new FxTypeViewPositionMetaData();
            case FieldTypeAssets:
                return new FxTypeViewAssets();
            case FieldTypeChildWorkOrders:
            case FieldTypeDomainItems:
                return new FxTypeViewDomainItems();
            case FieldTypeForms:
                return new FxTypeViewForms();
            case FieldTypeIsolateNetwork:
                return new FxTypeViewDummy();
            case FieldTypeJson:
                return new FxTypeViewJson();
            case FieldTypeFormList:
            case FieldTypeHistoricFormList:
                return new FxTypeViewFormList();
            case FieldTypeWebView:
            case FieldTypeTelogMeasurements:
                return new FxTypeViewTelogMeasurements();
            case FieldTypeTelogAlarms:
                return new FxTypeViewTelogMeasurements();
            case FieldTypeRestService:
                return new FxTypeViewDummy();
            case FieldTypeJavaScript:
                return new FxTypeViewJavaScript();
            case FieldTypeIntegerArray:
            case FieldTypeStringArray:
                return new FxTypeViewCodedValue();
            case FieldTypeCityworksTasks:
                return new FxTypeViewCityworksTask();
            case Unknown:
                return new FxTypeViewDummy();
            default:
                // Reached only for a constant not listed above; because the static block calls
                // this for every constant, such a constant stops the class from loading.
                throw new RuntimeException("Unexpected field type in FxTypeFactory: " + fieldType);
        }
    }
}
