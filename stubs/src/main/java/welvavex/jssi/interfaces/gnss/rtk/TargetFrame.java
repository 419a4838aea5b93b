// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the target frame of a datum transformation.
package welvavex.jssi.interfaces.gnss.rtk;

public class TargetFrame {
    private ReferenceFrame referenceFrame;
    private ReferenceFrameEpoch referenceFrameEpoch;

    public ReferenceFrame getReferenceFrame() {
        return referenceFrame;
    }

    public void setReferenceFrame(ReferenceFrame referenceFrame) {
        this.referenceFrame = referenceFrame;
    }

    public ReferenceFrameEpoch getReferenceFrameEpoch() {
        return referenceFrameEpoch;
    }

    public void setReferenceFrameEpoch(ReferenceFrameEpoch referenceFrameEpoch) {
        this.referenceFrameEpoch = referenceFrameEpoch;
    }
}
