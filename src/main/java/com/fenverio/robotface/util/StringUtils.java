/*
 * Blank test: null, empty, or only characters that trim removes give false.
 */
package com.fenverio.robotface.util;

public class StringUtils {

	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}
}
