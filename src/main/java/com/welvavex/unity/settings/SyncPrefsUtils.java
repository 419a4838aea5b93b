/*
 * Two constants that give minimum sync intervals, both 60 seconds.
 */
package com.welvavex.unity.settings;

public class SyncPrefsUtils {
	public static final int MIN_DOWNLOAD_INTERVAL_SECONDS = 60; //60 seconds
	public static final int MIN_UPLOAD_FREQUENCY_SECONDS = 60; // 60 seconds
}
