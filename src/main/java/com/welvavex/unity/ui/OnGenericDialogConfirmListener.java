package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 * Listener for generic dialog events
 * <T> the parameter type to pass with the Tag in the confirm action
 */
public interface OnGenericDialogConfirmListener<T>
{
	/**
	 * Event to call when the user clicks OK on the dialog
	 * @param tag the tag of the dialog
	 * @param data the data set with the dialog
	 * @param result additional result information from the dialog
	 */
	void onConfirmGenericDialog(String tag, T data, Bundle result);
}
