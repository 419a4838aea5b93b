/*
 * Adapts a Spring client request to OkHttp. Whatever Spring writes as the body is collected in a
 * byte buffer. executeInternal then turns that buffer, the method, the URI and the headers into
 * one blocking OkHttp call. The response is wrapped so that Spring reads its status, headers and
 * body from it, and closing the wrapper closes the OkHttp body.
 */
package com.welvavex.common.resttemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.AbstractClientHttpRequest;
import org.springframework.http.client.AbstractClientHttpResponse;
import org.springframework.http.client.ClientHttpResponse;

/**
 * A Spring request sent with an {@link OkHttpClient}. The body is kept in memory and sent, with
 * the headers, when the request is executed.
 */
public class OkHttpClientHttpRequest extends AbstractClientHttpRequest {

	private final OkHttpClient client;

	private final URI uri;

	private final HttpMethod method;

	/**
	 * Starts at 1024 bytes and grows as needed, so the whole body stays in memory until execution.
	 */
	private final ByteArrayOutputStream bufferedOutput = new ByteArrayOutputStream(1024);

	public OkHttpClientHttpRequest(OkHttpClient client, URI uri, HttpMethod method) {
		this.client = client;
		this.uri = uri;
		this.method = method;
	}

	@Override
	public HttpMethod getMethod() {
		return this.method;
	}

	@Override
	public String getMethodValue() {
		return this.method.name();
	}

	@Override
	public URI getURI() {
		return this.uri;
	}

	@Override
	protected OutputStream getBodyInternal(HttpHeaders headers) {
		// The headers are ignored here because they are applied only when the request is executed.
		return this.bufferedOutput;
	}

	/**
	 * A request without content sends no body, except for the methods that require one, which
	 * send an empty body.
	 */
	@Override
	protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException {
		byte[] content = this.bufferedOutput.toByteArray();
		String methodName = this.method.name();

		RequestBody body = null;
		// With an empty buffer a method such as GET gets a null body, which OkHttp requires for
		// GET. A POST with nothing written still gets an empty body, because OkHttp requires a
		// body for POST.
		if (content.length > 0 || okhttp3.internal.http.HttpMethod.requiresRequestBody(methodName)) {
			String contentType = headers.getFirst(HttpHeaders.CONTENT_TYPE);
			// A missing Content-Type header gives a body with no media type.
			body = RequestBody.create(contentType == null ? null : MediaType.parse(contentType), content);
		}

		Request.Builder builder = new Request.Builder().url(this.uri.toURL()).method(methodName, body);
		// Each value of a repeated header is added on its own, so a header with several values
		// keeps all of them.
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				builder.addHeader(header.getKey(), value);
			}
		}

		// Blocks until the response headers arrive, and a network failure comes out as an
		// IOException.
		return new OkHttpClientHttpResponse(this.client.newCall(builder.build()).execute());
	}

	/**
	 * The OkHttp response as a Spring response; closing it closes the OkHttp body.
	 */
	private static class OkHttpClientHttpResponse extends AbstractClientHttpResponse {

		private final Response response;

		/**
		 * Built on the first getHeaders call and reused after that.
		 */
		private HttpHeaders headers;

		OkHttpClientHttpResponse(Response response) {
			this.response = response;
		}

		@Override
		public int getRawStatusCode() {
			return this.response.code();
		}

		@Override
		public String getStatusText() {
			return this.response.message();
		}

		@Override
		public InputStream getBody() {
			ResponseBody body = this.response.body();
			// An absent body reads as an empty stream instead of null.
			return body == null ? new ByteArrayInputStream(new byte[0]) : body.byteStream();
		}

		@Override
		public HttpHeaders getHeaders() {
			if (this.headers == null) {
				HttpHeaders result = new HttpHeaders();
				for (String name : this.response.headers().names()) {
					for (String value : this.response.headers(name)) {
						result.add(name, value);
					}
				}
				this.headers = result;
			}
			return this.headers;
		}

		@Override
		public void close() {
			ResponseBody body = this.response.body();
			if (body != null) {
				body.close();
			}
		}
	}
}
