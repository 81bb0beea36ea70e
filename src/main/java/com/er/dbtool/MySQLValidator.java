/*
 * Converts MySQL tables to the InnoDB engine. validate loads a Spring context from /app.xml to get
 * the JdbcTemplate and the property bean. It returns quietly unless jdbc.driver contains "mysql".
 * It then reads /mysql.sql and issues an engine change for each CREATE TABLE line whose name has
 * no {TABLE_SUFFIX} placeholder.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nHelper;
import com.er.dbtool.common.PropertyPlaceholderRecorder;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class MySQLValidator {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger("db");
	
	private PropertyPlaceholderRecorder propertyConfigurer;
	
	private JdbcTemplate jdbcTemplate;
	
	public void validate() throws Exception{
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate)ctx.getBean("jdbcTemplate");
		propertyConfigurer = (PropertyPlaceholderRecorder)ctx.getBean("propertyConfigurer");
		String driver = propertyConfigurer.getProperty("jdbc.driver");
		if (driver.indexOf("mysql") == -1) {
			System.out.println("Target DB is not MySQL !!!");
			return;
		}
		String file = "/mysql.sql";
		// The name must be quoted with double quotes or backticks; group 2 is the bare name, e.g.
		// CREATE TABLE `AUTH_USER` gives AUTH_USER.
		String tableRegex = "CREATE TABLE (\"|`)([^\"^`]+)(\"|`)";
		InputStream is = this.getClass().getResourceAsStream(file);
		if(is==null){
			throw new FileNotFoundException(file);
		}
		List<String> ddls = IOUtils.readLines(is);

        I18nHelper.formSqlList(ddls);

		is.close();
		Pattern tablePtn = Pattern.compile(tableRegex);
		for(String tableDDL : ddls){
			tableDDL = tableDDL.trim();
			Matcher tm = tablePtn.matcher(tableDDL);
			if(tm.find()){
				String tableName = tm.group(2);
				if(tableName.contains("{TABLE_SUFFIX}")){
					// Suffixed names are templates with no concrete table to alter.
					continue;
				}else{
					String sql = "alter table " + tableName + " engine = innodb";
					try{
						jdbcTemplate.execute(sql);
					}catch(Throwable e){
						continue;
					}
					logger.info("-->" + sql);
				}
			}
		}
		logger.info("MySQL innodb validation over...");
	}
	
	public static void main(String[] args) {
		MySQLValidator dv = new MySQLValidator();
		try{
			dv.validate();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
