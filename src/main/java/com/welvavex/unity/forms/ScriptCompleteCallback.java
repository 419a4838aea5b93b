/*
 * Single callback reporting whether a script run ended successfully.
 */
package com.welvavex.unity.forms;

public interface ScriptCompleteCallback {
	public void onComplete(boolean success);
}
