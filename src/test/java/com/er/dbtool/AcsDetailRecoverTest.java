/*
 * Replays pipe-separated ACS log lines through LogRecoverRun.menu4 with option 4 and checks, by
 * session id, which lines reach which monthly detail table and how fields are stored. All test
 * sessions start with A4B so cleanup removes exactly them.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AcsDetailRecoverTest {

	/**
	 * Table of the month LogRecoverRun.month gives; lines dated with month("yyyy-MM") are expected
	 * here.
	 */
	private final String table = "OM_LOG_ACS_DETAIL_" + LogRecoverRun.month("yyyyMM");

	@BeforeClass
	public static void may2010() throws Exception {
		// Made once for the class so the line dated 2010-05-31 has a table to land in.
		AskTables.monthly("OM_LOG_ACS_DETAIL_", "201005");
	}

	@After
	public void cleanUp() throws Exception {
		// Runs after each test on both tables so one test's rows never show in another's session
		// list.
		TestDb.schema().update("delete from " + table + " where SESSION_ID like 'A4B%'");
		TestDb.schema().update("delete from OM_LOG_ACS_DETAIL_201005 where SESSION_ID like 'A4B%'");
	}

	/**
	 * Returns the A4B session ids sorted and comma-joined, e.g. "A4B4,A4B7"; null when no row
	 * matches, since group_concat over no rows gives null.
	 */
	private static String sessions(String table) throws Exception {
		return TestDb.schema().queryForObject("select group_concat(SESSION_ID order by SESSION_ID) from " + table
				+ " where SESSION_ID like 'A4B%'", String.class);
	}

	/**
	 * A line without a time or with a non-numeric type is skipped alone, a "null" user is kept, and
	 * a batch over a month end goes to both months' tables.
	 */
	@Test
	public void badLinesAreSkippedAloneAndABatchIsSplitByMonth() throws Exception {
		String m = LogRecoverRun.month("yyyy-MM");
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/acs.log",
				"2010-05-31 23:59:59|A4B3|web:u4b-acs3|1|x|gz|b\n"
						+ m + "-01 10:00:00|A4B4|null|1|x|gz|b\n"
						+ "null|A4B5|web:u4b-acs5|1|x|gz|b\n"
						+ m + "-01 10:00:00|A4B6|web:u4b-acs6|x|x|gz|b\n"
						+ m + "-01 10:00:00|A4B7|web:u4b-acs7|1|x|gz|b\n");
		// Trace: A4B3 goes to the 201005 table, A4B4 keeps its "null" user, A4B5 (time "null") and
		// A4B6 (type "x") are dropped, A4B7 is saved.
		String out = LogRecoverRun.menu4(dir, "4");
		assertEquals(out, "A4B3", sessions("OM_LOG_ACS_DETAIL_201005"));
		assertEquals(out, "A4B4,A4B7", sessions(table));
	}

	/**
	 * All three CUSTOM columns from the first line; a short second line with "null" fields.
	 */
	@Test
	public void menuReplaysAcsMessagesWithCustomColumnsAndNullFields() throws Exception {
		JdbcTemplate db = TestDb.schema();
		String m = LogRecoverRun.month("yyyy-MM");
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/acs.log",
				m + "-03 10:00:00|A4B1|web:u4b-acs1|1|你好|gz|gotone|rep1|ex1|c1|c2|c3\n"
						+ m + "-04 11:00:00|A4B2|u4b-acs2|null|null|null|NULL\n");
		// The second line has only seven fields: a user with no platform prefix, "null" or "NULL"
		// values, and no REP_ID or CUSTOM columns.
		String out = LogRecoverRun.menu4(dir, "4");
		assertTrue(out, out.contains("saving 2 acs logs"));
		Map<String, Object> r = db.queryForMap("select * from " + table + " where SESSION_ID='A4B1'");
		assertEquals(m + "-03 10:00:00.0", r.get("VISIT_TIME").toString());
		assertEquals("web", r.get("PLATFORM"));
		assertEquals("u4b-acs1", r.get("USER_ID"));
		assertEquals(1, ((Number) r.get("MESSAGE_TYPE")).intValue());
		assertEquals("你好", r.get("MESSAGE_CONTENT"));
		assertEquals("gz", r.get("CITY"));
		assertEquals("gotone", r.get("BRAND"));
		// STAT_KEY is the month with its dash removed followed by the day 03.
		assertEquals(m.replace("-", "") + "03", r.get("STAT_KEY"));
		assertEquals("rep1", r.get("REP_ID"));
		assertEquals("ex1", r.get("EX"));
		assertEquals("c1", r.get("CUSTOM1"));
		assertEquals("c2", r.get("CUSTOM2"));
		assertEquals("c3", r.get("CUSTOM3"));
		r = db.queryForMap("select * from " + table + " where SESSION_ID='A4B2'");
		assertEquals("u4b-acs2", r.get("USER_ID"));
		// "null" city and brand, in either case, come back empty, while type becomes 0 and
		// content, platform and REP_ID stay null.
		assertEquals(null, r.get("PLATFORM"));
		assertEquals(0, ((Number) r.get("MESSAGE_TYPE")).intValue());
		assertEquals(null, r.get("MESSAGE_CONTENT"));
		assertEquals("", r.get("CITY"));
		assertEquals("", r.get("BRAND"));
		assertEquals(null, r.get("REP_ID"));
		assertEquals(null, r.get("CUSTOM1"));
	}
}
