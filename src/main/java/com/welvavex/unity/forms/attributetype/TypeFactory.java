/*
 * Holds one process-wide factory in a static field. setInstance must be called before getInstance,
 * which otherwise returns null, and getInstance casts to the caller's type parameter without
 * checking it.
 */
package com.welvavex.unity.forms.attributetype;

import com.welvavex.unity.model.forms.FieldType;

public abstract class TypeFactory<T extends BaseTypeView> {
	private static TypeFactory<?> instance;
	
	@SuppressWarnings("unchecked")
	public static <X extends BaseTypeView> TypeFactory<X> getInstance() {
		return (TypeFactory<X>)instance;
	}
	
	public static <U extends BaseTypeView> void setInstance(TypeFactory<U> instance) {
		TypeFactory.instance = instance;
	}
	
	/**
	 * Creates a strongly typed form for the specified type.
	 */
	public abstract T getType(FieldType type);
}
