/*
 * Boots the desktop JavaFX client: sets the ArcGIS runtime license, installs the JavaFX Platform,
 * points logging at files under that platform's external document root, and loads native database
 * and location libraries relative to the working directory. It then registers JavaFX
 * implementations into the static singletons and factories of the shared code, such as scripting,
 * the positioning receiver, state, UI, geodatabase, map, forms, login and app chooser. Later code
 * that asks those base types for an instance then gets the desktop variant. The steps in
 * initialize depend on their order, and on Windows it also starts high-accuracy updates on the
 * shared fxLocationManager.
 */
package com.welvavex.unity;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.welvavex.common.FxGenerateGeodatabase;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.FxPlatform;
import com.welvavex.common.FxScriptUtils;
import com.welvavex.common.Platform;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.ModuleIconData;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.FxFormHelper;
import com.welvavex.unity.forms.attributetype.FxTypeFactory;
import com.welvavex.unity.forms.attributetype.TypeFactory;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.location.BaseTPSDKManager;
import com.welvavex.unity.location.FxGlobalLocationListener;
import com.welvavex.unity.location.FxLocationManager;
import com.welvavex.unity.location.LocationDesiredAccuracy;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.receiver.FxEmptyTPSDKManager;
import com.welvavex.unity.receiver.FxTPSDKManager;
import com.welvavex.unity.script.FormScripting;
import com.welvavex.unity.settings.AboutPrefsUtils;
import com.welvavex.unity.ui.AppChooserManager;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.ItemPicker;
import com.welvavex.unity.ui.LoginManager;
import com.welvavex.unity.ui.appchooser.FxAppChooserManager;
import com.welvavex.unity.ui.login.FxAgoUtils;
import com.welvavex.unity.ui.login.FxLoginManager;
import com.welvavex.unity.ui.receiver.PositioningConfigPicker;
import com.welvavex.unity.ws.ApplicationVersionsTask;
import com.welvavex.util.FxUiUtils;
import com.welvavex.util.android.task.SyncTaskResult;
import com.welvavex.util.arcgis.BaseGeodatabaseUtils;
import com.welvavex.util.arcgis.FxGeodatabaseCache;
import com.welvavex.util.arcgis.FxGeodatabaseUtils;
import com.welvavex.util.arcgis.FxMapUtils;
import com.welvavex.util.arcgis.FxPositionMetaData;
import com.welvavex.util.arcgis.GenerateGeodatabase;
import com.welvavex.util.arcgis.GeodatabaseCache;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.MyEventBus;

public class AppLaunch {

    /**
     * Shared location manager, created at class load; initialize starts its updates only on
     * Windows, the same condition under which the location driver is loaded.
     */
    public static FxLocationManager fxLocationManager = new FxLocationManager();

    /**
     * isUnitTest must be non-null, because it is unboxed where LoginManager is registered.
     * Platform must be installed before any call to Platform.getInstance(), which the log-file
     * paths below already need.
     */
    public static void initialize(Boolean isUnitTest) {
        ArcGISRuntimeEnvironment.setLicense(
                "ARCGIS_RUNTIME_LICENSE_PLACEHOLDER");
        MyEventBus.init();

        //  Init custom Platform instance
        Platform.setInstance(new FxPlatform());

        // The property names WelvavexUnity.txt while LogUtils.initLogging runs, and is then
        // repointed to ADAL4j.log.txt for anything that reads it afterwards.
        System.setProperty("org.slf4j.simpleLogger.logFile", new File(Platform.getInstance().getExternalDocumentRoot(), "WelvavexUnity.txt").getAbsolutePath());

        LogUtils.initLogging();

        System.setProperty("org.slf4j.simpleLogger.logFile", new File(Platform.getInstance().getExternalDocumentRoot(), "ADAL4j.log.txt").getAbsolutePath());

        String versionText = AboutPrefsUtils.getVersionSummary(MyAppleApplication.getJavaFxVersion(),
                MyAppleApplication.getBuildNumber(), MyAppleApplication.getGitHash());

        String logMessage =  "App " + versionText +  " on JavaFX platform [" + System.getProperty("os.name");

        logMessage += "] launched at: " + new Date();

        LogUtils.i(logMessage);

        // Paths are appended to user.dir, so they start with a separator. Backslashes are used on
        // every platform except macOS.
        String databaseDriver = "\\appResources\\FxSQLite.dll";     // Windows
        String locationDriver = "\\appResources\\FxLocationManager.dll";
        if (Platform.isMacOS()) {
            databaseDriver = "/appResources/libsqlite3.so";
            // macOS has no location driver; the second load runs only on Windows anyway.
            locationDriver = "";
        }

        try {
            File nativeJavaDbLibrary = new File(System.getProperty("user.dir") + databaseDriver);

            // If file not found, check parent path.
            if (!nativeJavaDbLibrary.exists() && (nativeJavaDbLibrary.getParentFile() != null
                    && nativeJavaDbLibrary.getParentFile().getParentFile() != null)) {
                LogUtils.i("Native library doesn't exist at path, trying parent directory instead.");
                nativeJavaDbLibrary = new File(nativeJavaDbLibrary.getParentFile().getParentFile(), nativeJavaDbLibrary.getName());
            }

            LogUtils.i("Attempting to load database driver from: " + nativeJavaDbLibrary.getAbsolutePath());
            // System.load needs an absolute path. A failure here jumps to the catch, so the
            // location driver is then not loaded either.
            System.load(nativeJavaDbLibrary.getAbsolutePath());

            if (Platform.isWindows()) {
                nativeJavaDbLibrary = new File(System.getProperty("user.dir") + locationDriver);

                // If file not found, check parent path.
                if (!nativeJavaDbLibrary.exists() && (nativeJavaDbLibrary.getParentFile() != null
                        && nativeJavaDbLibrary.getParentFile().getParentFile() != null)) {
                    LogUtils.i("Native library doesn't exist at path, trying parent directory instead.");
                    nativeJavaDbLibrary = new File(nativeJavaDbLibrary.getParentFile().getParentFile(), nativeJavaDbLibrary.getName());
                }

                LogUtils.i("Attempting to load location driver from: " + nativeJavaDbLibrary.getAbsolutePath());
                System.load(nativeJavaDbLibrary.getAbsolutePath());
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing or incompatible library is only logged, and startup carries on with the
            // registrations below.
            LogUtils.e("Failed to load native library: " + e);
        }

        FormScripting.setInstance(new FormScripting(new FxScriptUtils()));

        EventBus.builder().ignoreGeneratedIndex(true);

        MyEventBus.dumpSubscribers();

        // Windows gets the real receiver manager; other platforms get the empty one, so callers of
        // BaseTPSDKManager still find an instance.
        if (Platform.isWindows()) {
            BaseTPSDKManager.setInstance(new FxTPSDKManager());
        }
        else {
            BaseTPSDKManager.setInstance(new FxEmptyTPSDKManager());
        }

        // The flag is set before the State instance is created, so FxState can read it during
        // construction.
        State.isUnitTest = isUnitTest;
        State.setInstance(new FxState());
        BaseUiUtils.setInstance(new FxUiUtils());
        GeodatabaseCache.setInstance(new FxGeodatabaseCache());
        // Each factory yields an anonymous subclass with a fixed serialVersionUID, so serialized
        // instances keep a stable stream version.
        MapLayer.setFactory(() -> new MapLayer() {
            private static final long serialVersionUID = 4434835793794058509L;
        });
        MapLayerSelection.setFactory(() -> new MapLayerSelection() {
            private static final long serialVersionUID = -3265620312785841824L;
        });
        ModuleIconData.setFactory((moduleId, normal, selected) -> new ModuleIconData(moduleId, normal, selected) {
            private static final long serialVersionUID = -7511555692967980731L;
        });
        // The empty override means version-check results produce no user notification on this
        // platform.
        ApplicationVersionsTask.setFactory((taskName, taskIdGenerator, taskResultStore, userId) -> new ApplicationVersionsTask(taskName, taskIdGenerator, taskResultStore, userId) {
            @Override
            protected void onNotifyUser(SyncTaskResult result, long tableId) {
            }
        });
        GenerateGeodatabase.setInstance(new FxGenerateGeodatabase());
        // Geometry can be built either from a geometry with its spatial reference or from position
        // metadata; both paths yield FxMapGeometry.
        MapGeometry.setFactory(new MapGeometry.Factory() {
            public MapGeometry create(Geometry geometry, SpatialReference spatialReference) {
                return new FxMapGeometry(geometry, spatialReference);
            }

            public MapGeometry create(BasePositionMetaData positionMetaData) {
                return new FxMapGeometry(positionMetaData);
            }
        });
        TypeFactory.setInstance(new FxTypeFactory());
        FxMapUtils mapUtils  = new FxMapUtils();
        BaseMapUtils.setInstance(mapUtils);
        BaseGeodatabaseUtils.setInstance(new FxGeodatabaseUtils());
        BaseGlobalLocationListener.setFactory(FxGlobalLocationListener::new);

        PositionMetaDataFactory.setInstance(new PositionMetaDataFactory() {
            @Override
            public FxPositionMetaData createPositionMetaData() {
                return new FxPositionMetaData();
            }
        });
        BaseFormHelper.setInstance(new FxFormHelper());
        ItemPicker.setInstance(new PositioningConfigPicker());

        // LoginManager is registered here only when isUnitTest is true.
        if (isUnitTest) {
            LoginManager.setInstance(new FxLoginManager());
        }
        AppChooserManager.setInstance(new FxAppChooserManager());
        BaseAgoUtils.setInstance(new FxAgoUtils());

        // Set up global location services
        if (Platform.isWindows()) {
            fxLocationManager.startUpdatingLocation(LocationDesiredAccuracy.LOCATION_DESIRED_ACCURACY_HIGH);
        }




        // The default charset is logged because it governs any byte-to-text conversion that does
        // not name an encoding.
        final Charset defaultCharset = Charset.defaultCharset();
        LogUtils.i("Character Set is " + defaultCharset.displayName());
    }

}
