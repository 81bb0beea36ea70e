package com.er.dbtool.common;

import java.util.Date;
import java.util.UUID;

/**
 * 32 hex characters: the time in milliseconds (12 characters) followed by 20 random ones, so ids
 * sort by time.
 */
public class SortableUUID {

	public static String randomUUID() {
		return randomUUID(new Date());
	}

	public static String randomUUID(Date date) {
		String random = UUID.randomUUID().toString().replace("-", "");
		// A null date (a session without start time) stands for now.
		return String.format("%012x", (date == null ? new Date() : date).getTime()) + random.substring(0, 20);
	}
}
