/*
 * Runs each non-blank line of the classpath resource sql.txt as one update through a JdbcTemplate.
 * If no template is set, one is built from the standalone configer. Lines print to standard output
 * as they run.
 */
package com.er.dbtool;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseSqlExecutor {
	/**
	 * Set only on the first executeSql call; later calls reuse it.
	 */
	private JdbcTemplate jdbcTemplate;

	public void executeSql() {
		if (jdbcTemplate == null) {
			StandaloneDatabaseValidatorConfiger configer = new StandaloneDatabaseValidatorConfiger();
			jdbcTemplate = configer.getJdbcTemplate();
		}
		// If sql.txt is absent, nothing runs. FileUtils.toFile needs the resource to be a plain file
		// on disk.
		URL resource = this.getClass().getResource("/sql.txt");
		if (resource != null) {
			try {
				List<String> readLines = FileUtils.readLines(FileUtils.toFile(resource), "utf-8");
				System.out.println("::Execute Sql Start,count=" + readLines.size());
				for (String sql : readLines) {
					if (StringUtils.isNotBlank(sql)) {
						System.out.println(sql);
						// Each line must be a whole statement; a failing one throws out of the
						// loop, and later lines don't run.
						jdbcTemplate.update(sql);
					}
				}
				System.out.println("::Execute Sql End,count=" + readLines.size());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
