package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IndexMigratorTest {

	@Test
	public void menu7RefusesMySqlAndRunsItsOraclePathThrough() throws Exception {
		String out = ProgramRun.run(DatabaseValidatorTest.workDir(""), "7\n?\nQ\n", DatabaseValidatorTest.ENTRANCE);
		assertTrue(out, out.contains("索引迁移仅支持Oracle数据库"));
		assertEquals(out, 2, out.split("14\\.初始化IVR流程审计数据").length - 1);
		// The Oracle path, with the MySQL url behind an Oracle driver text: every resource is found
		// and validateIndexes runs after the drops (the Oracle statements themselves fail here).
		String ora = ProgramRun.run(DatabaseValidatorTest.workDir("jdbc.driver=oracle.jdbc.OracleDriver\nindex_tablespace=USERS"),
				"7\nQ\n", DatabaseValidatorTest.ENTRANCE);
		assertTrue(ora, ora.contains("drop -->IDX_FAQRANKMONTH_STATMONTH"));
		assertTrue(ora, ora.contains("indexes were created\n"));
		assertTrue(ora, !ora.contains("Exception"));
	}
}
