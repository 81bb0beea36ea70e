/*
 * Runs AskDetailAnalyzer3 over one pipe-separated log in recoverlogs and reads the counts it
 * writes to temp.txt.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.er.dbtool.ProgramRun;

public class AskDetailAnalyzer3Test {

	/**
	 * Field 6 is the FAQ id, empty fields not counted; blank ids are skipped; most frequent first.
	 */
	@Test
	public void countsFaqIdsIntoTempTxt() throws Exception {
		File dir = Files.createTempDirectory("analyzer3").toFile();
		new File(dir, "recoverlogs").mkdir();
		// Traced: the first line gives F2; the second gives F1 once its empty field is dropped;
		// the third ends on F1; the fourth's blank id is skipped; the fifth has no field 6, so F1
		// = 2 and F2 = 1.
		Files.write(new File(dir, "recoverlogs/a.log").toPath(), ("t|s|u|q|a|x|F2|y\n"
				+ "t||s|u|q|a|x|F1|y\n"
				+ "t|s|u|q|a|x|F1\n"
				+ "t|s|u|q|a|x| |y\n"
				+ "t|s|u|q|a|x\n").getBytes(StandardCharsets.UTF_8));
		ProgramRun.run(dir, "", "com.er.dbtool.misc.AskDetailAnalyzer3");
		assertEquals(Arrays.asList("F1 = 2", "F2 = 1"),
				Files.readAllLines(new File(dir, "temp.txt").toPath(), StandardCharsets.UTF_8));
	}
}
