/*
 * Supplies database settings for standalone runs. The constructor builds a Spring context from
 * app.xml once and keeps its jdbcTemplate and propertyConfigurer beans, and the getters read
 * jdbc.username, jdbc.driver or any other key from that recorder.
 */
package com.er.dbtool;

import com.er.dbtool.common.PropertyPlaceholderRecorder;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database Validator standalone mode
 * 
 */
public class StandaloneDatabaseValidatorConfiger implements DatabaseValidatorConfiger {
    private PropertyPlaceholderRecorder propertyConfigurer;

    private JdbcTemplate jdbcTemplate;

    public StandaloneDatabaseValidatorConfiger(){
        ApplicationContext ctx=new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate=(JdbcTemplate)ctx.getBean("jdbcTemplate");
        this.propertyConfigurer=(PropertyPlaceholderRecorder)ctx.getBean("propertyConfigurer");
    }

    @Override
    public String getJdbcUsername(){
        return propertyConfigurer.getProperty("jdbc.username");
    }

    @Override
    public String getJdbcDriver(){
        return propertyConfigurer.getProperty("jdbc.driver");
    }

    @Override
    public JdbcTemplate getJdbcTemplate(){
        return jdbcTemplate;
    }

    @Override
    public String getProperty(String key){
        return this.propertyConfigurer.getProperty(key);
    }
    
    @Override
    public Logger getLogger() {
        // No logger is provided, so callers get null.
        return null;
    }
}
