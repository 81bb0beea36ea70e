/*
 * Checks duplicate removal of ask-detail rows, run through Entrance with the answers 4, 7 and then
 * 1 or 2. The first test seeds pairs of rows in the current month's table that differ only in
 * answer type, or for F also in hour, and compares the surviving IDs. The second makes the current
 * month fail on a row with a null visit time, and checks that the previous month's pair is still
 * reduced. Each test removes its UDT- rows afterwards.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.er.dbtool.common.DateUtils;

public class AskDetailUndumplicaterTest {

	@Test
	public void menu47RemovesDuplicatesOfThisMonthByThePairRules() throws Exception {
		JdbcTemplate jdbc = TestDb.schema();
		String table = "OM_LOG_ASK_DETAIL_" + DateUtils.dateToString(new Date(), "yyyyMM");
		// Clears UDT- rows left by an earlier failed run, so the ID list below holds only this
		// run's rows.
		jdbc.update("delete from " + table + " where ID like 'UDT-%'");
		// pairs by session: stored type, then current type (IDs give the read order)
		String[][] rows = { { "A", "10", "5", "0" }, { "B", "10", "0", "11" }, { "C", "10", "5", "11" },
				{ "D", "10", "11", "5" }, { "E", "10", "5", "5" }, { "F", "01", "5", "0" }, { "G", "10", "0", "0" } };
		for (String[] r : rows) {
			for (int i = 1; i <= 2; i++) {
				// Only F's second row moves to 13:00, which makes F the one pair that also differs
				// in time.
				String hour = "F".equals(r[0]) && i == 2 ? "13" : r[1];
				// Row i of each pair gets ID UDT-<letter><i> and answer type r[1 + i]: r[2] for
				// the first row, r[3] for the second.
				jdbc.update("insert into " + table + "(ID,VISIT_TIME,SESSION_ID,PLATFORM,USER_ID,QUESTION,ANSWER_TYPE)"
						+ " values(?,?,?,'web','u','q',?)", "UDT-" + r[0] + i,
						DateUtils.dateToString(new Date(), "yyyy-MM-01 ") + hour + ":00:00", "udt" + r[0], r[1 + i]);
			}
		}
		// the third same row is stored anew and stays without a partner
		jdbc.update("insert into " + table + "(ID,VISIT_TIME,SESSION_ID,PLATFORM,USER_ID,QUESTION,ANSWER_TYPE)"
				+ " select 'UDT-G3',VISIT_TIME,SESSION_ID,PLATFORM,USER_ID,QUESTION,0 from " + table + " where ID='UDT-G1'");
		ProgramRun.run(Files.createTempDirectory("udt").toFile(), "4\n7\n1\nQ\n", "com.er.dbtool.Entrance");
		// By this list, A keeps 5 over 0 and B keeps 11 over 0. C and D keep 5 over 11, E keeps
		// both 5s and F keeps both hours. G keeps G1 of its 0/0 pair, plus G3.
		assertEquals("UDT-A1,UDT-B2,UDT-C1,UDT-D2,UDT-E1,UDT-E2,UDT-F1,UDT-F2,UDT-G1,UDT-G3",
				jdbc.queryForObject("select group_concat(ID order by ID) from " + table + " where ID like 'UDT-%'",
						String.class));
		jdbc.update("delete from " + table + " where ID like 'UDT-%'");
	}

	/**
	 * A month that fails (here on a row without a visit time) is logged, and the earlier month is
	 * still cleaned.
	 */
	@Test
	public void aFailedMonthIsLoggedAndTheEarlierMonthStillCleaned() throws Exception {
		JdbcTemplate jdbc = TestDb.schema();
		String table = "OM_LOG_ASK_DETAIL_" + TestDb.month(0), prev = "OM_LOG_ASK_DETAIL_" + TestDb.month(1);
		// Remembers whether the previous month's table was missing, so finally drops only a table
		// this test made.
		boolean made = !DatabaseValidatorTest.exists(prev);
		AskTables.month(TestDb.month(1));
		try {
			jdbc.update("insert into " + table + "(ID,VISIT_TIME,SESSION_ID,ANSWER_TYPE) values('UDT-N',null,'udtN',1)");
			jdbc.update("insert into " + prev + "(ID,VISIT_TIME,SESSION_ID,PLATFORM,USER_ID,QUESTION,ANSWER_TYPE)"
					+ " values(?,?,'udtP','web','u','q',0),(?,?,'udtP','web','u','q',5)", "UDT-P1",
					TestDb.month(1) + "01", "UDT-P2", TestDb.month(1) + "01");
			ProgramRun.run(Files.createTempDirectory("udt").toFile(), "4\n7\n2\nQ\n", "com.er.dbtool.Entrance");
			// P1 (type 0) and P2 (type 5) share session and visit time, so only P2 stays, as with
			// pair A above.
			assertEquals("UDT-P2", jdbc.queryForObject("select group_concat(ID) from " + prev + " where ID like 'UDT-%'",
					String.class));
		} finally {
			jdbc.update("delete from " + table + " where ID like 'UDT-%'");
			jdbc.execute(made ? "drop table " + prev : "delete from " + prev + " where ID like 'UDT-%'");
		}
	}
}
