// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): an NTRIP source that is sent the rover position (VRS).
package welvavex.jssi.interfaces.gnss.rtk;

import welvavex.jssi.interfaces.gnss.Coordinates;

public interface ICorrectionDataSourceNTRIPWithVRSPositionSettings extends ICorrectionDataSourceNTRIPSettings {
    Coordinates getCoordinates();
    void setCoordinates(Coordinates coordinates);
}
