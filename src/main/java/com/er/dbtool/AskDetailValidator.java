/*
 * Recomputes QUESTION_TYPE for every row of the current month's ask-detail table from its KEYWORD
 * via CharSequenceUtils.getType. It reads the table in pages of 500 and issues one update per row.
 * init must run first: it sets the JdbcTemplate and picks the paging dialect from the jdbc.driver
 * property.
 */
package com.er.dbtool;

import com.er.dbtool.common.CharSequenceUtils;
import com.er.dbtool.common.PropertyPlaceholderRecorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 问题详单问题类型校验。
 */
@SuppressWarnings("deprecation")
public class AskDetailValidator {
	private static final Logger logger = LoggerFactory.getLogger("ask");

	private PropertyPlaceholderRecorder propertyConfigurer;
	
	/** jdbc. */
	private JdbcTemplate jdbcTemplate;
	
	private boolean isMysql;
	
	private boolean isOracle;
	
	private boolean isSqlServer;
	
	public void init() throws Exception{
		// 加载spring
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
		propertyConfigurer = (PropertyPlaceholderRecorder) ctx.getBean("propertyConfigurer");
		String driver = propertyConfigurer.getProperty("jdbc.driver");

		// Substring checks in order, first match wins. With no match, no flag is set and validate
		// adds no paging clause to its query.
		if (driver.indexOf("oracle") != -1) {
			this.isOracle = true;
		} else if (driver.indexOf("sqlserver") != -1) {
			this.isSqlServer = true;
		} else if (driver.indexOf("mysql") != -1) {
			this.isMysql = true;
		}
	}

	/**
	 * 分页遍历当月问题详单，按关键词类型更新QUESTION_TYPE。
	 */
	public void validate() throws Exception {
		Calendar c = Calendar.getInstance();
		String month = new SimpleDateFormat("yyyyMM").format(c.getTime());
		String tableName = "OM_LOG_ASK_DETAIL_" + month;
		try {
			// A failing probe is ignored; a missing table then fails at the count query.
			jdbcTemplate.execute("select 1 from " + tableName + " where 1=2");
		} catch(Exception e) {}
		String sql = "select count(*) from " + tableName;
		int num =jdbcTemplate.queryForInt(sql);
		int pageSize = 500;
		if(num > 0) {
			logger.info("Totally " + num + " records in " + tableName);
			// Page count is rounded up: for example 1201 rows gives mod 201, so 2 + 1 = 3 pages.
			int mod = (num%pageSize);
			int pages = 0;
			if(mod == 0){
				pages = num / pageSize;
			} else {
				pages = num / pageSize + 1;
			}
			for(int currentPage=1; currentPage<=pages; currentPage++) {
				int idx = (currentPage-1)*pageSize;
				List<Object> params = new ArrayList<Object>();
				sql = "select ID, KEYWORD from " + tableName;
				if (isMysql) {
					// MySQL takes offset then row count: page 2 binds 500, 500.
					sql += " limit ?, ?";
					params.add(idx);
					params.add(pageSize);
				} else if (isOracle) {
					sql = DBHelper.getOracleLimitSQL(sql);
					// The Oracle form binds the upper bound first, then the offset: page 2 binds
					// 1000, 500.
					params.add(idx + pageSize);
					params.add(idx);
				} else if (isSqlServer) {
					sql = DBHelper.getSqlServerLimitSQL(sql);
					// The SQL Server form binds the offset, then the upper bound: page 2 binds
					// 500, 1000.
					params.add(idx);
					params.add(idx + pageSize);
				}
				List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, params.toArray());
				for (Map<String, Object> row : rows) {
					String keyword = (String)row.get("KEYWORD");
					String id = (String)row.get("ID");
					int type = CharSequenceUtils.getType(keyword);
					String updateSql = "update " + tableName + " set QUESTION_TYPE=? where ID=?";
					jdbcTemplate.update(updateSql, new Object[]{type, id});
				}
				// Clamped at zero: page 3 of 1201 rows gives 1201 - 1500 = -299, logged as 0.
				int leftNum = (num-(idx+pageSize));
				if(leftNum < 0) {
					leftNum = 0;
				}
				logger.info(leftNum + " records remaining...");
			}
		}
	}
}
