package com.er.dbtool.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and text conversions with SimpleDateFormat patterns.
 */
public class DateUtils {

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Text that does not match the pattern gives null.
	 */
	public static Date stringToDate(String text, String pattern) {
		try {
			return parseDate(text, pattern);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date parseDate(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text);
	}
}
