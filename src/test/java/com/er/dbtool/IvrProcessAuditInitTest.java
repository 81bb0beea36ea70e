/*
 * Inserts two IVR_PROCESS rows, one of which already has an audit row. It then runs menu 14 item 1
 * twice and checks that the audit table holds exactly one row per process.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class IvrProcessAuditInitTest {

	private JdbcTemplate jdbc;

	@After
	public void cleanUp() {
		jdbc.update("delete from IVR_PROCESS where ID like 'i5ivr%'");
		jdbc.update("delete from IVR_PROCESS_AUDIT where PROCESS_ID like 'i5ivr%'");
	}

	@Test
	public void menu14Then1FillsTheAuditOnceAcrossTwoRuns() throws Exception {
		jdbc = TestDb.schema();
		// i5ivr1 has a create time and no audit row; i5ivr2 has a null time.
		jdbc.update("insert into IVR_PROCESS (ID, NAME, CREATE_TIME) values ('i5ivr1', 'p one', '2020-01-02 03:04:05'),"
				+ " ('i5ivr2', 'p two', null)");
		jdbc.update("insert into IVR_PROCESS_AUDIT (ID, PROCESS_ID, NAME, STATUS) values ('i5ivra', 'i5ivr2', 'old', 1)");
		// Item 1 is chosen twice before Q, so the second pass must add nothing.
		String out = ProgramRun.run(Files.createTempDirectory("ivr").toFile(), "14\n1\n1\nQ\n", "com.er.dbtool.Entrance");
		assertTrue(out, out.contains("0 IVR process audit rows were added"));
		// i5ivr1 is copied with status 0 and its create time. The existing i5ivr2 audit row keeps
		// its name and status 1.
		assertEquals("[{PROCESS_ID=i5ivr1, NAME=p one, STATUS=0, CREATE_TIME=2020-01-02 03:04:05.0},"
				+ " {PROCESS_ID=i5ivr2, NAME=old, STATUS=1, CREATE_TIME=null}]",
				jdbc.queryForList("select PROCESS_ID, NAME, STATUS, CREATE_TIME from IVR_PROCESS_AUDIT"
						+ " where PROCESS_ID like 'i5ivr%' order by PROCESS_ID").toString());
	}
}
