/*
 * Rebuilds the monthly FAQ visit totals from the daily rows for each earlier month of the current
 * year. init loads a Spring context from /app.xml and takes the JdbcTemplate and DataBaseMetaUtil
 * beans, so recover must run after it. recover0 reads a dimension exclude list through getResource
 * and builds one grouped SQL over the remaining dimensions. It sums REP_FAQ_RANKING_DAY per month
 * and writes each result row through saveMonthFaqStat, which updates a matching month row or
 * inserts one. saveDayFaqStat applies the same update-then-insert step to the daily table.
 */
package com.er.dbtool.misc;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DataBaseMetaUtil;
import com.er.dbtool.common.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 老版本 每月统计 重新统计
 * 
 */
public class FaqRankRecover0 {
    
    private JdbcTemplate jdbcTemplate;
    
    private DataBaseMetaUtil dataBaseMetaUtil;
    
    public void init() {
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
        this.jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
        this.dataBaseMetaUtil = (DataBaseMetaUtil) ctx.getBean("dataBaseMetaUtil");
    }
    
    public void recover() {
        this.recover0();
    }
    
    private void recover0() {
        // The resource value is a comma-separated list of dimension names. A null or blank value
        // keeps all three dimensions.
        String message = this.getResource("robotlog.faqRankExcludeDims");
        Set<String> dims = new HashSet<String>(Arrays.asList("PLATFORM", "BRAND", "CITY"));
        if (StringUtils.isNotBlank(message)) {
            // Entries are upper-cased and then compared exactly, so surrounding spaces stay part
            // of each name. For example, " BRAND" matches nothing.
            String[] excludeDims = message.toUpperCase().split(",");
            for (String excludeDim : excludeDims) {
                if (dims.contains(excludeDim)) {
                    dims.remove(excludeDim);
                }
            }
        }
        
        // Each remaining dimension adds ", NAME", in HashSet iteration order. For example,
        // {PLATFORM, BRAND} gives ", PLATFORM, BRAND". When every dimension is excluded the
        // fragment stays empty and the query groups by FAQID alone.
        String dimsPart = "";
        if (dims.size() > 0) {
            for (String dim : dims) {
                dimsPart += ", " + dim;
            }
        }
        
        // The set keeps the name CITY, which later decides whether the row value is read, while
        // the SQL needs the column LOCATION.
        dimsPart = dimsPart.replace("CITY", "LOCATION");
        
        // The same fragment is appended to the select list and to the group by, so each selected
        // dimension is also grouped. With only PLATFORM left this gives "select FAQID,
        // sum(VISIT_NUM) as cnt , PLATFORM from ... group by FAQID , PLATFORM".
        String sql = "select FAQID, sum(VISIT_NUM) as cnt " + dimsPart + " from REP_FAQ_RANKING_DAY where STATDATE between ? and ? group by FAQID "
                + dimsPart;
        
        // 从当前月份逐月往前重新统计
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based and each round first steps back one month. In May (4) this
        // recalculates April, March, February and January. In January nothing is recalculated.
        int thisMonth = c.get(Calendar.MONTH);
        int i = thisMonth;
        while (i > 0) {
            c.add(Calendar.MONTH, -1);
            String month = DateUtils.dateToString(c.getTime(), "yyyy-MM");
            System.out.println(I18nUtil.t("dbtool.data.recoving", month));
            List<Object> params = new ArrayList<Object>();
            // STATDATE is bound as yyyy-MM-dd text, and a -31 end covers the last day of every
            // month under that form.
            params.add(month + "-01");
            params.add(month + "-31");
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, params.toArray());
            // The key written to STATMONTH is the month with a -00 suffix, a day that no daily row
            // carries.
            month = month + "-00";
            for (Map<String, Object> row : rows) {
                String faqId = (String) row.get("FAQID");
                String platform = null;
                String location = null;
                String brand = null;
                if (dims.contains("PLATFORM")) {
                    platform = (String) row.get("PLATFORM");
                }
                if (dims.contains("CITY")) {
                    location = (String) row.get("LOCATION");
                }
                if (dims.contains("BRAND")) {
                    brand = (String) row.get("BRAND");
                }
                // Missing or excluded dimensions are stored as the literal _NULL_, because the
                // equality match in saveMonthFaqStat's update never finds a row holding SQL NULL.
                // A rerun therefore overwrites the row instead of inserting a second one.
                platform = StringUtils.isBlank(platform) ? "_NULL_" : platform;
                location = StringUtils.isBlank(location) ? "_NULL_" : location;
                brand = StringUtils.isBlank(brand) ? "_NULL_" : brand;
                
                // cnt is read through Number because the Java type of the sum depends on the
                // driver. intValue truncates totals beyond the int range.
                int num = ((Number) row.get("cnt")).intValue();
                // FAQ 点击量排行榜的数据 写入到 REP_FAQ_RANKING_MONTH 中
                this.saveMonthFaqStat(month, faqId, num, location, brand, platform);
            }
            i--;
        }
        System.out.println(I18nUtil.t("dbtool.recoved"));
    }
    
    /**
     * 记录 FAQ 每天的点击量信息
     * 
     * @param date
     * @param faqId
     * @param num
     */
    public void saveDayFaqStat(String date, String faqId, int num, String location, String brand, String platform) {
        // The update runs first and the insert only when no row matched, so repeated calls
        // overwrite VISIT_NUM instead of adding rows.
        String sql = "update REP_FAQ_RANKING_DAY set VISIT_NUM = ? where STATDATE = ? and FAQID = ? and "
                + "LOCATION = ? and BRAND = ? and PLATFORM = ?";
        int updated = this.jdbcTemplate.update(sql, num, date, faqId, location, brand, platform);
        if (updated == 0) {
            sql = "insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM) " + "values(?,?,?,?,?,?)";
            this.jdbcTemplate.update(sql, date, faqId, num, location, brand, platform);
        }
    }
    
    /**
     * The update sets VISIT_NUM to num rather than adding to it, so running recover twice leaves
     * the same totals.
     */
    public void saveMonthFaqStat(String month, String faqId, int num, String location, String brand, String platform) {
        String sql = "update REP_FAQ_RANKING_MONTH set VISIT_NUM = ? where STATMONTH = ? and FAQID = ? and "
                + "LOCATION = ? and BRAND = ? and PLATFORM = ?";
        int updated = this.jdbcTemplate.update(sql, num, month, faqId, location, brand, platform);
        if (updated == 0) {
            sql = "insert into REP_FAQ_RANKING_MONTH(STATMONTH,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM) "
                    + "values(?,?,?,?,?,?)";
            this.jdbcTemplate.update(sql, month, faqId, num, location, brand, platform);
        }
    }
    
    /**
     * Returns the MESSAGE of the first row with this key and PLATFORM 'all', or null when no row
     * matches.
     */
    private String getResource(String key) {
        // The KEY column is quoted as an identifier: with backticks on MySQL and with double
        // quotes on every other database.
        String keyColumn = "\"KEY\"";
        if (this.dataBaseMetaUtil.isMySQL()) { // MySQL
            keyColumn = "`KEY`";
        }
        String sql = "select * from RM_MESSAGE_RESOURCE where " + keyColumn + " = ? and PLATFORM = ?";
        List<Map<String, Object>> rows = this.jdbcTemplate.queryForList(sql, new Object[] { key, "all" });
        if (rows.size() > 0) {
            Map<String, Object> row = rows.get(0);
            return (String) row.get("MESSAGE");
        }
        
        return null;
    }
    
    /**
     * Calls init before recover, because recover reads the fields that init sets.
     */
    public static void main(String[] args) {
        FaqRankRecover0 recover = new FaqRankRecover0();
        recover.init();
        recover.recover();
    }
    
}
