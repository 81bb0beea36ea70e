/*
 * For each month string, reads a classpath text file of mobile numbers and queries
 * OM_LOG_ASK_DETAIL_<month> for those users ten at a time. It writes the matching rows to
 * <month>.xlsx in the working directory through LogWriter. init must run before execute.
 */
package com.er.dbtool.gdyd;

import com.fenverio.dbtool.common.I18nUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class LogPicker {
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Numbers already queried for the current month. It is cleared after each month, so the same
	 * number can appear in several months' files.
	 */
	private HashSet<String> processed = new HashSet<String>();
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	public void execute(String input) {
		List<String> targets = new ArrayList<String>();
		
		// The input can be one six-character month, a comma list, or a "start-end" range. Comma
		// entries are neither trimmed nor length-checked. Any other input leaves targets empty, so
		// nothing runs.
		if (input.length() == 6) {
			targets.add(input);
		} else if (input.contains(",")) {
			targets.addAll(Arrays.asList(input.split(",")));
		} else if (input.contains("-")) {
			String[] arr = input.split("-");
			if (arr.length != 2) {
				System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
			} else {
				if (arr[0].length() != 6 || arr[1].length() != 6) {
					System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
				} else {
					// Non-numeric parts throw NumberFormatException out of execute. Every integer
					// from s to e is tried, so "201506-201512" gives seven months. A range
					// crossing a year also yields numbers such as 201513, which are reported as
					// missing files.
					int s = Integer.parseInt(arr[0]);
					int e = Integer.parseInt(arr[1]);
					// Equal bounds are rejected, so a range names at least two months.
					if (e <= s) {
						System.out.println(I18nUtil.t("dbtool.invalid.dataformat"));
					} else {
						for (int i = s; i <= e; i++) {
							targets.add(i + "");
						}
					}
				}
			}
		}

		for (String month : targets) {
			// Found beside this class on the classpath, then opened as the file its URL names, so it
			// must be a plain file on disk.
			URL res = getClass().getResource(month + ".txt");
			if (res == null) {
				System.out.println(month + " file does not exist.");
			} else {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(new File(month + ".xlsx"));
					LogWriter logWriter = new LogWriter(fos);
					logWriter.writeTitle();
					List<String> batch = new ArrayList<String>();
					List<String> lines = FileUtils.readLines(FileUtils.toFile(res));
					int index = 1;
					for (String mobile : lines) {
						if (StringUtils.isBlank(mobile)) {
							continue;
						}
						mobile = mobile.trim();
						if (processed.contains(mobile)) {
							continue;
						}
						
						processed.add(mobile);
						batch.add(mobile);
						// Ten matches the bind parameters that getSQL builds for a full batch.
						// index counts only full batches.
						if (batch.size() == 10) {
							System.out.println("processing " + month + "'s batch " + (index++));
							List<String[]> data = getLogData(batch, month);
							if (data.size() > 0) {
								logWriter.writeContent(data);
							}
							batch.clear();
						}
					}
					// Sends the leftover one to nine numbers.
					if (batch.size() > 0) {
						System.out.println("processing " + month + "'s last batch, " + batch.size());
						List<String[]> data = getLogData(batch, month);
						if (data.size() > 0) {
							logWriter.writeContent(data);
						}
					}
					// Writes the workbook to fos. The stream is closed only in finally.
					logWriter.commit();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// This runs even when the month's file is missing.
			processed.clear();
		}
	}
	
	/**
	 * Maps each row to seven strings in LogWriter's column order. A null VISIT_TIME becomes "N/A"
	 * and a null ANSWER_TYPE becomes "0".
	 */
	private List<String[]> getLogData(List<String> batch, String month) {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String[]> data = new ArrayList<String[]>();
		List<Map<String,Object>> rows = jdbcTemplate.queryForList(getSQL(batch, month), batch.toArray());
		for (Map<String, Object> row : rows) {
			String userId = (String) row.get("USER_ID");
			Timestamp ts = (Timestamp) row.get("VISIT_TIME");
			String visitTime = "N/A";
			if (ts != null) {
				visitTime = df.format(new Date(ts.getTime()));
			}
			String question = (String) row.get("QUESTION");
			String faqName = (String) row.get("FAQ_NAME");
			String answer = (String) row.get("ANSWER");
			Number num = (Number) row.get("ANSWER_TYPE");
			int answerType = 0;
			if (num != null) {
				answerType = num.intValue();
			}
			String platform = (String) row.get("PLATFORM");
			data.add(new String[]{userId, visitTime, question, faqName, answer, answerType+"", platform });
		}
		return data;
	}
	
	// one bind parameter per user id in the batch
	private String getSQL(List<String> batch, String month) {
		// The table name comes from the month, for example OM_LOG_ASK_DETAIL_201506. A batch of
		// three gives "in (?,?,?)".
		StringBuilder buff = new StringBuilder();
		buff.append("select USER_ID, VISIT_TIME, QUESTION, FAQ_NAME, ANSWER, ANSWER_TYPE, PLATFORM from OM_LOG_ASK_DETAIL_" + month + " where USER_ID in (");
		for (int i = 0; i < batch.size(); i++) {
			buff.append("?");
			if (i < batch.size() - 1) buff.append(",");
		}
		buff.append(") order by USER_ID, VISIT_TIME");
		return buff.toString();
	}
	
	/**
	 * Processes 201506 through 201512.
	 */
	public static void main(String[] args) {
		LogPicker picker = new LogPicker();
		picker.init();
		picker.execute("201506-201512");
	}
}
