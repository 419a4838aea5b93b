/*
 * Base callback that drives the shared progress indicator from BaseUiUtils. updateProgressMessage
 * shows or updates it, and both response callbacks dismiss it. Subclasses that override a response
 * callback must call super, or the indicator stays on screen.
 */
package com.welvavex.unity.ws;

import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.util.android.task.Task;

public abstract class ProgressDelegate<S, E> {

	public void updateProgressMessage(final String message) {
		// The message is shown with a task progress of -1.
		BaseUiUtils.getInstance().updateOrShowProgress(message, new Task.TaskProgress(-1), false, true);
	}

	public void onSuccessResponse(S successModelMap) {
		BaseUiUtils.getInstance().dismissProgress();
	}

	public void onFailureResponse(E failureModelMap) {
		BaseUiUtils.getInstance().dismissProgress();
	}

	/**
	 * Returns this, so the call can be chained onto construction.
	 */
	public ProgressDelegate<S, E> setRunSilently(final boolean isRunSilently) {
		this.runSilently = isRunSilently;
		return this;
	}

	private boolean runSilently = false;


}
