package com.er.dbtool;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 将api_resource_config中type为3的msg转为JSON格式。
 * 
 */
public class CloudDataTransfer {
	/** jdbc. */
	private JdbcTemplate jdbcTemplate;

	private static final JsonStringEncoder JSON = JsonStringEncoder.getInstance();

	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
	}

	/**
	 * Wraps msg of type-3 rows as {"type":feature,"answer":msg}, both escaped as JSON strings (a
	 * null column gives the text null). Nothing marks a row as done, so a second run wraps it again.
	 */
	public void transfer(){
		try {
	        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
	                    "select * from api_resource_config");
	        for(Map<String, Object> row : rows){
	        	String id = (String)row.get("id");
	        	String feature = (String)row.get("feature");
	        	String msg = (String)row.get("msg");
	        	Integer type = (Integer)row.get("type");
	        	// type is unboxed, so a null type column throws and ends the loop through the
	        	// catch.
	        	if(type == 3){
	        		msg = "{\"type\":\""+new String(JSON.quoteAsString(String.valueOf(feature))) + "\",\"answer\":\"" + new String(JSON.quoteAsString(String.valueOf(msg))) + "\"}";
	        		jdbcTemplate.update("update api_resource_config set msg = ? where id = ?", new Object[]{
                        msg, id
	        		});
	        	}
	        }
		} catch (Exception e) {
			// Rows after a failure are left unchanged; earlier updates stay.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		CloudDataTransfer transfer = new CloudDataTransfer();
		transfer.init();
		transfer.transfer();
	}
}
