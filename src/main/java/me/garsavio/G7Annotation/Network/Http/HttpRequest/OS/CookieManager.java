/*
 * Acts as the process's CookieHandler for connections. Before a request, get turns the store's
 * matching cookies into one Cookie header. After the response, put parses each Set-Cookie value
 * and asks the policy whether to keep it. put then gives each kept cookie a domain and path before
 * storing it.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest.OS;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookie handler for SDK levels below 9: keeps the cookies of each response's Set-Cookie
 * headers that the policy accepts, and sends the matching ones as a Cookie header.
 */
public class CookieManager extends CookieHandler {
	private final CookieStore mStore;
	private final CookiePolicy mPolicy;

	public CookieManager(CookieStore store, CookiePolicy policy) {
		mStore = store;
		mPolicy = policy;
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Cookies are joined as "a=1; b=2", with name and value only, in the order the store
		// returns them.
		for (HttpCookie cookie : mStore.get(uri)) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(cookie);
		}
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		// When nothing matches, the map is empty, so no Cookie header is sent.
		if (sb.length() > 0) {
			headers.put("Cookie", Collections.singletonList(sb.toString()));
		}
		return headers;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
			// The header name is compared ignoring case. The status line's null key never equals
			// it, so it is skipped.
			if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) {
				continue;
			}
			for (String header : entry.getValue()) {
				HttpCookie cookie = HttpCookie.parse(header);
				if (cookie != null && mPolicy.shouldAccept(uri, cookie)) {
					// Defaults are set to the request host and "/", so a stored cookie always has
					// both. The store's matching and replacement compare these values.
					if (cookie.getDomain() == null) {
						cookie.setDomain(uri.getHost());
					}
					if (cookie.getPath() == null) {
						cookie.setPath("/");
					}
					mStore.add(uri, cookie);
				}
			}
		}
	}
}
