package com.er.dbtool;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the log replay tests share: this month, a work dir with the user's files, and menu 4.
 */
public final class LogRecoverRun {

	private LogRecoverRun() {
	}

	/** This month as the log lines write it (yyyy-MM) or as the table suffix (yyyyMM). */
	static String month(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Name, text pairs; names may hold a folder (recoverlogs/a.log). */
	static File workDir(String charset, String... files) throws Exception {
		File dir = Files.createTempDirectory("logjob").toFile();
		for (int i = 0; i < files.length; i += 2) {
			File f = new File(dir, files[i]);
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), files[i + 1].getBytes(Charset.forName(charset)));
		}
		return dir;
	}

	/** Entrance: 4 (log recovery), then the item, then Q. */
	static String menu4(File dir, String item) throws Exception {
		return ProgramRun.run(dir, "4\n" + item + "\nQ\n", "com.er.dbtool.Entrance");
	}
}
