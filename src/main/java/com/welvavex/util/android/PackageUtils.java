package com.welvavex.util.android;

import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.data.VersionNumber;

/**
 * Package utility methods.
 */
public class PackageUtils {
	
	/**
	 * Compares one version string to another.  Works like {@link VersionNumber#compareTo(VersionNumber)}, 
	 * but takes version strings as parameters.  If parsing of a version string fails, then an error is logged and 
	 * an equal version number is assumed.
	 * 
	 * @param versionStr1 a version string to parse and compare
	 * @param versionStr2 another version string to parse and compare
	 * @return the result of comparing the parsed version numbers, or 0 if either can't be parsed
	 */
	public static int compareTo(String versionStr1, String versionStr2) {
		// If either string fails to parse, the result is 0, the same as equal versions. Only
		// IllegalArgumentException is caught; any other exception reaches the caller.
		try {
			VersionNumber v1 = VersionNumber.parse(versionStr1);
			VersionNumber v2 = VersionNumber.parse(versionStr2);
			return v1.compareTo(v2);
		} catch (IllegalArgumentException e) {
			LogUtils.e("Cannot parse version string: " + e.getMessage(), e);
			return 0;
		}
	}

}
