/*
 * Finds the activity classes declared in the app's own package and builds or starts Intents for
 * them. explorePackage fills the shared static sClazzQueue from the package manager and records
 * the launcher activity's class name; getActivities runs it only while the queue is empty. Every
 * opener routes through buildIntent, which first swaps the requested class for a declared one via
 * getRealClazz and then hands off to IntentBuilder.
 */
package me.garsavio.G7Annotation.Navigator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.garsavio.G7Annotation.Utils.IntentBuilder;
import me.garsavio.G7Annotation.Utils.LogUtils;

public class NV {
	private static final ConcurrentLinkedQueue<Class<?>> sClazzQueue = new ConcurrentLinkedQueue<Class<?>>();
	private static String sMainActivityName = null;

	/**
	 * the class name of the launcher activity of the current package,
	 * found by {@link #explorePackage(Context)}
	 *
	 * @return class name of the main activity
	 */
	public static String getMainActivityName() {
		return sMainActivityName;
	}

	/**
	 * explore the package, find all activities defined in current package
	 *
	 * @param context
	 */
	public static synchronized void explorePackage(Context context) {
		try {
			final PackageManager pm = context.getPackageManager();
			// A package without a launch intent throws NullPointerException here; it is caught
			// below, so nothing is queued and sMainActivityName keeps its previous value.
			ComponentName cn = pm.getLaunchIntentForPackage(context.getPackageName()).resolveActivity(pm);
			sMainActivityName = cn.getClassName();
			final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			for (final ActivityInfo info : packageInfo.activities) {
				try {
					// A declared activity whose class cannot be loaded is logged and skipped; the
					// remaining ones are still queued.
					final Class<?> clazz = Class.forName(info.name);
					LogUtils.debug("clazz name in nv " + clazz);
					sClazzQueue.add(clazz);
				} catch (Exception e) {
					LogUtils.debug(e);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.debug(e);
		} catch (NullPointerException e) {
			LogUtils.debug(e);
		}
	}

	public static synchronized Collection<Class<?>> getActivities(Context context) {
		if (sClazzQueue.size() == 0) {
			explorePackage(context);
		}

		return sClazzQueue;
	}

	// open the activity class
	public static void o(Context context, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(context, clazz, args);
		context.startActivity(target);
	}

	public static void o(Fragment f, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(f.getActivity(), clazz, args);
		f.startActivity(target);
	}

	public static void of(Context context, int flag, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(context, clazz, args);

		// setFlags replaces any flags the builder put on the Intent.
		target.setFlags(flag);
		context.startActivity(target);
	}

	public static void of(Fragment f, int flag, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(f.getActivity(), clazz, args);

		target.setFlags(flag);
		f.startActivity(target);
	}

	public static void or(Activity activity, int requestCode, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(activity, clazz, args);
		activity.startActivityForResult(target, requestCode);
	}

	public static void or(Fragment f, int requestCode, Class<?> clazz, Object... args) {
		final Intent target = buildIntent(f.getActivity(), clazz, args);
		f.startActivityForResult(target, requestCode);
	}

	public static Intent buildIntent(Context context, Class<?> clazz, Object... args) {
		return IntentBuilder.buildIntent(context, getRealClazz(clazz), args);
	}

	/**
	 * Resolution order: clazz itself if declared, else the first declared class whose direct
	 * superclass is clazz, else clazz unchanged; an exact match wins even if a subclass came
	 * earlier in the queue. Example: passing BaseActivity when only HomeActivity, which extends
	 * it, is declared yields HomeActivity.
	 */
	private static Class<?> getRealClazz(Class<?> clazz) {
		Class<?> subClass = null;
		for (Class<?> c : sClazzQueue) {
			// get exact class
			if (c.equals(clazz))
				return clazz;

			if (subClass == null) {
				// otherwise remember the first direct subclass found
				if (c.getSuperclass().equals(clazz))
					subClass = c;
			}
		}

		return subClass != null ? subClass : clazz;
	}

}
