package com.welvavex.util;

/**
 * Event naming a target screen state to be made visible.
 */
public class TargetScreenStateEvent {

	private String debugString;

	public TargetScreenStateEvent(String debugString) {
		this.debugString = debugString;
	}

	public String getDebugString() {
		// Prefixed with the event type so log lines show which event they came from.
		return "TargetScreenStateEvent: " + debugString;
	}
}
