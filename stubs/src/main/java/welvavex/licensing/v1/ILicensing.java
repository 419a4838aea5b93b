package welvavex.licensing.v1;

/**
 * Stand-in for the licensing library's client interface: the device serial number, the licence
 * held for it, and the licence server calls.
 */
public interface ILicensing {

    SerialNumber getSerialNumber();

    LicenseInfo getDefaultLicense();

    /**
     * @return true if a licence was downloaded from the licence server
     */
    boolean downloadLicense() throws OnlineLicensingException;

    /**
     * @return true if the licence server added a licence for the product to the serial number
     */
    boolean addProductLicense(String userName, String password, String productName, String serial)
            throws OnlineLicensingException;
}
