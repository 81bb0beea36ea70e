/*
 * Writes session-log lines under recoverlogs in a temp work dir and replays them through menu 4
 * item 2 or through the class's own main. Rows are checked in the current month's OM_LOG_SESSION_
 * table and in the May 2010 table made before the class. Line fields: a leading x, session,
 * platform:user, city, brand, start, end, IP, type, then optional custom values. User ids starting
 * with u4b-sess tag the rows, which are deleted from both tables after each test.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class SessionLogRecoverTest {

	/**
	 * Current month's table, suffixed yyyyMM.
	 */
	private final String table = "OM_LOG_SESSION_" + LogRecoverRun.month("yyyyMM");

	/**
	 * Current month as yyyy-MM, used to build log-line dates.
	 */
	private final String m = LogRecoverRun.month("yyyy-MM");

	@BeforeClass
	public static void may2010() throws Exception {
		AskTables.monthly("OM_LOG_SESSION_", "201005");
	}

	@After
	public void cleanUp() throws Exception {
		TestDb.schema().update("delete from " + table + " where USER_ID like 'u4b-sess%'");
		TestDb.schema().update("delete from OM_LOG_SESSION_201005 where USER_ID like 'u4b-sess%'");
	}

	/**
	 * A "null" end time is stored as NULL, a bad type skips only its line, and a batch over a month
	 * end goes to both months' tables.
	 */
	@Test
	public void noEndTimeBadLineAndABatchOverAMonthEnd() throws Exception {
		JdbcTemplate db = TestDb.schema();
		// S4BM1 starts in May 2010 and ends in June, S4BM2 has the end "null", S4BM3 has the type
		// x, and S4BM4 is a normal line.
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/session.log",
				"x|S4BM1|u4b-sess-m|gz|b|2010-05-31 23:59:00|2010-06-01 00:01:00|ip|1\n"
						+ "x|S4BM2|u4b-sess-m|gz|b|" + m + "-01 10:00:00|null|ip|1\n"
						+ "x|S4BM3|u4b-sess-m|gz|b|" + m + "-01 10:00:00|" + m + "-01 10:01:00|ip|x\n"
						+ "x|S4BM4|u4b-sess-m|gz|b|" + m + "-01 11:00:00|" + m + "-01 11:01:00|ip|1\n");
		String out = LogRecoverRun.menu4(dir, "2");
		String sql = " where USER_ID = 'u4b-sess-m'";
		// S4BM1 is stored in the May table, the month it starts in.
		assertEquals(out, "S4BM1", db.queryForObject("select group_concat(SESSION_ID) from OM_LOG_SESSION_201005" + sql,
				String.class));
		// ifnull shows a NULL end as "null". S4BM3 is missing, so only its own line was skipped.
		assertEquals(out, "S4BM2:null,S4BM4:" + m + "-01 11:01:00", db.queryForObject("select group_concat(SESSION_ID, ':',"
				+ " ifnull(END_TIME, 'null') order by SESSION_ID) from " + table + sql, String.class));
	}

	@Test
	public void menuReplaysSessionsIntoThisMonthsTable() throws Exception {
		JdbcTemplate db = TestDb.schema();
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/session.log",
				"x|S4B1|web:u4b-sess1|广州|gotone|" + m + "-03 10:00:00|" + m + "-03 10:05:00|1.2.3.4|2|c1|c2\n"
						+ "x|S4B2|u4b-sess2|sz|easy|" + m + "-04 11:00:00|" + m + "-04 11:30:00|1.2.3.5|3|d1|d2\n");
		String out = LogRecoverRun.menu4(dir, "2");
		assertTrue(out, out.contains("saving 2 session logs"));
		Map<String, Object> r = db.queryForMap("select * from " + table + " where SESSION_ID='S4B1'");
		assertEquals("web", r.get("PLATFORM"));
		assertEquals("u4b-sess1", r.get("USER_ID"));
		assertEquals("广州", r.get("CITY"));
		assertEquals("gotone", r.get("BRAND"));
		assertEquals(m + "-03 10:00:00.0", r.get("START_TIME").toString());
		assertEquals(m + "-03 10:05:00.0", r.get("END_TIME").toString());
		assertEquals("1.2.3.4", r.get("IP_ADDRESS"));
		assertEquals(2, ((Number) r.get("TYPE")).intValue());
		assertEquals("c1", r.get("CUSTOM1"));
		assertEquals("c2", r.get("CUSTOM2"));
		// Only two custom values were given, so CUSTOM3 is NULL.
		assertEquals(null, r.get("CUSTOM3"));
		r = db.queryForMap("select * from " + table + " where SESSION_ID='S4B2'");
		assertEquals(null, r.get("PLATFORM"));
		assertEquals("u4b-sess2", r.get("USER_ID"));
	}

	/**
	 * The first line fixes the columns (here TYPE only: later CUSTOM values are not written, a line
	 * without TYPE gives 0);
	 * "null" fields; a batch of 500 is flushed and the rest saved at the end; a month without a
	 * table loses its batch. Started by the class's own main.
	 */
	@Test
	public void firstLineFixesColumnsNullFieldsBatchesAndMonthWithoutTable() throws Exception {
		JdbcTemplate db = TestDb.schema();
		StringBuilder batch = new StringBuilder();
		// 1001 lines: two full batches of 500 and one line left for the end.
		for (int i = 0; i < 1001; i++) {
			batch.append("x|S4BB" + i + "|u4b-sess-b|gz|b|" + m + "-05 10:00:00|" + m + "-05 10:01:00|ip|1\n");
		}
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/a.log",
				"x|S4BN1|u4b-sess-n|NULL|null|null|" + m + "-06 10:00:00|null|7\r\n"
						+ "too|short\r\n"
						+ "x|S4BN3|u4b-sess-n|gz|b|" + m + "-06 10:00:00|" + m + "-06 10:00:09|ip\r\n"
						+ "x|S4BN2|u4b-sess-n|gz|b|" + m + "-06 10:00:00|" + m + "-06 10:00:09|ip|8|c1|c2|c3",
				"recoverlogs/b.log", "x|S4BX|u4b-sess-x|gz|b|2011-01-05 10:00:00|2011-01-05 10:01:00|ip|1\n",
				"recoverlogs/c.log", batch.toString());
		// Empty input runs the class's own main without the menu.
		String out = ProgramRun.run(dir, "", "com.er.dbtool.SessionLogRecover");

		List<Map<String, Object>> rows = db.queryForList("select * from " + table
				+ " where USER_ID='u4b-sess-n' order by SESSION_ID");
		// Three rows, S4BN1, S4BN2 and S4BN3 in that order; the too-short line is dropped.
		assertEquals(out, 3, rows.size());
		Map<String, Object> r = rows.get(0);
		// City and brand texts "NULL" and "null" become empty strings, while start and IP become
		// NULL.
		assertEquals("", r.get("CITY"));
		assertEquals("", r.get("BRAND"));
		assertEquals(null, r.get("START_TIME"));
		assertEquals(null, r.get("IP_ADDRESS"));
		assertEquals(7, ((Number) r.get("TYPE")).intValue());
		r = rows.get(1);
		assertEquals(8, ((Number) r.get("TYPE")).intValue());
		// The first line fixed the columns without custom fields, so the c1 of S4BN2 is not
		// written.
		assertEquals(null, r.get("CUSTOM1"));
		// S4BN3 has no type field and gets 0.
		assertEquals(0, ((Number) rows.get(2).get("TYPE")).intValue());

		// The 1001 lines of c.log appear as two full saves of 500 and one save of 1.
		assertEquals(2, out.split("saving 500 session logs").length - 1);
		assertTrue(out, out.contains("saving 1 session logs"));
		assertEquals(1001, db.queryForObject("select count(*) from " + table
				+ " where USER_ID='u4b-sess-b'", Integer.class).intValue());

		// The missing January 2011 table shows up as a database error in the output.
		assertTrue(out, out.toLowerCase().contains("om_log_session_201101' doesn't exist"));
		// S4BX must not end up in the current month's table either.
		assertEquals(0, db.queryForObject("select count(*) from " + table + " where USER_ID='u4b-sess-x'",
				Integer.class).intValue());
	}
}
