/*
 * Reports whether the app's own process is in the foreground. It scans ActivityManager's running
 * processes for the entry whose name equals the package name and compares that entry's importance
 * with IMPORTANCE_FOREGROUND.
 */
package me.garsavio.healthtool.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ToolsUtility {

	/**
	 * True while the app's process is in the foreground.
	 */
	public static boolean isApplicationForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// A null process list, or no entry named after the package, counts as not foreground.
		return false;
	}
}
