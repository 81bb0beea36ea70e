/*
 * Seeds day rankings for FAQ id r0t, runs FaqRankRecover0 and reads back the month rows it builds.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.er.dbtool.TestDb;
import com.er.dbtool.ProgramRun;

public class FaqRankRecover0Test {

	@Test
	public void recomputesMonthRankingsOfTheEarlierMonthsOfThisYear() throws Exception {
		JdbcTemplate jdbc = TestDb.schema();
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR);
		String thisMonth = String.format("%d-%02d", y, now.get(Calendar.MONTH) + 1);
		// The same deletes run before the seeding and after the read, so a rerun starts from no
		// r0t rows.
		String clean = "delete from REP_FAQ_RANKING_%s where FAQID = 'r0t'";
		jdbc.update(String.format(clean, "DAY"));
		jdbc.update(String.format(clean, "MONTH"));
		// Only the two January rows (3 + 4 = 7) may reach a month row; the current month's row and
		// the previous December's row must not be summed into any row.
		for (String day : new String[] { y + "-01-10|3", y + "-01-31|4", thisMonth + "-01|6", (y - 1) + "-12-15|9" }) {
			jdbc.update("insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM)"
					+ " values(?,'r0t',?,'bj','b','web')", day.split("\\|")[0], day.split("\\|")[1]);
		}
		String out = ProgramRun.run(Files.createTempDirectory("r0t").toFile(), "", "com.er.dbtool.misc.FaqRankRecover0");
		assertTrue(out, out.contains("数据恢复完成"));
		// group_concat gives null when no month row exists, which is what the January case
		// expects.
		String months = jdbc.queryForObject("select group_concat(concat_ws('|', STATMONTH, LOCATION, BRAND, PLATFORM,"
				+ " VISIT_NUM)) from REP_FAQ_RANKING_MONTH where FAQID = 'r0t'", String.class);
		jdbc.update(String.format(clean, "DAY"));
		jdbc.update(String.format(clean, "MONTH"));
		// in January there is no earlier month of this year
		assertEquals(now.get(Calendar.MONTH) == 0 ? null : y + "-01-00|bj|b|web|7", months);
	}
}
