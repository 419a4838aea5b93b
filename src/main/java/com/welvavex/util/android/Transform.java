package com.welvavex.util.android;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents an object that can transform a type V into a type R, each possibly with its subtype.
 *
 * @param <V> the type to transform from
 * @param <R> the type to transform to
 */
public abstract class Transform<V, R> {
	/**
	 * Transform a value from V to R.
	 * 
	 * @param value the value to transform, or null
	 * @return the transformed value, or null
	 */
	public abstract R transform(V value);
	
	/**
	 * Create a collection to hold the results of a {@link #map(Collection)} call.  The default implementation returns
	 * a new {@link ArrayList}, but this may be overridden.
	 * 
	 * @return a new result collection
	 */
	public Collection<R> createResultCollection() {
		return new ArrayList<R>();
	}
	
	/**
	 * Transform a collection of values from V to R.
	 * 
	 * @param values values to transform
	 * @return a collection of transformed values
	 */
	public Collection<R> map(Collection<V> values) {		
		// Each call takes a fresh collection from createResultCollection. An override must return
		// a new, mutable instance every time.
		return map(values, createResultCollection());
	}
	
	/**
	 * Transform a collection of values from V to R.
	 * 
	 * @param values values to transform
	 * @return a collection of transformed values
	 */
	public <RC extends Collection<R>> RC map(Collection<V> values, RC result) {
		// A null input returns null rather than an empty collection, and the result collection is
		// left untouched.
		if (values != null) {
			for (V value : values) {
				// Null elements are passed to transform, and whatever it returns, null included,
				// is added.
				result.add(transform(value));
			}
			
			return result;
		} else {
			return null;
		}
	}
}
