// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): rates of the position stream.
package welvavex.jssi.interfaces.gnss.positioning;

public enum PositionRate {
    OneHz(1), TwoHz(2), FiveHz(5), TenHz(10), TwentyHz(20);

    private final int hertz;

    PositionRate(int hertz) {
        this.hertz = hertz;
    }

    /** Positions per second. */
    public int getHertz() {
        return hertz;
    }
}
