/*
 * Sorts a string into all digits, all letters, mixed, or containing a char treated as Chinese, and
 * returns one of the four flag constants.
 */
package com.er.dbtool.common;

import org.apache.commons.lang.StringUtils;

public class CharSequenceUtils {
	
	public static final int TYPE_ALL_NUMBER = 1;
	public static final int TYPE_ALL_LETTER = 2;
	public static final int TYPE_NUMBER_LETTER= 4;
	public static final int TYPE_CHINESE = 8; 
	
	/**
	 * Spaces are skipped, and any other non-digit counts as a letter. Blank or null input keeps
	 * both flags true and returns TYPE_ALL_NUMBER. For example, "ab 1" returns TYPE_NUMBER_LETTER.
	 */
	public static int getType(String input) {
		boolean isAllNum = true;
		boolean isAllLetter = true;
		if (StringUtils.isNotBlank(input)) {
			for (int i = 0; i < input.length(); i++) {
				char ch = input.charAt(i);
				if (ch == ' ') {
					continue;
				} else if (Character.isDigit(ch)) {
					isAllLetter = false;
				} else if (isChineseChar(ch)) {
					return TYPE_CHINESE;
				} else {
					isAllNum = false;
				}
			}
		}
		
		if (isAllNum) {
			return TYPE_ALL_NUMBER;
		} else if (isAllLetter) {
			return TYPE_ALL_LETTER;
		}
		return TYPE_NUMBER_LETTER;
	}
	
	public static boolean isChineseChar(char ch) {
		// Any char with a code above 0xFF counts here.
		return (ch >> 8) != 0;
	}
	
	public static void main(String[] args) {
		System.out.println(getType(""));
	}
}
