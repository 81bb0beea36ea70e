/*
 * Replays pipe-separated ask logs through Entrance with the menu answers 4, 1, 2 and checks three
 * things: what lands in the monthly ask-detail table, and the unresolved-question and
 * instruction-rank statistics. The class setup creates both months' ask tables, clears leftovers
 * and replays one log a single time; two tests only read its results, while the third replays a
 * log of its own. clean() runs both before that replay and after all tests, keyed on the session
 * IDs and the stat-key prefixes of both months.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AskDetailRecoverV6Test {

	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void replayFromMenu412() throws Exception {
		jdbc = TestDb.schema();
		AskTables.month("201004");
		AskTables.month("201009");
		// Removes rows an earlier failed run left, since every count below assumes only this
		// replay's rows.
		clean();
		// Common tail of most lines: answer type 0 and a 14th field of 12, which the count test
		// reads back as PROCESS_COST.
		String t = "|答案|0|f|n|null|bj|gotone|0.75|m1|12";
		// Of these eight lines, the 09:00 v6问题 line has only 12 fields. The web:v6-u field gives
		// platform web and user v6-u. The two type-102 lines differ only in their bracketed
		// suffix.
		ProgramRun.run(AskTables.workDir("recoverlogs/v6.log",
				"2010-04-05 08:00:00|v6-s|web:v6-u|v6问题|答案|1|f|n|null|bj|gotone|0.75|m1|12",
				"2010-04-05 08:00:00|v6-s|web:v6-u|v6好的吗？" + t,
				"2010-04-05 09:00:00|v6-s|web:v6-u|v6好吗" + t,
				"2010-04-06 09:00:00|v6-s|web:v6-u|v6 好！" + t,
				"2010-04-05 09:00:00|v6-s|web:v6-u|v6问题|答案|1|f|n|kw|bj|gotone|0.75",
				"2010-04-05 09:00:00|v6-s|web:v6-u|“吗”，" + t,
				"2010-04-05 08:00:00|v6-s|web:v6-u|v6开灯[1]|答案|102|f|n|null|bj|gotone|0.75|m1|12",
				"2010-04-05 10:00:00|v6-s|web:v6-u|v6开灯[2]|答案|102|f|n|null|bj|gotone|0.75|m1|12"),
				"4\n1\n2\nQ\n", "com.er.dbtool.Entrance");
	}

	@AfterClass
	public static void clean() {
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201004 where SESSION_ID = 'v6-s'");
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201009 where SESSION_ID = 'v6x-s'");
		for (String s : new String[] { "UNRESOLVED_QUES_DAY", "UNRESOLVED_QUES_MONTH", "INSTRUCTION_RANK_DAY",
				"INSTRUCTION_RANK_MONTH" }) {
			// Stat rows of both replayed months are cleared by key prefix, so every day key and
			// month key goes.
			jdbc.update("delete from OM_" + s + " where STAT_KEY like '201004%' or STAT_KEY like '201009%'");
		}
	}

	/**
	 * A bad answer type skips only its line; a "null" user or similarity is kept; an unresolved
	 * question of a user without platform is counted on one row.
	 */
	@Test
	public void badLineLosesOnlyItselfAndNoPlatformQuestionsAreCountedTogether() throws Exception {
		// A fresh work dir with its own log file, replayed with the same answers.
		ProgramRun.run(AskTables.workDir("recoverlogs/v6.log",
				"2010-09-05 08:00:00|v6x-s|null|v6x1|a|1|f|n|k|bj|b|0.5|m|1",
				"2010-09-05 08:00:00|v6x-s|v6x-u|v6x不懂|a|0|f|n|k|bj|b|0.5|m|1",
				"2010-09-05 09:00:00|v6x-s|v6x-u|v6x不懂|a|0|f|n|k|bj|b|0.5|m|1",
				"2010-09-05 10:00:00|v6x-s|web:v6x-u|v6x坏|a|x|f|n|k|bj|b|0.5|m|1",
				"2010-09-05 11:00:00|v6x-s|web:v6x-u|v6x2|a|1|f|n|k|bj|b|null|m|1"), "4\n1\n2\nQ\n",
				"com.er.dbtool.Entrance");
		// The line whose user is "null" and the one whose similarity is "null" stay, as do both
		// platformless v6x不懂 lines; only v6x坏, with answer type x, is missing.
		assertEquals("v6x1,v6x2,v6x不懂,v6x不懂", jdbc.queryForObject("select group_concat(QUESTION order by QUESTION)"
				+ " from OM_LOG_ASK_DETAIL_201009 where SESSION_ID = 'v6x-s'", String.class));
		// Both v6x不懂 lines of user v6x-u, which has no platform, make one row with TIMES 2.
		assertEquals("v6x不懂|v6x不懂|2", stat("UNRESOLVED_QUES_DAY", "20100905"));
	}

	/**
	 * queryForObject needs exactly one row, so every assertion through this also proves its key
	 * has a single row; unresolved tables give QUESTION|NORM_QUESTION|TIMES, others CONTENT|TIMES.
	 */
	private String stat(String table, String statKey) {
		return jdbc.queryForObject("select concat(" + (table.contains("UNRESOLVED") ? "QUESTION, '|', NORM_QUESTION" : "CONTENT")
				+ ", '|', TIMES) from OM_" + table + " where STAT_KEY = ?", String.class, statKey);
	}

	@Test
	public void replaysV6LinesSkippingShortOnesAndCountsInstructions() {
		// The eight lines minus the 12-field one give 7, each with cost 12 and with web:v6-u split
		// into PLATFORM and USER_ID.
		assertEquals(7, jdbc.queryForObject("select count(*) from OM_LOG_ASK_DETAIL_201004 where SESSION_ID = 'v6-s'"
				+ " and PROCESS_COST = 12 and USER_ID = 'v6-u' and PLATFORM = 'web'", Integer.class).intValue());
		// v6开灯[1] and v6开灯[2] count as the one content v6开灯 with TIMES 2, on the day and on the
		// month.
		assertEquals("v6开灯|2", stat("INSTRUCTION_RANK_DAY", "20100405"));
		assertEquals("v6开灯|2", stat("INSTRUCTION_RANK_MONTH", "201004"));
	}

	@Test
	public void unresolvedQuestionsAreCountedWithoutStopwordsAndPunctuationKeepingTheLongestText() {
		// On the first day v6好的吗？ and v6好吗 both normalize to v6好, so TIMES is 2 and the longer
		// text is kept; the “吗”， line of that day adds no row, or this single-row query would
		// fail.
		assertEquals("v6好的吗？|v6好|2", stat("UNRESOLVED_QUES_DAY", "20100405"));
		assertEquals("v6 好！|v6好|1", stat("UNRESOLVED_QUES_DAY", "20100406"));
		// The month total of 3 is the two first-day lines plus v6 好！ of the second day, again
		// showing the longest text.
		assertEquals("v6好的吗？|v6好|3", stat("UNRESOLVED_QUES_MONTH", "201004"));
	}
}
