/*
 * Runs AskDetailAnalyzer2 over a 0524.txt on its own and checks the repeated questions it prints.
 */
package com.er.dbtool.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.er.dbtool.ProgramRun;

public class AskDetailAnalyzer2Test {

	@Test
	public void printsQuestionsOf0524SeenMoreThanOnceWithoutPunctuation() throws Exception {
		File dir = Files.createTempDirectory("analyzer2").toFile();
		// With ！ and ? stripped, three lines become 查话费 and count 3, while 别的, seen once, is not
		// printed.
		Files.write(new File(dir, "0524.txt").toPath(), "查话费！\n别的\n查话费\n查话费?\n"
				.getBytes(StandardCharsets.UTF_8));
		String out = ProgramRun.run(dir, "", "com.er.dbtool.misc.AskDetailAnalyzer2");
		assertTrue(out, out.contains("查话费: 3"));
		assertFalse(out, out.contains("别的"));
	}
}
