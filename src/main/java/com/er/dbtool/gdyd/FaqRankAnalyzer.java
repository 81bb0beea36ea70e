/*
 * Loads the Spring context from /app.xml to get a JdbcTemplate. It prints three row counts for
 * rep_faq_ranking_month, then deletes the rows with VISIT_NUM of 2 or less. init must run before
 * analyze.
 */
package com.er.dbtool.gdyd;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class FaqRankAnalyzer {
	
	private JdbcTemplate jdbcTemplate;
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	public void analyze() {
		int count = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month");
		System.out.println("total:::" + count);
		count = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month where STATMONTH='2015-12-00'");
		System.out.println("12m:::" + count);
		count = jdbcTemplate.queryForInt("select count(*) from rep_faq_ranking_month where VISIT_NUM <= 2");
		System.out.println("<=2:::" + count);
		// This deletes the same rows that the third count reported, so that number is how many
		// rows go.
		jdbcTemplate.update("delete from rep_faq_ranking_month where VISIT_NUM <= 2");
	}
}
