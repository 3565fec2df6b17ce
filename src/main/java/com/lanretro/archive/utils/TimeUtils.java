/*
 * Converts between epoch milliseconds, int seconds counted from a 2001 base, and date text in
 * three fixed patterns, and parses absolute or '+'/'-' relative time arguments. Millisecond values
 * are formatted through accessor, which places the instant in the JVM default zone, so the text
 * output depends on that zone. parse picks a pattern from the string's length and shape, and
 * parseTime and parseRelativeTime fall back to it when the argument has no sign.
 */
package com.lanretro.archive.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {
	/**
	 * All durations here are in milliseconds, so ONE_HOUR is 3,600,000.
	 */
	public static final int ONE_SECOND=1000;
	public static final int ONE_MINUTE=ONE_SECOND*60;
	public static final int ONE_HOUR=ONE_MINUTE*60;
	public static final long ONE_DAY=24L*ONE_HOUR;

	public static final String ZONED_FORMAT="MM/dd/yy HH:mm:ss z";
	private static final DateTimeFormatter zoned_df=DateTimeFormatter.ofPattern(ZONED_FORMAT);

	public static final String DATE_SHORT_FORMAT="MM/dd/yy HH:mm:ss";
	/**
	 * Equals 17, the length of "MM/dd/yy HH:mm:ss"; parse treats anything shorter as a plain
	 * number.
	 */
	private static final int short_date_len=DATE_SHORT_FORMAT.length();
	private static final DateTimeFormatter local_df=DateTimeFormatter.ofPattern(DATE_SHORT_FORMAT);

	public static final String ISO8601_DATE_FORMAT="yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final DateTimeFormatter formatter=DateTimeFormatter.ofPattern(ISO8601_DATE_FORMAT);

	private static final int Iso8601DateMinLen=24;
	private static final int Iso8601Marker=10; // char after n-th symbol is 'T'

	private static final int epoch=978307200; // 2001-01-01

	/**
	 * Truncates to whole seconds past the base and casts to int, and a non-positive time gives 0.
	 * For example, 978307260000 ms gives 978307260 - 978307200 = 60.
	 */
	public static final int seconds(long time) {
		return time>0 ? (int)(time/1000L - epoch) : 0;
	}

	/**
	 * Rounds halves up for non-negative times, so 1499 gives 1 and 1500 gives 2.
	 */
	public static final int round(long time) { return (int)((time+500L)/1000L); }

	/**
	 * A Long is returned as is and a String is parsed; any other object, null included, yields 0.
	 */
	public static final long toTime(Object o) {
		if(o instanceof Long)
			return ((Long)o).longValue();
		if(o instanceof String)
			return parse((String)o);
		return 0L;
	}

	/**
	 * Inverse of seconds. Widening to long before the add keeps large secs from overflowing int;
	 * 60 gives 978307260000.
	 */
	public static final long milliseconds(int secs) {
		return ((long)epoch+secs)*1000L;
	}

	public static final String timeToString(long time) {
		return zoned_df.format(accessor(time));
	}

	public static String toString(long time) { return timeToString(time); }
	public static String toString(Date date) { return timeToString(date.getTime()); }
	/**
	 * The int is read as seconds since the 2001 base, not as epoch seconds.
	 */
	public static String toString(int sec) { return timeToString(milliseconds(sec)); }

	public static final String currentIso8601Time() {
		return toIso8601String(OffsetDateTime.now());
	}

	public static final String currentUtcTime() {
		return Instant.now().toString();
	}

	public static final String toIso8601String(Date time) {
		return toIso8601String(time.getTime());
	}

	public static final String toIso8601String(long time) {
		return toIso8601String(accessor(time));
	}

	public static final String toIso8601String(TemporalAccessor date) {
		return formatter.format(date);
	}

	// will try to parse various date time strings
	public static final long parse(String value) {
		// A short non-numeric string throws NumberFormatException, so "12345" is read as 12345 ms
		// but "12:00" fails.
		int len=value.length();
		if(len<short_date_len)
			return Long.parseLong(value);
		// ISO text must have 'T' at index 10. A full date, time with .SSS and a one-char zone
		// comes to 24 chars. Text without a zone takes the system default zone.
		if(len>=Iso8601DateMinLen && value.charAt(Iso8601Marker)=='T')
			return Instant.from(withZone(parseBest(value))).toEpochMilli();
		// Exactly 17 chars is read as local time in the default zone; longer non-ISO text must end
		// in a zone name.
		if(len==short_date_len)
			return Instant.from(local_df.parse(value, LocalDateTime::from).atZone(ZoneId.systemDefault())).toEpochMilli();
		return Instant.from(zoned_df.parse(value, ZonedDateTime::from)).toEpochMilli();
	}

	/**
	 * An empty argument throws at charAt. "+90s" gives now plus 90000.
	 */
	public static final long parseTime(String arg) {
		switch(arg.charAt(0)) {
		case '+' :
			return System.currentTimeMillis() + toMillis(arg.substring(1));
		case '-' :
			return System.currentTimeMillis() - toMillis(arg.substring(1));
		default : return parse(arg);
		}

	}

	/**
	 * Only lowercase suffixes count, and 'm' is minutes. "2w" gives 2 * 604800000 = 1209600000; an
	 * unknown suffix parses the whole string as milliseconds.
	 */
	public static long toMillis(String arg) {
		switch(arg.charAt(arg.length()-1)) {
		case 's' : return toMillis(arg, ONE_SECOND);
		case 'm' : return toMillis(arg, ONE_MINUTE);
		case 'h' : return toMillis(arg, ONE_HOUR);
		case 'd' : return toMillis(arg, 24L*ONE_HOUR);
		case 'w' : return toMillis(arg, 7*24L*ONE_HOUR);
		default  : return Long.parseLong(arg);
		}
	}

	private static long toMillis(String arg, long multiplier) {
		return Long.parseLong(arg.substring(0, arg.length()-1))*multiplier;
	}

	/**
	 * Compares at second granularity, so times less than a second apart compare equal.
	 */
	public static final int compare(long date1, long date2) {
		return seconds(date1) - seconds(date2);
	}

	public static final int compare(int date1, int date2) {
		return date1 - date2;
	}

	/**
	 * Returns seconds, not milliseconds. "2h" gives 2 * 3600000 / 1000 = 7200. 'M' counts 30 days
	 * and 'y' counts 365.
	 */
	public static int interval(String interval) {
		int units=interval.charAt(interval.length()-1);
		long period;
	  	switch(units) {
	  	case 's': period=ONE_SECOND; break;
	  	case 'm': period=ONE_MINUTE; break;
	  	case 'h': period=ONE_HOUR; break;
	  	case 'd': period=24L*ONE_HOUR; break;
	  	case 'w': period=24L*ONE_HOUR*7; break;
	  	case 'M': period=24L*ONE_HOUR*30; break;
	  	case 'y': period=24L*ONE_HOUR*365; break;
			default:
				throw new IllegalArgumentException("Invalid time interval: " + (char)units);
	  	}
	  	int value=Integer.parseInt(interval.substring(0, interval.length()-1));
	  	return (int)(value*period/1000L);
	}

	/**
	 * Accepts only minute, hour and day suffixes in either case. "+30s" falls to Long.parseLong
	 * and throws.
	 */
	public static final long parseRelativeTime(String arg) {
		switch(arg.charAt(0)) {
		case '+' : return System.currentTimeMillis() + parseTimeUnits(arg.substring(1));
		case '-' : return System.currentTimeMillis() - parseTimeUnits(arg.substring(1));
		default : return parse(arg);
		}
	}

	private static long parseTimeUnits(String arg) {
		switch(arg.charAt(arg.length()-1)) {
		case 'm' :
		case 'M' : return TimeUnit.MINUTES.toMillis(parseLong(arg));
		case 'd' :
		case 'D' : return TimeUnit.DAYS.toMillis(parseLong(arg));
		case 'h' :
		case 'H' : return TimeUnit.HOURS.toMillis(parseLong(arg));
		default : return Long.parseLong(arg);
		}
	}

	private static long parseLong(String arg) {
		return Long.parseLong(arg.substring(0, arg.length()-1));
	}

	/**
	 * Truncates toward zero to a multiple of period: 12345 with 1000 gives 12000. A zero period
	 * throws ArithmeticException.
	 */
	public static final long round(long time, int period) {
		return (time/period)*period;
	}

	private static final TemporalAccessor parseBest(String text) {
		// Tries a zoned result first and falls back to LocalDateTime when the text carries no
		// offset or zone.
		return DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from, LocalDateTime::from);
	}

	private static final ZonedDateTime withZone(TemporalAccessor dt) {
		if(dt instanceof ZonedDateTime) 
			return (ZonedDateTime)dt;
		if(dt instanceof LocalDateTime)
			return ((LocalDateTime)dt).atZone(ZoneId.systemDefault());
		if(dt instanceof Instant)
			return ((Instant)dt).atZone(ZoneId.systemDefault());
		throw new IllegalArgumentException("not a date/time object: " + dt.getClass().getName());
	}

	/**
	 * Only a leading '+' or '-' counts, the same prefixes parseTime and parseRelativeTime treat as
	 * offsets from now.
	 */
	public static boolean isRelativeTime(String time) {
		if(!Strings.isEmpty(time)) {
			switch(time.charAt(0)) {
			case '+':
			case '-':
				return true;
			default : break;
			}
		}
		return false;
	}

	/**
	 * Minutes east of UTC, so +05:30 gives 330.
	 */
	public static int timeZoneOffset(ZonedDateTime time) {
		return time.getOffset().getTotalSeconds()/60;
	}

	/**
	 * The raw offset leaves out daylight saving, unlike the ZonedDateTime overload.
	 */
	public static final int timeZoneOffset() {
		return TimeZone.getDefault().getRawOffset()/ONE_MINUTE;
	}

	/**
	 * tz is in minutes; 330 gives "+05:30", while 0 gives null rather than "Z".
	 */
	public static final String timeZoneToString(int tz) {
		return tz==0 ? null : ZoneOffset.ofTotalSeconds(tz*60).toString();
	}

	private static final TemporalAccessor accessor(long time) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
	}
}
