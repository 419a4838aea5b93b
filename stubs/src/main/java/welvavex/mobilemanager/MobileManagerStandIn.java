// Stand-in for the local mobile-manager app (the GNSS manager on this machine): answers a
// registration request on the caller's callback URL, serves its local API (tmmInfo,
// positionStream) and streams locationV2 positions over a WebSocket, taken from
// stubs/gnss-receiver.properties (keys can be overridden as system properties welvavex.jssi.<key>).
package welvavex.mobilemanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MobileManagerStandIn {
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Pattern KEY = Pattern.compile("Sec-WebSocket-Key: *(\\S+)", Pattern.CASE_INSENSITIVE);

    private final HttpServer api;
    private final ServerSocket positions;

    private MobileManagerStandIn() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        positions = new ServerSocket(0, 0, loopback);
        api = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        api.createContext("/api/v1/tmmInfo", ex -> reply(ex, "{\"name\":\"Mobile manager stand-in\",\"version\":\"1.0\"}"));
        api.createContext("/api/v1/positionStream", ex -> reply(ex,
                "{\"format\":\"locationV2\",\"address\":\"127.0.0.1\",\"port\":" + positionPort() + "}"));
        api.start();
        Thread acceptor = new Thread(this::accept, "mobile-manager-positions");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static MobileManagerStandIn start() throws IOException {
        return new MobileManagerStandIn();
    }

    public int apiPort() {
        return api.getAddress().getPort();
    }

    public int positionPort() {
        return positions.getLocalPort();
    }

    /**
     * Handles a registration request such as
     * welvavexMobileManager://request/tmmRegister?applicationId=...&callback=<encoded URL>: calls the
     * callback with the result and this app's ports. Returns the callback's HTTP status.
     */
    public int register(String request) throws IOException {
        String applicationId = null;
        String callback = null;
        for (String pair : URI.create(request).getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("applicationId")) applicationId = value;
            if (kv[0].equals("callback")) callback = value;
        }
        String query = applicationId == null || applicationId.isEmpty()
                ? "status=failure&registrationResult=Unauthorized&message=No+application+id"
                : "status=success&registrationResult=OK&apiPort=" + apiPort() + "&locationV2Port=" + positionPort();
        HttpURLConnection c = (HttpURLConnection) new URL(callback + "?" + query).openConnection();
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    public void stop() {
        api.stop(0);
        try {
            positions.close();
        } catch (IOException ignored) {
        }
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        // The local API wants the derived access code as Basic credentials
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any header starting with "Basic " is accepted here. The credentials are never decoded or
        // compared with a derived access code, so a wrong code still gets 200 and the JSON.
        byte[] body = (auth != null && auth.startsWith("Basic ") ? json : "{\"error\":\"Unauthorized\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(auth != null && auth.startsWith("Basic ") ? 200 : 401, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        while (!positions.isClosed()) {
            try {
                Socket socket = positions.accept();
                Thread t = new Thread(() -> stream(socket), "mobile-manager-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** WebSocket handshake, then one text frame per second with the current position. */
    private void stream(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            Matcher m = KEY.matcher(head);
            if (!m.find()) return;
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((m.group(1) + WS_GUID).getBytes(StandardCharsets.US_ASCII)));
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // Frames only ever go out. Nothing is read from the client after the handshake, so a
            // WebSocket close frame is never answered. The loop ends only when a write fails or
            // the socket is closed.
            while (!socket.isClosed()) {
                byte[] payload = position().getBytes(StandardCharsets.UTF_8);
                out.write(0x81);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xff);
                }
                out.write(payload);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {
            // the program closed the stream
        }
    }

    private static String position() throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/gnss-receiver.properties")) {
            p.load(in);
        } catch (IOException e) {
            // system properties alone
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("welvavex.jssi.")) p.setProperty(name.substring("welvavex.jssi.".length()), System.getProperty(name));
        }
        String[] precision = p.getProperty("precision.Autonomous", "NaN NaN").trim().split("\\s+");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        int satellites = (int) p.stringPropertyNames().stream().filter(k -> k.startsWith("satellite.")).count();
        // Several values in this position are fixed rather than measured: speed 0.0, diffStatus 1,
        // solution type Autonomous, and an empty satelliteView. The count of satellite.* keys
        // fills satellites, totalSatInUse and totalSatInView alike.
        return String.format(Locale.ROOT, "{\"latitude\":%s,\"longitude\":%s,\"altitude\":%s,\"speed\":0.0,\"bearing\":null,"
                        + "\"geoidModel\":null,\"hrms\":\"%s\",\"vrms\":\"%s\",\"satellites\":%d,\"totalSatInUse\":%d,\"totalSatInView\":%d,"
                        + "\"pdop\":%s,\"hdop\":%s,\"vdop\":%s,\"diffAge\":null,\"diffStatus\":1,\"diffID\":null,"
                        + "\"receiverModel\":\"%s\",\"mockProvider\":null,\"appVersion\":\"1.0\",\"battery\":%s,\"mslHeight\":null,"
                        + "\"undulation\":null,\"utcTimeStamp\":\"%s\",\"gpsTimeStamp\":null,\"satelliteView\":[],\"subscriptionType\":100,"
                        + "\"sourceReferenceFrameName\":null,\"sourceReferenceFrameEpoch\":null,\"targetReferenceFrameEpoch\":null,"
                        + "\"targetReferenceFrameName\":null,\"imuAlignmentStatus\":0,\"isTIP\":false,\"pitch\":null,\"roll\":null,"
                        + "\"yaw\":null,\"pitchPrecision\":null,\"rollPrecision\":null,\"yawPrecision\":null,\"igsAntenna\":null,"
                        + "\"antennaHeight\":null,\"solutionType\":\"Autonomous\"}",
                p.getProperty("latitude", "null"), p.getProperty("longitude", "null"), p.getProperty("height", "null"),
                precision[0], precision.length > 1 ? precision[1] : "NaN", satellites, satellites, satellites,
                p.getProperty("pdop", "null"), p.getProperty("hdop", "null"), p.getProperty("vdop", "null"),
                p.getProperty("model", ""), p.getProperty("batteryLevel", "null"), utc.format(new Date()));
    }
}
