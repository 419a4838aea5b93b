// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the controller's TCP link that carries correction data (NTRIP caster or direct IP) to the receiver.
package welvavex.jssi.drivercommon.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welvavex.jssi.connection.ConnectionState;
import welvavex.jssi.connection.ConnectionStateChangedEvent;
import welvavex.jssi.connection.IConnectionStateChangedListener;
import welvavex.jssi.connection.IMessageReceivedListener;

public class TCPCommunicator {
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /** What the survey that opened the link is told. */
    public interface DataSink {
        void opened();

        void received(byte[] bytes, int count);

        /** The link ended; reason is null when it was closed on purpose. */
        void closed(String reason);
    }

    private final List<IConnectionStateChangedListener> connectionStateChangedListeners = new CopyOnWriteArrayList<>();
    private volatile IMessageReceivedListener messageReceivedListener;
    private volatile Socket socket;
    private volatile boolean closing;

    public TCPCommunicator() {
    }

    public void addConnectionStateChangedListener(IConnectionStateChangedListener listener) {
        connectionStateChangedListeners.add(listener);
    }

    public void setMessageReceivedListener(IMessageReceivedListener listener) {
        messageReceivedListener = listener;
    }

    /**
     * Connects on a thread of its own, sends request (if any), and with ntrip set checks the caster's answer;
     * then hands every block read to the message listener and the sink until the link ends.
     */
    public void open(String host, int port, byte[] request, boolean ntrip, DataSink sink) {
        Thread thread = new Thread(() -> run(host, port, request, ntrip, sink), "jssi-tcp " + host + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void write(byte[] bytes) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("Link is not open");
        }
        s.getOutputStream().write(bytes);
        s.getOutputStream().flush();
    }

    public void close() {
        closing = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void run(String host, int port, byte[] request, boolean ntrip, DataSink sink) {
        String reason;
        fire(ConnectionState.Connecting);
        try (Socket s = new Socket()) {
            socket = s;
            if (closing) {
                throw new IOException("closed");
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            InputStream in = s.getInputStream();
            if (request != null) {
                write(request);
            }
            if (ntrip) {
                String status = readLine(in);
                if (!status.startsWith("ICY 200") && !status.matches("HTTP/1\\.[01] 200.*")) {
                    throw new IOException("Caster answered: " + status);
                }
                if (status.startsWith("HTTP")) {
                    while (!readLine(in).isEmpty()) {
                        // skip the response headers
                    }
                }
            }
            fire(ConnectionState.Connected);
            sink.opened();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (count > 0) {
                    byte[] bytes = Arrays.copyOf(buffer, count);
                    IMessageReceivedListener listener = messageReceivedListener;
                    if (listener != null) {
                        listener.onMessageReceived(bytes, count);
                    }
                    sink.received(bytes, count);
                }
            }
            reason = "Connection closed by " + host + ":" + port;
        } catch (IOException e) {
            reason = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            socket = null;
        }
        if (closing) {
            fire(ConnectionState.Disconnected);
            sink.closed(null);
        } else {
            fire(ConnectionState.LinkDown);
            sink.closed(reason);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("Connection closed before the caster answered");
            }
            if (b != '\r' && line.size() < 1024) {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private void fire(ConnectionState state) {
        ConnectionStateChangedEvent event = new ConnectionStateChangedEvent(state);
        for (IConnectionStateChangedListener listener : connectionStateChangedListeners) {
            listener.connectionStateChanged(event);
        }
    }
}
