package com.welvavex.util.android.concurrent;

/**
 * Base type for a parallelly loaded results container.  Allows getting the
 * result without needing to know the exact type of the container.  Each
 * container may override {@link #getResult()} with a more specific return type. 
 */
public interface Callback<T extends CallbackResult> {
	/**
	 * Returns null while the operation is still pending; CallbackGroup treats null as unfinished.
	 */
	public T getResult();
}
