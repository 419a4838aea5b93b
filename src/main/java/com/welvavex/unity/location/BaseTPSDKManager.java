/*
 * Base for the positioning device manager, reached through a single static instance that some
 * caller must install with setInstance. Subclasses supply the connection lifecycle (init, connect,
 * disconnect, option codes). The base keeps the model name, the last tilt and a listener set that
 * subclasses notify of new positions.
 */
package com.welvavex.unity.location;

import com.welvavex.common.location.IGeoidCalculatorFactory;
import com.welvavex.common.location.PositioningConfigUtils;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.model.location.TiltEvent;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class BaseTPSDKManager {
    /**
     * Null until setInstance is called, so getInstance returns null before then.
     */
    protected static BaseTPSDKManager instance = null;
    protected String currentModel = "TPSDK";
    protected TiltEvent lastTilt = null;
    public TiltEvent getLastTilt() {
        return lastTilt;
    }

    public static BaseTPSDKManager getInstance() {
        return instance;
    }

    public static void setInstance(BaseTPSDKManager instance) {
        BaseTPSDKManager.instance = instance;
    }

    /**
     * This writes a static field shared by PositioningConfigUtils, so it affects every user of
     * that class. A null factory leaves the current one in place.
     */
    public void configure(IGeoidCalculatorFactory geoidCalculatorFactory) {
        if (geoidCalculatorFactory != null) {
            PositioningConfigUtils.geoidCalculatorFactory = geoidCalculatorFactory;
        }
    }

    public abstract boolean init(PositioningConfig positioningConfig);

    //should the app fall back to using internal GPS if TPSDK GPS fails
    public boolean isFallbackToInternalGPS() {
        // The default answer is no; subclasses can override it.
        return false;
    }

    public abstract void beginDisconnect();

    public abstract boolean isConnected();

    public abstract void connectLastDevice();

    public abstract void applyOptionCode(String optionCode);

    public String getWetZoneErrorStatus() {
        // A fixed status token; subclasses can override it to report something else.
        return "NoRTXOffshore";
    }

    public interface OnPositionChangedListener<T extends BasePositionMetaData> {
        void onPositionChanged(T position);
    }

    /**
     * LinkedHashSet keeps listeners in the order they were added and holds each one once. Adding
     * the same listener twice keeps a single entry, and removing one that is absent does nothing.
     */
    protected final Set<OnPositionChangedListener> positionChangedListeners = new LinkedHashSet<OnPositionChangedListener>();

    public void addPositionChangedListener(OnPositionChangedListener listener) {
        positionChangedListeners.add(listener);
    }

    public void removePositionChangedListener(OnPositionChangedListener listener) {
        positionChangedListeners.remove(listener);
    }

    public String getCurrentModel() {
        return currentModel;
    }

    /**
     * A plain holder with public, unvalidated fields; any of them may be null.
     */
    public static class Subscription {
        public String type;
        public String optionCode;
        public Date start;
        public Date end;
    }
}
