/*
 * Seeds OM_LOG_ASK_DETAIL_201005 once per class with eight FRT- rows, runs menu 9 of the menu
 * program with typed dates, and compares REP_FAQ_RANKING_DAY and _MONTH rows flattened into one
 * string. clean empties the May 2010 ranking rows before each test, so each test sees only its own
 * recomputation. cleanAll also deletes the seeded details.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class FaqRankRecoverTest {

	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void asks() throws Exception {
		jdbc = TestDb.schema();
		AskTables.month("201005");
		AskTables.month("201006");
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201005 where ID like 'FRT-%'");
		// Row fields: id suffix, FAQ id (empty means NULL), day of May 2010, answer type,
		// platform, city, brand, input type. Day 03 holds rows 1 to 4. Row 3 (answer type 0) and
		// row 4 (no FAQ) are left out of the expected day-03 results.
		String[] rows = { "1,fa,03,1,web,bj,b1,1", "2,fa,03,2,web,bj,b2,1", "3,fa,03,0,web,bj,b1,1", "4,,03,1,web,bj,b1,1",
				"5,fb,04,100,app,sh,b1,2", "6,fa,05,1,web,bj,b1,1", "7,fc,06,1,web,bj,b1,1", "8,fd,07,1,web,bj,b1,1" };
		for (String row : rows) {
			String[] v = row.split(",");
			jdbc.update("insert into OM_LOG_ASK_DETAIL_201005(ID,FAQ_ID,STAT_KEY,ANSWER_TYPE,PLATFORM,CITY,BRAND,INPUT_TYPE)"
					+ " values(?,?,?,?,?,?,?,?)", "FRT-" + v[0], v[1].isEmpty() ? null : v[1], "201005" + v[2], v[3], v[4],
					v[5], v[6], v[7]);
		}
	}

	@Before
	public void clean() {
		jdbc.update("delete from REP_FAQ_RANKING_DAY where STATDATE like '2010-05%'");
		jdbc.update("delete from REP_FAQ_RANKING_MONTH where STATMONTH = '2010-05-00'");
	}

	@AfterClass
	public static void cleanAll() {
		// JUnit gives @AfterClass no instance, so a new one is made to reuse clean.
		new FaqRankRecoverTest().clean();
		jdbc.update("delete from OM_LOG_ASK_DETAIL_201005 where ID like 'FRT-%'");
	}

	private static String ranks(String table) {
		// Each ranking row becomes FAQID|LOCATION|BRAND|PLATFORM|INPUT_TYPE|VISIT_NUM, and rows
		// are joined with commas in column-one order. table is DAY, read for 2010-05-03, or MONTH,
		// read for the 2010-05-00 month key.
		return jdbc.queryForObject("select group_concat(concat_ws('|', FAQID, LOCATION, BRAND, PLATFORM, INPUT_TYPE,"
				+ " VISIT_NUM) order by 1) from REP_FAQ_RANKING_" + table + " where "
				+ ("DAY".equals(table) ? "STATDATE = '2010-05-03'" : "STATMONTH = '2010-05-00'"), String.class);
	}

	private static String menu9(String input) throws Exception {
		// Selects menu 9, types the given lines, then Q to leave.
		return ProgramRun.run(Files.createTempDirectory("frt").toFile(), "9\n" + input + "Q\n", "com.er.dbtool.Entrance");
	}

	@Test
	public void menu9RecomputesDayAndMonthRankingsOfOneDay() throws Exception {
		menu9("20100503\n");
		// Rows 1 and 2 count once each. The month rows match the day rows because only that day
		// was recomputed.
		assertEquals("fa|bj|b1|web|1|1,fa|bj|b2|web|1|1", ranks("DAY"));
		assertEquals("fa|bj|b1|web|1|1,fa|bj|b2|web|1|1", ranks("MONTH"));
	}

	@Test
	public void blankPrintsFormatsAndListsRangesAndMalformedInputAreTold() throws Exception {
		// Inputs in order: a blank line, a comma list of two days, a two-day range, four malformed
		// entries, and a range running from May 31 into June.
		String out = menu9("\n20100505,20100507\n20100503-20100504\n2010050a\n20100504-20100503\n2010\n20100503-201005\n20100531-20100601\n");
		// Splitting counts occurrences, so the format sample must appear exactly twice.
		assertEquals(2, out.split("时间段:20131225-20140116").length - 1);
		// a wrong range is told twice: by the range check and for the empty day list
		assertEquals(6, out.split("日期格式不正确").length - 1);
		// a range steps through calendar days, over the month end
		assertTrue(out, out.contains("recover faq rank of 20100601") && !out.contains("20100532"));
		// Days 05 and 07 come from the list and 03 and 04 from the range. 06, which lies between
		// the listed days, is absent. May 31 has no seeded rows and leaves no day rows.
		assertEquals("2010-05-03,2010-05-04,2010-05-05,2010-05-07", jdbc.queryForObject("select group_concat(distinct"
				+ " STATDATE order by STATDATE) from REP_FAQ_RANKING_DAY where STATDATE like '2010-05%'", String.class));
		// Month totals over days 03, 04, 05 and 07: fa with b1 gets 2 from days 03 and 05, fb
		// comes from day 04 and fd from day 07. fc (day 06) is absent.
		assertEquals("fa|bj|b1|web|1|2,fa|bj|b2|web|1|1,fb|sh|b1|app|1|1,fd|bj|b1|web|1|1", ranks("MONTH"));
	}

	@Test
	public void excludedDimensionsAreStoredAsNull() throws Exception {
		String where = " where `KEY` = 'robotlog.faqRankExcludeDims' and PLATFORM = 'all'";
		String old = jdbc.queryForObject("select MESSAGE from RM_MESSAGE_RESOURCE" + where, String.class);
		jdbc.update("update RM_MESSAGE_RESOURCE set MESSAGE = ?" + where, "brand,Platform");
		try {
			menu9("20100503\n");
		} finally {
			jdbc.update("update RM_MESSAGE_RESOURCE set MESSAGE = ?" + where, old);
		}
		// With brand and platform excluded (written in mixed case), rows 1 and 2 merge into one
		// row whose two excluded columns read _NULL_, with a count of 2.
		assertEquals("fa|bj|_NULL_|_NULL_|1|2", ranks("DAY"));
	}
}
