// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): time of the fix.
package welvavex.jssi.interfaces.gnss.positioning;

import java.util.Date;

public interface IGPSTimeObservation extends IObservation {
    Date getGpsTime();
}
