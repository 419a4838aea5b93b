/*
 * Holds video attachment settings: resolution and quality maps keyed by platform id, plus a
 * duration in minutes. The platform getters pick the entry for the running platform.
 */
package com.welvavex.unity.json.config;

import com.welvavex.common.Platform;

import java.util.Map;

public class VideoAttachmentConfig extends AttachmentSubConfig {

	private static final long serialVersionUID = -2405822751753169859L;

	private Map<String, String> resolution;
	private Map<String, String> quality;
	private long durationMinutes;
	
	public Map<String, String> getResolution() {
		return resolution;
	}

	public void setResolution(Map<String, String> resolution) {
		this.resolution = resolution;
	}

	public Map<String, String> getQuality() {
		return quality;
	}

	public void setQuality(Map<String, String> quality) {
		this.quality = quality;
	}

	public long getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(long durationMinutes) {
		this.durationMinutes = durationMinutes;
	}

	public String getPlatformQuality() {
		if (quality != null) {
			// The key is the current platform id as a decimal string, e.g. id 2 looks up "2"; the
			// result is null when the map is unset or has no such entry.
			return quality.get(String.valueOf(Platform.getInstance().getPlatformName().getId()));
		}
		return null;
	}

	public String getPlatformResolution() {
		if (resolution != null) {
			return resolution.get(String.valueOf(Platform.getInstance().getPlatformName().getId()));
		}
		return null;
	}
}
