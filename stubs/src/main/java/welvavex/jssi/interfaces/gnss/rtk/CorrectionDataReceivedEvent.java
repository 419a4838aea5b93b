// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a block of correction data received.
package welvavex.jssi.interfaces.gnss.rtk;

public class CorrectionDataReceivedEvent {
    private final long receivedBytes;

    public CorrectionDataReceivedEvent(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }
}
