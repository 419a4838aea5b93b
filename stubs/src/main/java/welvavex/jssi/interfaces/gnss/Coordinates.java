// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): a position (latitude and longitude in radians, ellipsoidal height in metres).
package welvavex.jssi.interfaces.gnss;

public class Coordinates {
    private final double latitude;
    private final double longitude;
    private final double height;

    public Coordinates(double latitude, double longitude, double height) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getHeight() {
        return height;
    }
}
