package com.welvavex.unity.json.config;

import java.io.Serializable;

/**
 * One entry of the telemetry site attribute list read by TelogSiteAttributes.
 */
public class TelogSiteAttributeDefinition implements Serializable {

	private static final long serialVersionUID = 1L;
}
