/*
 * A synchronized list of cookies for the OS.CookieManager. Every method locks on the store, so
 * requests on several threads see one consistent list. A cookie's identity is its name, domain and
 * path, and a later cookie with the same three replaces the earlier one. The list relies on the
 * manager having set the domain and path before add.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import me.garsavio.G7Annotation.Network.Http.HttpRequest.OS.CookieStore;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.OS.HttpCookie;

/**
 * The app's cookies for SDK levels below 9, kept in memory. A cookie replaces the one of the same
 * name, domain and path.
 */
public class G7CookieStore22 implements CookieStore {
	private final List<HttpCookie> mCookies = new ArrayList<HttpCookie>();

	public G7CookieStore22(Context context) {
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		// Removing during the for-each is fine only because break follows at once; continuing the
		// loop would throw a ConcurrentModificationException.
		for (HttpCookie c : mCookies) {
			if (c.getName().equals(cookie.getName()) && c.getDomain().equals(cookie.getDomain())
					&& c.getPath().equals(cookie.getPath())) {
				mCookies.remove(c);
				break;
			}
		}
		mCookies.add(cookie);
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		List<HttpCookie> cookies = new ArrayList<HttpCookie>();
		for (HttpCookie c : mCookies) {
			// The uri's host and path decide the match; see HttpCookie.matches.
			if (c.matches(uri)) {
				cookies.add(c);
			}
		}
		return cookies;
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		// A copy, so callers can neither change the list nor iterate it while another thread adds
		// to it.
		return new ArrayList<HttpCookie>(mCookies);
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> uris = new ArrayList<URI>();
		for (HttpCookie c : mCookies) {
			URI uri = URI.create("http://" + c.getDomain() + c.getPath());
			if (!uris.contains(uri)) {
				uris.add(uri);
			}
		}
		return uris;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		// The uri is not used. HttpCookie has no equals of its own, so only the same instance is
		// removed.
		return mCookies.remove(cookie);
	}

	@Override
	public synchronized boolean removeAll() {
		// Reports whether anything was stored, as CookieStore.removeAll requires.
		boolean had = !mCookies.isEmpty();
		mCookies.clear();
		return had;
	}
}
