/*
 * Replaces plaintext passwords in AUTH_USER with their SHA-1 hex digest.
 */
package com.er.dbtool;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 维护系统用户密码工具
 * 
 */
public class AuthUserTransfer {
	private static final Logger logger = LoggerFactory.getLogger("db");
	
	private JdbcTemplate jdbcTemplate;
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}
	
	public void transfer() {
		try {
			List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from AUTH_USER");
			logger.info("transfering " + rows.size() + " users password...");
			for (Map<String, Object> row : rows) {
				String id = (String)row.get("ID");
				String pwd = (String)row.get("PASSWORD");
				// Non-blank values under 30 characters are treated as plaintext. A SHA-1 hex
				// digest is 40 characters, so rows already converted are skipped on a rerun.
				if(StringUtils.isNotBlank(pwd) && pwd.length() < 30) {
					pwd = DigestUtils.shaHex(pwd.getBytes("UTF-8"));
					if(StringUtils.isNotBlank(pwd)) {
						jdbcTemplate.update("update AUTH_USER set PASSWORD = ? where ID = ?", new Object[]{pwd, id});
					}
				}
			}
		} catch(Exception e) {
			// Any exception ends the whole pass; it is only printed, and main still logs done.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		System.out.println("start transfer auth user");
		AuthUserTransfer transfer = new AuthUserTransfer();
		transfer.init();
		transfer.transfer();
		logger.info("transfer auth user done...");
	}
}
