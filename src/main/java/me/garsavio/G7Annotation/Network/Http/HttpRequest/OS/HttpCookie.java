/*
 * A minimal cookie that holds only a name, value, domain and path. parse reads it from a
 * Set-Cookie value and ignores every other attribute. matches decides whether the cookie goes with
 * a request, and toString gives its Cookie header form.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest.OS;

import java.net.URI;

/**
 * A cookie as a Set-Cookie header gives it: name, value, domain and path.
 */
public class HttpCookie {
	private final String mName;
	private final String mValue;
	private String mDomain;
	private String mPath;

	public HttpCookie(String name, String value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Parses "name=value; Domain=...; Path=..." and returns null for a header without a name.
	 */
	public static HttpCookie parse(String header) {
		// "sid=ab; Path=/; Domain=.host" gives the name sid, the value ab, the path "/" and the
		// domain host.
		String[] parts = header.split(";");
		int eq = parts[0].indexOf('=');
		// eq is -1 when there is no '=' and 0 when the name is empty. Both give null.
		if (eq <= 0) {
			return null;
		}
		HttpCookie cookie = new HttpCookie(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim());
		for (int i = 1; i < parts.length; i++) {
			// The limit of 2 keeps any further '=' inside the attribute's value.
			String[] attr = parts[i].split("=", 2);
			String key = attr[0].trim();
			String value = attr.length > 1 ? attr[1].trim() : "";
			if (key.equalsIgnoreCase("domain")) {
				// The leading dot is dropped, because matches already accepts subdomains.
				cookie.mDomain = value.startsWith(".") ? value.substring(1) : value;
			} else if (key.equalsIgnoreCase("path")) {
				cookie.mPath = value;
			}
		}
		return cookie;
	}

	/**
	 * True when the uri's host is the domain or under it, and its path starts with the path.
	 */
	public boolean matches(URI uri) {
		String host = uri.getHost();
		// An empty path counts as "/", so a cookie with path "/" goes with every request to its
		// host.
		String path = uri.getPath() == null || uri.getPath().length() == 0 ? "/" : uri.getPath();
		// With domain "a.b", the hosts "a.b" and "x.a.b" match but "xa.b" does not, because of the
		// added dot. The path is a plain prefix test.
		return host != null && (host.equalsIgnoreCase(mDomain) || host.toLowerCase().endsWith("." + mDomain.toLowerCase()))
				&& path.startsWith(mPath);
	}

	public String getName() {
		return mName;
	}

	public String getDomain() {
		return mDomain;
	}

	public void setDomain(String domain) {
		mDomain = domain;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	@Override
	public String toString() {
		// Only name=value, which is the form the Cookie header needs.
		return mName + "=" + mValue;
	}
}
