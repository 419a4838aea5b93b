// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): an NTRIP caster mount point as correction source.
package welvavex.jssi.interfaces.gnss.rtk;

public interface ICorrectionDataSourceNTRIPSettings extends ICorrectionDataSource {
    String getUser();
    void setUser(String user);
    String getPassword();
    void setPassword(String password);
    String getServerAddress();
    void setServerAddress(String serverAddress);
    int getServerPort();
    void setServerPort(int serverPort);
    String getMountPoint();
    void setMountPoint(String mountPoint);
    CorrectionDataFormat getDataFormat();
    void setDataFormat(CorrectionDataFormat dataFormat);
    void addConnectionsStatusListener(IConnectionStatusListener listener);
    void removeConnectionsStatusListener(IConnectionStatusListener listener);
}
