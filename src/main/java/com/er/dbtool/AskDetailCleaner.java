/*
 * Interactive console tool that truncates one monthly ask-detail table, OM_LOG_ASK_DETAIL_ plus
 * six digits typed on standard input. init loads the Spring context from /app.xml for the
 * JdbcTemplate and must run before clean.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class AskDetailCleaner {
	private JdbcTemplate jdbcTemplate;
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	public void clean(String date) throws Exception {
		// date is joined straight into the table name; main passes only input that matched six
		// digits.
		jdbcTemplate.update("truncate table OM_LOG_ASK_DETAIL_" + date);
	}
	
	public static void main(String[] args) throws Exception {
		AskDetailCleaner cleaner = new AskDetailCleaner();
		cleaner.init();
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		System.out.println(I18nUtil.t("dbtool.msg.ask-detail-cleaner") + ":");
		while (true) {
			String content = reader.readLine();
			// "Q" or the end of the input exits; any other input must be exactly six digits to reach
			// clean.
			if("Q".equals(content) || content == null) {
				System.exit(0);
			} else if(content.matches("\\d{6}")){
				try {
					cleaner.clean(content);
				} catch(Exception e) {
					e.printStackTrace();
					// Rethrowing ends main with the exception after its trace has been printed.
					throw e;
				}
				// Reached only after the truncate returned without an exception.
				System.out.println(I18nUtil.t("dbtool.suc.clear", "OM_LOG_ASK_DETAIL_" + content));
			} else {
				System.out.println(I18nUtil.t("dbtool.invalidinput"));
			}
		}
	}
}
