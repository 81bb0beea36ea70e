/*
 * Runs AskDetailAnalyzer over six ask log lines and checks the printed per-code counts and
 * question total.
 */
package com.er.dbtool;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AskDetailAnalyzerTest {

	@Test
	public void countsMenuCodeQuestionsAndOtherQuestionsOfRecoverlogs() throws Exception {
		String t = "|a|1|f|n|k|c|b|0.5";
		// Both qszw-zdcx lines count, the shorter last yw-jll line does not, an absent code prints
		// null, and only one of the other and NULL lines adds to the total.
		String out = ProgramRun.run(AskTables.workDir("recoverlogs/x.log", "2010-04-05 08:00:00|s|web:u|qszw-zdcx" + t,
				"2010-04-05 08:00:00|s|web:u|qszw-zdcx|a|1|f|n|k|||", "2010-04-05 08:00:00|s|web:u|yw-jll" + t,
				"2010-04-05 08:00:00|s|web:u|other" + t, "2010-04-05 08:00:00|s|web:u|NULL" + t,
				"2010-04-05 08:00:00|s|web:u|yw-jll|a|1|f|n|k|c|b"), "", "com.er.dbtool.AskDetailAnalyzer");
		// the second qszw-zdcx line ends in empty fields
		assertTrue(out, out.contains("账单查询(qszw-zdcx) : 2"));
		assertTrue(out, out.contains("yw-jll : 1"));
		assertTrue(out, out.contains("积分查询(qszw-jfcx) : null"));
		assertTrue(out, out.contains("提问总数 : 1"));
	}
}
