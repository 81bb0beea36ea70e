/*
 * Copies CUSTOM1 from each month's ask-detail table onto service-detail rows with the same
 * USER_ID. It starts at the current month and steps back one month at a time. It stops at the
 * first month whose service table cannot be queried, or on a connection failure.
 */
package com.er.dbtool;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 功 能: 将问题详单中内容复制到服务详单中<br>
 *
 */
public class Custom1DataCopy {
	private static final Logger logger = LoggerFactory.getLogger("copyCustom1");
	
	/**
	 * Shared static source of the JdbcTemplate used by copyData.
	 */
	protected static DatabaseValidatorConfiger databaseValidatorConfiger = new StandaloneDatabaseValidatorConfiger();

	/**
	 * 数据表的copy。
	 */
	public static void copyData(){
		//从config变量中取出JdbcTemplate对象
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// The loop ends only through a break. Besides a missing service table, an exception from
		// the ask-table query in copy0 also lands here and prints "no more table".
		while(true){
			final String month = sdf.format(now.getTime());
			try{
				jdbcTemplate.execute("select 1 from OM_LOG_SERVICE_DETAIL_" + month);
				copy0(month, jdbcTemplate);
			}catch(CannotGetJdbcConnectionException e){
				e.printStackTrace();
				break;
			}catch(Exception e){
				System.out.println("no more table");
				break;
			}
			// Calendar rolls January back to December of the previous year.
			now.add(Calendar.MONTH, -1);
		}
		System.out.println("---------------------------");
		System.out.println("|------update finish -----|");
		System.out.println("---------------------------");
	}
	
	private static void copy0(final String month, JdbcTemplate jdbcTemplate) {
		String askTable = "OM_LOG_ASK_DETAIL_" + month;
		final String serviceTable = "OM_LOG_SERVICE_DETAIL_" + month;
		final List<Map<String, Object>> askResult = jdbcTemplate.queryForList("select SESSION_ID, USER_ID, CUSTOM1 from " + askTable);
		
		// One update per ask row. When a user has several ask rows, later batch entries overwrite
		// earlier ones, so the last row returned wins. Service rows whose user has no ask row keep
		// their value.
		String sql = "update " + serviceTable + " set CUSTOM1=? where USER_ID=?";
		try{
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter(){
				@Override
				public void setValues(PreparedStatement ps, int i)
						throws SQLException {
					Map<String, Object> map = askResult.get(i);
					ps.setString(1, (String)map.get("CUSTOM1"));
					ps.setString(2, (String)map.get("USER_ID"));
				}

				@Override
				public int getBatchSize() {
					return askResult.size();
				}
				
			});
			System.out.println("update " + serviceTable + " CUSTOM1 success");
		}catch (Exception e) {
			// A failed batch is logged, and copyData still moves on to the previous month.
			logger.info("update "+serviceTable+"CUSTOM1 failed");
			e.printStackTrace();
		}
	}
	
	
	public static void main(String[] args) {
		copyData();
	}
}
