/*
 * Drops known secondary indexes from log and knowledge-base tables and recreates a few key and
 * time indexes on the monthly log tables. Four clear methods each walk tables named prefix plus
 * yyyyMM backwards from the current month to the stop month in breakCal: they drop a fixed name
 * list, then create two or three GLOBAL indexes. clearOtherTables drops indexes on fixed tables.
 * Every method uses the configer's JdbcTemplate and ends by logging tables that still hold over
 * five indexes. main runs all five at once on one instance, so formats are made per call and
 * breakCal is only read.
 */
package com.er.dbtool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据表索引删除脚本
 */
public class DatabaseClearScript {
	/**
	 * Logs under the fixed name idx rather than this class's name.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger("idx");
	/**
	 * Supplies the JdbcTemplate, driver name and index_tablespace property to every method; a
	 * subclass can replace it before any clear method runs. One instance serves all five methods
	 * when main runs them together.
	 */
	protected DatabaseValidatorConfiger databaseValidatorConfiger = new StandaloneDatabaseValidatorConfiger();

	/**
	 * The trailing space separates the keyword from the index name appended in every drop.
	 */
	private static final String DROP_INDEX = "DROP INDEX ";
	/**
	 * Stop month read by the four monthly methods: each compares its current yyyyMM with this
	 * one's and ends before processing it.
	 */
	private static Calendar breakCal = Calendar.getInstance();

	static {
		// Only year, month and day are set; the time of day stays from getInstance, which the
		// yyyyMM format ignores.
		breakCal.set(2015, Calendar.NOVEMBER, 1);
		// Computed here, so the clear methods running at once on their threads only read it.
		breakCal.getTimeInMillis();
	}

	/**
	 * 更新基础指标表---访问日志
	 */
	public void clearAskDetail() {
		logger.info("<====== AskDetail index clear begins ======>");
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		// 表空间语句部分
		String indexTableSpacePart = "";
		// A blank or absent property leaves the clause empty, so the create statements carry no
		// TABLESPACE part.
		String prop = databaseValidatorConfiger.getProperty("index_tablespace");
		if (StringUtils.isNotBlank(prop)) {
			indexTableSpacePart = " TABLESPACE " + prop;
		}
		// 表名称前缀
		String tablePrefix = "OM_LOG_ASK_DETAIL_";
		// Starts at the current month and moves back one month per pass; add may clamp the day in
		// a shorter month, but only yyyyMM is read.
		Calendar now = Calendar.getInstance();
		// One format per call, as main runs the clear methods at once on one instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// 需要删除的索引集合
		List<String> clearIndexList = new ArrayList<String>();

		// {IDX_SUFFIX} is replaced by each month's yyyyMM, so IDX_ASK{IDX_SUFFIX}_CITY becomes
		// IDX_ASK, the six digits, then _CITY.
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_VISITTIME");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_FAQID");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_ANSWERTYPE");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_BRAND");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_CITY");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_PLATFORM");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_USERID");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_SESSID");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_STATKEY");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_MODULEID");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_EX");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_CID");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_CUSTOM1");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_CUSTOM2");
		clearIndexList.add("IDX_ASK{IDX_SUFFIX}_CUSTOM3");

		// The stop test is an equality on yyyyMM strings, so the walk ends on reaching breakCal's
		// month and that month's table is left untouched.
		while (true) {
			String month = sdf.format(now.getTime());
			if (month.equals(sdf.format(breakCal.getTime()))) {
				logger.info("<====== AskDetail index clear ends ======>\r\n");
				break;
			}
			String tableName = tablePrefix + month;
			// 删除索引语句
			for (String indexName : clearIndexList) {
				// 替换日期后缀
				indexName = indexName.replace("{IDX_SUFFIX}", month);
				// Each drop has its own try, so a missing index only logs its message and the rest
				// of the list is still tried.
				try {
					jdbcTemplate.execute(DROP_INDEX + indexName);
					logger.info("Drop index -> " + indexName);
				} catch (Throwable e) {
					logger.error(e.getMessage());
				}
			}

			/*---------------------------------------建索引-----------------------------------*/
			try {

				// The three creates share one try: if one fails, the remaining creates for this
				// month are skipped, though the loop still moves to the previous month. Of the
				// fifteen names dropped, only STATKEY, VISITTIME and SESSID are created again.
				jdbcTemplate.execute("create INDEX IDX_ASK" + month + "_STATKEY ON " + tableName + "(STAT_KEY) " + indexTableSpacePart
						+ " GLOBAL");
				logger.info("Create global index -> STAT_KEY " + tableName);

				jdbcTemplate.execute("create INDEX IDX_ASK" + month + "_VISITTIME ON " + tableName + "(VISIT_TIME) "
						+ indexTableSpacePart + " GLOBAL");
				logger.info("Create global index -> VISIT_TIME " + tableName);

				jdbcTemplate.execute("create INDEX IDX_ASK" + month + "_SESSID ON " + tableName + "(SESSION_ID) " + indexTableSpacePart
						+ " GLOBAL");
				logger.info("Create  global index -> SESSION_ID " + tableName);
			} catch (Throwable e) {
				logger.error(e.getMessage());
			}
			// 月份减1
			now.add(Calendar.MONTH, -1);
		}
		// Runs once per clear method, so a full main run prints this summary up to five times.
		queryIndexCount();
	}

	/**
	 * 获取索引数目
	 */
	private void queryIndexCount() {
		// The count reads user_indexes, which lists indexes owned by the connected user, so only
		// that user's tables are reported.
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		try {
			// Keeps only tables with more than five indexes, ordered by name, as a check on what
			// the drops left.
			List<Map<String, Object>> rows = jdbcTemplate
					.queryForList("select table_name ,count(1) cnt from user_indexes group by table_name having count(1) > 5 order by table_name");
			// An empty result means no table of this user has more than five indexes.
			if (rows.size() == 0) {
				logger.info("OK OK OK OK OK~~~");
			} else {
				logger.info("!!!print table indexes begins!!!");
				for (Map<String, Object> row : rows) {
					// Spring's column maps match keys regardless of case, so table_name finds the
					// column; cnt is cast to Number so any numeric type the driver returns works.
					logger.info((String) row.get("table_name") + "===" + ((Number) row.get("cnt")).intValue());
				}
				logger.info("!!!print table indexes over!!!");
			}
		} catch (Throwable e) {
			// A query failure is only logged; the calling clear method returns normally.
			logger.error(e.getMessage());
		}
	}

	/**
	 * 更新基础指标表---消息日志
	 */
	public void clearAcsDetail() {
		// Same walk as clearAskDetail over OM_LOG_ACS_DETAIL_ tables, with twelve names dropped
		// and STATKEY and VISITTIME created again.
		logger.info("<====== AcsDetail index clear begins ======>");
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		// 表空间语句部分
		String indexTableSpacePart = "";
		String prop = databaseValidatorConfiger.getProperty("index_tablespace");
		if (StringUtils.isNotBlank(prop)) {
			indexTableSpacePart = " TABLESPACE " + prop;
		}
		// 表名称前缀
		String tablePrefix = "OM_LOG_ACS_DETAIL_";
		Calendar now = Calendar.getInstance();
		// One format per call, as main runs the clear methods at once on one instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// 需要删除的索引集合
		List<String> clearIndexList = new ArrayList<String>();

		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_VISITTIME");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_MESSAGETYPE");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_BRAND");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_CITY");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_PLATFORM");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_USERID");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_STATKEY");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_REPID");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_EX");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_CUSTOM1");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_CUSTOM2");
		clearIndexList.add("IDX_ACS{IDX_SUFFIX}_CUSTOM3");

		while (true) {
			String month = sdf.format(now.getTime());
			if (month.equals(sdf.format(breakCal.getTime()))) {
				logger.info("<====== AcsDetail index clear ends ======>\r\n");
				break;
			}
			String tableName = tablePrefix + month;
			// 删除索引语句
			for (String indexName : clearIndexList) {
				// 替换日期后缀
				indexName = indexName.replace("{IDX_SUFFIX}", month);
				try {
					jdbcTemplate.execute(DROP_INDEX + indexName);
					logger.info("Drop index -> " + indexName);
				} catch (Throwable e) {
					logger.error(e.getMessage());
				}
			}

			/*---------------------------------------建索引-----------------------------------*/
			try {

				// One try covers both creates, so a failed STATKEY create skips VISITTIME for that
				// month.
				jdbcTemplate.execute("create INDEX IDX_ACS" + month + "_STATKEY ON " + tableName + "(STAT_KEY) " + indexTableSpacePart
						+ " GLOBAL");
				logger.info("Create global index -> STAT_KEY " + tableName);

				jdbcTemplate.execute("create INDEX IDX_ACS" + month + "_VISITTIME ON " + tableName + "(VISIT_TIME) "
						+ indexTableSpacePart + " GLOBAL");
				logger.info("Create global index -> VISI_TTIME " + tableName);

			} catch (Throwable e) {
				logger.error(e.getMessage());
			}

			// 月份减1
			now.add(Calendar.MONTH, -1);
		}
		queryIndexCount();
	}

	/**
	 * 更新基础指标表---服务记录日志
	 */
	public void clearServiceDetail() {

		// Same walk over OM_LOG_SERVICE_DETAIL_ tables: twelve names dropped, then STATKEY and
		// CREATETIME created again, the latter on CREATE_TIME.
		logger.info("<====== ServiceDetail index clear begins ======>");
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		// 表空间语句部分
		String indexTableSpacePart = "";
		String prop = databaseValidatorConfiger.getProperty("index_tablespace");
		if (StringUtils.isNotBlank(prop)) {
			indexTableSpacePart = " TABLESPACE " + prop;
		}
		// 表名称前缀
		String tablePrefix = "OM_LOG_SERVICE_DETAIL_";
		Calendar now = Calendar.getInstance();
		// One format per call, as main runs the clear methods at once on one instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// 需要删除的索引集合
		List<String> clearIndexList = new ArrayList<String>();

		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_STATKEY");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CREATETIME");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_BUNDLE");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_SERVICETYPE");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_EVENTTYPE");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_BRAND");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_LOCATION");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_PLATFORM");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM1");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM2");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM3");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_USERID");

		while (true) {
			String month = sdf.format(now.getTime());
			if (month.equals(sdf.format(breakCal.getTime()))) {
				logger.info("<====== ServiceDetail index clear ends ======>\r\n");
				break;
			}
			String tableName = tablePrefix + month;
			// 删除索引语句
			for (String indexName : clearIndexList) {
				// 替换日期后缀
				indexName = indexName.replace("{IDX_SUFFIX}", month);
				try {
					jdbcTemplate.execute(DROP_INDEX + indexName);
					logger.info("Drop index -> " + indexName);
				} catch (Throwable e) {
					logger.error(e.getMessage());
				}
			}

			/*---------------------------------------建索引-----------------------------------*/
			try {

				// STATKEY goes first in the shared try, so its failure also skips CREATETIME for
				// this month.
				jdbcTemplate.execute("create INDEX IDX_SERVICE" + month + "_STATKEY ON " + tableName + "(STAT_KEY) " + indexTableSpacePart
						+ " GLOBAL");
				logger.info("Create global index -> STAT_KEY " + tableName);

				jdbcTemplate.execute("create INDEX IDX_SERVICE" + month + "_CREATETIME ON " + tableName + "(CREATE_TIME) "
						+ indexTableSpacePart + " GLOBAL");
				logger.info("Create global index -> CREATE_TIME " + tableName);
			} catch (Throwable e) {
				logger.error(e.getMessage());
			}

			// 月份减1
			now.add(Calendar.MONTH, -1);
		}
		queryIndexCount();
	}

	/**
	 * 更新基础指标表---会话日志
	 */
	public void clearSession() {
		// Same walk over OM_LOG_SESSION_ tables: each of the twelve names is tried after the month
		// is inserted, then START_TIME and END_TIME get indexes back.
		logger.info("<====== Session index clear begins ======>");
		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		// 表空间语句部分
		String indexTableSpacePart = "";
		String prop = databaseValidatorConfiger.getProperty("index_tablespace");
		if (StringUtils.isNotBlank(prop)) {
			indexTableSpacePart = " TABLESPACE " + prop;
		}
		// 表名称前缀
		String tablePrefix = "OM_LOG_SESSION_";
		Calendar now = Calendar.getInstance();
		// One format per call, as main runs the clear methods at once on one instance.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// 需要删除的索引集合
		List<String> clearIndexList = new ArrayList<String>();

		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_STARTTIME");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_ENDTIME");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_BRAND");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_CITY");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_PLATFORM");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_USERID");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_CUSTOM1");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_CUSTOM2");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM1");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM2");
		clearIndexList.add("IDX_SERVICE{IDX_SUFFIX}_CUSTOM3");
		clearIndexList.add("IDX_SESSION{IDX_SUFFIX}_CUSTOM3");

		while (true) {
			String month = sdf.format(now.getTime());
			if (month.equals(sdf.format(breakCal.getTime()))) {
				logger.info("<====== Session index clear ends ======>\r\n");
				break;
			}
			String tableName = tablePrefix + month;
			// 删除索引语句
			for (String indexName : clearIndexList) {
				// 替换日期后缀
				indexName = indexName.replace("{IDX_SUFFIX}", month);
				try {
					jdbcTemplate.execute(DROP_INDEX + indexName);
					logger.info("Drop index -> " + indexName);
				} catch (Throwable e) {
					logger.error(e.getMessage());
				}
			}

			/*---------------------------------------建索引-----------------------------------*/
			try {
				// START_TIME is created before END_TIME in one try, so an END_TIME failure leaves
				// START_TIME in place.
				jdbcTemplate.execute("create INDEX IDX_SESSION" + month + "_STARTTIME ON " + tableName + "(START_TIME) "
						+ indexTableSpacePart + " GLOBAL");
				logger.info("Create global index -> START_TIME " + tableName);

				jdbcTemplate.execute("create INDEX IDX_SESSION" + month + "_ENDTIME ON " + tableName + "(END_TIME) " + indexTableSpacePart
						+ " GLOBAL");
				logger.info("Create global index -> END_TIME " + tableName);
			} catch (Throwable e) {
				logger.error(e.getMessage());
			}

			// 月份减1
			now.add(Calendar.MONTH, -1);
		}
		queryIndexCount();
	}

	/**
	 * 更新其他表
	 */
	public void clearOtherTables() {
		// Maps each fixed table name to the index names dropped from it; as a HashMap, it hands
		// tables to the loop below in no set order.
		Map<String, List<String>> tableMap = new HashMap<String, List<String>>();

		List<String> kbDimValIndexes = new ArrayList<String>();
		kbDimValIndexes.add("idx_kb_dim_val_cmd");
		kbDimValIndexes.add("idx_kb_dim_val_dimcnt");
		kbDimValIndexes.add("idx_kb_dim_val_dtid");
		kbDimValIndexes.add("idx_kb_dim_val_etime");
		tableMap.put("kb_dim_val", kbDimValIndexes);

		List<String> kbValIndexes = new ArrayList<String>();
		kbValIndexes.add("idx_kb_val_dis");
		kbValIndexes.add("idx_kb_val_ed");
		kbValIndexes.add("idx_kb_val_edtime");
		kbValIndexes.add("idx_kb_val_faqcnt");
		kbValIndexes.add("idx_kb_val_sb");
		kbValIndexes.add("idx_u_kb_val_q");
		kbValIndexes.add("idx_kb_val_state");
		tableMap.put("kb_val", kbValIndexes);

		List<String> kbWordclassIndexes = new ArrayList<String>();
		kbWordclassIndexes.add("idx_kb_wordclass_crt");
		kbWordclassIndexes.add("idx_kb_wordclass_edt");
		kbWordclassIndexes.add("idx_kb_wordclass_edtime");
		tableMap.put("kb_wordclass", kbWordclassIndexes);

		List<String> kbWordclassCategoryIndexes = new ArrayList<String>();
		kbWordclassCategoryIndexes.add("idx_kb_wc_cate_crt");
		kbWordclassCategoryIndexes.add("idx_kb_wc_cate_edt");
		kbWordclassCategoryIndexes.add("idx_kb_wc_cate_edtime");
		tableMap.put("kb_wordclass_category", kbWordclassCategoryIndexes);

		List<String> pubKbAttributeIndexes = new ArrayList<String>();
		pubKbAttributeIndexes.add("idx_pub_kb_attribute_ed ");
		pubKbAttributeIndexes.add("idx_pub_kb_attribute_edtime ");
		pubKbAttributeIndexes.add("idx_pub_kb_attribute_type");
		tableMap.put("pub_kb_attribute", pubKbAttributeIndexes);

		List<String> faqvoteIndex = new ArrayList<String>();
		faqvoteIndex.add("idx_faqvote_city");
		faqvoteIndex.add("idx_faqvote_platform");
		faqvoteIndex.add("idx_faqvote_question");
		faqvoteIndex.add("idx_faqvote_userques");
		faqvoteIndex.add("idx_faqvote_action");
		tableMap.put("om_log_faq_vote", faqvoteIndex);

		List<String> faqRankDay = new ArrayList<String>();
		faqRankDay.add("idx_faqrankday_brand");
		faqRankDay.add("idx_faqrankday_location");
		faqRankDay.add("idx_faqrankday_platform");
		faqRankDay.add("idx_faqrankday_visitnum");
		tableMap.put("rep_faq_ranking_day", faqRankDay);

		List<String> faqRankMonth = new ArrayList<String>();
		faqRankMonth.add("idx_faqrankmonth_brand");
		faqRankMonth.add("idx_faqrankmonth_location");
		faqRankMonth.add("idx_faqrankmonth_platform");
		faqRankMonth.add("idx_faqrankmonth_visitnum");
		tableMap.put("rep_faq_ranking_month", faqRankMonth);

		List<String> unresDay = new ArrayList<String>();
		unresDay.add("idx_unres_ques_day_type");
		unresDay.add("idx_unres_ques_day_platform");
		unresDay.add("idx_unres_ques_day_location");
		unresDay.add("idx_unres_ques_day_brand");
		tableMap.put("om_unresolved_ques_day", unresDay);

		List<String> unresMonth = new ArrayList<String>();
		unresMonth.add("idx_unres_ques_month_type");
		unresMonth.add("idx_unres_ques_month_platform");
		unresMonth.add("idx_unres_ques_month_location");
		unresMonth.add("idx_unres_ques_month_brand");
		tableMap.put("om_unresolved_ques_month", unresMonth);

		List<String> imgtxt = new ArrayList<String>();
		imgtxt.add("idx_imgtxt_userid");
		tableMap.put("om_log_imgtxt", imgtxt);

		// Adds rm_robot_friend_0 to rm_robot_friend_9, each with six indexes whose names embed the
		// same digit, e.g. idx_robot_friend3_brand on rm_robot_friend_3.
		for (int i = 0; i < 10; i++) {
			List<String> friList = new ArrayList<String>();
			friList.add("idx_robot_friend" + i + "_brand");
			friList.add("idx_robot_friend" + i + "_location");
			friList.add("idx_robot_friend" + i + "_custom1");
			friList.add("idx_robot_friend" + i + "_custom2");
			friList.add("idx_robot_friend" + i + "_custom3");
			friList.add("idx_robot_friend" + i + "_status");
			tableMap.put("rm_robot_friend_" + i, friList);
		}

		List<String> logSysList = new ArrayList<String>();
		logSysList.add("IDX_SYSLOG_USER_IP");
		logSysList.add("IDX_SYSLOG_USER_NAME");
		tableMap.put("om_log_system", logSysList);

		List<String> categoryList = new ArrayList<String>();
		categoryList.add("IDX_KB_CATEGORY_TAG");
		tableMap.put("kb_category", categoryList);

		List<String> objectList = new ArrayList<String>();
		objectList.add("IDX_KB_OBJECT_TAG");
		tableMap.put("kb_object", objectList);

		JdbcTemplate jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		for (String table : tableMap.keySet()) {
			logger.info("<================= " + table + " drop index starts ===================>");
			// Read for each table from the same configer; its text picks the DROP INDEX form
			// below.
			String driver = databaseValidatorConfiger.getJdbcDriver();
			for (String index : tableMap.get(table)) {
				try {
					// A driver name containing neither oracle nor nds gets DROP INDEX name ON
					// table; otherwise the bare DROP INDEX name form is used. Names and tables are
					// upper-cased first.
					if (driver.indexOf("oracle") == -1 && driver.indexOf("nds") == -1) {
						jdbcTemplate.execute(DROP_INDEX + index.toUpperCase() + " ON " + table.toUpperCase());
					} else {
						jdbcTemplate.execute(DROP_INDEX + index.toUpperCase());
					}
					logger.info("drop index -> " + index);
				} catch (Throwable e) {
					logger.info(index + " index drop failed");
					logger.error(e.getMessage());
				}
			}
			logger.info("<================= " + table + " drop index ends ===================>\r\n");

			// Tables whose name contains kb and doesn't start with pub_ get a second pass on their
			// pub_ copy with _p appended to each name, e.g. idx_kb_val_dis becomes
			// IDX_KB_VAL_DIS_P on PUB_KB_VAL. The prefix test leaves pub_kb_attribute out.
			if (table.contains("kb") && !table.startsWith("pub_")) {
				logger.info("<================= pub_" + table + " drop index starts ===================>");
				String tableName = "pub_" + table;
				for (String index : tableMap.get(table)) {
					try {
						if (driver.indexOf("oracle") == -1 && driver.indexOf("nds") == -1) {
							jdbcTemplate.execute(DROP_INDEX + (index + "_p").toUpperCase() + " ON " + tableName.toUpperCase());
						} else {
							jdbcTemplate.execute(DROP_INDEX + (index + "_p").toUpperCase());
						}
						logger.info("drop index -> " + (index + "_p"));
					} catch (Throwable e) {
						logger.info(index + "_p index drop failed");
						logger.error(e.getMessage());
					}
				}
				logger.info("<================= pub_" + table + " drop index ends ===================>\r\n");
			}

		}
		// Runs only after every table and its pub_ copy have been handled.
		queryIndexCount();
	}

	/**
	 * Runs the five clear methods at once on one instance, with a pool of five threads so none
	 * waits for another.
	 */
	public static void main(String[] args) throws Exception {
		final DatabaseClearScript script = new DatabaseClearScript();

		ExecutorService service = Executors.newFixedThreadPool(5);

		// Each wrapper catches and prints any Throwable, so a failure in one method stays out of
		// the pool's handling.
		Runnable clearAskDetail = new Runnable() {

			@Override
			public void run() {
				try {
					script.clearAskDetail();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		Runnable clearAcsDetail = new Runnable() {

			@Override
			public void run() {
				try {
					script.clearAcsDetail();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		Runnable clearServiceDetail = new Runnable() {

			@Override
			public void run() {
				try {
					script.clearServiceDetail();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		Runnable clearSession = new Runnable() {

			@Override
			public void run() {
				try {
					script.clearSession();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};

		Runnable clearOtherTables = new Runnable() {

			@Override
			public void run() {
				// Unlike the other four tasks, nothing is caught here: a Throwable from
				// clearOtherTables is left to the pool's thread.
				script.clearOtherTables();
			}
		};

		service.execute(clearAskDetail);
		service.execute(clearAcsDetail);
		service.execute(clearServiceDetail);
		service.execute(clearSession);
		service.execute(clearOtherTables);
		// shutdown only stops new tasks: tasks still running after the ten-second sleep keep
		// going, and the pool's non-daemon threads keep the JVM alive until they finish.
		Thread.sleep(10000);
		service.shutdown();
	}
}
