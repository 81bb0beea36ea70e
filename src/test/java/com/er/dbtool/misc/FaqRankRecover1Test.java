/*
 * Seeds November 2014 ask details, KB_VAL questions and day and month rankings under r1t ids, runs
 * FaqRankRecover1, and checks which FAQ ids the rankings end up under.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.er.dbtool.AskTables;
import com.er.dbtool.TestDb;
import com.er.dbtool.ProgramRun;

public class FaqRankRecover1Test {

	@Test
	public void movesRankingsOfOldFaqIdsToTheKbValueIdOfTheirQuestion() throws Exception {
		JdbcTemplate jdbc = TestDb.schema();
		// Called before any statement touches OM_LOG_ASK_DETAIL_201411.
		AskTables.month("201411");
		String[] clean = { "delete from OM_LOG_ASK_DETAIL_201411 where ID like 'R1T-%'",
				"delete from KB_VAL where VALUE_ID like 'r1t-%'",
				"delete from REP_FAQ_RANKING_DAY where FAQID like 'r1t-%'",
				"delete from REP_FAQ_RANKING_MONTH where FAQID like 'r1t-%'" };
		// The same deletes run before the seeding and after the reads, so leftovers of an earlier
		// run cannot change the result.
		jdbc.batchUpdate(clean);
		// old1 is asked on 20141105 and its question is in KB_VAL as r1t-new1, so it moves; old2's
		// question has no KB_VAL row; old3's question is in KB_VAL but asked on 20141121.
		jdbc.update("insert into OM_LOG_ASK_DETAIL_201411(ID,FAQ_ID,FAQ_NAME,STAT_KEY) values"
				+ " ('R1T-1','r1t-old1','r1t问题一','20141105'),('R1T-2','r1t-old2','r1t不在库','20141105'),"
				+ " ('R1T-3','r1t-old3','r1t问题三','20141121')");
		jdbc.update("insert into KB_VAL(VALUE_ID,QUESTION) values ('r1t-new1','r1t问题一'),('r1t-new3','r1t问题三')");
		jdbc.update("insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM) values ('2014-11-05','r1t-old1',3),"
				+ " ('2014-11-05','r1t-old2',2),('2014-11-21','r1t-old3',1)");
		jdbc.update("insert into REP_FAQ_RANKING_MONTH(STATMONTH,FAQID,VISIT_NUM) values ('2014-11-00','r1t-old1',3)");
		ProgramRun.run(Files.createTempDirectory("r1t").toFile(), "", "com.er.dbtool.misc.FaqRankRecover1");
		String day = jdbc.queryForObject("select group_concat(FAQID order by FAQID) from REP_FAQ_RANKING_DAY"
				+ " where FAQID like 'r1t-%'", String.class);
		String month = jdbc.queryForObject("select group_concat(FAQID) from REP_FAQ_RANKING_MONTH"
				+ " where FAQID like 'r1t-%'", String.class);
		jdbc.batchUpdate(clean);
		// old3 was asked after 20141120 only, old2 has no KB_VAL question
		assertEquals("r1t-new1,r1t-old2,r1t-old3", day);
		// The month row follows the same rule: old1 becomes new1.
		assertEquals("r1t-new1", month);
	}
}
