/*
 * Writes pipe-separated FAQ vote lines into recoverlogs/faq.log in a temp work dir. The replay is
 * started either through menu 4 item 5 or through the class's own main, and OM_LOG_FAQ_VOTE is
 * then read back. Log dates are built from the current month. Test rows carry a u4b-faq user or an
 * F4B session prefix so cleanUp can remove them after each test.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class FaqDetailRecoverTest {

	@After
	public void cleanUp() throws Exception {
		// The row with a "null" user (F4B4) is matched only by its session prefix, hence the or.
		TestDb.schema().update("delete from OM_LOG_FAQ_VOTE where USER_ID like 'u4b-faq%' or SESSION_ID like 'F4B%'");
	}

	/**
	 * A line without a vote time is skipped alone, and a "null" user is kept.
	 */
	@Test
	public void aLineWithoutTimeIsSkippedAloneAndANullUserKept() throws Exception {
		JdbcTemplate db = TestDb.schema();
		String m = LogRecoverRun.month("yyyy-MM");
		// The first field is the vote time; the F4B3 line with "null" there must be dropped while
		// its neighbours are kept.
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/faq.log",
				"null|F4B3|web:u4b-faq3|faq|up|gz|uq|q|a|r|b\n"
						+ m + "-01 10:00:00|F4B4|null|faq|up|gz|uq|q|a|r|b\n"
						+ m + "-01 10:00:00|F4B5|web:u4b-faq5|faq|up|gz|uq|q|a|r|b\n");
		String out = LogRecoverRun.menu4(dir, "5");
		// group_concat ordered by SESSION_ID must give "F4B4,F4B5": F4B3 was skipped and the
		// "null"-user row was still stored.
		assertEquals(out, "F4B4,F4B5", db.queryForObject("select group_concat(SESSION_ID order by SESSION_ID)"
				+ " from OM_LOG_FAQ_VOTE where SESSION_ID like 'F4B%'", String.class));
	}

	@Test
	public void menuReplaysFaqVotesWithCustomColumnsAndNullFields() throws Exception {
		JdbcTemplate db = TestDb.schema();
		String m = LogRecoverRun.month("yyyy-MM");
		// Line one has two extra trailing fields, c1 and c2, after the brand. Line two has no
		// platform prefix on the user and "null" or "NULL" in every optional field.
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/faq.log",
				m + "-03 10:00:00|F4B1|web:u4b-faq1|faq1|up|gz|怎么办|q|a|r|gotone|c1|c2\n"
						+ m + "-04 11:00:00|F4B2|u4b-faq2|faq2|null|null|null|null|null|null|NULL\n");
		String out = LogRecoverRun.menu4(dir, "5");
		assertTrue(out, out.contains("saving 2 faqvote logs"));
		Map<String, Object> r = db.queryForMap("select * from OM_LOG_FAQ_VOTE where SESSION_ID='F4B1'");
		// VOTE_TIME comes back as a timestamp whose toString adds ".0".
		assertEquals(m + "-03 10:00:00.0", r.get("VOTE_TIME").toString());
		assertEquals("web", r.get("PLATFORM"));
		assertEquals("u4b-faq1", r.get("USER_ID"));
		assertEquals("faq1", r.get("FAQ_ID"));
		assertEquals("up", r.get("ACTION"));
		assertEquals("gz", r.get("CITY"));
		assertEquals("怎么办", r.get("USER_QUESTION"));
		assertEquals("q", r.get("QUESTION"));
		assertEquals("a", r.get("ANSWER"));
		assertEquals("r", r.get("REASON"));
		assertEquals("gotone", r.get("BRAND"));
		// STAT_KEY is the vote day as yyyyMMdd: m without dashes, followed by day 03.
		assertEquals(m.replace("-", "") + "03", r.get("STAT_KEY"));
		assertEquals("c1", r.get("CUSTOM1"));
		assertEquals("c2", r.get("CUSTOM2"));
		// Only two custom fields were given, so CUSTOM3 stays NULL.
		assertEquals(null, r.get("CUSTOM3"));
		r = db.queryForMap("select * from OM_LOG_FAQ_VOTE where SESSION_ID='F4B2'");
		// With no "web:" style prefix the platform is NULL, and both "null" and "NULL" texts
		// become NULL.
		assertEquals(null, r.get("PLATFORM"));
		assertEquals(null, r.get("ACTION"));
		assertEquals(null, r.get("CITY"));
		assertEquals(null, r.get("BRAND"));
		assertEquals(null, r.get("CUSTOM1"));
	}

	/**
	 * 500 votes are saved when the batch is full, the rest when the file ends. Started by the
	 * class's own main.
	 */
	@Test
	public void fullBatchIsSavedAndRestAtEnd() throws Exception {
		JdbcTemplate db = TestDb.schema();
		StringBuilder lines = new StringBuilder();
		// 501 lines is one more than a full batch of 500, so one line is left for the end-of-file
		// save.
		for (int i = 0; i < 501; i++) {
			lines.append("2016-01-05 10:00:00|F4BB" + i + "|u4b-faqb|faq|up|gz|uq|q|a|r|b\n");
		}
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/faq.log", lines.toString());
		// With empty input the class runs from its own main rather than the menu.
		String out = ProgramRun.run(dir, "", "com.er.dbtool.FaqDetailRecover");
		// "saving 1" is the leftover save after the full batch.
		assertTrue(out, out.contains("saving 1 faqvote logs"));
		assertEquals(501, db.queryForObject("select count(*) from OM_LOG_FAQ_VOTE"
				+ " where USER_ID='u4b-faqb'", Integer.class).intValue());
	}
}
