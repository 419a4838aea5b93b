/*
 * Adapts a native camera-property proxy to ICameraProperty. The proxy goes to the
 * SpatialImageProperty base and is also kept here, and getPixelSize reads it afresh on every call.
 */
package com.welvavex.jcontracts.proxy.interfaces;

import com.welvavex.jcontracts.interfaces.ICameraProperty;
import com.welvavex.jcontracts.proxy.wrapped.ICameraPropertyProxy;
import com.welvavex.jcontracts.proxy.wrapped.ISpatialImagePropertyProxy;

public class CameraProperty extends SpatialImageProperty implements ICameraProperty {
    ICameraPropertyProxy cameraPropertyProxy = null;

    public CameraProperty(ICameraPropertyProxy value) {
        super(value);
        this.cameraPropertyProxy = value;
    }

    /**
     * Narrows a generic proxy through the native camera cast, which yields null when the native
     * side returns no camera property.
     */
    public CameraProperty(ISpatialImagePropertyProxy value) {
        super(value);
        this.cameraPropertyProxy = ISpatialImagePropertyProxy.getCameraProperty(value);
    }

    /**
     * Empty because this class caches nothing, so there is nothing to push to or pull from the
     * proxy.
     */
    @Override
    public void updateProxy() {}

    @Override
    public void updateFromProxy() {}

    @Override
    public double getPixelSize() {
        return cameraPropertyProxy.getPixelSize();
    }
}
