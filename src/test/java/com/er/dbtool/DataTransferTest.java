/*
 * Checks copying from a source database to a target in three ways: menu 10, DataTransfer called
 * directly, and DataTransferOracle reading an H2 file database in Oracle mode. Class setup first
 * validates the target schema by running Entrance in a work dir whose jdbc.properties names the
 * target as jdbc.*, then takes both templates from app0.xml. Tests compare whole ordered tables
 * through copied, and cleanUp removes the i5dt rows plus two target-only rows.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DataTransferTest {

	private static JdbcTemplate source, target;

	@BeforeClass
	public static void schemas() throws Exception {
		TestDb.schema();
		File dir = Files.createTempDirectory("target").toFile();
		// ISO-8859-1 is the encoding Properties.load reads from a stream.
		Files.write(new File(dir, "jdbc.properties").toPath(), targetAs("jdbc.").getBytes(StandardCharsets.ISO_8859_1));
		// The answers the validator tests use for menu 1,1 without the earlier-months check, here
		// aimed at the target only.
		ProgramRun.run(dir, "1\n1\nN\nQ\n", "com.er.dbtool.Entrance");
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("/app0.xml");
		source = (JdbcTemplate) ctx.getBean("jdbcTemplateSource");
		target = (JdbcTemplate) ctx.getBean("jdbcTemplateTarget");
	}

	@After
	public void cleanUp() {
		for (JdbcTemplate jdbc : new JdbcTemplate[] { source, target }) {
			jdbc.update("delete from KB_OBJECT where OBJECT_ID like 'i5dt%'");
			jdbc.update("delete from KB_DIM_VAL where ID like 'i5dt%'");
		}
		target.update("delete from OM_LOG_FAQ_VOTE where ID = 'i5dtvote'");
		target.update("delete from RM_MESSAGE_RESOURCE where ID = 'i5dtkey'");
	}

	@Test
	public void menu10CopiesAllButOmTablesAndClearsTheTargetFirst() throws Exception {
		// 501 rows, one more than 500, so one row lies past a multiple of 500.
		fill(source, "insert into KB_OBJECT (OBJECT_ID, STATUS) values ", 501);
		// copied compares whole tables, so it passes only if this target-only row is gone, which
		// shows the target is cleared first.
		target.update("insert into KB_OBJECT (OBJECT_ID, STATUS) values ('i5dtold', 1)");
		target.update("insert into OM_LOG_FAQ_VOTE (ID) values ('i5dtvote')");
		String out = ProgramRun.run(Files.createTempDirectory("transfer").toFile(), "10\nQ\n", "com.er.dbtool.Entrance");
		assertTrue(out, out.contains("transfer done !"));
		copied("select * from KB_OBJECT order by OBJECT_ID");
		copied("select * from RM_MESSAGE_RESOURCE order by ID");
		// The OM_ row survives, so OM tables are neither cleared nor copied.
		assertEquals(1, target.queryForList("select ID from OM_LOG_FAQ_VOTE where ID = 'i5dtvote'").size());
	}

	@Test
	public void anExactMultipleOf500RowsArrivesWhole() throws Exception {
		fill(source, "insert into KB_DIM_VAL (ID, FLAG) values ",
				1000 - source.queryForObject("select count(*) from KB_DIM_VAL", Integer.class));
		DataTransfer transfer = new DataTransfer();
		transfer.init(false);
		transfer.validate();
		assertEquals(1000, copied("select * from KB_DIM_VAL order by ID"));
	}

	/**
	 * DataTransferOracle reads an H2 database in Oracle mode, made from oracle.sql, in ROWNUM pages.
	 */
	@Test
	public void dataTransferOracleCopiesAnOracleModeSource() throws Exception {
		File dir = Files.createTempDirectory("oracle").toFile();
		String url = "jdbc:h2:" + new File(dir, "source").getAbsolutePath() + ";MODE=Oracle";
		JdbcTemplate oracle = new JdbcTemplate(new DriverManagerDataSource(url, "sa", ""));
		// Each non-blank line is run as one statement; lines holding {TABLE_SUFFIX} are monthly
		// templates and are skipped.
		for (String ddl : IOUtils.readLines(getClass().getResourceAsStream("/oracle.sql"), StandardCharsets.UTF_8)) {
			if (!ddl.trim().isEmpty() && !ddl.contains("{TABLE_SUFFIX}")) {
				oracle.execute(ddl);
			}
		}
		fill(oracle, "insert into KB_OBJECT (OBJECT_ID, STATUS) values ", 1001);
		// KEY is quoted so it is read as the column name.
		oracle.update("insert into RM_MESSAGE_RESOURCE (ID, \"KEY\", MESSAGE) values ('i5dtkey', 'k', '消息')");
		String settings = "source.jdbc.driver=org.h2.Driver\nsource.jdbc.url=" + url
				+ "\nsource.jdbc.username=sa\nsource.jdbc.password=\n" + targetAs("target.jdbc.");
		Files.write(new File(dir, "jdbc.properties").toPath(), settings.getBytes(StandardCharsets.ISO_8859_1));
		String out = ProgramRun.run(dir, "", "com.er.dbtool.DataTransferOracle");
		assertTrue(out, out.contains("transfer done !"));
		for (String query : new String[] { "select * from KB_OBJECT order by OBJECT_ID", "select * from RM_MESSAGE_RESOURCE order by ID" }) {
			// Rows from two different JDBC sources are compared by their text.
			assertEquals(String.valueOf(oracle.queryForList(query)), String.valueOf(target.queryForList(query)));
		}
	}

	/** The target.jdbc.* settings of jdbc.properties, as lines under the given prefix. */
	private static String targetAs(String prefix) throws Exception {
		Properties p = TestDb.settings();
		StringBuilder b = new StringBuilder();
		for (String key : new String[] { "driver", "url", "username", "password" }) {
			b.append(prefix).append(key).append('=').append(p.getProperty("target.jdbc." + key)).append('\n');
		}
		return b.toString();
	}

	/**
	 * Builds one multi-row insert with a (?, ?) tuple per row. IDs run i5dt0000, i5dt0001, ...,
	 * padded to four digits so that ID order equals insert order, and the second value cycles 0 to
	 * 6. With rows 0 or less no statement runs, since the SQL would end in "values ".
	 */
	private static void fill(JdbcTemplate jdbc, String sql, int rows) {
		List<Object> args = new ArrayList<Object>();
		for (int i = 0; i < rows; i++) {
			sql += (i == 0 ? "" : ", ") + "(?, ?)";
			args.add(String.format("i5dt%04d", i));
			args.add(i % 7);
		}
		if (rows > 0) {
			jdbc.update(sql, args.toArray());
		}
	}

	/**
	 * Fails unless the target has the same rows, in the same order, as the source; returns the row
	 * count.
	 */
	private static int copied(String query) {
		List<?> rows = source.queryForList(query);
		assertEquals(rows, target.queryForList(query));
		return rows.size();
	}
}
