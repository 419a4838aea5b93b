// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): positioning of the simulated receiver, a receiver standing still at the position of its settings (ReceiverConfig: latitude, longitude in degrees, height in metres).
package welvavex.jssi.simulated;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

import welvavex.jssi.interfaces.AsyncCallback;
import welvavex.jssi.interfaces.gnss.Coordinates;
import welvavex.jssi.interfaces.gnss.positioning.GNSSObservationType;
import welvavex.jssi.interfaces.gnss.positioning.ICoordinateObservation;
import welvavex.jssi.interfaces.gnss.positioning.ICorrectionAgeObservation;
import welvavex.jssi.interfaces.gnss.positioning.IDilutionOfPrecisionObservation;
import welvavex.jssi.interfaces.gnss.positioning.IGPSTimeObservation;
import welvavex.jssi.interfaces.gnss.positioning.IObservation;
import welvavex.jssi.interfaces.gnss.positioning.IPositionListener;
import welvavex.jssi.interfaces.gnss.positioning.IPositioningParameter;
import welvavex.jssi.interfaces.gnss.positioning.IPositioningParameterMotionState;
import welvavex.jssi.interfaces.gnss.positioning.IPositioningParameterRate;
import welvavex.jssi.interfaces.gnss.positioning.IPrecisionObservation;
import welvavex.jssi.interfaces.gnss.positioning.IRTKStatusObservation;
import welvavex.jssi.interfaces.gnss.positioning.ISatellitesObservation;
import welvavex.jssi.interfaces.gnss.positioning.ISolutionTypeObservation;
import welvavex.jssi.interfaces.gnss.positioning.ISsiPositioning;
import welvavex.jssi.interfaces.gnss.positioning.IVelocityObservation;
import welvavex.jssi.interfaces.gnss.positioning.MotionState;
import welvavex.jssi.interfaces.gnss.positioning.ObservationContainer;
import welvavex.jssi.interfaces.gnss.positioning.PositionRate;
import welvavex.jssi.interfaces.gnss.positioning.PositioningObservationEvent;
import welvavex.jssi.interfaces.gnss.positioning.PositioningParameterType;
import welvavex.jssi.interfaces.gnss.positioning.PositioningSettings;
import welvavex.jssi.interfaces.gnss.positioning.RTKErrorStatus;
import welvavex.jssi.interfaces.gnss.positioning.SolutionType;
import welvavex.jssi.interfaces.gnss.positioning.TimeSpan;

final class SimulatedPositioning implements ISsiPositioning {
    private final SimulatedSensor sensor;
    private final List<IPositionListener> positionListeners = new CopyOnWriteArrayList<>();
    private ScheduledFuture<?> stream;

    SimulatedPositioning(SimulatedSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public IPositioningParameter createPositioningParameter(PositioningParameterType type) {
        return new Parameter();
    }

    @Override
    public void addPositionListener(IPositionListener listener) {
        positionListeners.add(listener);
    }

    /** Streams positions at the rate of the settings (one per second when they name none) until the sensor disconnects. */
    @Override
    public void beginStartPositioning(PositioningSettings settings, AsyncCallback<Void> callback) {
        sensor.whenConnected(callback, () -> {
            ReceiverConfig config = ReceiverConfig.load();
            if (config.number("latitude") == null || config.number("longitude") == null || config.number("height") == null) {
                SimulatedSensor.fail(callback, "No receiver position: set latitude, longitude and height in "
                        + ReceiverConfig.FILE + " or as system properties welvavex.jssi.latitude/longitude/height");
                return;
            }
            PositionRate rate = PositionRate.OneHz;
            for (IPositioningParameter parameter : settings) {
                if (parameter instanceof Parameter && ((Parameter) parameter).rate != null) {
                    rate = ((Parameter) parameter).rate;
                }
            }
            stop();
            stream = SimulatedSensor.every(1000 / rate.getHertz(), this::emit);
            SimulatedSensor.succeed(callback, null);
        });
    }

    void stop() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void emit() {
        ReceiverConfig config = ReceiverConfig.load();
        Fix fix = new Fix();
        Map<GNSSObservationType, IObservation> observations = new EnumMap<>(GNSSObservationType.class);

        Double latitude = config.number("latitude");
        Double longitude = config.number("longitude");
        Double height = config.number("height");
        if (latitude != null && longitude != null && height != null) {
            fix.coordinates = new Coordinates(Math.toRadians(latitude), Math.toRadians(longitude), height);
            observations.put(GNSSObservationType.Coordinate, fix);
        }

        fix.solutionType = sensor.survey.solutionType();
        if (fix.solutionType == null) {
            fix.solutionType = sensor.satellites.tracksSbas() ? SolutionType.SBAS : SolutionType.Autonomous;
        }
        observations.put(GNSSObservationType.SolutionType, fix);

        // "precision.<SolutionType>" = horizontal and vertical precision in metres for that solution
        double[] precision = config.numbers("precision." + fix.solutionType.name());
        if (precision != null && precision.length == 2) {
            fix.horizontalPrecision = precision[0];
            fix.verticalPrecision = precision[1];
            observations.put(GNSSObservationType.Precision, fix);
        }

        fix.satellites = (int) SimulatedSatellites.satellites(config, sensor.satellites.tracksSbas()).stream()
                .filter(satellite -> satellite.getUsed()).count();
        if (fix.satellites > 0) {
            observations.put(GNSSObservationType.Satellites, fix);
        }

        Double hdop = config.number("hdop");
        Double pdop = config.number("pdop");
        Double vdop = config.number("vdop");
        if (hdop != null && pdop != null && vdop != null) {
            fix.hdop = hdop;
            fix.pdop = pdop;
            fix.vdop = vdop;
            observations.put(GNSSObservationType.DilutionOfPrecision, fix);
        }

        fix.gpsTime = new Date();
        observations.put(GNSSObservationType.GPSTime, fix);
        observations.put(GNSSObservationType.Velocity, fix);

        Long correctionAge = sensor.survey.correctionAgeMillis();
        if (correctionAge != null) {
            fix.correctionAge = new TimeSpan(correctionAge);
            observations.put(GNSSObservationType.CorrectionAge, fix);
        }
        fix.rtkErrorStatus = sensor.survey.rtkErrorStatus();
        if (fix.rtkErrorStatus != null) {
            observations.put(GNSSObservationType.RTKStatus, fix);
        }

        PositioningObservationEvent event = new PositioningObservationEvent(new ObservationContainer(observations));
        for (IPositionListener listener : positionListeners) {
            listener.onPosition(event);
        }
    }

    /** A positioning parameter; the receiver stands still whatever motion state is set. */
    private static final class Parameter implements IPositioningParameterMotionState, IPositioningParameterRate {
        private MotionState state;
        private PositionRate rate;

        @Override
        public void setState(MotionState state) {
            this.state = state;
        }

        @Override
        public void setRate(PositionRate rate) {
            this.rate = rate;
        }
    }

    /** One fix of the receiver; the event's container holds it once for each observation it carries. */
    private static final class Fix implements ICoordinateObservation, ICorrectionAgeObservation, IDilutionOfPrecisionObservation,
            IGPSTimeObservation, IPrecisionObservation, IRTKStatusObservation, ISatellitesObservation, ISolutionTypeObservation,
            IVelocityObservation {
        private Coordinates coordinates;
        private TimeSpan correctionAge;
        private double hdop;
        private double pdop;
        private double vdop;
        private Date gpsTime;
        private double horizontalPrecision;
        private double verticalPrecision;
        private RTKErrorStatus rtkErrorStatus;
        private int satellites;
        private SolutionType solutionType;

        @Override
        public Coordinates getCoordinates() {
            return coordinates;
        }

        @Override
        public TimeSpan getAge() {
            return correctionAge;
        }

        @Override
        public double getHdop() {
            return hdop;
        }

        @Override
        public double getPdop() {
            return pdop;
        }

        @Override
        public double getVdop() {
            return vdop;
        }

        @Override
        public Date getGpsTime() {
            return gpsTime;
        }

        @Override
        public double getHorizontalPrecision() {
            return horizontalPrecision;
        }

        @Override
        public double getVerticalPrecision() {
            return verticalPrecision;
        }

        @Override
        public RTKErrorStatus getRtkErrorStatus() {
            return rtkErrorStatus;
        }

        @Override
        public int getNumberOfSatellites() {
            return satellites;
        }

        @Override
        public SolutionType getSolutionType() {
            return solutionType;
        }

        // The receiver stands still: no heading, no speed.
        @Override
        public double getHeading() {
            return 0;
        }

        @Override
        public double getHorizontal() {
            return 0;
        }

        @Override
        public double getVertical() {
            return 0;
        }
    }
}
