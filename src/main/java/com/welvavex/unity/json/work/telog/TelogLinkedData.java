/*
 * Each block is filled from the JSON key that matches its field name exactly, all lower case,
 * since no field carries a property annotation; renaming a field therefore changes which key fills
 * it. There are no setters, so blocks arrive only through deserialisation. Every block is typed by
 * the model class it holds, and the getters return it as parsed.
 */
package com.welvavex.unity.json.work.telog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.unity.ws.telog.MeasurementModel;
import com.welvavex.unity.ws.telog.MeasurementType;
import com.welvavex.unity.ws.telog.MeasurementUnit;
import com.welvavex.unity.ws.telog.TelogBattery;
import com.welvavex.unity.ws.telog.TelogChannel;
import com.welvavex.unity.ws.telog.TelogChannelConfig;
import com.welvavex.unity.ws.telog.TelogSensor;
import com.welvavex.unity.ws.telog.TelogSensorPort;

/**
 * The linked part of an include response, one block per name of the include query parameter. A
 * block that was not asked for stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelogLinkedData {

    private TelogLinkedRelations<TelogActiveRecorderAssignments> activerecorderassignments;

    private TelogLinkedRelations<TelogBattery> batteries;

    private TelogLinkedRelations<TelogChannel> channels;

    /**
     * Channel config models arrive under the key "configoptions".
     */
    private TelogLinkedRelations<TelogChannelConfig> configoptions;

    private TelogLinkedRelations<TelogGroup> groups;

    /**
     * MeasurementModel entries arrive under "measurements", not under a name taken from the class.
     */
    private TelogLinkedRelations<MeasurementModel> measurements;

    private TelogLinkedRelations<MeasurementType> measurementtypes;

    private TelogLinkedRelations<TelogSensorPort> sensorports;

    private TelogLinkedRelations<TelogSensor> sensors;

    /**
     * Settings models arrive under "settings".
     */
    private TelogLinkedRelations<TelogSettings> settings;

    private TelogLinkedRelations<TelogSite> sites;

    /**
     * MeasurementUnit entries arrive under "units".
     */
    private TelogLinkedRelations<MeasurementUnit> units;

    /**
     * The parsed block itself is returned, not a copy, so a change made to it is seen by every
     * later caller.
     */
    public TelogLinkedRelations<TelogActiveRecorderAssignments> getActiverecorderassignments() {
        return activerecorderassignments;
    }

    public TelogLinkedRelations<TelogBattery> getBatteries() {
        return batteries;
    }

    public TelogLinkedRelations<TelogChannel> getChannels() {
        return channels;
    }

    public TelogLinkedRelations<TelogChannelConfig> getConfigoptions() {
        return configoptions;
    }

    public TelogLinkedRelations<TelogGroup> getGroups() {
        return groups;
    }

    public TelogLinkedRelations<MeasurementModel> getMeasurements() {
        return measurements;
    }

    public TelogLinkedRelations<MeasurementType> getMeasurementtypes() {
        return measurementtypes;
    }

    public TelogLinkedRelations<TelogSensorPort> getSensorports() {
        return sensorports;
    }

    public TelogLinkedRelations<TelogSensor> getSensors() {
        return sensors;
    }

    public TelogLinkedRelations<TelogSettings> getSettings() {
        return settings;
    }

    public TelogLinkedRelations<TelogSite> getSites() {
        return sites;
    }

    public TelogLinkedRelations<MeasurementUnit> getUnits() {
        return units;
    }
}
