// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): one satellite in view (SNRs in dB-Hz per signal, 0 = not tracked).
package welvavex.jssi.interfaces.gnss.satellites;

public class Satellite {
    private final SatelliteType satelliteType;
    private final int number;
    private final double snr1;
    private final double snr2;
    private final double snr2C;
    private final double snr5;
    private final boolean used;
    private final boolean enabled;

    public Satellite(SatelliteType satelliteType, int number, double snr1, double snr2, double snr2C, double snr5,
                     boolean used, boolean enabled) {
        this.satelliteType = satelliteType;
        this.number = number;
        this.snr1 = snr1;
        this.snr2 = snr2;
        this.snr2C = snr2C;
        this.snr5 = snr5;
        this.used = used;
        this.enabled = enabled;
    }

    public SatelliteType getSatelliteType() {
        return satelliteType;
    }

    public int getNumber() {
        return number;
    }

    public double getSnr1() {
        return snr1;
    }

    public double getSnr2() {
        return snr2;
    }

    public double getSnr2C() {
        return snr2C;
    }

    public double getSnr5() {
        return snr5;
    }

    public boolean getUsed() {
        return used;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
