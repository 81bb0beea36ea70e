/*
 * Runs the menu program in a child JVM and checks what it prints. For input "?", "xyz" and Q the
 * output must hold a title line with a dotted version, the menu text exactly twice, an
 * invalid-input message, no raw dotted message keys and no item 101. A second test closes standard
 * input at once and requires the process to end within 60 seconds.
 */
package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.junit.Test;

public class EntranceTest {

	@Test
	public void menuShowsTranslatedTextsAndVersionThenHelpInvalidInputAndQuit() throws Exception {
		String out = ProgramRun.run(Files.createTempDirectory("entrance").toFile(), "?\nxyz\nQ\n",
				"com.er.dbtool.Entrance");
		Matcher title = Pattern.compile("数据库维护工具\\R(\\d+\\.\\d+\\.\\d+\\S*)\\R").matcher(out);
		assertTrue(out, title.find());
		// Splitting on the last menu item gives one more piece than there are matches, so 2 means
		// the menu was printed exactly twice.
		assertEquals(2, out.split("14\\.初始化IVR流程审计数据").length - 1);
		assertTrue(out, out.contains("输入无效"));
		// Untranslated message keys would show up as these dotted names.
		assertFalse(out, Pattern.compile("dbtool\\.(echo|exit|help|invalidinput)").matcher(out).find());
		assertFalse(out, out.contains("101."));
	}

	@Test
	public void theEndOfTheInputEndsTheMenu() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.er.dbtool.Entrance").redirectErrorStream(true).start();
		// Closing stdin right away gives the program end of input without any Q being typed.
		p.getOutputStream().close();
		// Output is drained on another thread so a full pipe buffer cannot block the child and
		// stall waitFor.
		new Thread(() -> {
			try {
				IOUtils.copy(p.getInputStream(), NullOutputStream.INSTANCE);
			} catch (IOException e) {
				// the process was stopped
			}
		}).start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			// Kills the child even after a failed wait, so no JVM is left running.
			p.destroyForcibly();
		}
	}
}
