// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a status change of an NTRIP stream.
package welvavex.jssi.interfaces.gnss.rtk;

public class ConnectionStatusUpdate {
    private final GPRSNTRIPStartStatus status;

    public ConnectionStatusUpdate(GPRSNTRIPStartStatus status) {
        this.status = status;
    }

    public GPRSNTRIPStartStatus getStatus() {
        return status;
    }
}
