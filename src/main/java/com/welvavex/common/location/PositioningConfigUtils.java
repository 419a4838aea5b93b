/*
 * Keeps one lazily created instance that loads the positioning configuration whose id is stored in
 * local preferences, and builds a geoid calculator for it through a replaceable static factory.
 * Geoid queries, grid-file checks and the configured geoid name are all forwarded to that
 * calculator. reset destroys the calculator and drops the instance, so the next getInstance
 * rereads the preference and uses whatever factory is set at that moment.
 * verifyPositioningConfiguration prompts about a missing grid file at most once per instance,
 * because prompting sets the warned flag it checks first.
 */
package com.welvavex.common.location;

import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.CommonPrefs;

public class PositioningConfigUtils {

    private PositioningConfig positioningConfig;
    private GeoidCalculator geoidCalculator;

    private static PositioningConfigUtils positioningConfigUtils;

    /**
     * Read only when an instance is constructed, so assigning another factory affects the next
     * instance created, such as the one after reset, not the current one.
     */
    public static IGeoidCalculatorFactory geoidCalculatorFactory = new IGeoidCalculatorFactory() {
        @Override
        public GeoidCalculator createGeoidCalculator(PositioningConfig positioningConfig) {
            return new GeoidCalculator(positioningConfig);
        }
    };

    /**
     * Set by promptForMissingGridFile and checked by verifyPositioningConfiguration, so a missing
     * grid file is reported once per instance.
     */
    private boolean warnedMissingGeoidGridFile;

    /**
     * Only stored and exposed through its accessors; nothing in this class reads it.
     */
    private boolean warnedNoRTXOffshore;

    private PositioningConfigUtils() {
        initialize(geoidCalculatorFactory);
    }

    public static PositioningConfigUtils getInstance() {
        if (positioningConfigUtils == null) {
            positioningConfigUtils = new PositioningConfigUtils();
            LogUtils.i("PositioningConfigUtils initialized.");
        }
        return positioningConfigUtils;
    }

    private void initialize(IGeoidCalculatorFactory geoidCalculatorFactory) {
        // A null or empty value means no configuration, and positioningConfig is left null.
        String positioningConfigIdStr = PrefUtils.getLocalInstance().getStringPref(CommonPrefs.pk_positioning_configuration.name(), null);
        LogUtils.i("PositioningConfigUtils.initialize id: " + positioningConfigIdStr);
        if (!TextUtils.isEmpty(positioningConfigIdStr)) {
            try {
                long positioningConfigId = Long.parseLong(positioningConfigIdStr);

                positioningConfig = PositioningConfig.findById(positioningConfigId);
                LogUtils.i("PositioningConfigUtils.initialize loaded configuration: " + positioningConfigIdStr);
            } catch (NumberFormatException nfe) {
                LogUtils.e("Error parsing positioning config id string: " + positioningConfigIdStr);
            }
        } else {
            positioningConfig = null;
        }

        // Destroys any calculator already held before replacing it; on the first run from the
        // constructor the field is still null.
        if (geoidCalculator != null) {
            geoidCalculator.destroy();
        }

        // The factory is called even when no configuration was loaded, and then receives null.
        geoidCalculator = geoidCalculatorFactory.createGeoidCalculator(positioningConfig);

    }

    /**
     * Get the difference between the ellipsoid and geoid for this spot on the earth
     *
     * @param longitude   longitude
     * @param latitude    latitude
     * @return geoid separation
     */
    public double getGeoidSeparation(double longitude, double latitude) {
        return geoidCalculator.getGeoidSeparation(longitude, latitude);
    }

    /**
     * Check if a geoid grid file is present
     *
     * @param geoidGridFileName file name
     * @return true if present
     */
    public boolean isGeoidGridFilePresent(String geoidGridFileName) {
        return this.geoidCalculator.isGeoidGridFilePresent(geoidGridFileName);
    }

    /**
     * The flag is set before the calculator prompts, so later verification calls skip the prompt
     * even if this one fails.
     */
    public void promptForMissingGridFile(String geoidGridFile) {
        this.setWarnedMissingGeoidGridFile(true);
        geoidCalculator.promptForMissingGridFile(geoidGridFile);
    }

    public String getConfiguredGeoidName() {
        return geoidCalculator.getConfiguredGeoidName();
    }

    public PositioningConfig getPositioningConfig() {
        return positioningConfig;
    }

    /**
     * The next getInstance rereads the preference and starts with both warned flags false. The
     * dropped instance's calculator is destroyed here.
     */
    public static void reset() {
        LogUtils.i("PositioningConfigUtils.reset");
        if (positioningConfigUtils != null && positioningConfigUtils.geoidCalculator != null) {
            positioningConfigUtils.geoidCalculator.destroy();
        }
        positioningConfigUtils = null;
    }

    public void verifyPositioningConfiguration() {
        if ((positioningConfig != null) && (positioningConfig.getGeoidGridFile() != null)) {
            // The warned flag is tested first, so once a warning was given the file presence check
            // is not repeated.
            if (!isWarnedMissingGeoidGridFile() && !isGeoidGridFilePresent(positioningConfig.getGeoidGridFile())) {
                promptForMissingGridFile(positioningConfig.getGeoidGridFile());
            }
        }
    }

    public void setWarnedMissingGeoidGridFile(boolean warnedMissingGeoidGridFile) {
        this.warnedMissingGeoidGridFile = warnedMissingGeoidGridFile;
    }

    public boolean isWarnedMissingGeoidGridFile() {
        return warnedMissingGeoidGridFile;
    }

    public boolean isWarnedNoRTXOffshore() {
        return warnedNoRTXOffshore;
    }

    public void setWarnedNoRTXOffshore(boolean warnedNoRTXOffshore) {
        this.warnedNoRTXOffshore = warnedNoRTXOffshore;
    }
}
