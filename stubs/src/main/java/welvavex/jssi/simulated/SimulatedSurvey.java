// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the RTK survey of the simulated receiver; NTRIP and direct-IP corrections are really read over the TCP link (RTKFixed while they keep coming), RTX sources give RTX once started.
package welvavex.jssi.simulated;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import welvavex.jssi.drivercommon.connection.TCPCommunicator;
import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.gnss.Coordinates;
import welvavex.jssi.interfaces.gnss.positioning.RTKErrorStatus;
import welvavex.jssi.interfaces.gnss.positioning.SolutionType;
import welvavex.jssi.interfaces.gnss.rtk.ConnectionStatusUpdate;
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataFormat;
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataReceivedEvent;
import welvavex.jssi.interfaces.gnss.rtk.CorrectionDataSourceType;
import welvavex.jssi.interfaces.gnss.rtk.GPRSNTRIPStartStatus;
import welvavex.jssi.interfaces.gnss.rtk.IConnectionStatusListener;
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataReceivedListener;
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSource;
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceDirectIPSettings;
import welvavex.jssi.interfaces.gnss.rtk.ICorrectionDataSourceNTRIPWithVRSPositionSettings;
import welvavex.jssi.interfaces.gnss.rtk.IDatumTransformationTimeDependent;
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameter;
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameterControllerInternetSettings;
import welvavex.jssi.interfaces.gnss.rtk.ILinkParameterRTXSatelliteSettings;
import welvavex.jssi.interfaces.gnss.rtk.ISsiRTKSurvey;
import welvavex.jssi.interfaces.gnss.rtk.ISurveyStateListener;
import welvavex.jssi.interfaces.gnss.rtk.LinkParameterType;
import welvavex.jssi.interfaces.gnss.rtk.SurveySettings;
import welvavex.jssi.interfaces.gnss.rtk.SurveyState;
import welvavex.jssi.interfaces.gnss.rtk.SurveyStateEvent;
import welvavex.jssi.interfaces.gnss.rtk.TargetFrame;

final class SimulatedSurvey implements ISsiRTKSurvey {
    /** Corrections older than this no longer hold an RTK fix. */
    private static final long CORRECTION_TIMEOUT_MS = 10000;

    private final SimulatedSensor sensor;
    private final List<ISurveyStateListener> surveyStateListeners = new CopyOnWriteArrayList<>();
    private final List<ICorrectionDataReceivedListener> correctionDataReceivedListeners = new CopyOnWriteArrayList<>();
    private volatile SurveyState state = SurveyState.NotRunning;
    private volatile CorrectionSource source;
    private volatile TCPCommunicator link;
    private volatile long lastCorrectionMillis;
    private AsyncCallback<Void> pendingStart;

    SimulatedSurvey(SimulatedSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public ICorrectionDataSource createCorrectionDataSource(CorrectionDataSourceType type) {
        return new CorrectionSource(type);
    }

    @Override
    public ILinkParameter createLinkParameter(LinkParameterType type) {
        return new Link(type);
    }

    /** The target frame set on it is kept; see SurveySettings. */
    @Override
    public IDatumTransformationTimeDependent createDatumTransformation() {
        TargetFrame targetFrame = new TargetFrame();
        return () -> targetFrame;
    }

    @Override
    public void addSurveyStateListener(ISurveyStateListener listener) {
        surveyStateListeners.add(listener);
    }

    @Override
    public void addCorrectionDataReceivedListener(ICorrectionDataReceivedListener listener) {
        correctionDataReceivedListeners.add(listener);
    }

    /** Completes once corrections can flow: at once for RTX, when the caster or server has answered for NTRIP and direct IP. */
    @Override
    public void beginStartSurvey(SurveySettings settings, AsyncCallback<Void> callback) {
        sensor.whenConnected(callback, () -> {
            stop();
            CorrectionSource newSource = (CorrectionSource) settings.getCorrectionDataSource();
            source = newSource;
            lastCorrectionMillis = 0;
            setState(SurveyState.Starting);
            if (newSource.type == CorrectionDataSourceType.RTXViaIP || newSource.type == CorrectionDataSourceType.RTXViaSatellite) {
                setState(SurveyState.Running);
                SimulatedSensor.succeed(callback, null);
                return;
            }
            ILinkParameter linkParameter = settings.getLinkParameter();
            TCPCommunicator communicator = linkParameter instanceof Link && ((Link) linkParameter).type == LinkParameterType.ControllerInternet
                    ? ((Link) linkParameter).communicator : null;
            if (communicator == null || newSource.serverAddress == null) {
                source = null;
                setState(SurveyState.NotRunning);
                SimulatedSensor.fail(callback, "A " + newSource.type + " source needs a server address and a controller internet link with a communicator");
                return;
            }
            link = communicator;
            pendingStart = callback;
            boolean ntrip = newSource.type != CorrectionDataSourceType.DirectIP;
            communicator.open(newSource.serverAddress, newSource.serverPort, ntrip ? ntripRequest(newSource) : null, ntrip,
                    new TCPCommunicator.DataSink() {
                        @Override
                        public void opened() {
                            SimulatedSensor.post(() -> {
                                if (link != communicator) {
                                    return;
                                }
                                if (newSource.coordinates != null) {
                                    sendPosition(communicator, newSource.coordinates);
                                }
                                if (ntrip) {
                                    newSource.fire(GPRSNTRIPStartStatus.StartNTRIP);
                                }
                                setState(SurveyState.Running);
                                pendingStart = null;
                                SimulatedSensor.succeed(callback, null);
                            });
                        }

                        @Override
                        public void received(byte[] bytes, int count) {
                            SimulatedSensor.post(() -> {
                                if (link != communicator) {
                                    return;
                                }
                                lastCorrectionMillis = System.currentTimeMillis();
                                CorrectionDataReceivedEvent event = new CorrectionDataReceivedEvent(count);
                                for (ICorrectionDataReceivedListener listener : correctionDataReceivedListeners) {
                                    listener.onDataReceived(event);
                                }
                            });
                        }

                        @Override
                        public void closed(String reason) {
                            SimulatedSensor.post(() -> {
                                if (link != communicator || reason == null) {
                                    return;
                                }
                                boolean running = state == SurveyState.Running;
                                link = null;
                                source = null;
                                if (ntrip && running) {
                                    newSource.fire(GPRSNTRIPStartStatus.StopNTRIP);
                                }
                                setState(SurveyState.LinkDown);
                                if (pendingStart != null) {
                                    pendingStart = null;
                                    SimulatedSensor.fail(callback, "Correction link failed: " + reason);
                                }
                            });
                        }
                    });
        });
    }

    /** Ends a running survey (on the receiver thread). */
    void stop() {
        CorrectionSource running = source;
        if (running == null) {
            return;
        }
        boolean wasRunning = state == SurveyState.Running;
        setState(SurveyState.Ending);
        TCPCommunicator communicator = link;
        link = null;
        source = null;
        if (communicator != null) {
            communicator.close();
            if (wasRunning && running.type != CorrectionDataSourceType.DirectIP) {
                running.fire(GPRSNTRIPStartStatus.StopNTRIP);
            }
        }
        if (pendingStart != null) {
            SimulatedSensor.fail(pendingStart, "Survey stopped before its correction link opened");
            pendingStart = null;
        }
        setState(SurveyState.NotRunning);
    }

    /** The solution the corrections give, or null when they give none. */
    SolutionType solutionType() {
        CorrectionSource running = source;
        if (running == null || state != SurveyState.Running) {
            return null;
        }
        if (running.type == CorrectionDataSourceType.RTXViaIP || running.type == CorrectionDataSourceType.RTXViaSatellite) {
            return SolutionType.RTX;
        }
        Long age = correctionAgeMillis();
        return age != null && age <= CORRECTION_TIMEOUT_MS ? SolutionType.RTKFixed : null;
    }

    Long correctionAgeMillis() {
        long last = lastCorrectionMillis;
        return link == null || last == 0 ? null : System.currentTimeMillis() - last;
    }

    /** Why a running NTRIP or direct-IP survey gives no RTK fix, or null. */
    RTKErrorStatus rtkErrorStatus() {
        if (link == null || state != SurveyState.Running || solutionType() != null) {
            return null;
        }
        return lastCorrectionMillis == 0 ? RTKErrorStatus.NoBaseStation : RTKErrorStatus.RadioLinkDown;
    }

    private void setState(SurveyState newState) {
        state = newState;
        SurveyStateEvent event = new SurveyStateEvent(newState);
        for (ISurveyStateListener listener : surveyStateListeners) {
            listener.onSurveyState(event);
        }
    }

    private byte[] ntripRequest(CorrectionSource source) {
        StringBuilder request = new StringBuilder()
                .append("GET /").append(source.mountPoint == null ? "" : source.mountPoint).append(" HTTP/1.0\r\n")
                .append("User-Agent: NTRIP ").append(sensor.isvDetails.getIsvName()).append("\r\n");
        if (source.user != null) {
            String credentials = source.user + ":" + (source.password == null ? "" : source.password);
            request.append("Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        }
        return request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Sends the rover position to a VRS caster as an NMEA GGA sentence. */
    private static void sendPosition(TCPCommunicator communicator, Coordinates coordinates) {
        double latitude = Math.abs(Math.toDegrees(coordinates.getLatitude()));
        double longitude = Math.abs(Math.toDegrees(coordinates.getLongitude()));
        String body = String.format(Locale.ROOT, "GPGGA,%1$tH%1$tM%1$tS.00,%2$02d%3$08.5f,%4$s,%5$03d%6$08.5f,%7$s,1,,,%8$.3f,M,,M,,",
                ZonedDateTime.now(ZoneOffset.UTC), (int) latitude, (latitude % 1) * 60, coordinates.getLatitude() < 0 ? "S" : "N",
                (int) longitude, (longitude % 1) * 60, coordinates.getLongitude() < 0 ? "W" : "E", coordinates.getHeight());
        int checksum = 0;
        for (char c : body.toCharArray()) {
            checksum ^= c;
        }
        try {
            communicator.write(String.format("$%s*%02X\r\n", body, checksum).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static final class CorrectionSource implements ICorrectionDataSourceNTRIPWithVRSPositionSettings, ICorrectionDataSourceDirectIPSettings {
        private final CorrectionDataSourceType type;
        private final List<IConnectionStatusListener> connectionStatusListeners = new CopyOnWriteArrayList<>();
        private String user;
        private String password;
        private String serverAddress;
        private int serverPort;
        private String mountPoint;
        private CorrectionDataFormat dataFormat;
        private Coordinates coordinates;

        private CorrectionSource(CorrectionDataSourceType type) {
            this.type = type;
        }

        private void fire(GPRSNTRIPStartStatus status) {
            ConnectionStatusUpdate update = new ConnectionStatusUpdate(status);
            for (IConnectionStatusListener listener : connectionStatusListeners) {
                listener.onConnectionaStatusChange(update);
            }
        }

        @Override
        public String getUser() {
            return user;
        }

        @Override
        public void setUser(String user) {
            this.user = user;
        }

        @Override
        public String getPassword() {
            return password;
        }

        @Override
        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        public String getServerAddress() {
            return serverAddress;
        }

        @Override
        public void setServerAddress(String serverAddress) {
            this.serverAddress = serverAddress;
        }

        @Override
        public int getServerPort() {
            return serverPort;
        }

        @Override
        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
        }

        @Override
        public String getMountPoint() {
            return mountPoint;
        }

        @Override
        public void setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
        }

        /** The caster's stream is passed on as it comes; the receiver reads either format. */
        @Override
        public CorrectionDataFormat getDataFormat() {
            return dataFormat;
        }

        @Override
        public void setDataFormat(CorrectionDataFormat dataFormat) {
            this.dataFormat = dataFormat;
        }

        @Override
        public Coordinates getCoordinates() {
            return coordinates;
        }

        @Override
        public void setCoordinates(Coordinates coordinates) {
            this.coordinates = coordinates;
        }

        @Override
        public void addConnectionsStatusListener(IConnectionStatusListener listener) {
            connectionStatusListeners.add(listener);
        }

        @Override
        public void removeConnectionsStatusListener(IConnectionStatusListener listener) {
            connectionStatusListeners.remove(listener);
        }
    }

    private static final class Link implements ILinkParameterControllerInternetSettings, ILinkParameterRTXSatelliteSettings {
        private final LinkParameterType type;
        private TCPCommunicator communicator;

        private Link(LinkParameterType type) {
            this.type = type;
        }

        @Override
        public TCPCommunicator getCommunicator() {
            return communicator;
        }

        @Override
        public void setCommunicator(TCPCommunicator communicator) {
            this.communicator = communicator;
        }
    }
}
