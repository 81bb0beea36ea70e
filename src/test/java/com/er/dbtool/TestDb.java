package com.er.dbtool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The schema of jdbc.properties' database, made once per JVM by the validator, and its settings.
 */
public final class TestDb {

	private static JdbcTemplate jdbc;

	private TestDb() {
	}

	public static synchronized JdbcTemplate schema() throws Exception {
		if (jdbc == null) {
			DatabaseValidator validator = new DatabaseValidator();
			validator.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
			validator.init(false);
			validator.validate();
			jdbc = (JdbcTemplate) new ClassPathXmlApplicationContext("/app.xml").getBean("jdbcTemplate");
		}
		return jdbc;
	}

	static Properties settings() throws Exception {
		Properties p = new Properties();
		p.load(TestDb.class.getResourceAsStream("/jdbc.properties"));
		return p;
	}

	/** yyyyMM of the month that lies back months before this one. */
	static String month(int back) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -back);
		return new SimpleDateFormat("yyyyMM").format(cal.getTime());
	}
}
