/*
 * Converts between Calendar values and the "year-month-day" and month-day display strings used by
 * the step counter, and counts whole days between dates.
 */
package me.garsavio.healthtool.steps.algorithm.utils;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarUtils {

	public static boolean isTodayYMD(String date) {
		Calendar now = Calendar.getInstance();
		String nowYMD = getCalendarStrYMD(now);
		// An exact string comparison: month and day are not zero-padded, so an input such as
		// "2020-03-05" never matches.
		return nowYMD.equals(date);
	}

	public static String getCalendarStrMD(Calendar cal) {
		// Calendar months are 0-based, hence the +1; this month-day form is the one that
		// StepCounterLocalPushService.sendPush parses back.
		return String.format(Locale.getDefault(), "%d月%d日",
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	public static String getCalendarStrYMD(Calendar cal) {
		return String.format(Locale.getDefault(), "%d-%d-%d",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
	}

	public static String convertCalendarYMD2MD(String date) {
		Calendar cal = getCalendarFromYMD(date);
		if (cal != null)
			return getCalendarStrMD(cal);
		return "";
	}

	/**
	 * parse YYYY-MM-DD string to Calendar
	 */
	public static Calendar getCalendarFromYMD(String ymd) {
		// find accepts the first digit-dash-digit-dash-digit run anywhere in the string. The hour,
		// minute and second fields keep the current time of day.
		Pattern pattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)");
		Matcher matcher = pattern.matcher(ymd);
		if (matcher.find()) {
			Calendar cal = Calendar.getInstance();
			int year = Integer.parseInt(matcher.group(1));
			int month = Integer.parseInt(matcher.group(2)) - 1;
			int day = Integer.parseInt(matcher.group(3));
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			return cal;
		}
		return null;
	}

	/**
	 * get days between date1 and date2
	 */
	public static int getDayInterval(Calendar date1, Calendar date2) {
		long diff = date2.getTimeInMillis() - date1.getTimeInMillis();
		// The millisecond difference is divided by 86,400,000 and truncated toward zero; for
		// example, 36 hours gives 1, and a negative difference gives a negative count.
		int days = (int) (diff / (1000 * 60 * 60 * 24));
		return days;
	}

	public static int getDayInterval(String date1, String date2) {
		// If either string does not match, it parses to null, and the following call then throws
		// NullPointerException.
		Calendar c1 = getCalendarFromYMD(date1);
		Calendar c2 = getCalendarFromYMD(date2);
		return getDayInterval(c1, c2);
	}
}
