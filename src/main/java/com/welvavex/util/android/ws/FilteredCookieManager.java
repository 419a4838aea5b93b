package com.welvavex.util.android.ws;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclass of {@link CookieManager} with the ability to:
 * <ol>
 * <li>Exclude specific URIs.</li>
 * <li>Accept persistent, non-session cookies</li>
 * </ol>
 *
 */
public class FilteredCookieManager extends CookieManager
{
	/**
	 * Matched by URI equality on the whole URI, so excluding one URI does not exclude other paths
	 * or queries on the same host.
	 */
	private Set<URI> excludeUris = new HashSet<URI>();
	
	public FilteredCookieManager()
	{
		// Every cookie from every URI is accepted; this policy never rejects.
		setCookiePolicy(new CookiePolicy()
		{
			public boolean shouldAccept(URI uri, HttpCookie cookie)
			{
				//If provided Cookie does not have any expiry, set the longest possible to end up with persistent cookie store.
				if(cookie.getMaxAge() < 0)
					cookie.setMaxAge(Long.MAX_VALUE);
				return true;
			}
		});
	}
	
	public void excludeUri(URI uri)
	{
		excludeUris.add(uri);
	}
	
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException
	{
		// Only outgoing Cookie headers are suppressed; put is inherited, so responses from
		// excluded URIs still store cookies.
		if(excludeUris.contains(uri))
			return Collections.emptyMap();
		else
			return super.get(uri, requestHeaders);
	}
	
	/**
	 * For debugging purposes only - provides a String representation of this client's cookie store.
	 * 
	 * @return a String representation of this client's cookie store.
	 */
	public String getDebugString()
	{
		CookieStore cookieStore = getCookieStore();
		if(cookieStore != null && cookieStore.getCookies() != null)
		{
			// Copied once so the count and the listed cookies come from the same snapshot.
			Collection<HttpCookie> cookies = new ArrayList<HttpCookie>(cookieStore.getCookies());
			StringBuilder buf = new StringBuilder("Cookies: ").append(cookies.size()).append(" [\n");
			for(HttpCookie cookie : cookies)
			{
				buf.append(cookie.toString()).append("\n");
			}
			buf.append("]");
			return buf.toString();
		}
		// Null rather than an empty listing when no cookie store is available.
		return null;
	}
}
