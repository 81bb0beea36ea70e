/*
 * Replays ask log lines through the Entrance menu and through AskDetailRecover, then checks which
 * lines reach the 201003 and 201006 detail tables and how each field is stored. Test rows use
 * session ids starting with adr- so cleanup touches only them.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.er.dbtool.common.DateUtils;

public class AskDetailRecoverTest {

	/**
	 * Shared by all tests; set once in the class setup.
	 */
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void tables() throws Exception {
		jdbc = TestDb.schema();
		AskTables.month("201003");
		AskTables.month("201006");
		// Called before the tests too, so rows left by an aborted earlier run do not skew the
		// counts.
		clean();
	}

	@AfterClass
	public static void clean() {
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201003 where SESSION_ID like 'adr-%'");
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201006 where SESSION_ID like 'adr-%'");
	}

	/**
	 * Counts rows of one session in the month's table, e.g. count("201003", "adr-s").
	 */
	private static int count(String month, String session) {
		return jdbc.queryForObject("select count(*) from OM_LOG_ASK_DETAIL_" + month + " where SESSION_ID = ?",
				Integer.class, session);
	}

	@Test
	public void menu411ReplaysV8LinesAfterProbingTheQuestionLength() throws Exception {
		String tail = "|bj|gotone|0.75|m1|1.2.3.4|ex|12|cat|2|c1|c2|c3|tg|mq|0.5|rd|eng|gram|7";
		// Of the four lines, the blank answer type and the twelve-field short line are skipped, so
		// two rows remain; the emoji is dropped from the last question.
		String out = ProgramRun.run(AskTables.workDir("recoverlogs/a.log",
				"2010-03-05 08:00:00|adr-s|web:adr-u:x|adr问题|答案|1|faq1|名称|null" + tail,
				"2010-03-06 08:00:00|adr-s|web:adr-u|blank type|答案||faq1|名称|kw" + tail,
				"2010-03-06 08:00:00|adr-s|web:adr-u|short|答案|1|faq1|名称|kw|bj|gotone|0.75",
				"2010-03-07 08:00:00|adr-s|web:adr-u|adr问题😀二|答案|1|faq1|名称|kw|bj|gotone|NULL|m1|ip|ex|null|cat|2"
						+ "|c1|c2|c3|tg|mq|null|rd|eng|gram|null"),
				"4\n1\n1\nQ\n", "com.er.dbtool.Entrance");
		// Output must show the question-length probe result, and no rows with the TTTTTTT id
		// prefix may stay in the current month's table.
		assertTrue(out, out.contains("Check max varchar length done and returns 4000"));
		assertEquals(0, jdbc.queryForObject("select count(*) from OM_LOG_ASK_DETAIL_"
				+ DateUtils.dateToString(new Date(), "yyyyMM") + " where ID like 'TTTTTTT%'", Integer.class).intValue());
		assertEquals(2, count("201003", "adr-s"));
		Map<String, Object> r = jdbc.queryForMap("select * from OM_LOG_ASK_DETAIL_201003 where QUESTION = 'adr问题'");
		StringBuilder all = new StringBuilder();
		for (Object v : r.values()) {
			all.append(v).append('|');
		}
		// Matches values in the table's column order, so a column reorder breaks it: a
		// 32-character id, the user after the platform prefix, a "null" keyword stored as null,
		// and day key 20100305.
		assertTrue(all.toString(), all.toString().matches("\\w{32}\\|adr-s\\|adr-u\\|adr问题\\|答案\\|faq1\\|名称\\|"
				+ "2010-03-05 08:00:00.0\\|1\\|null\\|web\\|bj\\|gotone\\|20100305\\|8\\|0.75\\|m1\\|1.2.3.4\\|ex\\|12\\|"
				+ "cat\\|2\\|c1\\|c2\\|c3\\|tg\\|mq\\|0.5\\|rd\\|eng\\|gram\\|7\\|"));
		r = jdbc.queryForMap("select * from OM_LOG_ASK_DETAIL_201003 where QUESTION = 'adr问题二'");
		// "NULL" and "null" numeric fields come back as zero, not null.
		assertEquals("0|0|0.0|0.0", r.get("PROCESS_COST") + "|" + r.get("RECOG_COST") + "|" + r.get("SIMILARITY") + "|"
				+ r.get("RECOG_CONFIDENCE"));
	}

	@Test
	public void aBatchOverAMonthEndGoesToBothMonths() throws Exception {
		List<String> lines = new ArrayList<String>();
		lines.add("2010-03-31 23:59:59|adr-b|web:u|q|a|1|f|n|k|bj|b|0.5|m");
		// 501 lines of one session: one in 201003 and 500 in 201006, so both counts must match
		// exactly.
		for (int i = 0; i < 500; i++) {
			lines.add("2010-06-01 00:00:00|adr-b|web:u|q" + i + "|a|1|f|n|k|bj|b|0.5|m");
		}
		ProgramRun.run(AskTables.workDir("recoverlogs/b.log", lines.toArray(new String[0])), "",
				"com.er.dbtool.AskDetailRecover");
		assertEquals(1, count("201003", "adr-b"));
		assertEquals(500, count("201006", "adr-b"));
	}

	/**
	 * A line without a visit time or with a bad answer type is skipped alone; a "null" user and a
	 * "null" input type are kept.
	 */
	@Test
	public void badLinesAreSkippedAloneAndNullUserOrInputTypeKept() throws Exception {
		String tail = "|a|1|f|n|k|bj|b|0.5|m|ip|ex|1|c|";
		ProgramRun.run(AskTables.workDir("recoverlogs/c.log",
				"2010-03-08 08:00:00|adr-x|null|q1" + tail + "1",
				"null|adr-x|web:u|q2" + tail + "1",
				"2010-03-08 09:00:00|adr-x|web:u|q3" + tail + "null",
				"2010-03-08 10:00:00|adr-x|web:u|q4|a|x|f|n|k|bj|b|0.5|m|ip|ex|1|c|1",
				"2010-03-08 11:00:00|adr-x|web:u|q5" + tail + "1"), "", "com.er.dbtool.AskDetailRecover");
		// Expected "q1:null:1,q3:u:0,q5:u:1": q2 (time null) and q4 (answer type x) are gone, q1
		// keeps a null user, and q3's "null" input type becomes 0.
		assertEquals("q1:null:1,q3:u:0,q5:u:1", jdbc.queryForObject("select group_concat(QUESTION, ':', ifnull(USER_ID,"
				+ " 'null'), ':', INPUT_TYPE order by QUESTION) from OM_LOG_ASK_DETAIL_201003 where SESSION_ID = 'adr-x'",
				String.class));
	}
}
