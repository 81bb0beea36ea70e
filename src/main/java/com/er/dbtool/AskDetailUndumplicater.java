/*
 * Removes duplicate rows from one month's ask-detail table. It loads every row and keys each on
 * visit time to the second, session, platform, user and question. When a key repeats, answer type
 * picks which row of the pair to delete, and the chosen ids are then deleted in one batch. init
 * must run first to supply the JdbcTemplate.
 */
package com.er.dbtool;

import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.LogAskDetail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 清除问题详单中的重复数据。
 */
public class AskDetailUndumplicater {
	private static final Logger recoverlog = LoggerFactory
			.getLogger("recoverlog");
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Held as a field so the anonymous batch setter below can read it by index.
	 */
	private List<String> deleteItemIds = new ArrayList<String>();
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	/**
	 * 清除指定月份问题详单重复数据。
	 */
	public void undumplicate(Date date) {
		// Only this month's ids are deleted and counted.
		deleteItemIds.clear();
		// 查询指定月份问题详单所有数据
		String querySql = "select ID,VISIT_TIME,SESSION_ID,PLATFORM,USER_ID,QUESTION,ANSWER_TYPE from OM_LOG_ASK_DETAIL_" + getTableSuffix(date);
		List<LogAskDetail> askList = jdbcTemplate.query(querySql,new LogAskDetailMapper());
		// 查询到的所有数据都将放入map中，重复数据将从map中删除,筛选重复数据并删除
		Map<String, LogAskDetail> map = new HashMap<String, LogAskDetail>();
		recoverlog.info("重复的数据如下:");
		
		// Times are formatted to whole seconds, so visit times that differ only in milliseconds
		// produce the same key.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		for (int i = 0; i < askList.size(); i++) {
			LogAskDetail lad = askList.get(i);			
			assert(lad.getVisitTime() != null);
			String key =  formatter.format(lad.getVisitTime()) + "|" +
					lad.getSessionId() + "|" + lad.getPlatform() + "|" + lad.getUserId() +  "|" + lad.getQuestion();
			
			if(map.containsKey(key)){
				LogAskDetail ladFromMap = map.get(key);
				// Pair rules: current type 0 deletes the current row. Current 11 deletes the
				// stored row if it is 0, else the current one. Otherwise the stored row goes only
				// if it is 0 or 11. For example, stored 5 with current 0 deletes current; stored 0
				// with current 11 deletes stored; stored 3 with current 4 deletes neither.
				if(0 == lad.getAnswerType().intValue()){
					// 当前记录应答类型为0时删除当前记录
					recoverlog.info("==> " + key + "|" + lad.getAnswerType());
					deleteItemIds.add(lad.getId());
				}										
				else if(11 == lad.getAnswerType().intValue()){	
					// 当前记录应答类型为11时，map中记录为0则删除map中记录，否则删除当前记录
					if(0 == ladFromMap.getAnswerType().intValue()){
						recoverlog.info("==> " + key + "|" + ladFromMap.getAnswerType());
						deleteItemIds.add(ladFromMap.getId());
					}
					else{
						recoverlog.info("==> " + key + "|" + lad.getAnswerType());
						deleteItemIds.add(lad.getId());
					}
				}								
				else if(0 == ladFromMap.getAnswerType().intValue() || 
						11 == ladFromMap.getAnswerType().intValue() ){
					// map中记录应答类型为0或11时删除map中记录
					recoverlog.info("==> " + key + "|" + ladFromMap.getAnswerType());
					deleteItemIds.add(ladFromMap.getId());
				}												
				// The key is dropped after a match, so a third equal row is stored fresh and
				// compared only with a fourth; duplicates are settled in pairs.
				map.remove(key);			
			}
			else{
				map.put(key, lad);
			}
		}
		
		// 删除重复数据
		final String deleteSql = "delete from OM_LOG_ASK_DETAIL_" + getTableSuffix(date) + " where ID = ?";
		jdbcTemplate.batchUpdate(deleteSql, new BatchPreparedStatementSetter() {			
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				// The batch index i runs from 0 to getBatchSize()-1 and picks the matching
				// collected id.
				ps.setString(1, deleteItemIds.get(i));
			}
			
			@Override
			public int getBatchSize() {
				return deleteItemIds.size();
			}		
		});
		
		recoverlog.info("成功处理 " + getTableSuffix(date) + "月份数据!共删除" + deleteItemIds.size() + "条数据!");

	}
	
	/**
	 * A null date selects the current month; the suffix is formatted as yyyyMM.
	 */
	private String getTableSuffix(Date d) {
		if (d == null)
			d = new Date(); // 默认当前月
		return DateUtils.dateToString(d, "yyyyMM");
	}

	public static void main(String[] args) {
	}
	
	public static class LogAskDetailMapper implements RowMapper<LogAskDetail> {
		@Override
		public LogAskDetail mapRow(ResultSet rs, int rowNum) throws SQLException {
			try {
				LogAskDetail lad = new LogAskDetail();
				lad.setId(rs.getString("ID"));
				lad.setVisitTime(rs.getTimestamp("VISIT_TIME"));
				lad.setSessionId(rs.getString("SESSION_ID"));
				lad.setPlatform(rs.getString("PLATFORM"));
				lad.setUserId(rs.getString("USER_ID"));
				lad.setQuestion(rs.getString("QUESTION"));
				// getInt returns 0 for SQL NULL, so a row with no answer type is treated as type 0
				// and loses any duplicate pair it is in.
				lad.setAnswerType(rs.getInt("ANSWER_TYPE"));
				
				return lad;
			} catch (Exception e) {
				// Rethrown, so the month fails with the cause instead of a null row.
				throw e;
			}
		}
	}
}
