/*
 * Runs AskDetailAnalyzer1 over one comma-separated log in recoverlogs and checks the console
 * counts and the 0524.txt it writes.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.er.dbtool.ProgramRun;

public class AskDetailAnalyzer1Test {

	/**
	 * Menu codes are counted, other questions go to 0524.txt and count by answer type (field 10);
	 * "hi", "hello" and #NULL# lines are left out.
	 */
	@Test
	public void countsMenusAndAnswerTypesAndWritesQuestionsTo0524() throws Exception {
		File dir = Files.createTempDirectory("analyzer1").toFile();
		new File(dir, "recoverlogs").mkdir();
		// Traced: qszw-hk is counted as a menu; the two 查话费 lines go to 0524.txt with answer types
		// 1 and 2; hi and #NULL# are left out; the six-field line yields nothing, so the question
		// total is 2.
		Files.write(new File(dir, "recoverlogs/a.log").toPath(), ("0,1,2,3,\"qszw-hk\",5,6,7,8,9,1,11\n"
				+ "0,1,2,3,\"查话费！\",5,6,7,8,9,1,11\n"
				+ "0,1,2,3,\"查话费\",5,6,7,8,9,2,11\n"
				+ "0,1,2,3,\"hi\",5,6,7,8,9,1,11\n"
				+ "0,1,2,3,#NULL#,5,6,7,8,9,1,11\n"
				+ "0,1,2,3,\"短\",5\n").getBytes(StandardCharsets.UTF_8));
		String out = ProgramRun.run(dir, "", "com.er.dbtool.misc.AskDetailAnalyzer1");
		assertTrue(out, out.contains("菜单qszw-hk : 1"));
		assertTrue(out, out.contains("提问总数 : 2"));
		assertTrue(out, out.contains("\n1 : 1") && out.contains("\n2 : 1"));
		// The written questions keep their punctuation and their input order.
		assertEquals(Arrays.asList("查话费！", "查话费"),
				Files.readAllLines(new File(dir, "0524.txt").toPath(), StandardCharsets.UTF_8));
	}
}
