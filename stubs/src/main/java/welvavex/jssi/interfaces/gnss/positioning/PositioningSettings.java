// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the parameters positioning starts with.
package welvavex.jssi.interfaces.gnss.positioning;

import java.util.ArrayList;

public class PositioningSettings extends ArrayList<IPositioningParameter> {
}
