// Stand-in for the map SDK's ArcGISRuntimeEnvironment: keeps the licence string the program gives it.
package com.esri.arcgisruntime;

public final class ArcGISRuntimeEnvironment {
    private static volatile String license;

    private ArcGISRuntimeEnvironment() {
    }

    /** Kept as given; the stand-in has no licensed capabilities, so the string unlocks nothing. */
    public static void setLicense(String licenseString) {
        license = licenseString;
    }
}
