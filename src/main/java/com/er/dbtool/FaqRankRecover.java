/*
 * Rebuilds FAQ visit rankings for one or more days: each day's FAQ hits are recounted from that
 * month's OM_LOG_ASK_DETAIL_yyyyMM table into REP_FAQ_RANKING_DAY, and the whole month is then
 * summed into REP_FAQ_RANKING_MONTH. recover parses statKeys into a list of yyyyMMdd days and
 * recover0 handles each day in turn. The grouping dimensions and the number of top rows kept come
 * from RM_MESSAGE_RESOURCE. Both tables are written with an update that falls back to an insert.
 * init must run first, as it builds the pattern and the database helpers.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DataBaseMetaUtil;
import com.er.dbtool.common.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 按统计日期重新计算FAQ的日访问排名和所在月份的月访问排名
 */
public class FaqRankRecover {
	
	private static final Logger recoverlog = LoggerFactory.getLogger("recoverlog");
	
	private JdbcTemplate jdbcTemplate;
	
	private DataBaseMetaUtil dataBaseMetaUtil;
	
	/**
	 * A single day, a comma list or a hyphen range of yyyyMMdd days, e.g. "20170530-20170602".
	 */
	private String statKeys;
	
	private Pattern ptn;
	
	public FaqRankRecover(String statKeys) {
		this.statKeys = statKeys;
	}
	
	public void init() {
		// Only digits, commas and hyphens may appear.
		ptn = Pattern.compile("[\\d,-]+");
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate)ctx.getBean("jdbcTemplate");
		dataBaseMetaUtil = (DataBaseMetaUtil)ctx.getBean("dataBaseMetaUtil");
	}
	
	public void recover() {
		// An invalid spec prints the error and then still prints the completion message.
		if (statKeys.length() < 8 || !ptn.matcher(statKeys).matches()) {
			System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
		} else {
			List<String> statKeyList = new ArrayList<>();
			// Any 8-character value that passes the pattern is taken as one day.
			if (statKeys.length() == 8) {
				statKeyList.add(statKeys);	//单天的数据
			} else if (statKeys.contains(",")) {
				// Each entry must be a day of 8 digits, else nothing is recovered. A comma takes
				// precedence over a hyphen.
				if (statKeys.matches("\\d{8}(,\\d{8})*,?")) {
					statKeyList.addAll(Arrays.asList(statKeys.split(","))); //多个日期
				}
			} else if (statKeys.contains("-")) {
				String[] arr = statKeys.split("-");
				if (arr.length != 2) {
					System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
				} else {
					if (arr[0].length() != 8 || arr[1].length() != 8) {
						System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
					} else {
						// Both ends must be 8 characters and the end must be later than the start,
						// so "20170511-20170511" is rejected.
						int s = Integer.parseInt(arr[0]);
						int e = Integer.parseInt(arr[1]);
						if (e <= s) {
							System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
						} else {
							Calendar day = Calendar.getInstance();
							day.setTime(DateUtils.stringToDate(arr[0], "yyyyMMdd"));
							// Steps one calendar day at a time and compares the fixed-width
							// strings, which sort like dates, e.g. 20170530 to 20170602 gives
							// 20170530, 20170531, 20170601 and 20170602.
							for (String statKey = arr[0]; statKey.compareTo(arr[1]) <= 0; day.add(Calendar.DATE, 1), statKey = DateUtils.dateToString(day.getTime(), "yyyyMMdd")) {
								statKeyList.add(statKey);	//连续天数
							}
						}
					}
				}
			}
			
			if (statKeyList.size() > 0) {
				recover0(statKeyList);
			} else {
				System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
			}
		}
		
		System.out.println(I18nUtil.t("dbtool.dealcomplete"));
	}
	
	/**
	 * 重新统计指定日期的FAQ日排名和所在月份的月排名
	 * @param statKeyList	统计日期(yyyyMMdd)列表
	 */
	private void recover0(List<String> statKeyList) {
		for (String statKey : statKeyList) {
			recoverlog.info("recover faq rank of " + statKey + "...");
			// The first six digits pick the monthly detail table, e.g. 20170511 reads
			// OM_LOG_ASK_DETAIL_201705.
			String tableSuffix = statKey.substring(0, 6);
			String message = getResource("robotlog.faqRankExcludeDims");	//获取过滤维度
			Set<String> dims = new HashSet<>(Arrays.asList(new String[]{"PLATFORM", "BRAND", "CITY"}));
			
			if (StringUtils.isNotBlank(message)) {
				// Entries are upper-cased but not trimmed, so "city,brand" leaves only PLATFORM
				// while " brand" removes nothing.
				String[] excludeDims = message.toUpperCase().split(",");
				for (String excludeDim : excludeDims) {
					if (dims.contains(excludeDim)) {
						dims.remove(excludeDim);
					}
				}
			}
			
			//遍历过滤维度
			String dimsPart = "";	//有效维度
			if (dims.size() > 0) {
				for (String dim : dims) {
					// The set's order is not fixed, but the same string is used in both select and
					// group by, so they always agree, e.g. ", PLATFORM, BRAND".
					dimsPart += ", " + dim;
				}
			}
			
			//1. 天维度
			String sql = "select * from (select FAQ_ID, INPUT_TYPE, count(FAQ_ID) as cnt " + dimsPart + " from " + "OM_LOG_ASK_DETAIL_" + tableSuffix + " where STAT_KEY " +
					" = ? and FAQ_ID is not null and (ANSWER_TYPE = 1 or ANSWER_TYPE = 2 or ANSWER_TYPE >= 100) group by FAQ_ID, INPUT_TYPE " + dimsPart;
			sql += " ) t order by t.cnt desc";
			List<Object> params = new ArrayList<>();
			
			//2. 只取访问量最高的前range条
			int range = 500;
			// Defaults to 500 rows. The first row of this key overrides it without a platform
			// filter, and a non-numeric value throws out of recover.
			List<Map<String, Object>> rangeList = jdbcTemplate.queryForList("SELECT message from RM_MESSAGE_RESOURCE where " + (dataBaseMetaUtil.isMySQL() ? "`key`" : "\"KEY\"") + " = 'robotlog.faqRankRecover'");
			if (rangeList.size() > 0) {
				range = Integer.parseInt((String)rangeList.get(0).get("message"));
			}
			
			params.add(statKey);
			
			//3. 按数据库类型分页
			if (dataBaseMetaUtil.isMySQL()) {
				// The two paging values follow each branch's placeholder order: MySQL and SQL
				// Server get 0 then range, Oracle gets range then 0.
				sql += " limit ?, ?";
				params.add(0);
				params.add(range);
			} else if (dataBaseMetaUtil.isOracle()) {
				sql = dataBaseMetaUtil.getOracleLimitSQL(sql);
				params.add(range);
				params.add(0);
			} else {	//sql server
				sql = dataBaseMetaUtil.getSqlServerLimitSQL(sql);
				params.add(0);
				params.add(range);
			}
			
			List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, params.toArray());
			for (Map<String, Object> row :rows) {
				String faqId = (String)row.get("FAQ_ID");
				String platform = null;
				String location = null;
				String brand = null;
				if (dims.contains("PLATFORM")) {
					platform = (String)row.get("PLATFORM");
				}
				if (dims.contains("CITY")) {
					location = (String)row.get("CITY");
				}
				if (dims.contains("BRAND")) {
					brand = (String)row.get("BRAND");
				}
				
				// Missing or blank dimensions are stored as "_NULL_", so the upsert's equality
				// tests match; an SQL NULL never equals anything.
				platform = StringUtils.isBlank(platform) ? "_NULL_" : platform;
				location = StringUtils.isBlank(location) ? "_NULL_" : location;
				brand = StringUtils.isBlank(brand) ? "_NULL_" : brand;
				
				// Read through Number so any numeric type the driver returns for the count works.
				int num = ((Number)row.get("cnt")).intValue();
				int inputType = ((Number)row.get("INPUT_TYPE")).intValue();
				// The day is stored as yyyy-MM-dd, e.g. 20170511 becomes "2017-05-11".
				saveDayFaqStat(statKey.substring(0, 4)+"-"+statKey.substring(4, 6)+"-"+statKey.substring(6), faqId, num, location, brand, platform, inputType);
			}
			
			//4. 统计月度的FAQ点击量
			//	 ==>根据保留的维度分别统计
			params.clear();
			
			// The ranking tables store city as LOCATION.
			dimsPart = dimsPart.replace("CITY", "LOCATION");
			// Sums every stored day of the month, not just the days recovered now. With several
			// days in one month, the month is recomputed after each of them.
			sql = "select FAQID, sum(VISIT_NUM) as cnt " + dimsPart + " from REP_FAQ_RANKING_DAY where STATDATE between ? and ? " +
					"group by FAQID " + dimsPart;
			String month = statKey.substring(0, 4) + "-" + statKey.substring(4, 6);
			params.add(month + "-01");
			// Compared as strings, so day 31 covers every month, e.g. "2017-05-01" to
			// "2017-05-31".
			params.add(month + "-31");
			
			rows = jdbcTemplate.queryForList(sql, params.toArray());
			// The monthly row's key is the month with day "00", e.g. "2017-05-00".
			month += "-00";
			for (Map<String, Object> row : rows) {
				
				String faqId = (String)row.get("FAQID");
				String platform = null;
				String location = null;
				String brand = null;
				int inputType = 1;
				if (dims.contains("PLATFORM")) {
					platform = (String)row.get("PLATFORM");
				}
				if (dims.contains("CITY")) {
					location = (String)row.get("LOCATION");
				}
				if (dims.contains("BRAND")) {
					brand = (String)row.get("BRAND");
				}
				
				platform = StringUtils.isBlank(platform) ? "_NULL_" : platform;
				location = StringUtils.isBlank(location) ? "_NULL_" : location;
				brand = StringUtils.isBlank(brand) ? "_NULL_" : brand;
				
				int num = ((Number)row.get("cnt")).intValue();
				// INPUT_TYPE is not selected by the monthly query, so it is normally absent and
				// the default of 1 is kept.
				Number n = (Number)row.get("INPUT_TYPE");
				if (n != null) {
					inputType = n.intValue();
				}
				saveMonthFaqStat(month, faqId, num, location, brand, platform, inputType);
			}
		}
	}
	
	public void saveDayFaqStat(String date, String faqId, int num, String location, String brand, String platform, int inputType) {
		
		String sql = "update REP_FAQ_RANKING_DAY set VISIT_NUM = ? where STATDATE = ? and FAQID = ? and LOCATION = ? and " +
					"BRAND = ? and PLATFORM = ? and INPUT_TYPE = ?";
		// Overwrites the count when a row with the same key exists. Zero rows updated means none
		// exists, so one is inserted.
		int updated = jdbcTemplate.update(sql, new Object[]{num, date, faqId, location, brand, platform, inputType});
		if (updated == 0) {
			sql = "insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM,INPUT_TYPE) values(?,?,?,?,?,?,?)";
			jdbcTemplate.update(sql, new Object[]{date, faqId, num, location, brand, platform, inputType});
		}
	}
	
	public void saveMonthFaqStat(String month, String faqId, int num, String location, String brand, String platform, int inputType) {
		
		String sql = "update REP_FAQ_RANKING_MONTH set VISIT_NUM = ? where STATMONTH = ? and FAQID = ? and LOCATION = ? and " +
				"BRAND = ? and PLATFORM = ? and INPUT_TYPE = ?";
		// Same update-then-insert as the day table, keyed by STATMONTH instead of STATDATE.
		int updated = jdbcTemplate.update(sql, new Object[]{num, month, faqId, location, brand, platform, inputType});
		if (updated == 0) {
			sql = "insert into REP_FAQ_RANKING_MONTH(STATMONTH,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM,INPUT_TYPE) values(?,?,?,?,?,?,?)";
			jdbcTemplate.update(sql, new Object[]{month, faqId, num, location, brand, platform, inputType});
		}
	}
	
	private String getResource(String key) {
		// KEY is quoted because it is a reserved word: double quotes by default, backticks for
		// MySQL.
		String keyColumn = "\"KEY\"";
		
		/*是否是MYSQL, 不是则为ORACLE/SQLSERVER*/
		if (dataBaseMetaUtil.isMySQL())
			keyColumn = "`KEY`";
		
		String sql = "select * from RM_MESSAGE_RESOURCE where " + keyColumn + " = ? and PLATFORM = ?";
		// Only rows for platform "all" count, and the first match wins. With no row the result is
		// null, so nothing is excluded.
		List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, new Object[]{key, "all"});
		if (rows.size() > 0) {
			return (String)rows.get(0).get("MESSAGE");
		}
		return null;
	}

	public static void main(String[] args) {
		// Runs a single fixed day.
		FaqRankRecover recover = new FaqRankRecover("20170511");
		recover.init();
		recover.recover();
	}
}
