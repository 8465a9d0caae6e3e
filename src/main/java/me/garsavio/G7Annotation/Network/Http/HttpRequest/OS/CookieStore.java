/*
 * Declares storage for HttpCookie objects keyed by URI: adding, looking up per URI or in total,
 * listing stored URIs, and removing one or all.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest.OS;

import java.util.List;

public interface CookieStore {

	void add(java.net.URI uri, HttpCookie cookie);

	List<HttpCookie> get(java.net.URI uri);

	List<HttpCookie> getCookies();

	List<java.net.URI> getURIs();

	boolean remove(java.net.URI uri, HttpCookie cookie);

	boolean removeAll();

}
