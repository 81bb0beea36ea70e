/*
 * Runs the CloudDataTransfer main and checks that each API_RESOURCE_CONFIG row of TYPE 3 gets its
 * MSG rewritten as JSON, with FEATURE as type and the old MSG as answer, while the TYPE 1 row
 * stays as it was.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class CloudDataTransferTest {

	private JdbcTemplate jdbc;

	@After
	public void cleanUp() {
		jdbc.update("delete from API_RESOURCE_CONFIG where ID like 'i5cd%'");
	}

	@Test
	public void type3MessagesAreWrappedAsJson() throws Exception {
		jdbc = TestDb.schema();
		jdbc.update("insert into API_RESOURCE_CONFIG (ID, FEATURE, MSG, TYPE) values ('i5cd3', 'weather', 'sunny', 3),"
				+ " ('i5cd1', 'news', 'plain', 1)");
		// FEATURE and MSG carry a quote, a backslash and a newline, which must come out
		// JSON-escaped.
		jdbc.update("insert into API_RESOURCE_CONFIG (ID, FEATURE, MSG, TYPE) values ('i5cd4', ?, ?, 3)", "say\"", "a\\b\n\"晴\"");
		ProgramRun.run(Files.createTempDirectory("cloud").toFile(), "", "com.er.dbtool.CloudDataTransfer");
		assertEquals("[{ID=i5cd1, MSG=plain}, {ID=i5cd3, MSG={\"type\":\"weather\",\"answer\":\"sunny\"}},"
				+ " {ID=i5cd4, MSG={\"type\":\"say\\\"\",\"answer\":\"a\\\\b\\n\\\"晴\\\"\"}}]",
				jdbc.queryForList("select ID, MSG from API_RESOURCE_CONFIG where ID like 'i5cd%' order by ID").toString());
	}
}
