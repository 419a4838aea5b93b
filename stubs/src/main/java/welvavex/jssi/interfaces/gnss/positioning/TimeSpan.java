// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a duration.
package welvavex.jssi.interfaces.gnss.positioning;

public class TimeSpan {
    private final double totalMilliseconds;

    public TimeSpan(double totalMilliseconds) {
        this.totalMilliseconds = totalMilliseconds;
    }

    public double getTotalMilliseconds() {
        return totalMilliseconds;
    }
}
