package welvavex.licensing.v1;

/**
 * Stand-in for the licensing library's licence: its text and status.
 */
public class LicenseInfo {
    private final String license;
    private final Status status;

    public LicenseInfo(String license, Status status) {
        this.license = license;
        this.status = status;
    }

    public String getLicense() {
        return license;
    }

    public Status getStatus() {
        return status;
    }
}
