package com.welvavex.unity.ui;

import android.os.Bundle;

/**
 * Adds the cancel callback, so implementers handle both confirm and cancel.
 */
public interface OnGenericDialogListener<T> extends OnGenericDialogConfirmListener<T>
{
	/**
	 * Event to call when the user clicks cancel on the dialog
	 * @param tag the tag of the dialog
	 * @param data the data set with the dialog
	 * @param result additional result information from the dialog
	 */
	void onCancelGenericDialog(String tag, T data, Bundle result);
}
