package welvavex.licensing.v1;

/**
 * Stand-in for the licensing library's device serial number.
 */
public class SerialNumber {
    private final String serial;

    public SerialNumber(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }
}
