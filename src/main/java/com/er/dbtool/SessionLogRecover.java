/*
 * Reads pipe-separated session log lines from every file in the recoverlogs directory and
 * batch-inserts them into monthly OM_LOG_SESSION_yyyyMM tables, using the JdbcTemplate from the
 * app.xml Spring context, so init must run before recover. Each line becomes a LogSession, and
 * batches of 500 go to saveSession. saveSession splits a batch by the month of the start time and
 * binds nine fixed columns plus up to four optional ones. The first valid line read fixes the
 * optional set (TYPE, then CUSTOM1 to CUSTOM3), and all later files share it. No length probe runs
 * and no text is truncated.
 */
package com.er.dbtool;

import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.LogSession;
import com.er.dbtool.common.SortableUUID;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Recover session logs and batch insert into database.
 * 
 */
public class SessionLogRecover {
    private static final org.slf4j.Logger recoverlog=LoggerFactory.getLogger("recoverlog");

    private JdbcTemplate jdbcTemplate;

    /**
     * Optional column names chosen once from the first valid line and null until then. saveSession
     * uses its size both for the SQL text and for the extra parameters it binds.
     */
    private List<String> variableCols=null;
    
    /**
     * Builds a new Spring context on each call; recover needs the template it sets.
     */
    public void init(){
        //standalone mode
        ApplicationContext ctx=new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate=(JdbcTemplate)ctx.getBean("jdbcTemplate");
    }

    /**
     * Files are read in whatever order listFiles returns. If recoverlogs, resolved against the
     * working directory, is missing or not a directory, nothing is done.
     */
    public void recover(){
        File dir=new File("recoverlogs");
        File[] files=dir.listFiles();
        if(files!=null){
            for(File f:files){
                recoverlog.info("recovering "+f.getName()+" ...(size:"+f.length()+")");
                RandomAccessFile raf=null;
                try{
                    // Opening a subdirectory throws FileNotFoundException, which the empty catch
                    // below skips without logging.
                    raf=new RandomAccessFile(f,"r");
                    String lineContent=null;
                    List<LogSession> sessions=new ArrayList<LogSession>();
                    while((lineContent=readLine(raf))!=null){
                        try{
                            // Empty fields are kept, so positions stay fixed. At least eight
                            // fields, that is seven separators, are needed.
                            String[] content=StringUtils.splitPreserveAllTokens(lineContent,"|");
                            if(content.length<8){
                                //invalid lines, such as newline
                                continue;
                            }
                            formatContent(content);
                            // Only the first valid line decides the optional columns, and the
                            // choice persists across files. A first line with 10 fields gives TYPE
                            // and CUSTOM1 for every later batch.
                            if(variableCols==null) {
                                //columns variable
                                variableCols=new ArrayList<String>();
                                if(content.length>8){
                                    variableCols.add("TYPE");
                                }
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
                            LogSession sess=new LogSession();
                            sess.setSessionId(content[1]);
                            // Split at the first colon only, so web:u:1 gives platform web and
                            // user u:1.
                            if(content[2]!=null){
                                int idx=content[2].indexOf(":");
                                if(idx!=-1){
                                    //with platform
                                    sess.setPlatform(content[2].substring(0,idx));
                                    sess.setUserId(content[2].substring(idx+1));
                                }else{
                                    //without platform, default platform
                                    sess.setUserId(content[2]);
                                }
                            }
                            // A missing city or brand becomes an empty string.
                            sess.setCity(content[3]==null?"":content[3]);
                            sess.setBrand(content[4]==null?"":content[4]);
                            
                            // Start and end times are optional and either may stay null. A null
                            // start time sends the row to the current month's table.
                            if(content[5]!=null){
                                Date startTime=DateUtils.stringToDate(content[5],"yyyy-MM-dd HH:mm:ss");
                                sess.setStartTime(startTime);
                            }
                            if(content[6]!=null){
                                Date endTime=DateUtils.stringToDate(content[6],"yyyy-MM-dd HH:mm:ss");
                                sess.setEndTime(endTime);
                            }
                            
                            sess.setIpAddress(content[7]);
                            if(content.length>8){
                                // A present field 8 must be an integer. A field reading null
                                // becomes Java null, Integer.parseInt then throws
                                // NumberFormatException, and the line is dropped through the catch
                                // below.
                                sess.setType(Integer.parseInt(content[8]));
                            }
                            if(content.length>9){
                                sess.setCustom1(content[9]);
                            }
                            if(content.length>10){
                                sess.setCustom2(content[10]);
                            }
                            if(content.length>11){
                                sess.setCustom3(content[11]);
                            }
                            sessions.add(sess);

                            // A full batch of 500 is saved and cleared before the next line is
                            // read.
                            if(sessions.size()==500){
                                long old=System.currentTimeMillis();
                                saveSession(sessions);
                                recoverlog.info("  --> saving "+sessions.size()+" session logs and costs "+(System.currentTimeMillis()-old)+"ms");
                                sessions.clear();
                            }
                        }catch(Throwable e){
                            // Any other error is logged; a failed save drops its batch, and a bad
                            // line only itself.
                            if(isDBConnectionError(e)){
                                // The per-file catch below logs a connection error and moves on to
                                // the next file, and rows of this file not yet saved are not
                                // written.
                                throw e;
                            }
                            recoverlog.error("",e);
                            if(sessions.size()==500){
                                sessions.clear();
                            }
                        }
                    }
                    // Saves the remainder, fewer than 500 sessions, after readLine returns null.
                    if(sessions.size()>0){
                        try{
                            long old=System.currentTimeMillis();
                            saveSession(sessions);
                            recoverlog.info("  --> saving "+sessions.size()+" session logs and costs "+(System.currentTimeMillis()-old)+"ms");
                        }catch(Throwable e){
                            if(isDBConnectionError(e)){
                                throw e;
                            }
                            recoverlog.error("",e);
                        }
                    }
                }catch (FileNotFoundException e){
                }catch(Throwable e){
                    recoverlog.error("",e);
                }finally{
                    try{
                        if(raf!=null){
                            raf.close();
                        }
                    }catch(IOException e2){
                    }
                }
            }
        }
    }

    /**
     * Looks at the cause, or else the cause of the cause, for a SQLException with error code 17002.
     */
    private boolean isDBConnectionError(Throwable e){
        Throwable cause=e.getCause();
        if(cause!=null){
            // A direct cause that wraps the SQLException one level deeper still matches; deeper
            // nesting does not.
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

    /**
     * The batch goes to the monthly table of the first session's start time, or the current month
     * if that is null, one month at a time. With TYPE and CUSTOM1 this adds ",TYPE,CUSTOM1" and
     * ",?,?", giving 11 parameters.
     */
    public void saveSession(final List<LogSession> sessions) throws Throwable {
        // Recurses on the halves before and after the first session whose month differs from
        // session 0's; the sublists are views over the caller's list. The list must not be empty,
        // since session 0 is read unconditionally.
        for(int n=1;n<sessions.size();n++){
            if(!getTableSuffix(sessions.get(n).getStartTime()).equals(getTableSuffix(sessions.get(0).getStartTime()))){
                saveSession(sessions.subList(0,n));
                saveSession(sessions.subList(n,sessions.size()));
                return;
            }
        }
        try{
            String variCols="";
            String p="";
            // One placeholder per extra column, so all four optional columns give 13 parameters.
            if(variableCols!=null&&variableCols.size()>0){
                variCols=","+StringUtils.join(variableCols.toArray(),",");
                for(int i=0;i<variableCols.size();i++){
                    p+=",?";
                }
            }
            String suffix=getTableSuffix(sessions.get(0).getStartTime());
            String sql="insert into OM_LOG_SESSION_"+suffix+
                "(ID,SESSION_ID,USER_ID,IP_ADDRESS,START_TIME,END_TIME,CITY,BRAND,PLATFORM"+variCols+") "+
                "values(?,?,?,?,?,?,?,?,?"+p+")";
            // Parameter indices in setValues must follow the column order of the SQL above.
            jdbcTemplate.batchUpdate(sql,new BatchPreparedStatementSetter(){
                public int getBatchSize(){
                    return sessions.size();
                }

                public void setValues(PreparedStatement ps,int idx) throws SQLException {
                    LogSession sess=sessions.get(idx);
                    Date startTime=sess.getStartTime();
                    // The ID comes from SortableUUID.randomUUID with the start time, which may be
                    // null here.
                    ps.setString(1,SortableUUID.randomUUID(startTime));
                    ps.setString(2,sess.getSessionId());
                    ps.setString(3,sess.getUserId());
                    ps.setString(4,sess.getIpAddress());
                    // A missing start or end time is stored as SQL NULL.
                    if(startTime==null){
                        ps.setTimestamp(5,null);
                    }else{
                        ps.setTimestamp(5,new Timestamp(startTime.getTime()));
                    }
                    ps.setTimestamp(6,sess.getEndTime()==null?null:new Timestamp(sess.getEndTime().getTime()));
                    ps.setString(7,sess.getCity());
                    ps.setString(8,sess.getBrand());
                    ps.setString(9,sess.getPlatform());
                    // TYPE is always the first optional column, so index 10 is the int type and
                    // the custom values follow at 11 to 13. variableCols is non-null here because
                    // recover sets it before adding any session.
                    if(variableCols.size()>0){
                        ps.setInt(10,sess.getType());
                    }
                    if(variableCols.size()>1){
                        ps.setString(11,sess.getCustom1());
                    }
                    if(variableCols.size()>2){
                        ps.setString(12,sess.getCustom2());
                    }
                    if(variableCols.size()>3){
                        ps.setString(13,sess.getCustom3());
                    }
                }
            });
        }catch(Throwable e){
            // Logged here and rethrown; recover logs it again and then either drops the batch or
            // abandons the file.
            recoverlog.error("",e);
            throw e;
        }
    }

    /**
     * A null date means the current month.
     */
    private String getTableSuffix(Date d){
        if(d==null){
            d=new Date();
        }
        return DateUtils.dateToString(d,"yyyyMM");
    }

    /**
     * Any field spelled null, in any letter case, becomes Java null.
     */
    private void formatContent(String[] content){
        for(int i=0;i<content.length;i++){
            if("null".equalsIgnoreCase(content[i])){
                content[i]=null;
            }
        }
    }

    /**
     * Collects bytes up to LF, CR or CRLF and decodes them as UTF-8 only once the line is
     * complete; after a lone CR the pointer moves back one byte. Returns null at end of file or on
     * any read error, which ends the file loop.
     */
    private String readLine(RandomAccessFile raf){
        try{
            List<Byte> bytes=new ArrayList<Byte>();
            int c=-1;
            boolean eol=false;
            while(!eol){
                switch(c=raf.read()){
                    case -1:
                    case '\n':
                        eol=true;
                        break;
                    case '\r':
                        eol=true;
                        long cur=raf.getFilePointer();
                        if(raf.read()!='\n'){
                            raf.seek(cur);
                        }
                        break;
                    default:
                        bytes.add((byte)c);
                }
            }
            if((c==-1)&&(bytes.size()==0)){
                return null;
            }
            byte[] ret=new byte[bytes.size()];
            for(int i=0;i<ret.length;i++){
                ret[i]=bytes.get(i);
            }
            return new String(ret,"UTF-8");
        }catch(Exception e){
            return null;
        }
    }

    /**
     * init runs first because recover needs the template.
     */
    public static void main(String[] args) {
        System.out.println("start recovering logs");
        SessionLogRecover recover=new SessionLogRecover();
        recover.init();
        recover.recover();
        recoverlog.info("recover session logs done");
    }
}
