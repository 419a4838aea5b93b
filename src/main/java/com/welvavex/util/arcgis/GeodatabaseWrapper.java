/*
 * Holds one opened geodatabase of type G and looks up its tables by layer name or index. The cache
 * disposes it, and preload does nothing unless a subclass overrides it.
 */
package com.welvavex.util.arcgis;

public abstract class GeodatabaseWrapper<G, GBT, FEATURE> {

	private G geodatabase;

	protected GeodatabaseWrapper(G geodatabase) {
		this.geodatabase = geodatabase;
	}

	public abstract void dispose();

	public void preload() {
	}

	public G getGeodatabase() {
		return geodatabase;
	}

	public abstract GeodatabaseTableWrapper<GBT, FEATURE> getTableByLayerName(String layerName);

	public abstract GeodatabaseTableWrapper<GBT, FEATURE> getTableByLayerIndex(long query);

}
