package com.er.dbtool;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库验证助手配置接口
 */
public interface DatabaseValidatorConfiger {
	/**
	 * 返回JDBC用户名
	 */
	public String getJdbcUsername();

	/**
	 * 返回JDBC驱动名称
	 */
	public String getJdbcDriver();

	/**
	 * 返回JDBC模板
	 */
	public JdbcTemplate getJdbcTemplate();

	/**
	 * 返回Logger实例
	 */
	public Logger getLogger();

	/**
	 * 返回数据库相关配置信息
	 */
	public String getProperty(String key);
}
