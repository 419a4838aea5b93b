// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the properties of the simulated receiver, from its settings (ReceiverConfig keys name, model, serialNumber, firmware, installedMemory, firmwareWarrantyDate, firmwareExpireDate, firmwareUpdateRecommended).
package welvavex.jssi.simulated;

import welvavex.jssi.interfaces.sensorproperties.IFirmwareUpdateRecommendedProperty;
import welvavex.jssi.interfaces.sensorproperties.IInstalledMemoryProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareExpireDateProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorFirmwareWarrantyDateProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorModelProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorNameProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorProperty;
import welvavex.jssi.interfaces.sensorproperties.ISensorSerialNumberProperty;
import welvavex.jssi.interfaces.sensorproperties.ISsiSensorProperties;

final class SimulatedSensorProperties implements ISsiSensorProperties {

    @Override
    public ISensorProperty getProperty(Class<?> propertyType) {
        ReceiverConfig config = ReceiverConfig.load();
        Object value;
        if (propertyType == ISensorNameProperty.class) {
            value = config.text("name");
        } else if (propertyType == ISensorModelProperty.class) {
            value = config.text("model");
        } else if (propertyType == ISensorSerialNumberProperty.class) {
            value = config.text("serialNumber");
        } else if (propertyType == ISensorFirmwareProperty.class) {
            value = config.text("firmware");
        } else if (propertyType == IInstalledMemoryProperty.class) {
            Double memory = config.number("installedMemory");
            value = memory == null ? null : memory.longValue();
        } else if (propertyType == ISensorFirmwareWarrantyDateProperty.class) {
            value = ReceiverConfig.date(config.text("firmwareWarrantyDate"));
        } else if (propertyType == ISensorFirmwareExpireDateProperty.class) {
            value = ReceiverConfig.date(config.text("firmwareExpireDate"));
        } else if (propertyType == IFirmwareUpdateRecommendedProperty.class) {
            value = config.flag("firmwareUpdateRecommended");
        } else {
            value = null;
        }
        return value == null ? null : new Property(value);
    }

    /** A property value; it answers as whichever property type it was asked for. */
    private record Property(Object value) implements IFirmwareUpdateRecommendedProperty, IInstalledMemoryProperty,
            ISensorFirmwareExpireDateProperty, ISensorFirmwareProperty, ISensorFirmwareWarrantyDateProperty, ISensorModelProperty,
            ISensorNameProperty, ISensorSerialNumberProperty {
        @Override
        public Object getValue() {
            return value;
        }
    }
}
