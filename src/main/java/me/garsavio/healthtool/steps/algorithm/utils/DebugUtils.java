/*
 * Assertion helpers that throw AndroidRuntimeException when a condition is false.
 */
package me.garsavio.healthtool.steps.algorithm.utils;

import android.text.TextUtils;
import android.util.AndroidRuntimeException;

public class DebugUtils {

	public static void assertError() {
		assertError(null);
	}

	public static void assertError(String msg) {
		assertTrue(false, msg);
	}

	public static void assertTrue(boolean bCondition) {
		assertTrue(bCondition, null);
	}

	public static void assertTrue(boolean bCondition, String msg) {
		if (!bCondition) {
			// A null or empty message falls back to a default text.
			msg = TextUtils.isEmpty(msg) ? "Assert Exception" : msg;
			throw new AndroidRuntimeException(msg);
		}
	}

}
