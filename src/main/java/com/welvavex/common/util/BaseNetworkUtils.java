package com.welvavex.common.util;

import java.net.Proxy;

public abstract class BaseNetworkUtils {

	public enum NetworkType {
		wifi, mobile, none;
	};

	private static BaseNetworkUtils instance;
	private Proxy cachedProxy;

	public static void setInstance(BaseNetworkUtils networkUtils) {
		instance = networkUtils;
	}

	public static BaseNetworkUtils getInstance() {
		return instance;
	}

	public boolean isNetworkOk() {
		return isNetworkOk(false);
	}

	public boolean isNetworkOk(boolean wifiOnly) {
		return this.isNetworkOk(wifiOnly, false);
	}

	public abstract NetworkType getNetworkState();

	/**
	 * With wifiOnly, only wifi counts. Otherwise any state except none is fine. notifyUser runs
	 * only on failure.
	 */
	public boolean isNetworkOk(boolean wifiOnly, boolean notifyUser) {
		NetworkType networkType = getNetworkState();
		boolean networkOk;
		if (wifiOnly) networkOk = networkType == NetworkType.wifi;
		else networkOk = networkType != NetworkType.none;
		if (!networkOk && notifyUser) notifyUser();
		return networkOk;
	}

	protected abstract void notifyUser();

	/**
	 * The first lookup is cached for the life of the instance. Proxy.NO_PROXY marks "looked, found
	 * none", so this returns null and later proxy changes are never seen.
	 */
	public Proxy getProxy() {
		if (cachedProxy == Proxy.NO_PROXY) {
			return null; // We checked before. We know there is no proxy.
		}
		if (cachedProxy == null) { // If we haven't already looked for a proxy
			cachedProxy = this.getSystemProxy(); // We try.
			if (cachedProxy == null) { // If there is really no proxy
				cachedProxy = Proxy.NO_PROXY; // Remember it to stop looking.
			}
		}
		return cachedProxy == Proxy.NO_PROXY ? null : cachedProxy;
	}

	protected abstract Proxy getSystemProxy();
}
