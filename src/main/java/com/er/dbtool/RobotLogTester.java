/*
 * Loads chat-robot ask records from a pipe-separated log file into the database and keeps per-day
 * and per-month counters for unanswered questions and instruction requests. processAsk reads
 * logs/ask.log with a byte-level readLine, turns each 12-field line into a LogAskDetail and passes
 * the records to saveAsk in batches of 50. saveAsk batch-inserts the records, then routes each one
 * by answer type, either to processUnresolvedQues, which strips punctuation and stopwords before
 * _processUnresolvedQues counts it, or to processInstruRank. Every counter is kept by a select
 * followed by an insert or an increment on the jdbcTemplate field, which must be injected or set
 * by init before saveAsk or processAsk runs.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.CharSequenceUtils;
import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.InstructionRank;
import com.er.dbtool.common.LogAskDetail;
import com.er.dbtool.common.Punctuations;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class RobotLogTester {

    private Logger logger = LoggerFactory.getLogger("testdb");

    private static Set<String> stopwords = new HashSet<String>(); // 停词集合，用这些词合并相同意图中的未解决问题
    static {
        // The first two entries are the ASCII space and the full-width space, so both kinds of
        // spacing are removed during normalization.
        stopwords.add(" ");
        stopwords.add("　");
        stopwords.add("嗬");
        stopwords.add("哼");
        stopwords.add("哼");
        stopwords.add("啦");
        stopwords.add("吗");
        stopwords.add("呐");
        stopwords.add("呢");
        stopwords.add("噢");
        stopwords.add("哦");
        stopwords.add("呸");
        stopwords.add("哇");
        stopwords.add("喂");
        stopwords.add("喔");
        stopwords.add("呀");
        stopwords.add("哑");
        stopwords.add("呦");
        stopwords.add("哎");
        stopwords.add("嘛");
        stopwords.add("么");
        stopwords.add("麽");
        stopwords.add("哟");
        stopwords.add("咯");
        stopwords.add("着");
        stopwords.add("得");
        stopwords.add("的");
        stopwords.add("了");
        stopwords.add("啊哟");
        stopwords.add("哎哟");
        stopwords.add("哎唷");
        stopwords.add("哎呦");
        stopwords.add("哎呀");
        stopwords.add("唉呀");
        stopwords.add("唉哟");
        stopwords.add("哈哈");
        stopwords.add("嘻嘻");
        stopwords.add("haha");
        stopwords.add("hehe");
        stopwords.add("嘿嘿");
        stopwords.add("呵呵");
        stopwords.add("哼哼");
        stopwords.add("啊");
        stopwords.add("吧");
        stopwords.add("呃");
    }

    /**
     * Filled by Spring injection, or by init when the object is built by hand.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Runs in two phases: one JDBC batch insert of all records, then one select plus an insert or
     * update per counter row. A failure in the second phase leaves the detail rows already
     * inserted.
     */
    public void saveAsk(List<LogAskDetail> asks) throws Throwable {
        try {
            String sql = "insert into OM_LOG_ASK_DETAIL_201207(ID,SESSION_ID,USER_ID,QUESTION,"
                    + "ANSWER,FAQ_ID,FAQ_NAME,VISIT_TIME,ANSWER_TYPE,KEYWORD,PLATFORM,CITY,BRAND,STAT_KEY,QUESTION_TYPE,SIMILARITY)"
                    + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            long old = System.currentTimeMillis();
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public int getBatchSize() {
                    return asks.size();
                }

                @Override
                public void setValues(PreparedStatement ps, int idx) throws SQLException {
                    LogAskDetail ask = asks.get(idx);
                    // Each detail row gets a fresh ID, so the same record passed twice is stored
                    // twice.
                    ps.setString(1, SortableUUID.randomUUID()); // ID
                    ps.setString(2, ask.getSessionId()); // SESSION_ID
                    ps.setString(3, ask.getUserId()); // USER_ID
                    // The question is stored with the "TTTTT===>" prefix, and the counter tables
                    // carry the same prefix on CONTENT and NORM_QUESTION, so every lookup below
                    // must prepend it as well.
                    ps.setString(4, "TTTTT===>" + ask.getQuestion() );
                    ps.setString(5, ask.getAnswer()); // ANSWER
                    ps.setString(6, ask.getFaqId()); // FAQ_ID
                    ps.setString(7, ask.getFaqName()); // FAQ_NAME
                    Date vt = ask.getVisitTime();
                    // The visit time must be set: a line whose date field was "null" reaches this
                    // point with no visit time, and the batch fails here.
                    ps.setTimestamp(8, new Timestamp(vt.getTime())); // VISIT_TIME
                    ps.setInt(9, ask.getAnswerType()); // ANSWER_TYPE
                    ps.setString(10, ask.getKeyword()); // KEYWORD
                    ps.setString(11, ask.getPlatform());
                    ps.setString(12, ask.getCity());
                    ps.setString(13, ask.getBrand());
                    // STAT_KEY is the day of the visit; for example, a visit at 2012-07-15
                    // 09:30:00 gives "20120715".
                    ps.setString(14, DateUtils.dateToString(vt, "yyyyMMdd")); // STAT_KEY
                    // The question type is computed from the keyword when one is present,
                    // otherwise from the raw question. _processUnresolvedQues uses the same choice
                    // for its TYPE column.
                    String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
                    ps.setInt(15, CharSequenceUtils.getType(cst)); // QUESTION_TYPE
                    ps.setDouble(16, ask.getSimilarity()); // SIMILARITY
                }
            });
            logger.info("  -->" + I18nUtil.t("dbtool.saveauto.cost", asks.size(), (System.currentTimeMillis() - old)));

            old = System.currentTimeMillis();
            // unresolvedCount and instructionCount grow by 2 per qualifying ask, one for the day table and one for the month
            // table. They count attempts, so unresolvedCount also counts asks whose question is dropped as
            // blank.
            int unresolvedCount = 0, instructionCount = 0;
            // Answer type 0 goes to the unresolved counters and any type above 101 goes to the
            // instruction counters. Types 1 to 101, and negative types, are inserted as details
            // but not counted.
            for (LogAskDetail ask : asks) {
                // 未解决
                if (ask.getAnswerType() == 0) {
                    processUnresolvedQues(ask);
                    unresolvedCount += 2;
                }
                // 指令请求
                else if (ask.getAnswerType() > 101) {
                    processInstruRank(ask, true); // 指令月排行榜
                    processInstruRank(ask, false); // 指令日排行榜
                    instructionCount += 2;
                }
            }
            logger.info("  -->" + I18nUtil.t("dbtool.saveundeal.cost", unresolvedCount, instructionCount, (System.currentTimeMillis() - old)));
        } catch (Throwable e) {
            logger.error("", e);
            throw e;
        }
    }

    /**
     * 指令排行榜
     * 
     * @param ask
     */
    private void processInstruRank(LogAskDetail ask, boolean byMonth) {
        // Called once with byMonth true and once with false per instruction ask. Each call finds
        // or creates one counter row keyed by content and period.
        Date vt = ask.getVisitTime();

        String content = ask.getQuestion();
        // Anything from the first "[" onward is dropped, so "查天气[北京]" and "查天气[上海]" count as one
        // instruction "查天气". A null question is not truncated and is concatenated as the text
        // "null".
        if (content != null && content.indexOf("[") != -1) {
            content = content.substring(0, content.indexOf("["));
        }

        String table = null;
        String statKey = null;
        // For a visit on 2012-07-15, the month key is "201207" and the day key is "20120715".
        if (byMonth) {
            table = "OM_INSTRUCTION_RANK_MONTH";
            statKey = DateUtils.dateToString(vt, "yyyyMM");
        } else {
            table = "OM_INSTRUCTION_RANK_DAY";
            statKey = DateUtils.dateToString(vt, "yyyyMMdd");
        }
        List<InstructionRank> rankList = jdbcTemplate.query("select * from " + table + " where CONTENT = ? and STAT_KEY=?",
                new Object[] { "TTTTT===>" + content, statKey }, new InstructionRankMapper());

        // The select and the insert are separate statements, so two writers handling the same new
        // content at once could each find no row and both insert.
        if (rankList.size() == 0) { // 首次插入该问题
            jdbcTemplate.update("insert into " + table + "(ID,CONTENT,TIMES,CREATE_TIME,UPDATE_TIME,STAT_KEY) " + "values(?,?,?,?,?,?)",
                    SortableUUID.randomUUID(), "TTTTT===>" + content, 1, vt, vt, statKey);
        } else {
            List<Object> params = new ArrayList<Object>();
            StringBuilder sbui = new StringBuilder();
            // TIMES is incremented in SQL rather than from the value read above, so the read row
            // is used only to choose between insert and update.
            sbui.append("update " + table + " set TIMES=TIMES+1 ");
            sbui.append(", UPDATE_TIME=? where CONTENT=? and STAT_KEY=?");
            params.add(vt);
            params.add("TTTTT===>" + content);
            params.add(statKey);

            jdbcTemplate.update(sbui.toString(), params.toArray());
        }
    }

    /**
     * 统计未解决问题
     * 
     * @param ask
     */
    private void processUnresolvedQues(LogAskDetail ask) {
        // A blank question is not counted at all, although saveAsk still adds 2 to its unresolved
        // tally.
        String question = ask.getQuestion();
        if (StringUtils.isNotBlank(question)) {
            StringBuilder normQuestion = new StringBuilder();
            for (int i = 0; i < question.length(); i++) { // 去除停词
                char c = question.charAt(i);
                // Each character is tested alone, so punctuation and single-character stopwords
                // are removed wherever they occur. For example, "天气呢？" normalizes to "天气" and
                // matches a plain "天气".
                if (!Punctuations.isPunctuation(c) && !stopwords.contains(String.valueOf(c))) {
                    normQuestion.append(c);
                }
            }
            // A question made only of punctuation and stopwords, such as "哈？", normalizes to
            // nothing and is skipped.
            if (normQuestion.length() > 0) { // 滤掉空问题
                _processUnresolvedQues(ask, normQuestion.toString(), false); // 日统计
                _processUnresolvedQues(ask, normQuestion.toString(), true); // 月统计
            }
        }
    }

    /**
     * Finds or creates one counter row for the normalized question in the day or month table, then
     * bumps its count and keeps the longest raw wording seen.
     */
    private void _processUnresolvedQues(LogAskDetail ask, String normQuestion, boolean byMonth) {
        Date vt = ask.getVisitTime();

        String table = null;
        String statKey = null;
        String platform = ask.getPlatform();
        String location = ask.getCity();
        // TYPE is stored only when the row is first inserted; later asks with a different keyword
        // do not change it.
        String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
        int type = CharSequenceUtils.getType(cst);
        if (byMonth) {
            table = "OM_UNRESOLVED_QUES_MONTH";
            statKey = DateUtils.dateToString(vt, "yyyyMM");
        } else {
            table = "OM_UNRESOLVED_QUES_DAY";
            statKey = DateUtils.dateToString(vt, "yyyyMMdd");
        }
        // A row is identified by normalized question, period key, platform and city together. The
        // same text from another platform or city is counted separately; no platform is one too.
        List<UnresolvedQuestion> drqList = jdbcTemplate.query("select * from " + table + " where NORM_QUESTION = ? and STAT_KEY = ? and (PLATFORM = ? or PLATFORM is null and ? is null) and LOCATION = ?",
                new Object[] { "TTTTT===>" + normQuestion, statKey, platform, platform, location }, new UnresolvedQuestionMapper());

        // On insert, QUESTION holds the raw text without the prefix, while NORM_QUESTION holds the
        // prefixed normalized text.
        if (drqList.size() == 0) { // 首次插入该问题
            jdbcTemplate
                    .update("insert into "
                            + table
                            + "(ID,QUESTION,NORM_QUESTION,TIMES,CREATE_TIME,UPDATE_TIME,TYPE,STAT_KEY,PLATFORM,LOCATION) "
                            + "values(?,?,?,?,?,?,?,?,?,?)",
                            SortableUUID.randomUUID(), ask.getQuestion(), "TTTTT===>" + normQuestion, 1, vt, vt, type, statKey, platform, location);
        } else {
            // Only the first matching row is compared for length, but the update below applies to
            // every row that matches the key.
            UnresolvedQuestion drq = drqList.get(0);
            List<Object> params = new ArrayList<Object>();
            StringBuilder sbui = new StringBuilder();
            sbui.append("update " + table + " set TIMES=TIMES+1 ");
            // For example, if the stored text is "天气" and the new ask is "天气呢？", the longer text
            // replaces it. A text of equal length leaves the stored one unchanged.
            if (ask.getQuestion().length() > drq.getQuestion().length()) { // 使问题文本最长
                sbui.append(", QUESTION=? ");
                params.add(ask.getQuestion());
            }
            sbui.append(", UPDATE_TIME=? where NORM_QUESTION=? and STAT_KEY = ? and (PLATFORM = ? or PLATFORM is null and ? is null) and LOCATION = ?");
            params.add(vt);
            params.add("TTTTT===>" + normQuestion);
            params.add(statKey);
            // platform is bound twice because the null-safe match in the SQL uses two placeholders
            // for it.
            params.add(platform);
            params.add(platform);
            // LOCATION uses plain equality, so it matches only non-null cities; processAsk
            // supplies "" for a missing city.
            params.add(location);

            jdbcTemplate.update(sbui.toString(), params.toArray());
        }
    }

    /**
     * Reads the STATUS column as well as the others, so the rank tables queried with select * must
     * have that column or mapping fails.
     */
    public static class InstructionRankMapper implements RowMapper<InstructionRank> {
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
     * Reads the STATUS column as well as the others, so the unresolved tables queried with select
     * * must have that column or mapping fails.
     */
    public static class UnresolvedQuestionMapper implements RowMapper<UnresolvedQuestion> {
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

    /**
     * Reads the whole log from the start on each call. A missing file is ignored silently. A
     * connection error escapes the per-line handler and ends the run at the outer catch; any other
     * error skips only the line or batch involved.
     */
    public void processAsk() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File("logs/ask.log"), "r");
            raf.seek(0);
            String lineContent = null;
            List<LogAskDetail> asks = new ArrayList<LogAskDetail>();
            while ((lineContent = readLine(raf)) != null) {
                try {
                    // split drops trailing empty strings, so a line whose last fields are empty
                    // has fewer than 12 parts and is skipped, as is a line with extra "|"
                    // separators.
                    String content[] = lineContent.split("\\|");
                    if (content.length != 12) {
                        continue;
                    }
                    // After this step, a field written as "null" in any letter case is Java null,
                    // and the null checks below apply to it.
                    formatContent(content);
                    LogAskDetail ask = new LogAskDetail();
                    if (content[0] != null) {
                        ask.setVisitTime(DateUtils.stringToDate(content[0], "yyyy-MM-dd HH:mm:ss"));
                    }
                    ask.setSessionId(content[1]);
                    if (content[2] != null) {
                        // For example, "wx:u123" gives platform "wx" and user "u123". Without a
                        // colon, the whole field becomes the user ID and no platform is set.
                        int idx = content[2].indexOf(":"); // 分离 平台:用户ID
                        if (idx != -1) {
                            ask.setPlatform(content[2].substring(0, idx));
                            ask.setUserId(content[2].substring(idx + 1));
                        } else {
                            ask.setUserId(content[2]);
                        }
                    }
                    ask.setQuestion(content[3]);
                    ask.setAnswer(content[4]);
                    if (content[5] != null) {
                        // A non-numeric answer type throws here, and the line is logged and
                        // skipped by the catch below.
                        ask.setAnswerType(Integer.parseInt(content[5]));
                    }
                    ask.setFaqId(content[6]);
                    ask.setFaqName(content[7]);
                    ask.setKeyword(content[8]);
                    ask.setCity(content[9] == null ? "" : content[9]);
                    ask.setBrand(content[10] == null ? "" : content[10]);
                    // A missing similarity becomes 0.
                    ask.setSimilarity(Float.valueOf(content[11] == null ? "0" : content[11]));

                    asks.add(ask);
                    // Batches are flushed at 50 records. Any remainder is saved after the loop
                    // ends.
                    if (asks.size() == 50) {
                        saveAsk(asks);
                        asks.clear();
                    }
                } catch (Throwable e) {
                    if (isDBConnectionError(e)) {
                        throw e;
                    } else {
                        logger.error("", e);
                    }
                }
            }
            // Records left over from a file that did not end on a multiple of 50 are saved here.
            if (asks.size() > 0) {
                try {
                    saveAsk(asks); // 剩下的
                } catch (Throwable e) {
                    if (isDBConnectionError(e)) {
                        throw e;
                    } else {
                        logger.error("", e);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // ignore
        } catch (Throwable e) {
            logger.error("", e);
        } finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The cause, or else the cause's cause, is examined. It counts as a connection error only if it
     * is an SQLException with vendor code 17002; anything else is treated as a bad row.
     */
    private boolean isDBConnectionError(Throwable e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            // JdbcTemplate wraps an SQLException in a DataAccessException whose cause is that
            // SQLException, which is why the cause is checked first.
            Throwable rootCause = cause instanceof SQLException ? cause : cause.getCause();
            if (rootCause != null && rootCause instanceof SQLException) {
                SQLException sqle = (SQLException) rootCause;
                if (sqle.getErrorCode() == 17002) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads raw bytes up to "\n", "\r" or "\r\n" and decodes the whole line as UTF-8 at once, so
     * multi-byte characters are never split. read() gives -1 at end of file, so a last line
     * without a terminator is still returned.
     */
    private String readLine(RandomAccessFile raf) {
        try {
            List<Byte> bytes = new ArrayList<Byte>();
            // c keeps the last byte read, so after the loop it tells whether the line ended at end
            // of file.
            byte c = -1;
            boolean eol = false;

            while (!eol) {
                // Each read() is a separate unbuffered file access, one per byte.
                switch (c = (byte) raf.read()) {
                    case -1:
                    case '\n':
                        eol = true;
                        break;
                    case '\r':
                        eol = true;
                        long cur = raf.getFilePointer();
                        // The byte after "\r" is read early; if it is not "\n", the pointer is
                        // moved back so that byte starts the next line.
                        if (raf.read() != '\n') {
                            raf.seek(cur);
                        }
                        break;
                    default:
                        bytes.add(c);
                        break;
                }
            }

            // The -1 case is end of file, or a 0xFF byte in the data.
            if (c == -1 && bytes.size() == 0) {
                return null;
            }

            byte[] ret = new byte[bytes.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = bytes.get(i);
            }
            return new String(ret, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Changes the array in place, turning every "null" text, such as "NULL" or "Null", into Java
     * null.
     */
    private void formatContent(String content[]) {
        for (int i = 0; i < content.length; i++) {
            if ("null".equalsIgnoreCase(content[i])) {
                content[i] = null;
            }
        }
    }

    /**
     * Builds a Spring context from /app.xml on the classpath and replaces jdbcTemplate with its
     * "jdbcTemplate" bean. It must run before saveAsk or processAsk when no injection took place.
     */
    public void init() {
        ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
        jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
    }

}
