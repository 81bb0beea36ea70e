package com.er.dbtool.common;

/**
 * Punctuation test used to normalize questions before they are counted.
 */
public class Punctuations {

	/**
	 * ASCII symbols that Java classes as math, currency or modifier symbols rather than
	 * punctuation.
	 */
	private static final String ASCII_SYMBOLS = "$+<=>^`|~";

	/**
	 * True for ASCII and CJK/full-width punctuation, e.g. ',', '?', '\u3002', '\uff0c', '\u201c',
	 * '\u3010', '\u2026', and for the ASCII symbols $ + < = > ^ ` | ~ and their full-width forms.
	 * Letters, digits, CJK ideographs and spaces are not punctuation.
	 */
	public static boolean isPunctuation(char c) {
		switch (Character.getType(c)) {
		case Character.CONNECTOR_PUNCTUATION:
		case Character.DASH_PUNCTUATION:
		case Character.START_PUNCTUATION:
		case Character.END_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION:
		case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION:
			return true;
		default:
			// Full-width forms U+FF01..U+FF5E map onto ASCII '!'..'~'.
			if (c >= '\uff01' && c <= '\uff5e') {
				c = (char) (c - 0xfee0);
			}
			return ASCII_SYMBOLS.indexOf(c) != -1;
		}
	}
}
