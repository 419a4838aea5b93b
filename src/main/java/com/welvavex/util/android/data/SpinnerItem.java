/*
 * Contract for a serializable item that holds a value and its display text.
 */
package com.welvavex.util.android.data;

import java.io.Serializable;

public interface SpinnerItem<T extends Serializable> extends Serializable {
	public String toString();
	public T getValue();
	public String getDisplayValue();
}
