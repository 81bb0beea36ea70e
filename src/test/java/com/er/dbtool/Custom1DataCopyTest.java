/*
 * Checks that CUSTOM1 values of monthly ask rows are copied onto service rows with the same
 * USER_ID, both through menu 13 and through Custom1DataCopy.copyData. prepare sets up a month: it
 * creates the month's two tables from the current month's when missing, remembers the month and
 * any table it made, and adds one ask row and one service row. cleanUp then deletes the i5c1 rows
 * of each month and drops the made tables.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class Custom1DataCopyTest {

	private JdbcTemplate jdbc;
	/**
	 * months collects every prepared month for row cleanup; made holds only tables prepare
	 * created, so tables that already existed are never dropped.
	 */
	private final List<String> months = new ArrayList<String>(), made = new ArrayList<String>();

	@After
	public void cleanUp() {
		for (String month : months) {
			jdbc.update("delete from OM_LOG_ASK_DETAIL_" + month + " where ID like 'i5c1%'");
			jdbc.update("delete from OM_LOG_SERVICE_DETAIL_" + month + " where ID like 'i5c1%'");
		}
		for (String table : made) {
			jdbc.execute("drop table " + table);
		}
	}

	@Test
	public void menu13CopiesCustom1ByUserIdIntoThisMonthsServiceTable() throws Exception {
		jdbc = TestDb.schema();
		String month = prepare(0, "c-now");
		// User i5c1u2 has no ask row, so its service row must keep 'keep'.
		jdbc.update("insert into OM_LOG_SERVICE_DETAIL_" + month + " (ID, USER_ID, CUSTOM1) values ('i5c1s2', 'i5c1u2', 'keep')");
		String out = ProgramRun.run(Files.createTempDirectory("custom1").toFile(), "13\nQ\n", "com.er.dbtool.Entrance");
		assertTrue(out, out.contains("update OM_LOG_SERVICE_DETAIL_" + month + " CUSTOM1 success"));
		assertEquals("c-now", custom1(month, "i5c1s1"));
		assertEquals("keep", custom1(month, "i5c1s2"));
	}

	@Test
	public void theWalkBackStopsAtTheFirstMonthWithoutATable() throws Exception {
		jdbc = TestDb.schema();
		String last = prepare(1, "c-last");
		// Counts up from month 2 until a month has no service table; if months 0 to 3 have one,
		// gap becomes 4 and beyond is month 5, leaving month 4 as the hole.
		int gap = 2;
		while (exists("OM_LOG_SERVICE_DETAIL_" + TestDb.month(gap))) {
			gap++;
		}
		// prepare creates tables only for gap + 1, so month gap stays missing.
		String beyond = prepare(gap + 1, "c-beyond");
		Custom1DataCopy.copyData();
		assertEquals("c-last", custom1(last, "i5c1s1"));
		// Still null, because the walk back stops at the gap before it reaches this month.
		assertNull(custom1(beyond, "i5c1s1"));
	}

	/** Tables of the month (made if missing), an ask row and a service row of one user. */
	private String prepare(int back, String custom1) {
		String month = TestDb.month(back);
		for (String table : new String[] { "OM_LOG_ASK_DETAIL_", "OM_LOG_SERVICE_DETAIL_" }) {
			if (!exists(table + month)) {
				// Copies the current month's structure, so that month's tables must already exist.
				jdbc.execute("create table " + table + month + " like " + table + TestDb.month(0));
				made.add(table + month);
			}
		}
		months.add(month);
		jdbc.update("insert into OM_LOG_ASK_DETAIL_" + month + " (ID, USER_ID, CUSTOM1) values ('i5c1a1', 'i5c1u1', ?)", custom1);
		jdbc.update("insert into OM_LOG_SERVICE_DETAIL_" + month + " (ID, USER_ID) values ('i5c1s1', 'i5c1u1')");
		return month;
	}

	private boolean exists(String table) {
		try {
			// Any failure, not only a missing table, counts as absent.
			jdbc.execute("select 1 from " + table + " limit 0");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private String custom1(String month, String id) {
		return jdbc.queryForObject("select CUSTOM1 from OM_LOG_SERVICE_DETAIL_" + month + " where ID = ?", String.class, id);
	}
}
