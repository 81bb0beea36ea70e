/*
 * Reads every file in the "recoverlogs" directory line by line, parses pipe-separated access-log
 * records into LogAcsDetail objects, and batch-inserts them into monthly OM_LOG_ACS_DETAIL_yyyyMM
 * tables through a JdbcTemplate taken from /app.xml. init must run before recover. It fetches the
 * template, then probes how long a QUESTION value the current month's OM_LOG_ASK_DETAIL table
 * accepts by inserting test rows and deleting them afterwards. recover cuts message content to
 * that probed length. The optional custom columns are fixed once, from the first parsed line, and
 * shared by every later insert. Two nested RowMapper classes map query rows to InstructionRank and
 * UnresolvedQuestion.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.InstructionRank;
import com.er.dbtool.common.LogAcsDetail;
import com.er.dbtool.common.SortableUUID;
import com.er.dbtool.common.UnresolvedQuestion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class AcsDetailRecover {
	/**
	 * Named logger "recoverlog" receives the progress and errors of both the length probe and the
	 * recovery.
	 */
	private static final Logger recoverlog=LoggerFactory.getLogger("recoverlog");
	
	/**
	 * Assigned only in init, so init must run before any probe or save.
	 */
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Counts every _checkMaxVarcharLen call on this instance and is not reset, so it caps the
	 * whole search at 100 steps.
	 */
	private int _retry;
	
	/**
	 * Starting guess for the probe; init replaces it with the probed result, and recover truncates
	 * message content to it.
	 */
	private int maxVarcharLen=4000;
	
	/**
	 * Null until the first line with at least seven fields is parsed, then fixed for all later
	 * lines and files: CUSTOM1 if that line has more than 9 fields, CUSTOM2 above 10, CUSTOM3
	 * above 11.
	 */
	private List<String> variableCols=null;
	
	public void init(){
		// Loads the Spring context from the classpath root and takes the bean named
		// "jdbcTemplate"; the probe that follows already needs it.
		ApplicationContext ctx=new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate=(JdbcTemplate)ctx.getBean("jdbcTemplate");
		maxVarcharLen=checkMaxVarcharLen(maxVarcharLen);
	}
	
	public int checkMaxVarcharLen(int len){
		// The suffix is taken before the search so the cleanup targets the same monthly table the
		// probes write to.
		String suffix=getTableSuffix(new Date());
		try {
			len=checkMaxVarcharLen0(len);
		} catch (Throwable e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the search succeeded, removing every probe row, since each probe
			// ID starts with TTTTTTT.
			jdbcTemplate.update("delete from OM_LOG_ASK_DETAIL_"+suffix+" where ID like ?",new Object[]{"TTTTTTT%"});
		}
		recoverlog.info("==>Check max varchar length done and returns "+len);
		return len;
	}
	
	public int checkMaxVarcharLen0(int len){
		try{
			// One insert at len picks the direction: success starts the search at double len,
			// failure at half, each with len as the previous length.
			_checkDB(len);
		}catch(Throwable t){
			return _checkMaxVarcharLen(len/2, len);
		}
		return _checkMaxVarcharLen(len*2, len);
	}
	
	public int _checkMaxVarcharLen(int len,int len0){
		_retry++;
		/**
		 * len为本次测试的长度,len0为上次测试的长度;
		 * 按两者差值的一半递归调整len,逐步逼近数据库列的最大长度
		 */
		if(_retry>100){
			recoverlog.info("==>Check max varchar Length too much recursive!!!");
			return len0;
		}
		int _len=len;
		int _len0=len0;
		// Example: (8000, 4000) gives offset 2000; if 8000 fails the next call is (6000, 4000),
		// and if it succeeds it is (10000, 8000).
		int _offset=Math.abs(len-len0)/2;
		try{
			_checkDB(len);
			_len=len+_offset;
			_len0=len;
		}catch(Throwable te){
			_len=len-_offset;
		}
		// The search ends, returning len0, once the next candidate is exactly one above len0.
		if(_len-len0==1){
			return len0;
		}
		return _checkMaxVarcharLen(_len,_len0);
	}
	
	public void _checkDB(int len) throws Throwable{
		String suffix=getTableSuffix(new Date());
		String sql="insert into OM_LOG_ASK_DETAIL_"+suffix+"(ID,QUESTION) "+
				"values(?,?)";
		// The test value is the text for key "dbtool.dot" repeated len times.
		StringBuilder buf=new StringBuilder();
		for(int i=0;i<len;++i){
			buf.append(I18nUtil.t("dbtool.dot"));
		}
		String ques=buf.toString();
		try{
			// The ID carries len so each probe length gets its own row; any database error
			// propagates and the callers treat it as len being too long.
			jdbcTemplate.update(sql,new Object[]{"TTTTTTT"+len,ques});
		}catch(Throwable e){
			throw e;
		}
	}
	
	public void recover(){
		File dir=new File("recoverlogs");
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// recovered.
		File[] files=dir.listFiles();
		if(files!=null){
			for(File f:files){
				recoverlog.info("recovering "+f.getName()+" ...(size:"+f.length()+")");
				RandomAccessFile raf=null;
				try {
					raf=new RandomAccessFile(f, "r");
					String line=null;
					List<LogAcsDetail> acss=new ArrayList<LogAcsDetail>();
					while((line=readLine(raf))!=null){
						try{
							// Empty fields are kept, so "a||b" gives three fields and every column
							// keeps its position; lines with fewer than seven fields are skipped
							// without logging.
							String[] content=StringUtils.splitPreserveAllTokens(line, "|");
							if(content.length<7){
								continue;
							}
							formatContent(content);
							// Only the first accepted line decides the columns: if it has 10
							// fields, later lines with 12 fields still set custom2 and custom3,
							// but only CUSTOM1 is inserted.
							if(variableCols==null){
								variableCols=new ArrayList<String>();
								if(content.length>9){
									variableCols.add("CUSTOM1");
								}
								if(content.length>10){
									variableCols.add("CUSTOM2");
								}
								if(content.length>11){
									variableCols.add("CUSTOM3");
								}
							}
							LogAcsDetail acs=new LogAcsDetail();
							// The text "null" in any case was turned into Java null above; a
							// missing or unparsed time rejects the line through the catch below.
							if(content[0]!=null){
								acs.setVisitTime(DateUtils.stringToDate(content[0], "yyyy-MM-dd HH:mm:ss"));
							}
							if(acs.getVisitTime()==null){
								throw new IllegalArgumentException("invalid visit time: "+content[0]);
							}
							acs.setSessionId(content[1]);
							if(content[2]!=null){
								// "p:u" splits at the first colon into platform p and user id u;
								// without a colon the whole field is the user id and the platform
								// stays unset.
								int idx=content[2].indexOf(":");
								if(idx!=-1){
									acs.setPlatform(content[2].substring(0,idx));
									acs.setUserId(content[2].substring(idx+1));
								}else{
									acs.setUserId(content[2]);
								}
							}
							if(content[3]!=null){
								// A non-numeric type throws NumberFormatException, which the catch
								// below logs, dropping only this line.
								acs.setMessageType(Integer.parseInt(content[3]));
							}
							acs.setMessageContent(content[4]);
							if(acs.getMessageContent()!=null){
								String msgCont=acs.getMessageContent();
								// Cut to the probed maxVarcharLen characters so the insert is not
								// rejected for length.
								if(msgCont.length()>maxVarcharLen){
									acs.setMessageContent(msgCont.substring(0,maxVarcharLen));
								}
							}
							acs.setCity(content[5]==null?"":content[5]);
							acs.setBrand(content[6]==null?"":content[6]);
							if(content.length>7){
								acs.setRepId(content[7]);
							}
							if(content.length>8){
								acs.setEx(content[8]);
							}
							if(content.length>9){
								acs.setCustom1(content[9]);
							}
							if(content.length>10){
								acs.setCustom2(content[10]);
							}
							if(content.length>11){
								acs.setCustom3(content[11]);
							}
							acss.add(acs);
							// A full batch of 500 is saved and cleared; if the save throws, the
							// list stays at 500 and the catch below clears it.
							if(acss.size()==BATCH_SIZE){
								long old=System.currentTimeMillis();
								saveAcs(acss);
								recoverlog.info("  --> saving "+acss.size()+" acs logs and costs "+(System.currentTimeMillis()-old)+"ms");
								acss.clear();
							}
						}catch(Throwable t){
							// A connection error aborts the rest of this file. Any other error is
							// logged; a failed save drops its batch, and a bad line only itself.
							if(isDBConnectionError(t)){
								throw t;
							}else{
								recoverlog.error("",t);
								if(acss.size()==BATCH_SIZE){
									acss.clear();
								}
							}
						}
					}
					// The fewer than 500 records left at end of file are saved in one last call.
					if(acss.size()>0){
						try {
							long old=System.currentTimeMillis();
							saveAcs(acss);
							recoverlog.info("  --> saving "+acss.size()+" acs logs and costs "+(System.currentTimeMillis()-old)+"ms");
						} catch (Throwable e) {
							if(isDBConnectionError(e)){
								throw e;
							}else{
								recoverlog.error("",e);
							}
						}
					}
				} catch (FileNotFoundException e) {
				} catch (Throwable e){
					recoverlog.error("",e);
				}finally{
					try{
						if(raf!=null){
							raf.close();
						}
					}catch(IOException e){
						
					}
				}
			}
		}
	}
	
	/**
	 * Only a SQLException one or two causes down with error code 17002 counts as a connection
	 * error.
	 */
	private boolean isDBConnectionError(Throwable e){
		Throwable cause=e.getCause();
		if(cause!=null){
			// Only the cause chain is examined, never e itself: the direct cause if it is an
			// SQLException, otherwise the cause's cause.
			Throwable rootCause=cause instanceof SQLException?cause:cause.getCause();
			if(rootCause!=null&&rootCause instanceof SQLException){
				SQLException sqle=(SQLException)rootCause;
				if(sqle.getErrorCode()==17002){
					return true;
				}
			}
		}
		return false;
	}
	public void saveAcs(final List<LogAcsDetail> acss) throws Throwable{
		// A batch that spans months is saved month by month.
		for(int n=1;n<acss.size();++n){
			// Each record's month is compared with the first record's; at the first difference the
			// list is split there, and the tail may split again. Example: 300 records of one month
			// followed by 200 of the next give two inserts, of 300 and 200 rows.
			if(!getTableSuffix(acss.get(n).getVisitTime()).equals(getTableSuffix(acss.get(0).getVisitTime()))){
				saveAcs(acss.subList(0,n));
				saveAcs(acss.subList(n,acss.size()));
				return;
			}
		}
		try {
			String variCols="";
			String p="";
			// With no custom columns, the column list and placeholders stay at the 12 fixed ones.
			if(variableCols!=null&&variableCols.size()>0){
				variCols=","+StringUtils.join(variableCols.toArray(), ",");
				for(int i=0;i<variableCols.size();++i){
					p+=",?";
				}
			}
			// Every row in the batch, being of one month, goes to the monthly table of the first
			// record's visit time. There are 12 fixed placeholders plus one per custom column.
			String sql="insert into OM_LOG_ACS_DETAIL_"+getTableSuffix(acss.get(0).getVisitTime())+
			"(ID,SESSION_ID,VISIT_TIME,MESSAGE_TYPE,MESSAGE_CONTENT,USER_ID,PLATFORM,CITY,BRAND,STAT_KEY,REP_ID,EX"+variCols+") "+
			"values(?,?,?,?,?,?,?,?,?,?,?,?"+p+")";
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {  
			    @Override  
			    public int getBatchSize() {  
			        return acss.size(); 
			    }  
			    @Override  
			    public void setValues(PreparedStatement ps, int idx)  
			            throws java.sql.SQLException {  
			    	LogAcsDetail acs=acss.get(idx);
			    	Date vt=acs.getVisitTime();
			        // The ID is generated from the visit time rather than read from the log.
			        ps.setString(1,SortableUUID.randomUUID(vt));
			        ps.setString(2,acs.getSessionId());
			        ps.setTimestamp(3,new Timestamp(vt.getTime()));
			        ps.setInt(4,acs.getMessageType());
			        ps.setString(5,acs.getMessageContent());
			        String userId=acs.getUserId();
			        // Keeps the text before the first colon, so a field "p:u:x", parsed by recover
			        // into user id "u:x", is stored as "u".
			        int i=userId==null?-1:userId.indexOf(":");
			        if(i!=-1){
			        	userId=userId.substring(0,i);
			        }
			        ps.setString(6,userId);
			        ps.setString(7,acs.getPlatform());
			        ps.setString(8,acs.getCity());
			        ps.setString(9,acs.getBrand());
			        // STAT_KEY is the visit day formatted yyyyMMdd.
			        ps.setString(10,DateUtils.dateToString(vt, "yyyyMMdd"));
			        ps.setString(11,acs.getRepId());
			        ps.setString(12,acs.getEx());
			        // Parameters 13 to 15 are bound only for as many custom columns as the SQL
			        // names, so binding matches the placeholder count.
			        if(variableCols.size()>0){
			        	ps.setString(13,acs.getCustom1());
			        }
			        if(variableCols.size()>1){
			        	ps.setString(14,acs.getCustom2());
			        }
			        if(variableCols.size()>2){
			        	ps.setString(15,acs.getCustom3());
			        }
			    }  
			});
		} catch (Throwable e) {
			recoverlog.error("",e);
			// Rethrown so recover can decide whether the error is a connection error that aborts
			// the file.
			throw e;
		}
	}
	
	/**
	 * Copies the ID, CONTENT, TIMES, CREATE_TIME, UPDATE_TIME and STATUS columns of one row into a
	 * new InstructionRank.
	 */
	public static class InstructionRankMapper implements RowMapper<InstructionRank>{  
		  
	    @Override  
	    public InstructionRank mapRow(ResultSet rs, int idx) throws SQLException {  
	    	InstructionRank ir = new InstructionRank();  
	        ir.setId(rs.getString("ID"));  
	        ir.setContent(rs.getString("CONTENT"));  
	        ir.setTimes(rs.getInt("TIMES"));
	        ir.setCreateTime(rs.getTimestamp("CREATE_TIME"));  
	        ir.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
	        ir.setStatus(rs.getInt("STATUS"));  
	        return ir;  
	    }  
	}
	
	/**
	 * Copies the ID, QUESTION, NORM_QUESTION, TIMES, TYPE, CREATE_TIME, UPDATE_TIME and STATUS
	 * columns into a new UnresolvedQuestion.
	 */
	public static class UnresolvedQuestionMapper implements RowMapper<UnresolvedQuestion>{  
		  
	    @Override  
	    public UnresolvedQuestion mapRow(ResultSet rs, int idx) throws SQLException {  
	    	UnresolvedQuestion drq = new UnresolvedQuestion();  
	    	drq.setId(rs.getString("ID"));  
	    	drq.setQuestion(rs.getString("QUESTION"));  
	    	drq.setNormQuestion(rs.getString("NORM_QUESTION"));  
	    	drq.setTimes(rs.getInt("TIMES"));
	    	drq.setType(rs.getInt("TYPE"));
	    	drq.setCreateTime(rs.getTimestamp("CREATE_TIME"));  
	    	drq.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
	    	drq.setStatus(rs.getInt("STATUS"));  
	        return drq;  
	    }  
	}
	
	private String getTableSuffix(Date d){
		// A null date falls back to the current time, giving the current month's six-digit
		// year-and-month suffix.
		if(d==null){
			d=new Date();
		}
		return DateUtils.dateToString(d, "yyyyMM");
	}
	
	private void formatContent(String[] content){
		for(int i=0;i<content.length;++i){
			// Matching ignores case, so "NULL" and "Null" also become Java null.
			if("null".equalsIgnoreCase(content[i])){
				content[i]=null;
			}
		}
	}
	
	private String readLine(RandomAccessFile raf){
		try {
			List<Byte> bytes=new ArrayList<Byte>();
			byte c=-1;
			boolean eol=false;
			while(!eol){
				// read returns 0 to 255 or -1; the cast to byte makes a 0xFF byte equal -1, so it
				// ends the line like end of file, and UTF-8 text never contains that byte.
				switch(c=(byte)raf.read()){
					case -1:
					case '\n':
						eol=true;
						break;
				    case '\r':
				    	eol=true;
				    	long cur=raf.getFilePointer();
				    	//\r后紧跟\n时一并跳过,否则回退
				    	if((raf.read())!='\n'){
				    		raf.seek(cur);
				    	}
				    	break;
				    default:
				    	bytes.add(c);
				    	break;
				}
			}
			// Null means end of file with nothing pending; a blank line mid-file returns an empty
			// string, which recover skips for having too few fields.
			if((c==-1)&&bytes.size()==0){
				return null;
			}else{
				byte[] ret=new byte[bytes.size()];
				for(int i=0;i<ret.length;++i){
					ret[i]=bytes.get(i);
				}
				// Bytes are collected first and decoded together so multibyte UTF-8 characters
				// stay whole.
				return new String(ret,"UTF-8");
			}
		} catch (Exception e) {
			// Any read error is reported as end of file, ending that file's loop.
			return null;
		}
	}
	
	/**
	 * Records per insert batch; recover also compares against it to spot a failed full batch.
	 */
	private static final int BATCH_SIZE=500;
	
	public static void main(String args[]){
		AcsDetailRecover recover=new AcsDetailRecover();
		// No arguments are read; init must come first because recover saves through its template.
		recover.init();
		recover.recover();
	}
}
