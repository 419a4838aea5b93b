package com.welvavex.unity.json.config;

/**
 * Photo limits of an attachment config: besides the common ones, the resolution (long edge in
 * pixels) and the quality (0 to 1; 0 means unset).
 */
public class PhotoAttachmentConfig extends AttachmentSubConfig {

	private static final long serialVersionUID = 1L;

	private long resolution;
	private float quality;

	public long getResolution() {
		return resolution;
	}

	public void setResolution(long resolution) {
		this.resolution = resolution;
	}

	public float getQuality() {
		return quality;
	}

	public void setQuality(float quality) {
		this.quality = quality;
	}
}
