/*
 * Checked exception that declares only its serialisation id.
 */
package com.welvavex.unity.ws;

public class SyncInProgressException extends Exception {

	private static final long serialVersionUID = -7299845792102333005L;

}
