/*
 * Gives each thread its own I18nContext, created on that thread's first getContext call; I18nUtil
 * keeps the thread's "locale" entry in its attribute map.
 */
package com.fenverio.dbtool.common;

import java.util.HashMap;

/**
 * 国际化处理上下文环境 <br>
 * 
 */
public class I18nContext {
	/**
	 * 用于保存语言信息
	 */
	private static ThreadLocal<I18nContext> context = new ThreadLocal<I18nContext>() {
		protected I18nContext initialValue() {
			return new I18nContext();
		}
	};
	
	private HashMap attributes = new HashMap();

	public static I18nContext getContext() {
		return context.get();
	}

	public HashMap getAttributes() {
		return attributes;
	}

	public void setAttributes(HashMap attributes) {
		this.attributes = attributes;
	}
}
