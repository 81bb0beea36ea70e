/*
 * Checks schema validation through the Entrance menus (1 with 1 or 2, then 2 and 11) and through
 * the DatabaseValidator main, each run in a temp work dir against the database of app.xml. Tests
 * build the full schema with ensureSchema, drop or alter tables, run the program, and then read
 * the printed statements from its output and the result from information_schema. Most restore the
 * schema, or drop what they made, in finally. The package-level helpers db, workDir, exists,
 * ensureSchema and ENTRANCE are used by other test classes too.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseValidatorTest {

	static final String ENTRANCE = "com.er.dbtool.Entrance";

	private static JdbcTemplate jdbc;

	/**
	 * Built on first call from app.xml and kept in a static field, so all tests share one
	 * template.
	 */
	static JdbcTemplate db() {
		if (jdbc == null) {
			jdbc = (JdbcTemplate) new ClassPathXmlApplicationContext("/app.xml").getBean("jdbcTemplate");
		}
		return jdbc;
	}

	/**
	 * Offset in months from now, formatted yyyyMM: -1 is the previous month, 2 is two months
	 * ahead.
	 */
	static String month(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, offset);
		return new SimpleDateFormat("yyyyMM").format(cal.getTime());
	}

	/** Menu 1,1's validation in this JVM: the full Enterprise schema exists afterwards. */
	static void ensureSchema() throws Exception {
		DatabaseValidator dv = new DatabaseValidator();
		dv.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
		dv.init();
		dv.validate();
	}

	/** A work dir with the bundled jdbc.properties plus the given settings and files (name, text, ...). */
	static File workDir(String settings, String... files) throws Exception {
		File dir = Files.createTempDirectory("dbv").toFile();
		try (InputStream in = DatabaseValidatorTest.class.getResourceAsStream("/jdbc.properties")) {
			write(new File(dir, "jdbc.properties"), IOUtils.toString(in, StandardCharsets.ISO_8859_1) + "\n" + settings + "\n");
		}
		// files holds name/text pairs, so its length must be even; an odd length runs past the end
		// of the array.
		for (int i = 0; i < files.length; i += 2) {
			write(new File(dir, files[i]), files[i + 1]);
		}
		return dir;
	}

	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static boolean exists(String table) {
		// Compares against the lower-cased name, so callers can pass the upper-case names used
		// throughout.
		return db().queryForObject("select count(*) from information_schema.TABLES where TABLE_SCHEMA = database() and TABLE_NAME = ?",
				Integer.class, table.toLowerCase()) > 0;
	}

	private static List<String> indexColumns(String table, String index) {
		// Ordered by SEQ_IN_INDEX, so the list follows the index's column order.
		return db().queryForList("select COLUMN_NAME from information_schema.STATISTICS where TABLE_SCHEMA = database()"
				+ " and TABLE_NAME = ? and INDEX_NAME = ? order by SEQ_IN_INDEX", String.class, table.toLowerCase(), index);
	}

	private static String between(String out, String from, String to) {
		// Both markers must be present, or an index of -1 reaches substring and it throws; the
		// second marker is searched from the first one on.
		int i = out.indexOf(from);
		return out.substring(i, out.indexOf(to, i));
	}

	@Test
	public void enterpriseCreatesWhatIsMissingThenNothingAndChecksEarlierMonthsOnY() throws Exception {
		String m = month(0);
		ensureSchema();
		// Drops this month's session table and RM_MESSAGE_RESOURCE, so the first run has exactly
		// two tables to make.
		db().execute("DROP TABLE OM_LOG_SESSION_" + m);
		db().execute("DROP TABLE RM_MESSAGE_RESOURCE");
		String out = ProgramRun.run(workDir(""), "1\n1\nN\n1\nY\nQ\n", ENTRANCE);
		// Only the first run's table section: from the first begin marker up to the first
		// Validation done after it.
		String first = between(out, "Tables validation begins", "Validation done");
		assertTrue(out, first.contains("-->CREATE TABLE `OM_LOG_SESSION_" + m + "`"));
		// The two dropped tables; the two indexes and two records asserted next are checked at the
		// end through the U_S index and the two RM_MESSAGE_RESOURCE keys.
		assertTrue(out, first.contains("2 tables were created"));
		assertTrue(out, first.contains("-->CREATE INDEX IDX_SESSION" + m + "_ENDTIME ON OM_LOG_SESSION_" + m + "(`END_TIME`)"));
		assertTrue(out, first.contains("2 indexes were created"));
		assertTrue(out, first.contains("2 records were created"));
		assertTrue(out, out.contains("已取消月度日志表校验"));
		// Everything from the first occurrence of that message onward, which holds the second run.
		String second = out.substring(out.indexOf("已取消月度日志表校验"));
		for (String none : new String[] {"0 tables", "0 columns", "0 indexes", "0 records"}) {
			assertTrue(out, second.contains(none + " were created"));
		}
		// The second run's table section prints no statement, since nothing is missing any more.
		assertFalse(out, between(second, "Tables validation begins", "Validation done").contains("-->"));
		assertTrue(out, second.contains("Validate log tables begins"));
		assertEquals(Arrays.asList("USER_ID", "START_TIME"), indexColumns("OM_LOG_SESSION_" + m, "IDX_SESSION" + m + "_U_S"));
		assertEquals(2, (int) db().queryForObject("select count(*) from RM_MESSAGE_RESOURCE where PLATFORM = 'all'"
				+ " and `KEY` in ('robotlog.faqRankExcludeDims', 'robotlog.faqRankRecover')", Integer.class));
	}

	@Test
	public void clusterCreatesOnlyClusterTablesWithoutIndexes() throws Exception {
		ensureSchema();
		db().execute("DROP TABLE AUTH_USER");
		db().execute("DROP TABLE PUB_KB_DIM_TAG");
		// finally runs the full validation again, so later tests find PUB_KB_DIM_TAG.
		try {
			String out = ProgramRun.run(workDir(""), "1\n2\nQ\n", ENTRANCE);
			assertTrue(out, out.contains("1 tables were created"));
			assertTrue(exists("AUTH_USER"));
			assertFalse(exists("PUB_KB_DIM_TAG"));
			// Cluster runs neither index nor view validation and never asks about monthly tables.
			assertFalse(out, out.contains("Indexes validation") || out.contains("views were created"));
			assertFalse(out, out.contains("是否校验月度日志表"));
		} finally {
			ensureSchema();
		}
	}

	@Test
	public void commonOnlyCreatesPubTablesAndNoData() throws Exception {
		ensureSchema();
		db().execute("DROP TABLE AUTH_USER");
		db().execute("DROP TABLE RM_MESSAGE_RESOURCE");
		db().execute("DROP TABLE PUB_KB_DIM");
		try {
			String out = ProgramRun.run(workDir(""), "2\nQ\n", ENTRANCE);
			assertTrue(out, out.contains("-->CREATE TABLE `PUB_KB_DIM` ("));
			assertTrue(exists("PUB_KB_DIM"));
			assertFalse(exists("AUTH_USER") || exists("RM_MESSAGE_RESOURCE"));
			// Menu 2 recreates only PUB_KB_DIM and runs no data initialization.
			assertFalse(out, out.contains("Data init"));
		} finally {
			ensureSchema();
		}
	}

	@Test
	public void menu11AddsColumnsAndIndexesToEarlierMonthlyTables() throws Exception {
		ensureSchema();
		String prev = month(-1);
		String table = "OM_LOG_SESSION_" + prev;
		// Records whether the previous month's table was missing, so finally drops it only in that
		// case.
		boolean made = !exists(table);
		// Creates a minimal table when missing, then removes CUSTOM3 and the END_TIME index so
		// that menu 11 has both to add back.
		db().execute("CREATE TABLE IF NOT EXISTS " + table + " (ID VARCHAR(32) NOT NULL, CUSTOM3 VARCHAR(200), PRIMARY KEY (ID))");
		db().execute("ALTER TABLE " + table + " DROP COLUMN CUSTOM3");
		db().execute("DROP INDEX IF EXISTS IDX_SESSION" + prev + "_ENDTIME ON " + table);
		try {
			String out = ProgramRun.run(workDir(""), "11\nQ\n", ENTRANCE);
			assertTrue(out, out.contains("validating " + table));
			assertTrue(out, out.contains("-->ALTER TABLE " + table + " ADD `CUSTOM3` VARCHAR(200)"));
			assertEquals(Arrays.asList("END_TIME"), indexColumns(table, "IDX_SESSION" + prev + "_ENDTIME"));
		} finally {
			if (made) {
				db().execute("DROP TABLE " + table);
			}
		}
	}

	@Test
	public void standaloneMainValidatesStandardEditionThenEarlierMonths() throws Exception {
		ensureSchema();
		db().execute("DROP TABLE AUTH_USER");
		String out = ProgramRun.run(workDir(""), "", "com.er.dbtool.DatabaseValidator");
		assertTrue(exists("AUTH_USER"));
		assertTrue(out, out.contains("1 tables were created") && out.contains("Validate log tables begins"));
		// The output must end with this banner, so the earlier-months pass is the last thing
		// printed.
		assertTrue(out, out.endsWith("<====== Validation ends   ======>\n"));
	}

	@Test
	public void editionsFilterTablesByPrefix() throws Exception {
		String[] names = {"C_DBV3", "AUTH_DBV3", "OM_LOG_SYSTEM_DBV3", "PUB_DBV3", "KB_DBV3"};
		// a blank line first, which is no table
		StringBuilder script = new StringBuilder("\n");
		for (String name : names) {
			script.append("CREATE TABLE `").append(name).append("` (`ID` VARCHAR(32) NOT NULL, PRIMARY KEY (`ID`))\n");
		}
		ensureSchema();
		try {
			// menu 2, then Cluster, then Enterprise
			String out = ProgramRun.run(workDir("", "mysql.sql", script.toString()), "2\n1\n2\n1\nQ\n", ENTRANCE);
			// Splitting on the marker gives the text before the first run plus one piece per run,
			// hence 4.
			String[] runs = out.split("Tables validation begins");
			assertEquals(out, 4, runs.length);
			assertEquals("[PUB_DBV3]", created(runs[1]));
			assertEquals("[C_DBV3, AUTH_DBV3, OM_LOG_SYSTEM_DBV3]", created(runs[2]));
			// Only KB_DBV3 is new to the last run; the other four exist by then, made by the
			// earlier runs.
			assertEquals("[KB_DBV3]", created(runs[3]));
		} finally {
			for (String name : names) {
				db().execute("DROP TABLE IF EXISTS " + name);
			}
		}
	}

	private static String created(String run) {
		List<String> names = new ArrayList<String>();
		// Collects backquoted names in output order, rendered by List.toString, for example
		// [PUB_DBV3].
		for (Matcher m = Pattern.compile("-->CREATE TABLE `([^`]+)`").matcher(run); m.find();) {
			names.add(m.group(1));
		}
		return names.toString();
	}

	@Test
	public void monthlyTablesAreCreatedUpToLogTableEndDate() throws Exception {
		ensureSchema();
		String[] logs = {"OM_LOG_ASK_DETAIL_", "OM_LOG_SESSION_", "OM_LOG_SERVICE_DETAIL_", "OM_LOG_ACS_DETAIL_"};
		// Drops months +1 and +2 first, so the run must create them.
		dropMonths(logs);
		try {
			String out = ProgramRun.run(workDir("logTableEndDate=" + month(2)), "1\n1\nN\nQ\n", ENTRANCE);
			// 4 log prefixes times 2 months (+1 and +2) make 8; month +3 lies past logTableEndDate
			// and is not made.
			assertTrue(out, out.contains("8 tables were created"));
			for (String log : logs) {
				assertTrue(log, exists(log + month(1)) && exists(log + month(2)));
				assertFalse(log, exists(log + month(3)));
			}
		} finally {
			dropMonths(logs);
		}
	}

	private static void dropMonths(String[] logs) {
		for (String log : logs) {
			// One statement drops both months of a prefix; IF EXISTS keeps it from failing when
			// they are absent.
			db().execute("DROP TABLE IF EXISTS " + log + month(1) + ", " + log + month(2));
		}
	}

	@Test
	public void missingColumnsAreAddedAsScripted() throws Exception {
		String acs = "OM_LOG_ACS_DETAIL_" + month(0);
		ensureSchema();
		// Drops one column from a fixed table and one from this month's ACS table; the second
		// ensureSchema must add both back.
		db().execute("ALTER TABLE OM_LOG_FAQ_VOTE DROP COLUMN CUSTOM3");
		db().execute("ALTER TABLE " + acs + " DROP COLUMN MESSAGE_TYPE");
		ensureSchema();
		// ifnull turns a missing default into '-', so each expected string reads type, then
		// default.
		String sql = "select concat(COLUMN_TYPE, ' ', ifnull(COLUMN_DEFAULT, '-')) from information_schema.COLUMNS"
				+ " where TABLE_SCHEMA = database() and TABLE_NAME = ? and COLUMN_NAME = ?";
		assertEquals("varchar(200) NULL", db().queryForObject(sql, String.class, "om_log_faq_vote", "CUSTOM3"));
		assertEquals("int(11) 0", db().queryForObject(sql, String.class, acs.toLowerCase(), "MESSAGE_TYPE"));
	}

	@Test
	public void dbIndexPropertiesNameIndexesByColumnInitials() throws Exception {
		String m = month(0);
		String acs = "OM_LOG_ACS_DETAIL_" + m;
		ensureSchema();
		try {
			// The setting names two indexes, separated by |: city,brand and EX.
			String out = ProgramRun.run(workDir("", "db-index.properties", "acs=city,brand|EX\n"), "1\n1\nN\nQ\n", ENTRANCE);
			// Names come from the upper-cased first letters of the columns: city,brand gives _C_B,
			// and EX gives _E.
			assertTrue(out, out.contains("-->CREATE INDEX IDX_ACS" + m + "_C_B ON " + acs + "(CITY,brand)"));
			assertEquals(Arrays.asList("CITY", "BRAND"), indexColumns(acs, "IDX_ACS" + m + "_C_B"));
			assertEquals(Arrays.asList("EX"), indexColumns(acs, "IDX_ACS" + m + "_E"));
			assertFalse(out, out.contains("IDX_ASK" + m + "_S_F"));
		} finally {
			// Drops both new indexes, so the schema is left as ensureSchema made it.
			db().execute("DROP INDEX IF EXISTS IDX_ACS" + m + "_C_B ON " + acs);
			db().execute("DROP INDEX IF EXISTS IDX_ACS" + m + "_E ON " + acs);
		}
	}
}
