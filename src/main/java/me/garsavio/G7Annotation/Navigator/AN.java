/*
 * Maps URL strings to Activity classes and opens activities by URL. Entries reach the shared
 * static sURLMap through explorePackage, which scans the activities NV reports for a URLRegister
 * annotation, or through r directly; keys are stored lowercased. Every opener builds its Intent
 * with getIntentFromURL, which normalizes the url, looks up the class and delegates to
 * NV.buildIntent. When no Intent comes back, the opener logs the url and returns without
 * navigating, so registration has to run before any opener.
 */
package me.garsavio.G7Annotation.Navigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import me.garsavio.G7Annotation.Utils.LogUtils;

public class AN {
	// these parameters should be used with G7Args
	public static final String LOGIN_URL = "an_login_url";		// target page of a successful login
	public static final String LOGIN_BUNDLE = "an_login_bundle";	// arguments of target url
	/**
	 * Same string as G7Args.ARG_NAV_URL, the extra key under which getIntentFromURL stores the
	 * url.
	 */
	public static final String NAV_URL = "an_url";				// url of this page
	public static final String NAV_FROM = "an_from";			// in case of a unassigned "NAV_URL"

	public static Map<String, Class<?>> sURLMap = new TreeMap<String, Class<?>>();

	public static void explorePackage(Context context) {
		// getActivities explores the package when its queue is empty, so this works without an
		// earlier NV.explorePackage call.
		for (Class<?> clazz : NV.getActivities(context)) {
			// URLRegister is inherited, so a subclass of an annotated activity reports the same
			// url, and whichever class is put later replaces the other in the map.
			URLRegister register = clazz.getAnnotation(URLRegister.class);
			if (register != null) {
				String url = register.url();
				if (!TextUtils.isEmpty(url)) {
					r(url, clazz);
				}
			}
		}
	}

	public static void r(String url, Class<?> clazz) {
		if (!Activity.class.isAssignableFrom(clazz)) {
			Log.e("ResisterURL", clazz.getName() + " should be a subclass of Activity");
		} else {
			try {
				// Parsed only to reject malformed urls; the exception is caught below and nothing
				// is registered.
				new URI(url);
				LogUtils.debug("register " + clazz + ", " + url);
				sURLMap.put(url.toLowerCase(java.util.Locale.getDefault()), clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void or(Context context, String url, int requestCode, Object... args) {
		final Intent target = getIntentFromURL(context, url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		// Only an Activity can start for a result; any other Context starts the activity plainly
		// and requestCode is dropped.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(target, requestCode);
		} else {
			context.startActivity(target);
		}
	}

	public static void or(Fragment f, String url, int requestCode, Object... args) {
		final Intent target = getIntentFromURL(f.getActivity(), url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		f.startActivityForResult(target, requestCode);
	}

	public static void o(Context context, String url, Object... args) {
		final Intent target = getIntentFromURL(context, url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		context.startActivity(target);
	}

	public static void o(Fragment f, String url, Object... args) {
		final Intent target = getIntentFromURL(f.getActivity(), url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		f.startActivity(target);
	}

	public static void of(Context context, String url, int flag, Object... args) {
		final Intent target = getIntentFromURL(context, url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		// setFlags replaces every flag already on the Intent rather than adding to it.
		target.setFlags(flag);
		context.startActivity(target);
	}

	public static void of(Fragment f, String url, int flag, Object... args) {
		final Intent target = getIntentFromURL(f.getActivity(), url, args);
		if (target == null) {
			Log.e("AN", "Invalid url: " + url);
			return;
		}
		target.setFlags(flag);
		f.startActivity(target);
	}

	/**
	 * Returns null when the url is empty, unparseable, unregistered or not an Activity; the
	 * openers above then only log it. The extra
	 * holds the url as passed, not the normalized form.
	 */
	public static Intent getIntentFromURL(Context context, String url, Object... args) {
		String normalized = normalizeUrl(url);

		Intent result = null;
		Class<?> clazz = getClazzFromUrl(normalized);

		if (clazz != null && Activity.class.isAssignableFrom(clazz)) {
			result = NV.buildIntent(context, clazz, args);
			if (result != null) {
				result.putExtra(G7Args.ARG_NAV_URL, url);
			}
		}

		return result;
	}

	private static Class<?> getClazzFromUrl(String url) {
		url = normalizeUrl(url);
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		boolean isSupportedUrl = sURLMap.containsKey(url.toLowerCase(Locale.getDefault()));
		if (isSupportedUrl) {
			// url is already lowercase from normalizeUrl, so this get uses the same key the
			// containsKey check tested.
			return sURLMap.get(url);
		}

		return null;
	}

	private static String normalizeUrl(String url) {
		String result = null;
		if (!TextUtils.isEmpty(url)) {
			String allLower = url.toLowerCase(Locale.getDefault());

			try {
				URI uri = new URI(allLower);
				result = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
