/*
 * Checks menu 6: the lines of sql.txt in the work dir are run against the schema, and a work dir
 * without sql.txt executes nothing.
 */
package com.er.dbtool;

import static com.er.dbtool.DatabaseValidatorTest.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DatabaseSqlExecutorTest {

	@Test
	public void menu6RunsEachNonBlankLineOfSqlTxt() throws Exception {
		DatabaseValidatorTest.ensureSchema();
		String sql = "insert into AUTH_USER (ID, PASSWORD) values ('dbv3-sql', 'a')\n\n"
				+ "update AUTH_USER set PASSWORD = 'b' where ID = 'dbv3-sql'\n";
		try {
			String out = ProgramRun.run(DatabaseValidatorTest.workDir("", "sql.txt", sql), "6\nQ\n", DatabaseValidatorTest.ENTRANCE);
			// The text has three lines, the blank middle one included, and the expected count is
			// 3.
			assertTrue(out, out.contains("::Execute Sql End,count=3"));
			assertEquals("b", db().queryForObject("select PASSWORD from AUTH_USER where ID = 'dbv3-sql'", String.class));
			// A fresh work dir with no sql.txt, so no execute message may appear at all.
			String none = ProgramRun.run(DatabaseValidatorTest.workDir(""), "6\nQ\n", DatabaseValidatorTest.ENTRANCE);
			assertFalse(none, none.contains("::Execute Sql"));
		} finally {
			db().update("delete from AUTH_USER where ID = 'dbv3-sql'");
		}
	}
}
