/*
 * Reads pipe-separated service log lines from every file in the recoverlogs directory and
 * batch-inserts them into monthly OM_LOG_SERVICE_DETAIL_yyyyMM tables, using the JdbcTemplate
 * taken from the app.xml Spring context. init must run before recover. It sets the template and
 * then probes the database for the longest QUESTION value it accepts; recover uses that length to
 * truncate questions and answers. recover parses each line into a LogServiceDetail and collects
 * batches of 500 for saveService, which splits a batch by month and binds the fixed columns plus
 * the optional custom ones. The first valid line fixes the optional column set, and every later
 * batch shares it.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.LogServiceDetail;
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
 * Recover service logs and batch insert into database.
 * 
 */
public class ServiceLogRecover {
    /**
     * Progress and errors are written to the logger named recoverlog rather than one named after
     * the class.
     */
    private static final org.slf4j.Logger recoverlog = LoggerFactory.getLogger("recoverlog");

    private JdbcTemplate jdbcTemplate;
    /**
     * Counts probe steps across the whole length search and is never reset, so the 101st call to
     * _checkMaxVarcharLen returns its reference length without probing.
     */
    private int _retry;
    /**
     * The first probe length is 4000. init replaces it with the probed result, and recover cuts
     * any question or answer longer than this many characters.
     */
    private int maxVarcharLen=4000;

    /**
     * Extra column names, CUSTOM1 to CUSTOM3, chosen once from the first valid line read and null
     * until then. saveService uses its size both for the SQL text and for how many extra
     * parameters it binds.
     */
    private List<String> variableCols=null;

    /**
     * Builds a new Spring context on each call. The length probe below needs jdbcTemplate, so the
     * template must be set first.
     */
    public void init(){
        //standalone mode
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate=(JdbcTemplate)ctx.getBean("jdbcTemplate");

        this.maxVarcharLen=checkMaxVarcharLen(maxVarcharLen);
    }

    /**
     * Runs the search and then, whether or not it fails, deletes the probe rows from the current
     * month's ask-detail table; each probe row's ID starts with TTTTTTT. If the search throws, the
     * error is printed and the passed-in length is returned unchanged.
     */
    public int checkMaxVarcharLen(int len){
        String suffix=getTableSuffix(new Date());
        try{
            len=checkMaxVarcharLen0(len);
        }catch(Throwable e){
            e.printStackTrace();
        }finally{
            jdbcTemplate.update("delete from OM_LOG_ASK_DETAIL_"+suffix+" where ID like ?",new Object[]{"TTTTTTT%"});
        }
        recoverlog.info("==>Check max varchar length done and returns "+len);
        return len;
    }

    /**
     * One probe at the given length picks the direction. If 4000 is accepted, the next probe is
     * 8000 with 4000 as the reference. If it fails, the next probe is 2000, still with 4000 as the
     * reference.
     */
    public int checkMaxVarcharLen0(int len){
        //probe upwards if the current length fits, otherwise downwards
        try{
            _checkDB(len);
        }catch(Throwable e){
            return _checkMaxVarcharLen(len/2,len);
        }
        return _checkMaxVarcharLen(len*2,len);
    }

    /**
     * Bisection step. It probes len, then moves half the distance to len0: upwards if the probe is
     * accepted, downwards if it fails, and an accepted probe also becomes the new reference. The
     * search ends when the next value is exactly one above the len0 passed in, and returns that
     * len0. With a true limit of 4000, after 8000 fails the probes run 6000, 5000, 4500, 4250,
     * 4125, 4063, 4032, 4016, 4008, 4004 and 4002; the next value, 4001, ends the search with
     * 4000.
     */
    public int _checkMaxVarcharLen(int len,int len0){
        _retry++;
        if(_retry>100){
            //over retry, fail down
            recoverlog.info("==>Check max varchar Length too much recursive!!!");
            return len0;
        }

        int _len=len;
        int _len0=len0;
        // Half the gap, rounded down by integer division, so a gap of 125 gives a step of 62.
        int _offset=Math.abs(len-len0)/2;
        try{
            _checkDB(len);
            _len=len+_offset;
            _len0=len;
        }catch(Throwable e){
            //try decrease size
            _len=len-_offset;
        }

        if((_len-len0)==1){
            return len0;
        }else{
            return _checkMaxVarcharLen(_len,_len0);
        }
    }

    /**
     * Probes by inserting a row whose QUESTION holds len copies of the localized text for key
     * dbtool.dot and whose ID is TTTTTTT followed by len, so each length leaves its own row. The
     * callers treat any exception from the insert as the length being too long.
     */
    public void _checkDB(int len) throws Throwable {
        String suffix=getTableSuffix(new Date());
        String sql="insert into OM_LOG_ASK_DETAIL_"+suffix+"(ID,QUESTION) "+
            "values(?,?)";
        StringBuilder buf=new StringBuilder();
        for(int i=0;i<len;i++){
            buf.append(I18nUtil.t("dbtool.dot"));
        }
        String ques=buf.toString();
        try{
            jdbcTemplate.update(sql,new Object[]{"TTTTTTT"+len,ques});
        }catch(Throwable e){
            throw e;
        }
    }

    /**
     * Files are read in whatever order listFiles returns. The directory is resolved against the
     * working directory, and if it is missing or not a directory, listFiles gives null and nothing
     * is done.
     */
    public void recover(){
        File dir=new File("recoverlogs");
        File[] files=dir.listFiles();
        if(files!=null){
            for(File f:files){
                recoverlog.info("recovering "+f.getName()+" ...(size:"+f.length()+")");
                RandomAccessFile raf=null;
                try{
                    // Opening a subdirectory this way throws FileNotFoundException, which the
                    // empty catch below skips without logging.
                    raf=new RandomAccessFile(f,"r");
                    String lineContent=null;
                    List<LogServiceDetail> svcs=new ArrayList<LogServiceDetail>();
                    while((lineContent=readLine(raf))!=null){
                        try{
                            // splitPreserveAllTokens keeps empty fields, so a||b yields three
                            // fields and every value stays at its fixed position. A line needs at
                            // least 11 fields, that is ten separators.
                            String[] content=StringUtils.splitPreserveAllTokens(lineContent,"|");
                            if(content.length<11){
                                //invalid lines, such as newline
                                continue;
                            }
                            formatContent(content);
                            // Only the first valid line decides the optional columns, and the
                            // field keeps its value across files. A first line with 13 fields
                            // gives CUSTOM1 and CUSTOM2 for every later batch.
                            if(variableCols==null) {
                                //columns variable
                                variableCols=new ArrayList<String>();
                                if(content.length>11){
                                    variableCols.add("CUSTOM1");
                                }
                                if(content.length>12){
                                    variableCols.add("CUSTOM2");
                                }
                                if(content.length>13){
                                    variableCols.add("CUSTOM3");
                                }
                            }
                            LogServiceDetail svc=new LogServiceDetail();
                            // Field 0 is the create time in yyyy-MM-dd HH:mm:ss. It is required
                            // because it picks the monthly table, the ID and STAT_KEY.
                            if(content[0]!=null) {
                                svc.setCreateTime(DateUtils.stringToDate(content[0],"yyyy-MM-dd HH:mm:ss"));
                            }
                            if(svc.getCreateTime()==null){
                                throw new IllegalArgumentException("invalid create time: "+content[0]);
                            }
                            svc.setSessionId(content[1]);
                            // Field 2 is split at the first colon only, so web:u:1 gives platform
                            // web and user u:1. Without a colon the platform stays unset.
                            if(content[2]!=null){
                                int idx=content[2].indexOf(":");
                                if(idx!=-1){
                                    //with platform
                                    svc.setPlatform(content[2].substring(0,idx));
                                    svc.setUserId(content[2].substring(idx+1));
                                }else{
                                    //without platform, default platform
                                    svc.setUserId(content[2]);
                                }
                            }
                            svc.setServiceId(content[3]);
                            if(content[4]!=null) {
                                // A non-numeric service type throws NumberFormatException and
                                // drops only this line through the catch below.
                                svc.setServiceType(Integer.parseInt(content[4]));
                            }
                            svc.setQuestion(content[5]);
                            if(svc.getQuestion()!=null){
                                String ques=svc.getQuestion();
                                // Truncation keeps the question within the QUESTION length the
                                // probe found; the answer gets the same character limit.
                                if(ques.length()>maxVarcharLen){
                                    svc.setQuestion(ques.substring(0,maxVarcharLen));
                                }
                            }
                            svc.setAnswer(content[6]);
                            if(svc.getAnswer()!=null){
                                String ans=svc.getAnswer();
                                if(ans.length()>maxVarcharLen){
                                    svc.setAnswer(ans.substring(0,maxVarcharLen));
                                }
                            }
                            // A missing location or brand becomes an empty string, while a missing
                            // bundle or event type stays null.
                            svc.setLocation(content[7]==null?"":content[7]);
                            svc.setBrand(content[8]==null?"":content[8]);
                            svc.setBundle(content[9]);
                            svc.setEventType(content[10]);
                            if(content.length>11){
                                svc.setCustom1(content[11]);
                            }
                            if(content.length>12){
                                svc.setCustom2(content[12]);
                            }
                            if(content.length>13){
                                svc.setCustom3(content[13]);
                            }
                            svcs.add(svc);

                            // A full batch of 500 is saved and cleared before the next line is
                            // read.
                            if(svcs.size()==500){
                                long old=System.currentTimeMillis();
                                saveService(svcs);
                                recoverlog.info("  --> saving "+svcs.size()+" service logs and costs "+(System.currentTimeMillis()-old)+"ms");
                                svcs.clear();
                            }
                        }catch(Throwable e){
                            // Any other error is logged; a failed save drops its batch, and a bad
                            // line only itself.
                            if(isDBConnectionError(e)){
                                // A connection error leaves this catch and reaches the per-file
                                // catch below, which logs it and moves on to the next file. Rows
                                // of this file not yet saved are not written.
                                throw e;
                            }
                            recoverlog.error("",e);
                            if(svcs.size()==500){
                                svcs.clear();
                            }
                        }
                    }
                    // Saves the remainder, fewer than 500 rows, once readLine returns null at end
                    // of file or on a read error.
                    if(svcs.size()>0){
                        try{
                            long old=System.currentTimeMillis();
                            saveService(svcs);
                            recoverlog.info("  --> saving "+svcs.size()+" service logs and costs "+(System.currentTimeMillis()-old)+"ms");
                        }catch(Throwable e){
                            if(isDBConnectionError(e)){
                                throw e;
                            }
                            recoverlog.error("",e);
                        }
                    }
                }catch(FileNotFoundException e){
                }catch(Throwable e){
                    recoverlog.error("",e);
                }finally{
                    try{
                        // Runs for every file, including after a connection error has abandoned
                        // it.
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
     * The batch goes to the monthly table of the first row's create time, one month at a time. With
     * two variable columns this adds ",CUSTOM1,CUSTOM2" and ",?,?", giving 16 parameters.
     */
    public void saveService(final List<LogServiceDetail> svcs) throws Throwable {
        // Finds the first row whose month differs from row 0 and recurses on both halves, so rows
        // from months A, A, B, A are saved as A, A, then B, then A. The sublists are views over
        // the caller's list, which recover clears only after this returns.
        for(int n=1;n<svcs.size();n++){
            if(!getTableSuffix(svcs.get(n).getCreateTime()).equals(getTableSuffix(svcs.get(0).getCreateTime()))){
                saveService(svcs.subList(0,n));
                saveService(svcs.subList(n,svcs.size()));
                return;
            }
        }
        try{
            String variCols="";
            String p="";
            // The placeholder count must match the column count. Three extra columns add
            // ,CUSTOM1,CUSTOM2,CUSTOM3 and ,?,?,?, giving 17 parameters.
            if(variableCols!=null&&variableCols.size()>0){
                variCols=","+StringUtils.join(variableCols.toArray(),",");
                for(int i=0;i<variableCols.size();i++){
                    p+=",?";
                }
            }
            // The list must not be empty, because row 0 is read here unconditionally; recover only
            // calls with at least one row.
            String suffix=getTableSuffix(svcs.get(0).getCreateTime());
            String sql="insert into OM_LOG_SERVICE_DETAIL_"+suffix+
                "(ID,SESSION_ID,USER_ID,QUESTION,ANSWER,CREATE_TIME,SERVICE_ID,SERVICE_TYPE,PLATFORM,LOCATION,BRAND,STAT_KEY,BUNDLE,EVENT_TYPE"+variCols+") "+
                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?"+p+")";
            // Parameter indices in setValues must follow the column order of the SQL above.
            jdbcTemplate.batchUpdate(sql,new BatchPreparedStatementSetter(){
                public int getBatchSize(){
                    return svcs.size();
                }

                public void setValues(PreparedStatement ps,int idx) throws SQLException {
                    LogServiceDetail svc=svcs.get(idx);
                    Date vt=svc.getCreateTime();
                    // SortableUUID.randomUUID builds the ID from the create time. STAT_KEY at
                    // index 12 is the create day as yyyyMMdd.
                    ps.setString(1,SortableUUID.randomUUID(vt));
                    ps.setString(2,svc.getSessionId());
                    ps.setString(3,svc.getUserId());
                    ps.setString(4,svc.getQuestion());
                    ps.setString(5,svc.getAnswer());
                    ps.setTimestamp(6,new Timestamp(vt.getTime()));
                    ps.setString(7,svc.getServiceId());
                    ps.setInt(8,svc.getServiceType());
                    ps.setString(9,svc.getPlatform());
                    ps.setString(10,svc.getLocation());
                    ps.setString(11,svc.getBrand());
                    ps.setString(12,DateUtils.dateToString(vt,"yyyyMMdd"));
                    ps.setString(13,svc.getBundle());
                    ps.setString(14,svc.getEventType());
                    // variableCols is non-null here because recover sets it before adding any row.
                    // Each extra index is bound only when its column is in the SQL.
                    if(variableCols.size()>0){
                        ps.setString(15,svc.getCustom1());
                    }
                    if(variableCols.size()>1){
                        ps.setString(16,svc.getCustom2());
                    }
                    if(variableCols.size()>2){
                        ps.setString(17,svc.getCustom3());
                    }
                }
            });
        }catch(Throwable e){
            // Printed and rethrown so recover can decide between dropping the batch and abandoning
            // the file.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A null date means the current month, so an undated row goes to the table of the moment it is
     * saved.
     */
    private String getTableSuffix(Date d){
        if(d==null){
            d=new Date();
        }
        return DateUtils.dateToString(d,"yyyyMM");
    }

    /**
     * Any field spelled null, in any letter case, becomes Java null, which the parsing treats as
     * absent.
     */
    private void formatContent(String[] content){
        for(int i=0;i<content.length;i++){
            if("null".equalsIgnoreCase(content[i])){
                content[i]=null;
            }
        }
    }

    /**
     * Reads byte by byte and decodes UTF-8 only after the whole line is collected, so multibyte
     * characters are not cut. A line ends at LF, CR or CRLF; after a lone CR the pointer moves
     * back so that the next byte starts the next line. The last line is returned even without a
     * terminator. null means end of file or a read error, and either one ends the file loop.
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
            // An empty line before end of file returns an empty string rather than null, so
            // reading continues.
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
     * init runs first because recover needs the template and the probed length.
     */
    public static void main(String[] args) {
        System.out.println("start recovering logs");
        ServiceLogRecover recover=new ServiceLogRecover();
        recover.init();
        recover.recover();
        recoverlog.info("recover session logs done");
    }
}
