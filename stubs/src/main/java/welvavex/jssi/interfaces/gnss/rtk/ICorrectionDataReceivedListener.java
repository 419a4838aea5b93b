// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for received correction data.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ICorrectionDataReceivedListener {
    void onDataReceived(CorrectionDataReceivedEvent event);
}
