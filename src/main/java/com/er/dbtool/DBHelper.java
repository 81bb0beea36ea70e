package com.er.dbtool;

/**
 * Paging wrappers for databases without LIMIT.
 */
public class DBHelper {

	/**
	 * Binds the end row, then the start row. The extra last column ROWNUM_ is the row number.
	 */
	public static String getOracleLimitSQL(String sql) {
		return "select * from (select row_.*, ROWNUM ROWNUM_ from (" + sql
				+ ") row_ where ROWNUM <= ?) where ROWNUM_ > ?";
	}

	/**
	 * Binds the start row, then the end row. The extra last column ROWNUM_ is the row number.
	 */
	public static String getSqlServerLimitSQL(String sql) {
		return "select * from (select row_.*, ROW_NUMBER() OVER (ORDER BY (SELECT 0)) ROWNUM_ from ("
				+ sql + ") row_) page_ where ROWNUM_ > ? and ROWNUM_ <= ?";
	}
}
