/*
 * Formats epoch milliseconds with a new SimpleDateFormat on each call, in the default locale and
 * time zone.
 */
package cn.com.ralveren.child.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String format(long time) {
		return format(time, "yyyy-MM-dd HH:mm");
	}

	public static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
