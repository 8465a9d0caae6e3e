/*
 * Forwards every java.net.CookieStore call to the in-memory store of a new java.net.CookieManager.
 * Matching by domain and path and the dropping of expired cookies are therefore the JDK's own.
 * Nothing is written to disk, so the cookies are lost when the process ends.
 */
package me.garsavio.G7Annotation.Network.Http.HttpRequest;

import android.content.Context;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The app's cookies, kept in memory for the life of the process.
 */
public class G7CookieStore implements java.net.CookieStore {
	/**
	 * Each G7CookieStore has its own backing store, so two instances do not share cookies.
	 */
	private final java.net.CookieStore mStore = new java.net.CookieManager().getCookieStore();

	public G7CookieStore(Context context) {
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		mStore.add(uri, cookie);
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return mStore.get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return mStore.getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return mStore.getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		return mStore.remove(uri, cookie);
	}

	@Override
	public boolean removeAll() {
		return mStore.removeAll();
	}
}
