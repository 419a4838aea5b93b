// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): listener for bytes received on a TCP link.
package welvavex.jssi.connection;

public interface IMessageReceivedListener {
    void onMessageReceived(byte[] bytes, int count);
}
