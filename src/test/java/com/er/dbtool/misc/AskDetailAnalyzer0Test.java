/*
 * Runs AskDetailAnalyzer0 in a temporary directory whose recoverlogs folder holds one
 * pipe-separated log, and checks which lines are printed and counted.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.er.dbtool.ProgramRun;

public class AskDetailAnalyzer0Test {

	@Test
	public void countsSkjLinesAndPrintsTheirEighthField() throws Exception {
		File dir = Files.createTempDirectory("analyzer0").toFile();
		new File(dir, "recoverlogs").mkdir();
		// Both full qszw-skj lines count, whether they end in CRLF or LF; the qszw-hk line and the
		// short qszw-skj line do not, so the total is 2.
		Files.write(new File(dir, "recoverlogs/a.log").toPath(), ("0|1|2|qszw-skj|4|5|6|答七|8|9|10|11\r\n"
				+ "0|1|2|qszw-skj|4|5|6|seven|8|9|10|11\n"
				+ "0|1|2|qszw-hk|4|5|6|other|8|9|10|11\n"
				+ "0|1|2|qszw-skj|4|5|6|short\n").getBytes(StandardCharsets.UTF_8));
		String out = ProgramRun.run(dir, "", "com.er.dbtool.misc.AskDetailAnalyzer0");
		assertTrue(out, out.contains("答七"));
		assertTrue(out, out.contains("seven"));
		assertFalse(out, out.contains("other") || out.contains("short"));
		assertTrue(out, out.contains("提问总数 : 2"));
	}
}
