/*
 * Replays pipe-separated query-detail log lines from files in a recoverlogs directory into monthly
 * OM_LOG_ASK_DETAIL_ tables, using a JdbcTemplate taken from the /app.xml Spring context. init
 * must run first: it loads the template and probes the current month's table for the longest
 * QUESTION value it accepts, and recover later cuts question and answer text to that length.
 * recover parses each line into a LogAskDetail and collects rows in batches of 500 for saveAsk,
 * which splits a batch by month and batch-inserts it. The first line with at least 13 fields fixes
 * variableCols, the optional column list that saveAsk and the unresolved-question counters share
 * for the rest of the run. The remaining methods count FAQ hits per day and upsert daily FAQ
 * ranking and unresolved-question counts.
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class AskDetailRecover {
	private static final org.slf4j.Logger recoverlog = LoggerFactory.getLogger("recoverlog");
	/**
	 * Null until init runs, and every database method uses it, so nothing here works before init.
	 */
	private JdbcTemplate jdbcTemplate;
	/**
	 * Counts calls to _checkMaxVarcharLen over the life of the instance; once it passes 100, the
	 * search stops and returns its current bound.
	 */
	private int _retry;
	
	/**
	 * Character limit for question and answer text in recover. It starts at 4000, and init
	 * replaces it with the probed result.
	 */
	private int maxVarcharLen = 4000;
	
	public void init(){
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate)ctx.getBean("jdbcTemplate");
		
		// The probe runs against the live table, so this needs the template loaded on the line
		// above.
		maxVarcharLen = checkMaxVarcharLen(maxVarcharLen);
	}
	
	/**
	 * If the search throws, the trace is printed and the incoming length is returned unchanged.
	 * The finally block deletes every probe row whose ID starts with TTTTTTT from the current
	 * month's table, whether or not the search succeeded.
	 */
	public int checkMaxVarcharLen(int len){
		String suffix = getTableSuffix(new Date());
		try{
			len = checkMaxVarcharLen0(len);
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			jdbcTemplate.update("delete from OM_LOG_ASK_DETAIL_" + suffix + " where ID like ?", new Object[]{"TTTTTTT%"});
		}
		recoverlog.info("==>Check max varchar length done and returns " + len);
		return len;
	}
	
	/**
	 * One probe at len picks the direction. If 4000 is accepted, the search next tries 8000 with
	 * 4000 as its reference. If 4000 is rejected, it next tries 2000 with 4000 as the reference.
	 */
	public int checkMaxVarcharLen0(int len){
		try{
			_checkDB(len); //这个方法执行得通的时候，再试试len*2，不通的时候，再试试len/2
		}catch(Throwable e){
			return _checkMaxVarcharLen(len / 2, len);
		}
		return _checkMaxVarcharLen(len * 2, len);
	}
	
	/**
	 * This is a bisection between len and len0 that halves the step on every call. Suppose values
	 * up to 5000 fit: 8000 fails, so the next try is 6000 (reference 4000); 6000 fails, so 5000;
	 * 5000 passes, so 5500 with reference 5000; 5500 fails, so 5250. The search keeps narrowing
	 * this way until the step reaches 0.
	 */
	public int _checkMaxVarcharLen(int len, int len0){
		_retry ++;
		if(_retry > 100){
			recoverlog.info("==>Check max varchar Length too much recursive!!!");
			return len0;
		}
		int _len = len; //下一次试试len
		int _len0 = len0;
		// The step is half the gap to the reference. For 8000 against 4000 the step is 2000; for
		// 3001 against 3000 it is 0.
		int _offset = Math.abs(len - len0)/2;
		try{
			_checkDB(len); //这一次可以，就试试len+(|len-len0|/2)，len0=len
			_len = len + _offset;
			_len0 = len;
		}catch(Throwable e){
			//这一次不行，就试试len-(|len-len0|/2)
			_len = len - _offset;
		}
		// With len 3001 and len0 3000 the step is 0, so _len stays 3001 whether the probe passed
		// or failed. The difference is then 1, and 3000 is returned.
		if(_len - len0 == 1) return len0; //停止循环的条件，3000，3001，2000,2001
		return _checkMaxVarcharLen(_len, _len0);
	}
	
	/**
	 * Inserts one probe row whose ID is TTTTTTT followed by len and whose QUESTION is len copies
	 * of the dbtool.dot message. Any database error propagates, and the callers read it as meaning
	 * the length is too long.
	 */
	public void _checkDB(int len) throws Throwable{
		String suffix = getTableSuffix(new Date());
		String sql = "insert into OM_LOG_ASK_DETAIL_" + suffix + "(ID,QUESTION) " + "values(?,?)";
		StringBuilder buf = new StringBuilder();
		for(int i = 0; i < len; i ++){
			buf.append(I18nUtil.t("dbtool.dot"));
		}
		String ques = buf.toString();
		try{
			jdbcTemplate.update(sql, new Object[]{"TTTTTTT" + len, ques});
		}catch(Throwable e){
			throw e;
		}
	}
	
	/**
	 * Each file in the recoverlogs directory, resolved against the working directory, is read line
	 * by line. Lines become LogAskDetail rows that are saved every 500, and whatever is left is
	 * saved at end of file. One bad line or one failed batch is logged and skipped, while a
	 * connection error abandons the rest of that file and the loop moves on to the next file.
	 */
	public void recover(){
		File dir = new File("recoverlogs");
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then there is
		// nothing to recover.
		if(files == null) return;
		for(File f : files){
			recoverlog.info("recovering " + f.getName() + " ...(size:" + f.length() + ")");
			RandomAccessFile raf = null;
			try{
				raf = new RandomAccessFile(f, "r");
				String line = null;
				List<LogAskDetail> asks = new ArrayList<LogAskDetail>();
				
				while((line = readLine(raf)) != null){
					try{
						//去掉表情符
						line = line.replaceAll("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", "");
						
						// Keeping empty tokens holds every field at its fixed index. For example,
						// "a||b" gives three fields, not two.
						String[] content = StringUtils.splitPreserveAllTokens(line, "|");
						// Fields 0 to 12 are mandatory, so shorter lines, including blank ones,
						// are dropped without logging.
						if(content.length < 13) continue;
						// After this step, the literal text null in any field, in any letter case,
						// reads as a real null.
						formatContent(content);
						
						// Set once from the first line long enough to parse and kept for every
						// later line and file. A line with 16 fields, for example, fixes the
						// optional columns to IP_ADDRESS, EX and PROCESS_COST.
						if(variableCols == null){
							variableCols = new ArrayList<String>();
							if(content.length > 13) variableCols.add("IP_ADDRESS");
							if(content.length > 14) variableCols.add("EX");
							if(content.length > 15) variableCols.add("PROCESS_COST");
							if(content.length > 16) variableCols.add("CATEGORY_ID");
							if(content.length > 17) variableCols.add("INPUT_TYPE");
							if(content.length > 18) variableCols.add("CUSTOM1");
							if(content.length > 19) variableCols.add("CUSTOM2");
							if(content.length > 20) variableCols.add("CUSTOM3");
							if(content.length > 21) variableCols.add("TAGS");
							if(content.length > 22) variableCols.add("MATCHED_QUESTION");
							if(content.length > 23) variableCols.add("RECOG_CONFIDENCE");
							if(content.length > 24) variableCols.add("RECOG_DATA_ID");
							if(content.length > 25) variableCols.add("RECOG_ENGINE");
							if(content.length > 26) variableCols.add("RECOG_GRAMMAR");
							if(content.length > 27) variableCols.add("RECOG_COST");
						}
						LogAskDetail ask = new LogAskDetail();
						if(content[0] != null) ask.setVisitTime(DateUtils.stringToDate(content[0], "yyyy-MM-dd HH:mm:ss"));
						// A missing or unparsable time throws, so the catch below logs it and
						// drops only this line.
						if(ask.getVisitTime() == null) throw new IllegalArgumentException("invalid visit time: " + content[0]);
						ask.setSessionId(content[1]);
						// Field 2 is split at its first colon. For example, "web:u1:x" gives
						// platform "web" and userId "u1:x".
						if(content[2] != null){
							int idx = content[2].indexOf(":");
							if(idx != -1){
								ask.setPlatform(content[2].substring(0, idx));
								ask.setUserId(content[2].substring(idx + 1));
							}else{
								ask.setUserId(content[2]);
							}
						}
						//考虑问题有可能超长的情况
						ask.setQuestion(content[3]);
						if(ask.getQuestion() != null){
							String ques = ask.getQuestion();
							// Text longer than the probed limit is cut to exactly maxVarcharLen
							// characters, so it fits the column.
							if(ques.length() > (maxVarcharLen)) ask.setQuestion(ques.substring(0, maxVarcharLen));
						}
						ask.setAnswer(content[4]);
						if(ask.getAnswer() != null){
							String ans = ask.getAnswer();
							if(ans.length() > (maxVarcharLen)) ask.setAnswer(ans.substring(0, maxVarcharLen));
						}
						// Only lines with an answer type in field 5 are collected; lines with a
						// blank answer type are dropped without logging. A non-numeric value
						// throws NumberFormatException, which drops the line through the catch.
						if(StringUtils.isNotBlank(content[5])){
							ask.setAnswerType(Integer.parseInt(content[5]));
							ask.setFaqId(content[6]);
							ask.setFaqName(content[7]);
							ask.setKeyword(content[8]);
							ask.setCity(content[9] == null ? "" : content[9]);
							ask.setBrand(content[10] == null ? "" : content[10]);
							// The numeric optional fields below default to "0" when null, but
							// non-numeric text still throws and drops the line.
							ask.setSimilarity(Float.valueOf(content[11] == null ? "0" : content[11]));
							ask.setModuleId(content[12]);
							
							if(content.length > 13) ask.setIpAddress(content[13]);
							if(content.length > 14) ask.setEx(content[14]);
							if(content.length > 15) ask.setProcessCost(Integer.valueOf(content[15] == null ? "0" : content[15]));
							if(content.length > 16) ask.setCategoryId(content[16]);
							if(content.length > 17) ask.setInputType(Integer.valueOf(content[17] == null ? "0" : content[17]));
							if(content.length > 18) ask.setCustom1(content[18]);
							if(content.length > 19) ask.setCustom2(content[19]);
							if(content.length > 20) ask.setCustom3(content[20]);
							if(content.length > 21) ask.setTags(content[21]);
							if(content.length > 22) ask.setMatchedQuestion(content[22]);
							if(content.length > 23) ask.setRecogConfidence(Float.valueOf(content[23] == null ? "0" : content[23]));
							if(content.length > 24) ask.setRecogDataId(content[24]);
							if(content.length > 25) ask.setRecogEngine(content[25]);
							if(content.length > 26) ask.setRecogGrammar(content[26]);
							if(content.length > 27) ask.setRecogCost(Integer.valueOf(content[27] == null ? "0" : content[27]));
						
							asks.add(ask);
							// Saving at exactly 500 means asks never grows past one batch. If the
							// save throws, the list is still at 500, which is how the catch below
							// recognises a failed batch.
							if(asks.size() == 500){
								long old = System.currentTimeMillis();
								saveAsk(asks);
								recoverlog.info("  --> saving " + asks.size() + " ask logs and costs " + (System.currentTimeMillis() - old) + "ms");
								asks.clear();
							}
						}
					}catch(Throwable e){
						// A connection error (the cause, or its cause, is a SQLException with code
						// 17002) is rethrown to the outer handler, which logs it and abandons the
						// rest of this file. Any other error is logged; a failed save drops its
						// batch, and a bad line only itself.
						if(isDBConnectionError(e)) throw e;
						recoverlog.error("", e);
						if(asks.size() == 500) asks.clear();
					}
				}
				if(asks.size() > 0){//还有一些留下的，不足500条
					//插入
					try{
						long old = System.currentTimeMillis();
						saveAsk(asks);
						recoverlog.info("  --> saving " + asks.size() + " ask logs and costs " + (System.currentTimeMillis() - old) + "ms");
					}catch(Throwable e){
						if(isDBConnectionError(e)) throw e;
						recoverlog.error("", e);
					}
				}
			}catch(FileNotFoundException e){
				
			}catch(Throwable e){
				recoverlog.error("", e);
			}finally{
				try{
					if(raf != null) raf.close();
				}catch(IOException e){
				}
			}
		}
	}
	
	/**
	 * Only the cause of e and that cause's own cause are examined; e itself is not tested. A
	 * SQLException at either level with error code 17002 counts as a connection error.
	 */
	private boolean isDBConnectionError(Throwable e){
		Throwable cause = e.getCause();
		if(cause != null){
			Throwable rootCause = cause instanceof SQLException ? cause : cause.getCause();
			if(rootCause != null && rootCause instanceof SQLException){
				SQLException sqle = (SQLException)rootCause;
				if(sqle.getErrorCode() == 17002){
					return true;
				}
			}
		}
		return false;
	}
	
	private List<String> variableCols = null;
	/**
	 * Callers pass non-empty lists, because asks.get(0) fixes the target table. Rows are written
	 * with their own generated IDs, so saving the same rows twice gives duplicate rows.
	 */
	public void saveAsk(final List<LogAskDetail> asks) throws Throwable{
		// A batch that spans months is saved month by month.
		for(int n = 1; n < asks.size(); n ++){
			if(!getTableSuffix(asks.get(n).getVisitTime()).equals(getTableSuffix(asks.get(0).getVisitTime()))){
				// For visit months A, A, B, B, the first mismatch is at n = 2, so rows 0 to 1 and
				// rows 2 to 3 are saved separately. A half that spans yet another month splits
				// again when it recurses.
				saveAsk(asks.subList(0, n));
				saveAsk(asks.subList(n, asks.size()));
				return;
			}
		}
		try{
			String variCols = "";
			String p = "";
			// The optional columns follow the 17 fixed ones, and one extra ? is added for each.
			// With three optional columns, for example, the statement has 20 placeholders.
			if(variableCols != null && variableCols.size() > 0){
				variCols = "," + StringUtils.join(variableCols.toArray(), ",");
				for(int i = 0; i < variableCols.size(); i ++){
					p += ",?";
				}
			}
			// The table comes from the first row's visit time; the split above leaves only rows of
			// that month.
			String sql = "insert into OM_LOG_ASK_DETAIL_" + getTableSuffix(asks.get(0).getVisitTime()) + "(ID,SESSION_ID,USER_ID,QUESTION,"
					+ "ANSWER,FAQ_ID,FAQ_NAME,VISIT_TIME,ANSWER_TYPE," + "KEYWORD,PLATFORM,CITY,BRAND,STAT_KEY,QUESTION_TYPE,SIMILARITY,MODULE_ID"
					+ variCols + ") "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" + p + ")";
			// All rows go to the database as a single JDBC batch, and getBatchSize makes every row
			// of the list part of it.
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				public int getBatchSize() {
					return asks.size();
				}

				public void setValues(PreparedStatement ps, int idx)
						throws SQLException {
					LogAskDetail ask = asks.get(idx);
					Date vt = ask.getVisitTime();
					// The ID is generated from the visit time, and a fresh one is made for every
					// row.
					ps.setString(1, SortableUUID.randomUUID(vt));
					ps.setString(2, ask.getSessionId());
					String userId = ask.getUserId();
					// userId is cut at its first colon. For a log field "p:a:b", recover stored
					// "a:b", and "a" is what gets written.
					int i = userId == null ? -1 : userId.indexOf(":");
					if(i != -1) userId = userId.substring(0, i);
					ps.setString(3, userId);
					ps.setString(4, ask.getQuestion());
					ps.setString(5, ask.getAnswer());
					ps.setString(6, ask.getFaqId());
					ps.setString(7, ask.getFaqName());
					ps.setTimestamp(8, new Timestamp(vt.getTime()));
					ps.setInt(9, ask.getAnswerType());
					ps.setString(10, ask.getKeyword());
					ps.setString(11, ask.getPlatform());
					ps.setString(12, ask.getCity());
					ps.setString(13, ask.getBrand());
					// STAT_KEY is the visit day as yyyyMMdd; getDayFaqNum filters on it.
					ps.setString(14, DateUtils.dateToString(vt, "yyyyMMdd"));
					String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
					// The question type is computed from the keyword, or from the question when
					// the keyword is blank.
					ps.setInt(15, CharSequenceUtils.getType(cst));
					ps.setDouble(16, ask.getSimilarity());
					ps.setString(17, ask.getModuleId());
					
					// Parameter 18 onward line up with variableCols order. Each parameter is set
					// only when the list has at least that many entries, so the number of
					// parameters set matches the column list built above.
					if(variableCols.size() > 0) ps.setString(18, ask.getIpAddress());
					if(variableCols.size() > 1) ps.setString(19, ask.getEx());
					if(variableCols.size() > 2) ps.setInt(20, ask.getProcessCost() == null ? 0 : ask.getProcessCost());
					if(variableCols.size() > 3) ps.setString(21, ask.getCategoryId());
					if(variableCols.size() > 4) ps.setInt(22, ask.getInputType());
					if(variableCols.size() > 5) ps.setString(23, ask.getCustom1());
					if(variableCols.size() > 6) ps.setString(24, ask.getCustom2());
					if(variableCols.size() > 7) ps.setString(25, ask.getCustom3());
					if(variableCols.size() > 8) ps.setString(26, ask.getTags());
					if(variableCols.size() > 9) ps.setString(27, ask.getMatchedQuestion());
					if(variableCols.size() > 10) ps.setDouble(28, ask.getRecogConfidence());
					if(variableCols.size() > 11) ps.setString(29, ask.getRecogDataId());
					if(variableCols.size() > 12) ps.setString(30, ask.getRecogEngine());
					if(variableCols.size() > 13) ps.setString(31, ask.getRecogGrammar());
					if(variableCols.size() > 14) ps.setInt(32, ask.getRecogCost() == null ? 0 : ask.getRecogCost());
				}
			});
		}catch(Throwable e){
			// The error is logged here and rethrown, so recover can decide between dropping the
			// batch and abandoning the file.
			recoverlog.error("", e);
			throw e;
		}
	}

	private void processInstruRank(LogAskDetail ask, boolean byMonth){
	}
	
	/**
	 * Entries that processUnresolvedQues strips when it normalises a question. Because the set is
	 * static, every instance shares it.
	 */
	private static Set<String> stopwords = new HashSet<String>();
	static{
		stopwords.add(" ");
		stopwords.add("\u3000");
		stopwords.add("\u55ec");
		stopwords.add("\u54fc");
		stopwords.add("\u54fc");
		stopwords.add("\u5566");
		stopwords.add("\u5417");
		stopwords.add("\u5450");
		stopwords.add("\u5462");
		stopwords.add("\u5662");
		stopwords.add("\u54e6");
		stopwords.add("\u5478");
		stopwords.add("\u54c7");
		stopwords.add("\u5582");
		stopwords.add("\u5594");
		stopwords.add("\u5440");
		stopwords.add("\u54d1");
		stopwords.add("\u5466");
		stopwords.add("\u54ce");
		stopwords.add("\u561b");
		stopwords.add("\u4e48");
		stopwords.add("\u9ebd");
		stopwords.add("\u54df");
		stopwords.add("\u54af");
		stopwords.add("\u7740");
		stopwords.add("\u5f97");
		stopwords.add("\u7684");
		stopwords.add("\u4e86");
		stopwords.add("\u554a\u54df");
		stopwords.add("\u54ce\u54df");
		stopwords.add("\u54ce\u5537");
		stopwords.add("\u54ce\u5466");
		stopwords.add("\u54ce\u5440");
		stopwords.add("\u5509\u5440");
		stopwords.add("\u5509\u54df");
		stopwords.add("\u54c8\u54c8");
		stopwords.add("\u563b\u563b");
		stopwords.add("haha");
		stopwords.add("hehe");
		stopwords.add("\u563f\u563f");
		stopwords.add("\u5475\u5475");
		stopwords.add("\u54fc\u54fc");
		stopwords.add("\u554a");
		stopwords.add("\u5427");
		stopwords.add("\u5443");
	}
	/**
	 * The question is normalised by removing punctuation and stop entries. The result is counted
	 * twice, once in the daily table and once in the monthly table, and a question that is empty
	 * after removal is not counted at all.
	 */
	private void processUnresolvedQues(LogAskDetail ask){
		String question = ask.getQuestion();
		if(StringUtils.isNotBlank(question)){
			StringBuilder normQuestion = new StringBuilder();
			for(int i = 0; i < question.length(); i ++){
				char c = question.charAt(i);
				// Each character is looked up on its own as a one-character string.
				if(!Punctuations.isPunctuation(c) && !stopwords.contains(c + "")){
					normQuestion.append(c);
				}
			}
			if(normQuestion.length() > 0){
				_processUnresolvedQues(ask, normQuestion.toString(), false);
				_processUnresolvedQues(ask, normQuestion.toString(), true);
			}
		}
	}
	
	/**
	 * This is an update-then-insert counter. The row key is an MD5 hex of the normalised question,
	 * the period key, platform, city and brand, plus the custom fields when the log lines carried
	 * them. Null parts are concatenated as the text "null".
	 */
	private void _processUnresolvedQues(LogAskDetail ask, String normQuestion, boolean byMonth){
		Date vt = ask.getVisitTime();
		String table = null;
		String statKey = null;
		String platform = ask.getPlatform();
		String location = ask.getCity();
		String brand = ask.getBrand();
		//根据关键字或问题判断问题类型
		String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
		int type = CharSequenceUtils.getType(cst);
		// Monthly rows are keyed by yyyyMM and daily rows by yyyyMMdd, so the same question yields
		// different IDs in the two tables.
		if(byMonth){
			table = "OM_UNRESOLVED_QUES_MONTH";
			statKey = DateUtils.dateToString(vt, "yyyyMM");
		}else{
			table = "OM_UNRESOLVED_QUES_DAY";
			statKey = DateUtils.dateToString(vt, "yyyyMMdd");
		}
		String id = normQuestion+statKey+platform+location+brand;
		// These checks follow recover's column detection. CUSTOM1 is in variableCols only when
		// lines had more than 18 fields, and CUSTOM2 and CUSTOM3 only when they had more than 19
		// and 20.
		if(variableCols.size() > 5) id += ask.getCustom1();
		if(variableCols.size() > 6) id += ask.getCustom2();
		if(variableCols.size() > 7) id += ask.getCustom3();
		id = DigestUtils.md5Hex(id);
		List<Object> params = new ArrayList<Object>();
		params.add(vt);
		params.add(id);
		int update = jdbcTemplate.update("update " + table + " set TIMES = TIMES + 1, UPDATE_TIME = ? where id = ?", params.toArray());
		// A count of 0 means no row exists yet for this key, so a new row starts with TIMES 1 and
		// both timestamps set to the visit time.
		if(update == 0){
			params.clear();
			params = Arrays.asList(id, ask.getQuestion(), normQuestion, 1, vt, vt, type, statKey, platform, location);
			params = new ArrayList<Object>(params);
			String cols = "ID,QUESTION,NORM_QUESTION,TIMES,CREATE_TIME,UPDATE_TIME,TYPE,STAT_KEY,PLATFORM,LOCATION";
			String placeholders = "?,?,?,?,?,?,?,?,?,?";
			if(variableCols.size() > 5){
				cols += ",CUSTOM1";
				placeholders += ",?";
				params.add(ask.getCustom1());
			}
			if(variableCols.size() > 6){
				cols += ",CUSTOM2";
				placeholders += ",?";
				params.add(ask.getCustom2());
			}
			if(variableCols.size() > 7){
				cols += ",CUSTOM3";
				placeholders += ",?";
				params.add(ask.getCustom3());
			}
			jdbcTemplate.update("insert into " + table + "(" + cols + ") values(" + placeholders + ")", params.toArray());
		}
	}
	
	/**
	 * Maps ID, CONTENT, TIMES, timestamps and STATUS of a result row onto an InstructionRank.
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
	 * Maps a result row, including NORM_QUESTION and TYPE, onto an UnresolvedQuestion.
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
	
	/**
	 * Returns the six-digit year-and-month suffix of a table name. A null date falls back to the
	 * current month.
	 */
	private String getTableSuffix(Date d){
		if(d == null) d = new Date();
		return DateUtils.dateToString(d, "yyyyMM");
	}
	
	private void formatContent(String[] content){
		for(int i = 0; i < content.length; i ++){
			if("null".equalsIgnoreCase(content[i])) content[i] = null;
		}
	}
	
	/**
	 * Returns the next line, with its terminator removed, decoded as UTF-8, or null at end of
	 * file. "\r\n" counts as one terminator, and a lone "\r" also ends a line.
	 */
	private String readLine(RandomAccessFile raf){
		 try{
		  List<Byte> bytes = new ArrayList<Byte>();
		  byte c = -1;
		  boolean eol = false;
		  while(!eol){
		   // Bytes are gathered and decoded as UTF-8 afterwards, so multi-byte characters are
		   // never split. read() gives -1 at end of file, so a last line without a terminator is
		   // still returned; the catch below returns null, so any read error also ends the file.
		   switch(c = (byte) raf.read()){
		   case -1:
		   case '\n':
		    eol = true;
		    break;
		   case '\r':
		    eol = true;
		    long cur = raf.getFilePointer();
		    // If the byte after "\r" is not "\n", seeking back keeps that byte as the start of the
		    // next line.
		    if(raf.read() != '\n'){
		     raf.seek(cur);
		    }
		    break;
		   default:
		    bytes.add(c);
		    break;
		   }
		  }
		  // An empty line in the middle of the file returns "", and only end of file with no bytes
		  // read returns null.
		  if(c == -1 && bytes.size() == 0){
		   return null;
		  }
		  byte[] ret = new byte[bytes.size()];
		  for(int i = 0; i < ret.length; i ++){
		   ret[i] = bytes.get(i);
		  }
		  
		  return new String(ret,"UTF-8");
		 }catch(Exception e){
		  return null;
		 }
		}
	
	/**
	 * Runs the whole recovery. init has to come first because it loads the template and sets the
	 * length limit that recover uses.
	 */
	public static void main(String[] args){
		AskDetailRecover recover = new AskDetailRecover();
		recover.init();
		recover.recover();
	}
	
	/**
	 * Counts one day's answered FAQ hits (answer type 1, 2 or at least 100), read from that
	 * month's table. The key has the form faqId#city#brand#platform, and blank parts are replaced
	 * with _NULL_.
	 */
	public Map<String, Integer> getDayFaqNum(Calendar c){
		//非无匹配，并且FAQ_ID不为空
		String sql = "select FAQ_ID, count(FAQ_ID) as cnt, CITY, BRAND, PLATFORM from OM_LOG_ASK_DETAIL_" +
				getTableSuffix(c.getTime()) + " where STAT_KEY  = ? and FAQ_ID is not null" +
				" and (ANSWER_TYPE = 1 or ANSWER_TYPE = 2 or ANSWER_TYPE >= 100) group by FAQ_ID, CITY, BRAND, PLATFORM";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql, new Object[]{DateUtils.dateToString(c.getTime(), "yyyyMMdd")});
		Map<String, Integer> ret = new HashMap<String, Integer>();
		for(Map<String, Object> m : list){
			String faqId = (String)m.get("FAQ_ID");
			String location = (String)m.get("CITY");
			if(StringUtils.isBlank(location)) location = "_NULL_";
			String brand = (String)m.get("BRAND");
			if(StringUtils.isBlank(brand)) brand = "_NULL_";
			String platform = (String)m.get("PLATFORM");
			if(StringUtils.isBlank(platform)) platform = "_NULL_";
			// The database returns the counts as some Number type, so the value goes through
			// Number before intValue.
			ret.put(faqId + "#" + location + "#" + brand + "#" + platform, ((Number)m.get("cnt")).intValue());
		}
		return ret;
	}
	
	/**
	 * Adds up per-FAQ hit counts over six consecutive STAT_KEY values in one month's table, then
	 * prints the 20 largest totals with their FAQ IDs.
	 */
	public void test(){
		//20140101~20140106 热门faq
		Map<String, Integer> m = new HashMap<String, Integer>();
		for(int day = 20140101; day <= 20140106; day ++){
			String sql = "select FAQ_ID, count(FAQ_ID) as cnt, PLATFORM from OM_LOG_ASK_DETAIL_" +
					"201401 where STAT_KEY = '" + day + "' and FAQ_ID is not null and (ANSWER_TYPE = 1 or ANSWER_TYPE = 2 or ANSWER_TYPE >= 100) "+
					"group by FAQ_ID, PLATFORM order by cnt desc";
			System.out.println(sql);
			List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql);
			for(Map<String, Object> row : rows){
				String faqId = (String)row.get("FAQ_ID");
				Integer num = m.get(faqId);
				int n = ((Number)row.get("cnt")).intValue();
				if("e7ef000f07004435bfc722c1eaeefaf6".equals(faqId)) System.out.println(n);
				if(num == null) num = n; else num += n;
				m.put(faqId, num);
			}
		}
		Collection<Integer> values = m.values();
		ArrayList<Integer> arrayList = new ArrayList<Integer>(values);
		Collections.sort(arrayList);
		// Walking down from the end of the sorted list visits the largest totals first, and the
		// loop stops after 20 of them.
		for(int i = arrayList.size() -1; i >= 0 && i >= arrayList.size() -  20; i --){
			int num = arrayList.get(i);
			for(Map.Entry<String, Integer> ent : m.entrySet()){
				if(ent.getValue() == num){
					System.out.println(ent.getKey() + "\t" + num);
				}
			}
		}
	}
	
	/**
	 * An update-then-insert keyed by date, FAQ, location, brand and platform. An existing row gets
	 * its VISIT_NUM replaced, not added to.
	 */
	public void saveDayFaqStat(String date, String faqId, int num, String location, String brand, String platform){
		String sql = "update REP_FAQ_RANKING_DAY set VISIT_NUM = ? where STATDATE = ? and FAQID = ? and LOCATION = ? and BRAND = ? and PLATFORM = ?";
		int updated = jdbcTemplate.update(sql, new Object[]{num, date, faqId, location, brand, platform});
		if(updated == 0){
			sql = "insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM) values(?,?,?,?,?,?)";
			jdbcTemplate.update(sql, new Object[]{date, faqId, num, location, brand, platform});
		}
	}
	
	private void statisticFaq(Calendar c){
		String dateStr = DateUtils.dateToString(c.getTime(), "yyyy-MM-dd");
		Map<String, Integer> dayMap = getDayFaqNum(c);
		for(Map.Entry<String, Integer> ent : dayMap.entrySet()){
			// The key from getDayFaqNum is split back on "#". The four parts come back in order
			// only when no part itself contains "#", and parts that were blank are stored as
			// _NULL_.
			String[] sarr = ent.getKey().split("#");
			String faqId = sarr[0];
			String location = sarr[1];
			String brand = sarr[2];
			String platform = sarr[3];
			int num = ent.getValue();
			saveDayFaqStat(dateStr, faqId, num, location, brand, platform);
		}
	}
}
