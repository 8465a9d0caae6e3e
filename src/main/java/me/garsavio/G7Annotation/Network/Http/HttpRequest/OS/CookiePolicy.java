/*
 * Decides which parsed cookies CookieManager.put keeps.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest.OS;

import java.net.URI;

/**
 * Decides which cookies a CookieManager keeps.
 */
public interface CookiePolicy {

	/**
	 * Keeps every cookie, whatever its uri or attributes.
	 */
	CookiePolicy ACCEPT_ALL = new CookiePolicy() {
		@Override
		public boolean shouldAccept(URI uri, HttpCookie cookie) {
			return true;
		}
	};

	boolean shouldAccept(URI uri, HttpCookie cookie);
}
