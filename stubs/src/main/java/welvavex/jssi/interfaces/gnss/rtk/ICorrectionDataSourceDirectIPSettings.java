// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a correction source read straight from a TCP server.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ICorrectionDataSourceDirectIPSettings extends ICorrectionDataSource {
    String getServerAddress();
    void setServerAddress(String serverAddress);
    int getServerPort();
    void setServerPort(int serverPort);
}
