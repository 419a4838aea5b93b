/*
 * Immutable, serializable pairing of an auth token URL with credentials that acts as a value
 * object: both parts are required and together define equality and hashing.
 */
package com.welvavex.unity.data;

import java.io.Serializable;

public class AuthCredentials implements Serializable {

	private static final long serialVersionUID = -1;

	private final String authTokenUrl;
	private final Credentials credentials;

	/**
	 * Rejects null for either argument, so equals, hashCode and toString can dereference both
	 * fields without checks.
	 */
	public AuthCredentials(String authTokenUrl, Credentials usernamePassword) {
		if (authTokenUrl == null) {
			throw new IllegalArgumentException("authTokenUrl may not be null");
		}
		if (usernamePassword == null) {
			throw new IllegalArgumentException("usernamePassword may not be null");
		}

		this.authTokenUrl = authTokenUrl;
		this.credentials = usernamePassword;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AuthCredentials that = (AuthCredentials) o;

		if (!authTokenUrl.equals(that.authTokenUrl)) return false;
		if (!credentials.equals(that.credentials)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Standard 31-multiplier combination of the two field hashes, covering the same fields
		// equals compares.
		int result = authTokenUrl.hashCode();
		result = 31 * result + credentials.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return authTokenUrl + " (username '" + credentials + "')";
	}

	public String getAuthTokenUrl() {
		return authTokenUrl;
	}

	public Credentials getCredentials() {
		return credentials;
	}
}
