/*
 * Drives menu 101 of the Entrance program against a July 1997 ask-log table and a temporary
 * working directory, then checks the console text and the exported workbook. monthWithIds builds
 * the table and the directory once for the class, both tests run the program inside that
 * directory, and dropMonth removes the table at the end. The directory holds an xlsx template, a
 * copy of jdbc.properties with isGDYD=true appended, and a user-id list for 199707 under the
 * package path.
 */
package com.er.dbtool.gdyd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.er.dbtool.ProgramRun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class LogPickerTest {

	private static final String TABLE = "OM_LOG_ASK_DETAIL_199707";
	private static JdbcTemplate jdbc;
	private static File dir;

	@BeforeClass
	public static void monthWithIds() throws Exception {
		jdbc = (JdbcTemplate) new ClassPathXmlApplicationContext("/app.xml").getBean("jdbcTemplate");
		jdbc.execute("drop table if exists " + TABLE);
		jdbc.execute("create table " + TABLE + " (ID VARCHAR(32), USER_ID VARCHAR(100), VISIT_TIME DATETIME,"
				+ " QUESTION VARCHAR(4000), FAQ_NAME VARCHAR(1000), ANSWER VARCHAR(4000), ANSWER_TYPE INT, PLATFORM VARCHAR(50))");
		// Four rows cover the cases: u1 twice with the later visit inserted first, u2 with no
		// visit time and no FAQ name, and u3, which is not on the id list and must not be
		// exported.
		jdbc.update("insert into " + TABLE + " values ('1', 'u1', '1997-07-02 10:00:00', 'q2', 'f2', 'a2', 4, 'web'),"
				+ " ('2', 'u1', '1997-07-01 09:00:00', 'q1', 'f1', 'a1', 1, 'web'), ('3', 'u2', null, 'q3', null, 'a3', 12, 'app'),"
				+ " ('4', 'u3', '1997-07-03 00:00:00', 'q4', 'f4', 'a4', 0, 'web')");
		// a path with a space, holding the user's own copy of the template, found first
		dir = Files.createTempDirectory("gdyd dir").toFile();
		Files.copy(LogPickerTest.class.getResourceAsStream("/empty.xlsx"), new File(dir, "empty.xlsx").toPath());
		// Read and written as ISO-8859-1, the encoding Properties.load uses for streams, so every
		// byte of the copied file passes through unchanged.
		Files.write(new File(dir, "jdbc.properties").toPath(),
				(IOUtils.toString(LogPickerTest.class.getResourceAsStream("/jdbc.properties"), StandardCharsets.ISO_8859_1)
						+ "\nisGDYD=true\n").getBytes(StandardCharsets.ISO_8859_1));
		File ids = new File(dir, "com/er/dbtool/gdyd/199707.txt");
		ids.getParentFile().mkdirs();
		// A blank line, a padded " u2 " and a repeated u1; the expected sheet has u2 and has each
		// u1 row once, so the list is trimmed, blanks are dropped and duplicates do not double
		// rows.
		Files.write(ids.toPath(), "u1\n\n u2 \nu1\n".getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void dropMonth() {
		jdbc.execute("drop table " + TABLE);
	}

	@Test
	public void menu101ExportsTheAskLogsOfTheListedUsers() throws Exception {
		// Menu 101, a blank answer, month 199707, then Q to leave.
		String out = ProgramRun.run(dir, "101\n\n199707\nQ\n", "com.er.dbtool.Entrance");
		assertTrue(out, out.contains("101.广东移动项目日志提取"));
		// Splitting on the text and subtracting one counts its occurrences, which must be exactly
		// two.
		assertEquals(out, 2, out.split("单月: 201506").length - 1);
		// No log4j StatusLogger warning may reach the output.
		assertFalse(out, out.contains("StatusLogger"));
		StringBuilder cells = new StringBuilder();
		try (XSSFWorkbook book = new XSSFWorkbook(new File(dir, "199707.xlsx"))) {
			for (Row row : book.getSheetAt(0)) {
				// Seven columns per row; a missing cell reads as empty, as u2's FAQ name does.
				for (int i = 0; i < 7; i++) {
					Cell cell = row.getCell(i);
					cells.append(cell == null ? "" : cell.getStringCellValue()).append(i < 6 ? "|" : "\n");
				}
			}
		}
		// u1's rows come out sorted by visit time, the null time shows as N/A, answer types 1 and
		// 4 become text while 12 stays a number, and u3 is absent.
		assertEquals("用户ID|访问时间|用户问题|标准问题|答案|答案类型|平台\n"
				+ "u1|1997-07-01 09:00:00|q1|f1|a1|标准回复|web\n"
				+ "u1|1997-07-02 10:00:00|q2|f2|a2|聊天|web\n"
				+ "u2|N/A|q3||a3|12|app\n", cells.toString());
	}

	@Test
	public void aCommaListOrARangeTriesEachMonthAndABadRangeIsRefused() throws Exception {
		// A comma list and a range are each expanded: 199706 and 199707 come from both, giving two
		// of each, while 199708 only comes from the range. The reversed range and the malformed
		// one each draw one date-format error, giving two.
		String out = ProgramRun.run(dir, "101\n199706,199707\n199706-199708\n199708-199706\n1997-199708\nQ\n",
				"com.er.dbtool.Entrance");
		assertEquals(out, 2, out.split("199706 file does not exist\\.").length - 1);
		assertEquals(out, 2, out.split("processing 199707's last batch, 2").length - 1);
		assertEquals(out, 1, out.split("199708 file does not exist\\.").length - 1);
		assertEquals(out, 2, out.split("日期格式不正确").length - 1);
	}
}
