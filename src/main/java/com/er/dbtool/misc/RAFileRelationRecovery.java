/*
 * Restores links between knowledge-base dimension values and RA files from the GBK text resource
 * /rafiledata.txt. init starts a DatabaseValidator, whose isOracle flag picks the SQL dialect,
 * loads the JdbcTemplate and caches tag-to-id pairs from pub_kb_dim_tag; recover must run after
 * it. For each line, recover parses fields split by "---" and resolves the qid to a value id by id
 * or by question. It then loads that value's dimension values with their tag sets and picks the
 * one whose set equals the line's tags. If that pair has no ra_file__object row, it inserts one
 * and sets bit 128 of the object status and bit 1 of the dimension value flag. Unmatched lines are
 * logged and skipped, and any exception ends the run.
 */
package com.er.dbtool.misc;

import com.er.dbtool.DatabaseValidator;
import com.er.dbtool.StandaloneDatabaseValidatorConfiger;
import com.er.dbtool.common.SortableUUID;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * 根据 rafiledata.txt 恢复标准问与 rafile 的绑定关系。 <br>
 * 
 */
public class RAFileRelationRecovery {
    
    private static final Logger recoverlog = LoggerFactory.getLogger("recoverlog");
    
    private static final Logger dblogger = LoggerFactory.getLogger("db");
    
    private JdbcTemplate jdbcTemplate;
    
    /**
     * One parsed input line; dims holds resolved tag ids, not tag text.
     */
    private static class Line {
        public String qid;
        
        public HashSet<String> dims = new HashSet<String>();
        
        public String question;
        
        public String objname;
        
        public String catepath;
        
        public String phyfileid;
        
        public String phyfilename;
        
        public String phyfilepath;
        
        @Override
        public String toString() {
            return "Line [qid=" + qid + ", dims=" + dims + ", question=" + question + ", objname=" + objname + ", catepath=" + catepath
                    + ", phyfileid=" + phyfileid + ", phyfilename=" + phyfilename + ", phyfilepath=" + phyfilepath + "]";
        }
        
    }
    
    /**
     * Keys are lower-cased tags, so recover lower-cases each tag before the lookup. Tags that
     * become equal after lower-casing keep the id read last.
     */
    HashMap<String, String> dimtag_id = new HashMap<String, String>();
    
    DatabaseValidator validator;
    
    public void init() {
        validator = new DatabaseValidator();
        validator.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
        
        try {
            validator.init(false);
        } catch (Exception e) {
            // Checked exceptions are wrapped so that init needs no throws clause.
            throw new RuntimeException(e);
        }
        
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
        List<Map<String, Object>> dimtags = this.jdbcTemplate.queryForList("select * from pub_kb_dim_tag");
        for (Map<String, Object> dt : dimtags) {
            String tag = (String) dt.get("tag");
            if (StringUtils.isNotBlank(tag)) {
                this.dimtag_id.put(tag.toLowerCase(), (String) dt.get("id"));
            }
        }
    }
    
    public void recover() throws Throwable {
        InputStream in = this.getClass().getResourceAsStream("/rafiledata.txt");
        List<String> lines = null;
        try {
            // The file is decoded as GBK, and each line is one record.
            lines = IOUtils.readLines(in, "GBK");
        } finally {
            in.close();
        }
        
        // Keys are both qids and value ids. Each value maps a dimension value id to its tag ids,
        // and a null value marks a qid that matched nothing, so later lines with it skip the
        // query.
        HashMap<String, HashMap<String, Set<String>>> vid_dvtags = new HashMap<String, HashMap<String, Set<String>>>();
        // The value id each line qid resolved to, for later lines with that qid.
        HashMap<String, String> qid_vid = new HashMap<String, String>();
        int recovered = 0;
        // The label lets the nested loops jump straight to the next line.
        l1: for (String line : lines) {
            
            try {
                // L2015000230_1104_1
                // 96709e22-4767-4103-a630-179adfa8e8b7
                // ---ddfa4701e4bb49e8a393756a21a09161=all,49cb1b11d2fb40cd8980a0abe2f0dfe4=zhengzhou
                
                String[] parts = line.split("---");
                Line l = new Line();
                
                // Field order is qid, dimension pairs, question, objname, catepath, phyfileid,
                // phyfilename, phyfilepath. A line with fewer parts throws
                // ArrayIndexOutOfBoundsException, which is rethrown below and ends the run.
                l.qid = parts[0];
                for (String dimpair : parts[1].split(",")) {
                    
                    String[] kv = dimpair.split("=");
                    // A pair whose value is all, or that does not split into exactly two parts,
                    // adds no tag. For example, "a=all,b=zhengzhou" yields dims holding only the
                    // id of tag zhengzhou.
                    if (kv.length != 2 || "all".equals(kv[1])) {
                        continue;
                    }
                    
                    String dt = kv[1].toLowerCase();
                    String dtid = this.dimtag_id.get(dt);
                    // An unknown tag drops the whole line, because a partial tag set could equal
                    // the set of a different dimension value.
                    if (dtid == null) {
                        recoverlog.info("[dimtag not found,dt=" + dt + "]" + line);
                        continue l1;
                    }
                    l.dims.add(dtid);
                }
                
                l.question = parts[2];
                
                l.objname = parts[3];
                l.catepath = parts[4];
                
                l.phyfileid = parts[5];
                l.phyfilename = parts[6];
                l.phyfilepath = parts[7];
                
                // 没升级的旧值 对应库里面的数据可能不存在
                String valueid = null;
                
                // 某qid下 维度id-标签id
                HashMap<String, Set<String>> dvid_tagid = new HashMap<String, Set<String>>();
                if (vid_dvtags.containsKey(l.qid)) {
                    HashMap<String, Set<String>> map = vid_dvtags.get(l.qid);
                    if (map != null) {
                        dvid_tagid.putAll(map);
                        // When the key was stored as another line's value id, qid_vid lacks it,
                        // and the qid serves as its own value id.
                        valueid = qid_vid.containsKey(l.qid) ? qid_vid.get(l.qid) : l.qid;
                    }
                } else { // 从value_id//question查到的，首先根据value_id查到对应feature
                    // Matches either by value id or by question text, so both the new id and the
                    // old question can return rows.
                    List<String> recs = this.jdbcTemplate.queryForList("select value_id from kb_val where value_id=? or question=?", String.class, l.qid, l.question);
                    if (recs.size() > 0) {
                        valueid = recs.get(0);
                        if (recs.contains(l.qid)) {
                            // 如果valueid已经升级，新问题的id和老问题的id都可以查到，则以新问题id为准，否则可能取到一对多的其他问题
                            valueid = l.qid;
                        }
                        qid_vid.put(l.qid, valueid);
                        // The map is stored under the qid before it is filled and under the value
                        // id afterwards. A value id loaded earlier has its map copied instead of
                        // queried, and then this qid is not cached, so later lines with it query
                        // again.
                        if (!vid_dvtags.containsKey(valueid)) {
                            vid_dvtags.put(l.qid, dvid_tagid);
                            // The left join gives a dimension value without tags an entry with an
                            // empty set. That entry matches a line whose pairs were all "all".
                            this.jdbcTemplate.query("select dvt.DIM_TAG_ID tagid,dv.id dvid from kb_dim_val dv left join kb_dim_val_tag dvt on dvt.DIM_VALUE_ID=dv.id where value_id=?", new Object[] { valueid }, new RowMapper() {
                                
                                @Override
                                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                                    String dvid = rs.getString("dvid");
                                    Set<String> set = dvid_tagid.get(dvid);
                                    if (set == null) {
                                        dvid_tagid.put(dvid, set = new HashSet<String>());
                                    }
                                    if (rs.getString("tagid") != null) {
                                        set.add(rs.getString("tagid"));
                                    }
                                    // The null return is discarded; results reach dvid_tagid
                                    // through the captured map.
                                    return null;
                                }
                            });
                            vid_dvtags.put(valueid, dvid_tagid);
                        } else {
                            dvid_tagid.putAll(vid_dvtags.get(valueid));
                        }
                    } else {
                        // The null marker makes later lines with this qid skip the lookup and log
                        // "q not found".
                        vid_dvtags.put(l.qid, null);
                    }
                }
                
                if (valueid == null) {
                    recoverlog.info("[q not found]" + line);
                    continue;
                }
                
                // 不一定有匹配的，有可能该dim已被删除
                Iterator<Map.Entry<String, Set<String>>> it = dvid_tagid.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Set<String>> e = it.next();
                    // Set equality needs exactly the same tags, so {t1} does not match {t1,t2}.
                    // The first equal entry is used, and the line ends at continue l1 whether or
                    // not a row is written.
                    if (e.getValue().equals(l.dims)) {// ok
                                                      // 对应的维度已找到，形如3个，可能有空项为null，也可能个数不一致，也可能不是本行要找的，如没升级的旧valueid在新环境中可能有多个
                        String dvid = e.getKey();
                        // phyfileid is the id of the physical file row; the relation stores that
                        // row's FILE_ID.
                        List<String> fileids = this.jdbcTemplate.queryForList("select FILE_ID from ra_physical_file where id=?", String.class, l.phyfileid);
                        if (fileids.isEmpty()) {
                            recoverlog.info("[fileid not found]" + line);
                            continue l1;
                        }
                        String fileid = fileids.get(0);
                        // An existing link skips the insert and both bit updates, and recovered
                        // counts only new inserts, so a rerun adds nothing.
                        if (this.jdbcTemplate.queryForObject("select count(1) from ra_file__object where OBJECT_ID=? and FILE_ID=?", Number.class, dvid, fileid).intValue() == 0) {
                            
                            List objs = this.jdbcTemplate.queryForList("select o.object_id oid,o.status status from kb_val v join kb_object o on o.object_id=v.object_id where v.value_id=?", valueid);
                            // With no object row for the value nothing is written and nothing is
                            // logged, and the line still ends.
                            if (!objs.isEmpty()) {
                                // OBJECT_NAME is objname and question joined by "/".
                                this.jdbcTemplate.update("insert into ra_file__object(ID,OBJECT_ID,TYPE,FILE_ID,OBJECT_NAME) values(?,?,?,?,?)", SortableUUID.randomUUID(), dvid, 1, fileid, l.objname + "/" + l.question);
                                Map obj = (Map) objs.get(0);
                                String oid = (String) obj.get("oid");
                                int status = ((Number) obj.get("status")).intValue();
                                // 状态位 128 未置位时补上
                                if ((status & 0x80) != 128) {
                                    // This expression sets bit 128 on Oracle, which has BITAND but
                                    // no | operator. For example, status 5 becomes 5+128-0 = 133.
                                    if (validator.isOracle) {
                                        this.jdbcTemplate.update("update kb_object set status=(status+128)-BITAND(status,128) where object_id=?", oid);
                                    } else {
                                        this.jdbcTemplate.update("update kb_object set status=status|128 where object_id=?", oid);
                                    }
                                }
                                if (validator.isOracle) {
                                    // The same expression sets bit 1 of flag. For example, flag 2
                                    // becomes 3, and flag 3 stays 3 because 3+1-1 = 3.
                                    this.jdbcTemplate.update("update kb_dim_val set flag=(flag+1)-BITAND(flag,1) where id=?", dvid);
                                } else {
                                    this.jdbcTemplate.update("update kb_dim_val set flag=flag|1 where id=?", dvid);
                                }
                                recovered++;
                            }
                        }
                        continue l1;
                    }
                }
                
                // Reached when the value id resolved but no dimension value's tag set equals the
                // line's tags.
                recoverlog.info("[dim not found]" + line);
            } catch (Throwable e) {
                dblogger.error("[line]" + line, e);
                // The failing line is logged with its text and rethrown, which ends recover; main
                // then logs the error again.
                throw e;
            }
            
        }
        // Counts only inserted links, not lines read.
        dblogger.info("[total recovered]" + recovered);
    }
    
    public static void main(String[] args) {
        long begin = System.currentTimeMillis();
        dblogger.info("Recover RAFileRelation data begins @" + new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
        
        RAFileRelationRecovery recover = new RAFileRelationRecovery();
        try {
            recover.init();
            recover.recover();
        } catch (Throwable e) {
            dblogger.error("", e);
        }
        // The elapsed time is logged even when init or recover failed.
        dblogger.info("Recover done, costs " + (System.currentTimeMillis() - begin) + "ms");
    }
    
}
