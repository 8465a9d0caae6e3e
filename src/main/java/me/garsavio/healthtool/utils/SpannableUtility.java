/*
 * Enlarges the numbers in a text. Every match of NUMBER gets an AbsoluteSizeSpan in pixels that is
 * worked out from NUMBER_SIZE_SP and the screen's scaled density.
 */
package me.garsavio.healthtool.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableUtility {

	/**
	 * "61.1" is one match. "3." matches only "3", and ".5" matches only "5".
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
	private static final int NUMBER_SIZE_SP = 28;

	/**
	 * The text with each of its numbers, such as 2500 or 61.1, set at NUMBER_SIZE_SP.
	 */
	public static Spannable getFontSizeSpannable(String text, Context context) {
		SpannableString span = new SpannableString(text);
		// scaledDensity includes the user's font scale. At 2.0 this gives 28 * 2.0 = 56 pixels,
		// and a fractional result is cut off.
		int size = (int) (NUMBER_SIZE_SP * context.getResources().getDisplayMetrics().scaledDensity);
		Matcher matcher = NUMBER.matcher(text);
		while (matcher.find()) {
			span.setSpan(new AbsoluteSizeSpan(size), matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}
}
