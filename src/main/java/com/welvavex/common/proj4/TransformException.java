/*
 * Checked exception that Transform.checkReturn throws, with the failing error code in its message.
 */
package com.welvavex.common.proj4;

public class TransformException extends Exception {

	public TransformException(String string) {
		super(string);
	}

}
