package com.welvavex.util;

/**
 * Event requesting that the current screen state be popped.
 */
public class PopScreenStateEvent {

	/**
	 * By default one level is popped, with animation.
	 */
	private boolean root = false;
	private boolean animate = true;
	private String debugString;

	public PopScreenStateEvent(String debugString) {
		this.debugString = debugString;
	}

	/**
	 * If true, will clear back stack to root where applicable.
	 */
	public boolean isRoot() {
		return root;
	}
	public PopScreenStateEvent setRoot(boolean root) {
		this.root = root;
		return this;
	}

	/**
	 * If true, will show a transition animation when switching screens, if possible.
	 */
	public boolean isAnimate() {
		return animate;
	}
	public PopScreenStateEvent setAnimate(boolean animate) {
		this.animate = animate;
		return this;
	}

	public String getDebugString() {
		// The class name is prefixed, so the stored string does not need to name the event type.
		return "PopScreenStateEvent: " + debugString;
	}

}
