package com.mirator.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds a mutable Calendar and SimpleDateFormat. SimpleDateFormat is not thread-safe, so one
 * instance must not be used from several threads without locking.
 */
public class DateUtil {
	private Calendar cal = Calendar.getInstance();

	private SimpleDateFormat sdf = new SimpleDateFormat();

	private Date date;

	/* --------------------- Methods for instance ---------------------- */

	/**
	 * Returns the time represented by this <code>DateUtil</code> object.
	 */
	public Date getTime() {
		return (cal.getTime());
	}

	/**
	 * Sets this Calendar's current time.
	 */
	public void setTime(Date date) {
		cal.setTime(date);
	}

	/**
	 * Applies the given pattern string to this date format.
	 * 
	 * @param pattern
	 *            the new date and time pattern for this date format
	 */
	public void applyPattern(String pattern) {
		sdf.applyPattern(pattern);
	}

	/**
	 * Parses the given string using this date format.
	 * 
	 * @param source
	 *            the string to parse
	 */
	public void parse(String source) throws Exception {
		// Throws when source does not match the pattern. The calendar then keeps its previous
		// time.
		cal.setTime(sdf.parse(source));
	}

	/**
	 * Formats this date option according to the current pattern.
	 */
	public String toString() {
		return (sdf.format(cal.getTime()));
	}

	/**
	 * Returns the current time.
	 */
	public static Date now() {
		return (new Date());
	}

	/**
	 * Formats current time with the given pattern.
	 * 
	 * @param pattern
	 *            the pattern to format the current time
	 */
	public static String toString(String pattern) {
		return toString(now(), pattern);
	}

	/**
	 * Formats the date with the given pattern.
	 * 
	 * @param date
	 *            the time value to be formatted into a date/time string.
	 * @param pattern
	 *            the pattern to format the date
	 */
	public static String toString(Date date, String pattern) {
		// Builds a new formatter per call, so nothing is shared between calls.
		return toString(new SimpleDateFormat(), date, pattern);
	}

	/**
	 * Formats the date with the given standard date/time option.
	 * 
	 * @param sdf
	 *            the sdf to formatting date/time string
	 * @param date
	 *            the time value to be formatted into a date/time string.
	 * @param pattern
	 *            the standard date/time option to format the date
	 */
	public static String toString(SimpleDateFormat sdf, Date date, String pattern) {
		// Changes the pattern of the caller's formatter, and the change outlasts this call.
		sdf.applyPattern(pattern);

		return toString(sdf, date);
	}

	/**
	 * Formats the date with the given standard date/time option.
	 * 
	 * @param sdf
	 *            the sdf to formatting date/time string
	 * @param date
	 *            the time value to be formatted into a date/time string.
	 */
	public static String toString(SimpleDateFormat sdf, Date date) {
		return sdf.format(date);
	}

}
