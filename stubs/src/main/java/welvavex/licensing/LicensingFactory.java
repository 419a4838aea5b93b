package welvavex.licensing;

import java.net.InetAddress;
import java.net.UnknownHostException;

import welvavex.licensing.v1.ILicensing;
import welvavex.licensing.v1.LicenseInfo;
import welvavex.licensing.v1.SerialNumber;
import welvavex.licensing.v1.Status;

/**
 * Stand-in for the licensing library's factory. No licence server can be reached from here, so
 * the licensing it makes holds no licence, cannot download or add one, and always refuses. Its
 * serial number is the name of this computer.
 */
public final class LicensingFactory {

    private LicensingFactory() {
    }

    public static ILicensing CreateV1Licensing() {
        return new ILicensing() {
            @Override
            public SerialNumber getSerialNumber() {
                try {
                    return new SerialNumber(InetAddress.getLocalHost().getHostName());
                } catch (UnknownHostException e) {
                    return new SerialNumber("");
                }
            }

            @Override
            public LicenseInfo getDefaultLicense() {
                return new LicenseInfo("", Status.E_NOT_LICENSED);
            }

            @Override
            public boolean downloadLicense() {
                return false;
            }

            @Override
            public boolean addProductLicense(String userName, String password, String productName, String serial) {
                return false;
            }
        };
    }
}
