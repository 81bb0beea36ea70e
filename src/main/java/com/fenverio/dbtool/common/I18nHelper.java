package com.fenverio.dbtool.common;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts translated texts into script lines.
 */
public class I18nHelper {

	private static final Pattern KEY = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Replaces each ${message.key} of every line, in place, by I18nUtil.t(message.key).
	 */
	public static void formSqlList(List<String> lines) {
		for (int i = 0; i < lines.size(); i++) {
			Matcher m = KEY.matcher(lines.get(i));
			StringBuffer buff = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(buff, Matcher.quoteReplacement(I18nUtil.t(m.group(1))));
			}
			m.appendTail(buff);
			lines.set(i, buff.toString());
		}
	}
}
