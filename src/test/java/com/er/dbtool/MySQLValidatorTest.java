/*
 * Switches two tables to MyISAM and runs menu 5, first with an Oracle driver setting and then with
 * the default settings. Each table's engine is read from information_schema, and the finally block
 * restores InnoDB on both.
 */
package com.er.dbtool;

import static com.er.dbtool.DatabaseValidatorTest.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MySQLValidatorTest {

	private static String engine(String table) {
		// Table names are passed in lower case to match TABLE_NAME in information_schema.
		return DatabaseValidatorTest.db().queryForObject("select ENGINE from information_schema.TABLES"
				+ " where TABLE_SCHEMA = database() and TABLE_NAME = ?", String.class, table.toLowerCase());
	}

	@Test
	public void menu5SwitchesPlainTablesToInnoDbOnlyWithMySqlDriver() throws Exception {
		String session = "OM_LOG_SESSION_" + DatabaseValidatorTest.month(0);
		DatabaseValidatorTest.ensureSchema();
		db().execute("ALTER TABLE KB_OBJECT ENGINE = MyISAM");
		db().execute("ALTER TABLE " + session + " ENGINE = MyISAM");
		try {
			// With the Oracle driver text, menu 5 refuses and KB_OBJECT must stay MyISAM.
			String other = ProgramRun.run(DatabaseValidatorTest.workDir("jdbc.driver=oracle.jdbc.OracleDriver"), "5\nQ\n",
					DatabaseValidatorTest.ENTRANCE);
			assertTrue(other, other.contains("Target DB is not MySQL !!!"));
			assertEquals("MyISAM", engine("KB_OBJECT"));
			String out = ProgramRun.run(DatabaseValidatorTest.workDir(""), "5\nQ\n", DatabaseValidatorTest.ENTRANCE);
			assertTrue(out, out.contains("-->alter table KB_OBJECT engine = innodb"));
			assertEquals("InnoDB", engine("KB_OBJECT"));
			// The current month's session table must keep MyISAM even after the MySQL run.
			assertEquals("MyISAM", engine(session));
		} finally {
			db().execute("ALTER TABLE KB_OBJECT ENGINE = InnoDB");
			db().execute("ALTER TABLE " + session + " ENGINE = InnoDB");
		}
	}
}
