/*
 * Replays ask-log lines from logs/ask.log through menu 3 once for the class. It then checks detail
 * rows in OM_LOG_ASK_DETAIL_201207 and the unresolved-question and instruction-rank counts per day
 * and per month. Stored texts carry a "TTTTT===>" prefix, which the queries add. clean deletes
 * rows by the rlt session ids and text prefixes both before the replay and after the class.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class RobotLogTesterTest {

	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void replayAskLogFromMenu3() throws Exception {
		jdbc = TestDb.schema();
		AskTables.month("201207");
		clean();
		// Shared tail: answer, answer type 0, "null" FAQ id, name and keyword, city, brand and
		// similarity 0.5. Lines with this tail are counted as unresolved questions.
		String t = "|答|0|null|null|null|bj|gotone|0.5";
		// Eight lines: three asks that differ only in punctuation, a stopword or a space; two
		// answer-type-105 instructions; an 11-field and a 13-field line; and a question of a
		// stopword and punctuation from a user with no platform.
		ProgramRun.run(AskTables.workDir("logs/ask.log",
				"2012-07-03 10:00:00|rlt-s|web:rlt-u|rlt查询，话费吗？" + t,
				"2012-07-03 11:00:00|rlt-s|web:rlt-u|rlt查询 话费" + t,
				"2012-07-04 09:00:00|rlt-s|web:rlt-u|rlt查询话费了" + t,
				"2012-07-03 10:02:00|rlt-s|web:rlt-u|rlt开灯[1]|答|105|f1|n1|kw|null|NULL|0.9",
				"2012-07-03 10:03:00|rlt-s|web:rlt-u|rlt开灯[2]|答|105|f1|n1|kw|bj|gotone|0.9",
				"2012-07-03 10:04:00|rlt-s|web:rlt-u|rlt11|答|1|f1|n1|kw|bj|gotone",
				"2012-07-03 10:04:00|rlt-s|web:rlt-u|rlt13|答|1|f1|n1|kw|bj|gotone|0.9|x",
				"2012-07-03 10:05:00|rlt-s|rlt-v|吗？" + t), "3\nQ\n", "com.er.dbtool.Entrance");
	}

	@AfterClass
	public static void clean() {
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201207 where SESSION_ID in ('rlt-s', 'rlt-p')");
		for (String s : new String[] { "UNRESOLVED_QUES_DAY", "UNRESOLVED_QUES_MONTH" }) {
			jdbc.update("delete from OM_" + s + " where NORM_QUESTION like 'TTTTT===>rlt%'");
		}
		for (String s : new String[] { "INSTRUCTION_RANK_DAY", "INSTRUCTION_RANK_MONTH" }) {
			jdbc.update("delete from OM_" + s + " where CONTENT like 'TTTTT===>rlt%'");
		}
	}

	private int times(String table, String col, String text, String statKey) {
		return jdbc.queryForObject("select TIMES from OM_" + table + " where " + col + " = ? and STAT_KEY = ?",
				Integer.class, "TTTTT===>" + text, statKey);
	}

	@Test
	public void replaysTwelveFieldLinesAndCountsUnresolvedAndInstructions() {
		// Seven lines carry session rlt-s, and six of them must be stored.
		assertEquals(6, jdbc.queryForObject(
				"select count(*) from OM_LOG_ASK_DETAIL_201207 where SESSION_ID = 'rlt-s'", Integer.class).intValue());
		// The three asks normalise to one text: two fall on day 03 and one on day 04, and the
		// month row counts all three.
		assertEquals(2, times("UNRESOLVED_QUES_DAY", "NORM_QUESTION", "rlt查询话费", "20120703"));
		assertEquals(1, times("UNRESOLVED_QUES_DAY", "NORM_QUESTION", "rlt查询话费", "20120704"));
		assertEquals(3, times("UNRESOLVED_QUES_MONTH", "NORM_QUESTION", "rlt查询话费", "201207"));
		// Both 105 lines are counted under rlt开灯, without their bracketed numbers.
		assertEquals(2, times("INSTRUCTION_RANK_DAY", "CONTENT", "rlt开灯", "20120703"));
		assertEquals(2, times("INSTRUCTION_RANK_MONTH", "CONTENT", "rlt开灯", "201207"));
	}

	@Test
	public void unresolvedQuestionsOfAUserWithoutPlatformAreCountedOnOneRow() throws Exception {
		String t = "|答|0|null|null|null|bj|gotone|0.5";
		// A second replay in which the platform-less user rlt-w asks the same text twice on one
		// day.
		ProgramRun.run(AskTables.workDir("logs/ask.log", "2012-08-05 10:00:00|rlt-p|rlt-w|rlt不懂" + t,
				"2012-08-05 11:00:00|rlt-p|rlt-w|rlt不懂" + t), "3\nQ\n", "com.er.dbtool.Entrance");
		// Both asks land on one day row with TIMES 2.
		assertEquals(2, times("UNRESOLVED_QUES_DAY", "NORM_QUESTION", "rlt不懂", "20120805"));
	}

	@Test
	public void mapsFieldsNullTextAndNormalisesQuestionsWithoutStopwordsAndPunctuation() {
		Map<String, Object> r = jdbc.queryForMap("select * from OM_LOG_ASK_DETAIL_201207 where QUESTION = ?",
				"TTTTT===>rlt开灯[1]");
		assertEquals("web", r.get("PLATFORM"));
		assertEquals("rlt-u", r.get("USER_ID"));
		// City "null" and brand "NULL" both come back as empty strings, and STAT_KEY is the day as
		// yyyyMMdd.
		assertEquals("f1|n1|kw|||20120703|2|105", r.get("FAQ_ID") + "|" + r.get("FAQ_NAME") + "|" + r.get("KEYWORD") + "|"
				+ r.get("CITY") + "|" + r.get("BRAND") + "|" + r.get("STAT_KEY") + "|" + r.get("QUESTION_TYPE") + "|"
				+ r.get("ANSWER_TYPE"));
		r = jdbc.queryForMap("select * from OM_LOG_ASK_DETAIL_201207 where QUESTION = ?", "TTTTT===>rlt查询 话费");
		assertNull(r.get("FAQ_ID"));
		assertNull(r.get("KEYWORD"));
		assertEquals(8, ((Number) r.get("QUESTION_TYPE")).intValue());
		assertEquals(0.5, ((Number) r.get("SIMILARITY")).doubleValue(), 0);
		r = jdbc.queryForMap("select * from OM_LOG_ASK_DETAIL_201207 where QUESTION = ?", "TTTTT===>吗？");
		assertEquals("rlt-v", r.get("USER_ID"));
		// A user without a "web:" prefix gives a NULL platform.
		assertNull(r.get("PLATFORM"));
		// the longest text is kept; a question of stopwords and punctuation only is not counted
		assertEquals("rlt查询，话费吗？", jdbc.queryForObject(
				"select QUESTION from OM_UNRESOLVED_QUES_MONTH where STAT_KEY = '201207' and NORM_QUESTION like 'TTTTT===>%'",
				String.class));
	}
}
