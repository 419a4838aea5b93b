package com.welvavex.jcontracts.proxy.interfaces;

import com.welvavex.jcontracts.interfaces.ISpatialImageProperty;
import com.welvavex.jcontracts.proxy.wrapped.ISpatialImagePropertyProxy;

public abstract class SpatialImageProperty implements ISpatialImageProperty {
    ISpatialImagePropertyProxy spatialImagePropertyProxy = null;

    public SpatialImageProperty(ISpatialImagePropertyProxy value) {
        this.spatialImagePropertyProxy = value;
    }

    /**
     * Writes the values held here to the native object.
     */
    public abstract void updateProxy();

    /**
     * Reads the values of the native object into this one.
     */
    public abstract void updateFromProxy();
}
