package com.torvelia.robosuite.api.java.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A utility class which allows for the conversion of a
 * {@link Date} to a {@link String} and back again, using the
 * {@link Timestamp} string format rather than a
 * <code>Locale</code>-dependent format.
 * <p>
 * <b>Note:</b> In order to use this class expediently, time-zone information
 * is ignored.
 * <p>
 * <b>The HACK hinges on the way that Timestamp stores it's milli data.  In Java
 * 1.4 the internal milli value actually represents the absolute value of
 * the beginning of the second.  1.3 doesn't.</b>
 */
public final class LocaleAndTimeZoneIndependentDateUtil {

	/**
	 * Constructs a new {@link Date} from the specified {@link
	 * String}.
     *
	 * @param s A valid <code>String</code> representation of a {@link Date}.
     *
	 * @return The {@link Date} represented by the <code>s</code>.
     *
	 * @throws IllegalArgumentException if the format of <code>s</code> is not familiar.
	 */
	public static Date fromString(String s) {

		// Expects the yyyy-mm-dd hh:mm:ss[.f...] form; any other text throws
		// IllegalArgumentException. It is read as local time, matching toString, so a round trip
		// within one JVM returns the same instant.
		Timestamp ts = Timestamp.valueOf(s);
		
		// Before 1.4 the fraction must be added explicitly: ".250" gives 250000000 nanos, which is
		// 250 ms.
		long millis = VersionUtil.isJavaVersionOrGreater ( "1.4" ) ? ts.getTime() :
			ts.getTime() + (ts.getNanos() / 1000000);
		return new Date ( millis );
	}

	/**
	 * Converts the specified {@link Date} to a {@link String}.
     *
	 * @param d The date to be converted to a {@link String}.
     *
	 * @return The <code>String</code> representation of this {@link Date}.
     *
	 * @see Timestamp#toString()
	 */
	public static String toString(Date d) {
			// Trailing zeros of the fraction are dropped, but at least one digit remains, so a
			// whole second ends in ".0".
			return new Timestamp(d.getTime()).toString();
	}
	
	/**
	 * Protects this class from instantiation.
	 */
	private LocaleAndTimeZoneIndependentDateUtil() {
		// no-op
	}
}
