package com.welvavex.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Subclasses supply the display formats. Callers reach the subclass through the static instance,
 * which stays null until setInstance runs.
 */
public abstract class BaseDateUtils {

	public static final long ONE_MILLI_IN_NANOS = 1000000;

	public static final long ONE_SECOND_IN_MILLIS = 1000;
	public static final long ONE_SECOND_IN_NANOS = 1000000000l;

	public static final long ONE_MINUTE_IN_MILLIS = 60000;
	/**
	 * The l suffix is required here: 60000000000 does not fit in an int.
	 */
	public static final long ONE_MINUTE_IN_NANOS = 60000000000l;

	public static final long ONE_HOUR_IN_MILLIS = 3600000;
	public static final long ONE_HOUR_IN_NANOS = 3600000000000l;

	public static final long ONE_DAY_IN_MILLIS = 86400000;

	public static final long ONE_MINUTE_IN_SECONDS = 60;

	public static final String PATTERN_MEASUREMENT_GRAPH = "yyyy-MM-dd'T'HH:mm:ssZ";

	private static BaseDateUtils instance;

	public static BaseDateUtils getInstance() {
		return instance;
	}

	public static void setInstance(BaseDateUtils instance) {
		BaseDateUtils.instance = instance;
	}

	public String formatDateAndTime(Date date) {
		if (date == null) {
			return "";
		}

		return this.formatDate(date) + " " + this.formatTime(date);
	}

	public abstract String formatDate(Date date);

	public abstract String formatTime(Date date);

	public abstract String formatTimeWithSeconds(Date date);

	public static String formatTimestamp(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ENGLISH);
		return dateFormat.format(date);
	}

	public static String formatTimestamp() {
		return formatTimestamp(new Date());
	}

	/**
	 * Converts a time difference, in nanoseconds, to a string representation of
	 * a "time ago" value.
	 *
	 * @param nowNanos
	 *            The "now" time, in nanoseconds
	 * @param diffNanos
	 *            The time, in nanoseconds, to be converted
	 * @return a string representation of a "time ago" value. Will return an
	 *         empty string if diffNanos is 0l (aka, not set).
	 */
	public static String toTimeInPast(long nowNanos, long diffNanos) {
		if (diffNanos == 0l) {
			return "";
		}

		// diffNanos is a past timestamp, not a span. A gap of 3725000000000 ns is 3725000 ms,
		// which prints "01:02:05". Hours do not wrap, and diffNanos after nowNanos gives negative
		// fields.
		long diffTime = (nowNanos - diffNanos) / ONE_MILLI_IN_NANOS;

		return String.format("%1$02d:%2$02d:%3$02d", diffTime / ONE_HOUR_IN_MILLIS,
			(diffTime / ONE_MINUTE_IN_MILLIS) % 60, (diffTime / ONE_SECOND_IN_MILLIS) % 60);
	}

	public static String formatDateTime(DateTime dateTime, String pattern) {
		DateTimeFormatter dtf = DateTimeFormat.forPattern(pattern);
		return dtf.print(dateTime);
	}


	/**
	 * Truncates the time field of this <code>date</code> to the minutes value.
	 */
	public static LocalDateTime truncateDateToMinutes(java.util.Date dateToConvert) {
		if (dateToConvert == null) return null;
		LocalDateTime localDateTime = convertToLocalDateTime(dateToConvert);
		return localDateTime.truncatedTo(ChronoUnit.MINUTES);
	}


	/**
	 * The result depends on the system default time zone.
	 */
	public  static LocalDateTime convertToLocalDateTime(java.util.Date dateToConvert) {
		if (dateToConvert == null) return null;
		return dateToConvert.toInstant()
			.atZone(ZoneId.systemDefault())
			.toLocalDateTime();
	}

}
