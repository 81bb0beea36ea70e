/*
 * Drops Oracle indexes named in the classpath resource /index.sql and then has a DatabaseValidator
 * rebuild them. init must run before migrate. It takes the logger and JdbcTemplate from the
 * injected configer, rejects drivers and a blank index_tablespace, sets up the validator with the
 * same configer, and loads the SQL lines. migrate pulls each CREATE INDEX name, expands
 * placeholder names into concrete ones, drops them, and ends with validateIndexes.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nHelper;
import com.fenverio.dbtool.common.I18nUtil;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 用于oracle数据库：删除 /index.sql 中定义的索引，然后由 DatabaseValidator 重新创建索引
 */
public class IndexMigrator {
	/**
	 * Set in init; when the configer supplies none, a Slf4jLogger is used instead.
	 */
	private Logger logger;

    protected DatabaseValidatorConfiger databaseValidatorConfiger;
	
	private JdbcTemplate jdbcTemplate;
	
	private List<String> indexStmtList;
	
	private DatabaseValidator validator = new DatabaseValidator();
	
	/**
	 * setDatabaseValidatorConfiger must be called first, since every value here is read from that
	 * configer.
	 */
	public void init() throws Exception{
		logger = databaseValidatorConfiger.getLogger();
		if(logger == null){
			logger = new Slf4jLogger();
		}
		jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
		String driver = databaseValidatorConfiger.getJdbcDriver();
		// The driver name passes if it contains either substring; otherwise a localized message is
		// printed and an exception with no message is thrown.
		if (driver.indexOf("oracle") == -1 
				&& driver.indexOf("nds") == -1) {
			System.out.println(I18nUtil.t("dbtool.invalid.nooracle"));
			throw new IllegalStateException();
		}
		// Only checked for presence here; this class does not read the value further.
		String prop = databaseValidatorConfiger.getProperty("index_tablespace");
		if(StringUtils.isBlank(prop)){
			System.out.println(I18nUtil.t("dbtool.config.index_tablespace"));
			throw new IllegalStateException();
		}
        try{
            // The index-recreating validator uses the injected config, so indexes are recreated
            // in the database they were dropped from.
            validator.setDatabaseValidatorConfiger(databaseValidatorConfiger);
            validator.init(false);
        }catch (Exception e){
            // Any validator setup failure is wrapped, so init fails before the script is read.
            throw new IllegalStateException(e);
        }
		InputStream is = this.getClass().getResourceAsStream("/index.sql");
		if(is==null){
			throw new FileNotFoundException("/index.sql");
		}
		// Each line of the file becomes one entry, so a statement is matched only if it fits on a
		// single line.
		indexStmtList = IOUtils.readLines(is);

        I18nHelper.formSqlList(indexStmtList);

		is.close();
	}
	
	public void migrate(){
		// The match is case-sensitive, and the greedy group spans up to the last " ON" on the
		// line; lines without a match are skipped.
		Pattern indexPtn = Pattern.compile("CREATE INDEX (.*) ON");
		for(String stmt : indexStmtList){

			Matcher nameMatch = indexPtn.matcher(stmt);
			if(nameMatch.find()){
				String idxName = nameMatch.group(1);
				if(idxName.contains("{IDX_SUFFIX}")){
					// 从当前月份开始逐月向前删除，直到删除失败为止
					Calendar now = Calendar.getInstance();
					while(true){
						// The month is formatted before the calendar steps back, so the first name
						// tried uses the current month, e.g. IDX_A_{IDX_SUFFIX} becomes IDX_A_
						// followed by six digits of year and month.
						String month = new SimpleDateFormat("yyyyMM").format(now.getTime());
						now.add(Calendar.MONTH, -1);
						String _idxName = idxName.replace("{IDX_SUFFIX}", month);
						try{
							// Any failure ends the walk, so older months after a missing one are
							// not tried.
							jdbcTemplate.execute("drop index " + _idxName);
						}catch(Throwable e){
							break;
						}
						// Reached only after a successful drop.
						logger.info("-->" + _idxName);
					}
				}else{
					if(idxName.contains("{PART_")){
						// The number in {PART_n} is the part count, e.g. IDX_{PART_3} yields
						// IDX_0, IDX_1 and IDX_2; without digits, parts stays 0 and nothing is
						// dropped.
						Pattern p = Pattern.compile("\\{PART_([0-9]+)\\}");
						Matcher m = p.matcher(idxName);
						int parts = 0;
						if(m.find()){
							parts = Integer.parseInt(m.group(1));
						}
						for(int j =0; j< parts; ++j){
							String _idxName = idxName.replace("{PART_"+parts+"}", j + "");
							try{
                                jdbcTemplate.update("drop index " + _idxName);
							}catch(Exception e){
								
							}
                            // Logged whether or not the drop succeeded, since the failure is
                            // swallowed above.
                            logger.info("drop -->" + _idxName);
						}
					}else{
						try{
                            jdbcTemplate.update("drop index " + idxName);
						}catch(Exception e){
							
						}
                        logger.info("drop -->" + idxName);
					}
				}
			}
        }
        // Runs once after every line is handled, using the validator set up in init.
        validator.validateIndexes();
    }

    public void setDatabaseValidatorConfiger(DatabaseValidatorConfiger databaseValidatorConfiger) {
        this.databaseValidatorConfiger = databaseValidatorConfiger;
    }
	
	/**
	 * Adapts the Logger interface to an SLF4J logger named "im".
	 */
	private static class Slf4jLogger implements Logger{
		private static final org.slf4j.Logger logger = LoggerFactory.getLogger("im");
		
		public void info(String message){
			logger.info(message);	
		}
	}

	/**
	 * An exception from init skips migrate, and any error is printed rather than rethrown.
	 */
	public static void main(String[] args) {
		IndexMigrator im = new IndexMigrator();
		try{
            im.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
            im.init();
            im.migrate();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
