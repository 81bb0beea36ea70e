/*
 * Drives AskDetailCleaner through standard input: a bad entry, a month to empty, then Q to quit.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AskDetailCleanerTest {

	@Test
	public void typedMonthIsTruncatedOtherInputIsRefusedAndQEnds() throws Exception {
		JdbcTemplate jdbc = TestDb.schema();
		AskTables.month("201008");
		jdbc.update("insert into OM_LOG_ASK_DETAIL_201008(ID) values('ADC-1')");
		// "2010" must be refused with the retry message before "201008" empties the table holding
		// the one seeded row.
		String out = ProgramRun.run(Files.createTempDirectory("adc").toFile(), "2010\n201008\nQ\n",
				"com.er.dbtool.AskDetailCleaner");
		assertTrue(out, out.contains("输入无效，请重新输入\n已清空表OM_LOG_ASK_DETAIL_201008"));
		assertEquals(0, jdbc.queryForObject("select count(*) from OM_LOG_ASK_DETAIL_201008", Integer.class).intValue());
	}
}
