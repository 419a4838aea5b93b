package com.welvavex.common.resttemplate;

import com.welvavex.util.android.ws.FilteredCookieManager;

import java.net.CookieHandler;
import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;

/**
 * Factory that creates {@link OkHttpClientHttpRequest OkHttpClientHttpRequests} using a {@link OkHttpClient}.
 */
public class OkHttpClientHttpRequestFactory implements ClientHttpRequestFactory {

	/**
	 * All three timeouts default to 10 seconds.
	 */
	private int readTimeout = 10000;

	private int writeTimeout = 10000;

	private int connectTimeout = 10000;

	private Proxy proxy;

	private final boolean defaultClient;

	/**
	 * Default constructor.
	 */
	public OkHttpClientHttpRequestFactory() {
		defaultClient = true;
	}

	/**
	 * Sets the underlying read timeout in milliseconds. A value of 0 specifies
	 * an infinite timeout.
	 *
	 * @param readTimeout
	 * the timeout value to be used in milliseconds
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Sets the underlying write timeout in milliseconds. A value of 0 specifies
	 * an infinite timeout.
	 *
	 * @param writeTimeout
	 * the timeout value to be used in milliseconds
	 */
	public void setWriteTimeout(int writeTimeout) {
		this.writeTimeout = writeTimeout;
	}

	/**
	 * Sets the underlying connect timeout in milliseconds. A value of 0 means
	 * no timeout, otherwise values must be between 1 and
	 * {@link Integer#MAX_VALUE} when converted to milliseconds
	 *
	 * @param connectTimeout
	 * the timeout value to be used in milliseconds
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Sets the underlying proxy.
	 *
	 * @param proxy
	 * the proxy value to be used
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * This builder is shared by every factory. Configuring and building happen under one lock so
	 * that another factory's timeouts, proxy or cookie jar can't slip in between.
	 */
	private static final OkHttpClient.Builder builder = new OkHttpClient.Builder();
	/*
	 * @see
	 * org.springframework.http.client.ClientHttpRequestFactory#createRequest
	 * (java.net.URI,
	 * org.springframework.http.HttpMethod)
	 */
	@Override
	public ClientHttpRequest createRequest(final URI uri, HttpMethod httpMethod) {
		synchronized (builder) {
			builder.connectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS)
					.writeTimeout(this.writeTimeout, TimeUnit.MILLISECONDS)
					.readTimeout(this.readTimeout, TimeUnit.MILLISECONDS)
					.proxy(this.proxy);

			// A FilteredCookieManager is installed as the JVM-wide handler only when none is set.
			// The handler is then shared by all clients built here.
			if (CookieHandler.getDefault() == null) {
				CookieHandler.setDefault(new FilteredCookieManager());
			}

			CookieJar cookieJar = new JavaNetCookieJar(CookieHandler.getDefault());
					
			builder.cookieJar(cookieJar);

		    // Each request gets a newly built client.
		    return new OkHttpClientHttpRequest(builder.build(), uri, httpMethod);
		}
	}
}
