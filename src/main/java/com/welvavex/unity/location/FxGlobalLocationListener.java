/*
 * Feeds desktop positions into the shared location listener from three sources: the internal FX
 * location manager, a TPSDK-managed device and a TMM client. The base class decides when the
 * request and stop hooks run. Each request hook installs a handler or listener that passes
 * positions to onPositionChanged, and each stop hook removes it or disconnects. Callback
 * registration, reset and update requests reach the base class only on Windows and otherwise
 * return without effect. Heading hooks are left empty.
 */
package com.welvavex.unity.location;

import com.welvavex.common.Platform;
import com.welvavex.common.location.PositioningConfigUtils;
import com.welvavex.common.model.location.ConnectionType;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.util.LogUtils;
import com.welvavex.tmmv2.MakeUnityPositionMetaData;
import com.welvavex.tmmv2.TMMClient;
import com.welvavex.tmmv2.TMMV2Position;
import com.welvavex.unity.AppLaunch;
import com.welvavex.util.arcgis.FxPositionMetaData;

import kotlin.Unit;

@SuppressWarnings("unused")
public class FxGlobalLocationListener extends BaseGlobalLocationListener<FxPositionMetaData> {

    /**
     * Casts the single instance held by the base class, so a ClassCastException follows if that
     * instance is of another subclass.
     */
    public static FxGlobalLocationListener getInstance(boolean startIfNotRunning) {
        return (FxGlobalLocationListener) BaseGlobalLocationListener.getInstance(startIfNotRunning);
    }

    /**
     * Reports GPS as available unconditionally, whatever source is active.
     */
    public boolean isGpsEnabled() {
        return true;
    }

    @Override
    public synchronized void registerCallback(LocationCallback<FxPositionMetaData> callback) {
        // Off Windows the callback is dropped silently: the caller gets no error and no positions.
        if (!Platform.isWindows()) {
            return;
        }
        super.registerCallback(callback);
    }

    @Override
    public synchronized void unregisterCallback(LocationCallback callback) {
        if (!Platform.isWindows()) {
            return;
        }
        super.unregisterCallback(callback);
    }

    @Override
    public void reset(PositioningConfig _positioningConfig) {
        if (!Platform.isWindows()) {
            return;
        }
        super.reset(_positioningConfig);
    }

    @Override
    protected synchronized void requestUpdates() {
        if (!Platform.isWindows()) {
            return;
        }
        super.requestUpdates();
    }

    @Override
    protected void requestInternalHeadingUpdates() {
        // Do nothing
    }

    @Override
    protected void stopInternalHeadingUpdates() {
        // Do nothing
    }

    @Override
    protected boolean requestTpsdkUpdates() {
        // Adds this listener before connecting, so the listener is already in place when the
        // connection starts reporting.
        BaseTPSDKManager.getInstance().addPositionChangedListener(this);
        BaseTPSDKManager.getInstance().connectLastDevice();
        // if TPSDK state is connected then no need to stay listening to internal
        return BaseTPSDKManager.getInstance().isFallbackToInternalGPS();
    }

    @Override
    protected void stopTpsdkUpdates() {
        BaseTPSDKManager.getInstance().removePositionChangedListener(this);
        // Detaches first, so positions that arrive during the disconnect are no longer forwarded.
        BaseTPSDKManager.getInstance().beginDisconnect();
    }

    @Override
    protected void requestInternalUpdates() {
        // Replaces any earlier handler on the shared manager; the Kotlin callback must return
        // Unit, hence Unit.INSTANCE.
        AppLaunch.fxLocationManager.setOnPositionChanged(positionMetaData -> {
                                                                        PositioningConfig positioningConfig
                                                                           = com.welvavex.common.location.PositioningConfigUtils
                                                                                     .getInstance()
                                                                                     .getPositioningConfig();
                                                                        // A missing config counts as not R-series, so
                                                                        // internal positions pass through. When an R-series
                                                                        // TPSDK connection is configured they are dropped,
                                                                        // which leaves that device as the only source.
                                                                        if (positioningConfig == null
                                                                                || positioningConfig
                                                                                           .getConnectionType()
                                                                                           .getCategory()
                                                                                           != ConnectionType.Category.TPSDK_RSeries) {

                                                                            super.onPositionChanged(
                                                                               positionMetaData);
                                                                        }
                                                                        return Unit.INSTANCE;
                                                                      });
    }

    @Override
    protected void stopInternalUpdates() {
        // Clearing the handler stops forwarding; the manager itself is not stopped here.
        AppLaunch.fxLocationManager.setOnPositionChanged(null);
    }

    @Override
    protected void requestTMMUpdates() {
        LogUtils.d("requestTMMUpdates() -> websocketClient.connect()");
        // The handler is set before connecting or registering, so data that arrives as soon as the
        // connection opens already has a consumer.
        TMMClient.INSTANCE.setOnPositionData((TMMV2Position positionData) -> {
            // Builds the metadata from the current positioning config and the source prefix; the
            // cast needs the factory to return an FxPositionMetaData.
            FxPositionMetaData pmd = (FxPositionMetaData) MakeUnityPositionMetaData
                    .makePositionMetaData(positionData,
                            PositioningConfigUtils.getInstance().getPositioningConfig(),
                            "FX_External_TMM_");

            onPositionChanged(pmd);
            return Unit.INSTANCE;
        });

        // Without a stored config the client registers through tmmRegister; with one it connects
        // directly.
        if (TMMClient.INSTANCE.getConfig() == null)
            TMMClient_desktopKt.tmmRegister("TMM_APP_ID_PLACEHOLDER");
        else
            TMMClient.INSTANCE.connect();
    }

    @Override
    protected void stopTMMUpdates() {
        // Only disconnects; the position handler stays installed.
        TMMClient.INSTANCE.disconnect();
    }
}
