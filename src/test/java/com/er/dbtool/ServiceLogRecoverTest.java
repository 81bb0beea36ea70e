/*
 * Writes service-log lines to recoverlogs/service.log and runs menu 4 item 3. Rows are checked in
 * this month's OM_LOG_SERVICE_DETAIL_ table and in the May 2010 table created before the class.
 * Rows are tagged by user ids starting with u4b-svc and removed from both tables after each test.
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

public class ServiceLogRecoverTest {

	/**
	 * Suffix yyyyMM of the current month, matching the dates written in the log lines.
	 */
	private final String table = "OM_LOG_SERVICE_DETAIL_" + LogRecoverRun.month("yyyyMM");

	@BeforeClass
	public static void may2010() throws Exception {
		// The May 2010 table must exist for the line dated 2010-05-31.
		AskTables.monthly("OM_LOG_SERVICE_DETAIL_", "201005");
	}

	@After
	public void cleanUp() throws Exception {
		TestDb.schema().update("delete from " + table + " where USER_ID like 'u4b-svc%'");
		TestDb.schema().update("delete from OM_LOG_SERVICE_DETAIL_201005 where USER_ID like 'u4b-svc%'");
	}

	/**
	 * A line without a time or with a non-numeric type is skipped alone, and a batch over a month
	 * end goes to both months' tables.
	 */
	@Test
	public void badLinesAreSkippedAloneAndABatchIsSplitByMonth() throws Exception {
		JdbcTemplate db = TestDb.schema();
		String m = LogRecoverRun.month("yyyy-MM");
		// Fields: time, session, platform:user, service id, type, question, answer, location,
		// brand, bundle, event type. SV4B4 has no time and SV4B5 has the type "x". SV4B3 belongs
		// to May 2010 and SV4B6 to this month.
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/service.log",
				"2010-05-31 23:59:59|SV4B3|web:u4b-svc3|s|1|q|a|gz|b|bd|ev\n"
						+ "null|SV4B4|web:u4b-svc4|s|1|q|a|gz|b|bd|ev\n"
						+ m + "-01 10:00:00|SV4B5|web:u4b-svc5|s|x|q|a|gz|b|bd|ev\n"
						+ m + "-01 10:00:00|SV4B6|web:u4b-svc6|s|1|q|a|gz|b|bd|ev\n");
		String out = LogRecoverRun.menu4(dir, "3");
		String sql = " where USER_ID like 'u4b-svc%'";
		assertEquals(out, "SV4B3", db.queryForObject("select group_concat(SESSION_ID) from OM_LOG_SERVICE_DETAIL_201005"
				+ sql, String.class));
		// Each table gets only its own month's good line, and the two bad lines do not take SV4B3
		// or SV4B6 with them.
		assertEquals(out, "SV4B6", db.queryForObject("select group_concat(SESSION_ID) from " + table + sql, String.class));
	}

	/**
	 * The first line has CUSTOM1 only, so the CUSTOM2 of the second is not written; "null" fields.
	 */
	@Test
	public void menuReplaysServiceLinesWithCustomColumnAndNullFields() throws Exception {
		JdbcTemplate db = TestDb.schema();
		String m = LogRecoverRun.month("yyyy-MM");
		File dir = LogRecoverRun.workDir("UTF-8", "recoverlogs/service.log",
				m + "-03 10:00:00|SV4B1|web:u4b-svc1|svc1|2|问题|答案|gz|gotone|bd|ev|c1\n"
						+ m + "-04 11:00:00|SV4B2|u4b-svc2|svc2|null|null|NULL|null|null|null|null|null|x2\n");
		String out = LogRecoverRun.menu4(dir, "3");
		assertTrue(out, out.contains("saving 2 service logs"));
		Map<String, Object> r = db.queryForMap("select * from " + table + " where SESSION_ID='SV4B1'");
		assertEquals(m + "-03 10:00:00.0", r.get("CREATE_TIME").toString());
		assertEquals("web", r.get("PLATFORM"));
		assertEquals("u4b-svc1", r.get("USER_ID"));
		assertEquals("svc1", r.get("SERVICE_ID"));
		assertEquals(2, ((Number) r.get("SERVICE_TYPE")).intValue());
		assertEquals("问题", r.get("QUESTION"));
		assertEquals("答案", r.get("ANSWER"));
		assertEquals("gz", r.get("LOCATION"));
		assertEquals("gotone", r.get("BRAND"));
		// STAT_KEY is the log day as yyyyMMdd.
		assertEquals(m.replace("-", "") + "03", r.get("STAT_KEY"));
		assertEquals("bd", r.get("BUNDLE"));
		assertEquals("ev", r.get("EVENT_TYPE"));
		assertEquals("c1", r.get("CUSTOM1"));
		r = db.queryForMap("select * from " + table + " where SESSION_ID='SV4B2'");
		assertEquals("u4b-svc2", r.get("USER_ID"));
		assertEquals(null, r.get("PLATFORM"));
		// A "null" type is stored as 0.
		assertEquals(0, ((Number) r.get("SERVICE_TYPE")).intValue());
		assertEquals(null, r.get("QUESTION"));
		assertEquals(null, r.get("ANSWER"));
		// Location and brand "null" become empty strings, while question, answer and bundle become
		// NULL.
		assertEquals("", r.get("LOCATION"));
		assertEquals("", r.get("BRAND"));
		assertEquals(null, r.get("BUNDLE"));
		assertEquals(null, r.get("CUSTOM1"));
		// Line one fixed CUSTOM1 as the only extra column, so x2 is not written.
		assertEquals(null, r.get("CUSTOM2"));
	}
}
