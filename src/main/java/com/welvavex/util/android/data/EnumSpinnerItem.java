/*
 * Pairs an enum constant with the text shown for it, and toString returns that text, so anything
 * that displays items by toString shows the label rather than the constant name.
 */
package com.welvavex.util.android.data;

import java.io.Serializable;

public class EnumSpinnerItem<T extends Enum> implements SpinnerItem<T>, Serializable {
	private final T value;
	private final String displayValue;
	private static final long serialVersionUID = 7926624667395389726L;

	public EnumSpinnerItem(T value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	@Override
	public String toString() {
		return displayValue;
	}

	@Override
	public T getValue() {
		return value;
	}

	@Override
	public String getDisplayValue() {
		return displayValue;
	}

}
