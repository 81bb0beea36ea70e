package com.er.dbtool;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Monthly ask tables made from the mysql.sql template as the validator makes them, and
 * log files in a work dir.
 */
public final class AskTables {

	private AskTables() {
	}

	/** Creates OM_LOG_ASK_DETAIL_month from the script line unless it exists. */
	public static void month(String month) throws Exception {
		monthly("OM_LOG_ASK_DETAIL_", month);
	}

	/** Creates the monthly table prefix + month from the script line unless it exists. */
	public static void monthly(String prefix, String month) throws Exception {
		String table = prefix + month;
		try {
			TestDb.schema().execute("select 1 from " + table + " where 1=2");
			return;
		} catch (Exception e) {
			// missing: created below
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				AskTables.class.getResourceAsStream("/mysql.sql"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith("CREATE TABLE `" + prefix + "{TABLE_SUFFIX}`")) {
					TestDb.schema().execute(line.replace("{TABLE_SUFFIX}", month));
				}
			}
		}
	}

	/** A new work dir holding the lines in the file at path, the last without a newline as editors leave it. */
	public static File workDir(String path, String... lines) throws Exception {
		File dir = Files.createTempDirectory("dbtool").toFile();
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return dir;
	}
}
