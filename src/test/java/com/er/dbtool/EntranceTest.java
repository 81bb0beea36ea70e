package com.er.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EntranceTest {

	@Test
	public void menuShowsTranslatedTextsAndVersionThenHelpInvalidInputAndQuit() throws Exception {
		String out = ProgramRun.run(Files.createTempDirectory("entrance").toFile(), "?\nxyz\nQ\n",
				"com.er.dbtool.Entrance");
		Matcher title = Pattern.compile("数据库维护工具\\R(\\d+\\.\\d+\\.\\d+\\S*)\\R").matcher(out);
		assertTrue(out, title.find());
		assertEquals(2, out.split("14\\.初始化IVR流程审计数据").length - 1);
		assertTrue(out, out.contains("输入无效"));
		assertFalse(out, Pattern.compile("dbtool\\.(echo|exit|help|invalidinput)").matcher(out).find());
		assertFalse(out, out.contains("101."));
	}
}
