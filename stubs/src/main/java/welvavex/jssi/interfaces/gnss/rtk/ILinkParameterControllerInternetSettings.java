// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): corrections over the controller's internet link.
package welvavex.jssi.interfaces.gnss.rtk;

import welvavex.jssi.drivercommon.connection.TCPCommunicator;

public interface ILinkParameterControllerInternetSettings extends ILinkParameter {
    TCPCommunicator getCommunicator();
    void setCommunicator(TCPCommunicator communicator);
}
