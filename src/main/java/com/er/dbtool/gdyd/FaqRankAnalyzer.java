package com.er.dbtool.gdyd;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class FaqRankAnalyzer {
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Must run before analyze. jdbcTemplate comes from the classpath /app.xml context.
	 */
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	public void analyze() {
		int queryForInt = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month");
		System.out.println("total:::" + queryForInt);
		queryForInt = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month where STATMONTH='2015-12-00'");
		System.out.println("12m:::" + queryForInt);
		// Printed before the delete below, so this count is the number of rows that the delete
		// removes.
		queryForInt = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month where VISIT_NUM <= 2");
		System.out.println("<=2:::" + queryForInt);
		jdbcTemplate.update("delete from rep_faq_ranking_month where VISIT_NUM <= 2");
	}
}
