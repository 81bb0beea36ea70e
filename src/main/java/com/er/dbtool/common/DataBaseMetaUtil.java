package com.er.dbtool.common;

import com.er.dbtool.DBHelper;

/**
 * Tells which database the configured driver names, and pages queries for it.
 */
public class DataBaseMetaUtil {

	private String driver;

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public boolean isMySQL() {
		return driver.indexOf("mysql") != -1;
	}

	public boolean isOracle() {
		return driver.indexOf("oracle") != -1 || driver.indexOf("nds") != -1;
	}

	public String getOracleLimitSQL(String sql) {
		return DBHelper.getOracleLimitSQL(sql);
	}

	public String getSqlServerLimitSQL(String sql) {
		return DBHelper.getSqlServerLimitSQL(sql);
	}
}
