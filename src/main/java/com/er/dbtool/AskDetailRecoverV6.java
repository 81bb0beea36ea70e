/*
 * Replays pipe-delimited ask-log files from the recoverlogs directory into monthly
 * OM_LOG_ASK_DETAIL_yyyyMM tables and keeps daily and monthly summary tables in step. init loads
 * the JdbcTemplate and then probes the database for the longest QUESTION value it accepts. recover
 * relies on both, cutting question and answer text to that length, parsing each line into a
 * LogAskDetail and handing buffers of up to 500 to saveAsk. saveAsk splits batches at month
 * boundaries, batch-inserts them and then updates unresolved-question or instruction-rank counters
 * row by row. A separate group of methods counts FAQ hits per day from the detail tables and
 * upserts them into REP_FAQ_RANKING_DAY.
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

@SuppressWarnings("deprecation")
public class AskDetailRecoverV6 {
	private final static org.slf4j.Logger recoverlog = LoggerFactory.getLogger("recoverlog");

	/**
	 * Set only by init, so every database method here needs init to have run first.
	 */
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Counts calls of _checkMaxVarcharLen on this object; nothing here resets it, so the cap of
	 * 100 covers all probing done by one instance.
	 */
	private int _retry;
	
	/**
	 * Starting guess for the probe; after init it holds the probed limit that recover uses as the
	 * maximum length of question and answer text.
	 */
	private int maxVarcharLen = 4000;
	
	/**
	 * 变化的
	 */
	private List<String> variableCols = null;
	
	/**
	 * Must run before recover: it loads /app.xml from the classpath, takes the bean named
	 * jdbcTemplate, and replaces maxVarcharLen with the probed limit.
	 */
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate) ctx.getBean("jdbcTemplate");
		maxVarcharLen = checkMaxVarcharLen(maxVarcharLen);
	}
	
	/**
	 * 检查数据库最大的VARCHAR字段长度
	 * @return
	 */
	public int checkMaxVarcharLen(int len) {
		// The suffix comes from the current date, so the cleanup below targets this month's table,
		// the same one _checkDB writes its probe rows to.
		String suffix = getTableSuffix(new Date());
		// Any failure of the whole probe is printed and ignored, leaving len as passed in.
		try {
			len = checkMaxVarcharLen0(len);
		} catch (Throwable e) {
			// 异常时不处理
			e.printStackTrace();
		} finally {
			// Runs whether or not probing failed: every probe row has an ID of TTTTTTT followed by
			// its length, so this LIKE removes all of them.
			jdbcTemplate
					.update("delete from OM_LOG_ASK_DETAIL_" + suffix
							+ " where ID like ?", new Object[] { "TTTTTTT%" });
		}
		recoverlog.info("==>Check max varchar length done and returns " + len);
		return len;
	}
	
	/**
	 * 检测最大长度
	 * @param len
	 * @return
	 */
	public int checkMaxVarcharLen0(int len) {
		//先尝试处理
		try {
			// If len itself can be inserted, the search starts upward at twice len, otherwise
			// downward at half len, with len passed as the second argument in both cases; with
			// 4000, success probes 8000 and failure probes 2000.
			_checkDB(len);
		} catch (Throwable e) {
			return _checkMaxVarcharLen(len / 2, len);
		}
		return _checkMaxVarcharLen(len * 2, len);
	}
	
	/**
	 * 检查最大长度 (递归方式执行)
	 * @param len 本次尝试的长度
	 * @param len0 上一次成功的长度
	 * @return
	 */
	public int _checkMaxVarcharLen(int len, int len0) {
		//递归次数不能过多
		_retry ++;
		// After 100 calls the search stops and returns the value passed in as the last success.
		if (_retry > 100) {
			recoverlog.info("==>Check max varchar Length too much recursive!!!");
			return len0;
		}
		
		int _len = len;
		int _len0 = len0;
		// Half the gap between this probe and the last success; the next probe moves by that much,
		// so steps halve each time, e.g. len 8000 and len0 4000 give 2000.
		int _offset = Math.abs(len - len0) / 2;
		
		try {
			// On success the probe becomes the new last success and the next probe goes offset
			// higher; on failure it goes offset lower. If 8000 fails against 4000, the next call
			// is (6000, 4000); if 6000 then succeeds, the next is (7000, 6000).
			_checkDB(len);
			//如果本次成功，则将本次尝试长度值作为上次试探结果值
			
			//上次成功值
			_len0 = len;
			//本次尝试试探结果值
			_len = len + _offset;
		
		} catch(Throwable e) {
			//本次尝试试探结果值
			_len = len - _offset;
		}
		
		//如果试探值与上次成功值相差1，则结束
		if ((_len - len0) == 1) {
			// Ends when the next probe would be exactly one above the incoming last-success value.
			return len0;
		} else {
			return _checkMaxVarcharLen(_len, _len0);
		}
	}

	/**
	 * Inserts one row holding len repetitions of the dbtool.dot translation into QUESTION; any
	 * database error propagates and counts as failure of that length. The ID carries len, so each
	 * probe row is distinct and matched by the cleanup LIKE.
	 */
	public void _checkDB(int len) throws Throwable {
		String suffix = getTableSuffix(new Date());
		String sql = "insert into OM_LOG_ASK_DETAIL_" + suffix + "(ID,QUESTION) "
					+"values(?,?)";
		
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < len; i++) {
			buf.append(I18nUtil.t("dbtool.dot"));
		}
		String ques = buf.toString();
		try {
			jdbcTemplate.update(sql, new Object[] { "TTTTTTT" + len, ques });
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * Reads every entry of recoverlogs under the working directory; if that path is missing or not
	 * a directory, listFiles returns null and nothing is done.
	 */
	public void recover() {
		File dir = new File("recoverlogs");
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				recoverlog.info("recovering " + f.getName() + " ...(size:" + f.length() + ")");
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(f, "r");
					String lineContent = null;
					final List<LogAskDetail> asks = new ArrayList<LogAskDetail>();
					// The loop ends at end of file and also when readLine hits an I/O error, since
					// both return null; an empty line returns an empty string, which the
					// field-count check skips.
					while ((lineContent = readLine(raf)) != null) {
						try {
							// String.split drops trailing empty fields, so a line ending in empty
							// columns yields fewer fields. Lines with fewer than 13 are skipped
							// silently.
							String[] content = lineContent.split("\\|");
							if (content.length < 13) {
								continue;
							}
							// Every field spelled null, in any letter case, becomes a Java null,
							// which the null checks below treat as absent.
							this.formatContent(content);
							
							// Decided once, from the first line with at least 13 fields, and
							// reused for all later lines and files. If that line had a 14th field,
							// every insert includes PROCESS_COST and lines without one store 0;
							// otherwise costs on later lines are parsed but not written.
							if (this.variableCols == null) {
								this.variableCols = new ArrayList<String>();
								if (content.length > 13) {
									this.variableCols.add("PROCESS_COST");
								}
							}
							
							LogAskDetail ask = new LogAskDetail();
							// A line whose visit time ends up null is rejected here, so saveAsk
							// can rely on every row having one.
							if (content[0] != null) {
								ask.setVisitTime(DateUtils.stringToDate(
										content[0], "yyyy-MM-dd HH:mm:ss"));
							}
							if (ask.getVisitTime() == null) {
								throw new IllegalArgumentException("invalid visit time: " + content[0]);
							}
							ask.setSessionId(content[1]);
							// Split at the first colon, e.g. web:u1 gives platform web and user
							// u1; without a colon the whole field is the user and platform stays
							// unset.
							if (content[2] != null) {
								int idx = content[2].indexOf(":");
								if (idx != -1) {
									ask.setPlatform(content[2].substring(0, idx));
									ask.setUserId(content[2].substring(idx + 1));
								} else {
									ask.setUserId(content[2]);
								}
							}
							ask.setQuestion(content[3]);
							if (ask.getQuestion() != null) {
								String ques = ask.getQuestion();
								// Cut to the first maxVarcharLen characters to stay within the
								// probed limit; answers are cut the same way below.
								if (ques.length() > maxVarcharLen) {
									ask.setQuestion(ques.substring(0,
											maxVarcharLen));
								}
							}
							ask.setAnswer(content[4]);
							if (ask.getAnswer() != null) {
								String ans = ask.getAnswer();
								if (ans.length() > maxVarcharLen) {
									ask.setAnswer(ans.substring(0, maxVarcharLen));
								}
							}
							if (content[5] != null) {
								// A non-numeric answer type throws NumberFormatException, which
								// the catch below logs, dropping only this line.
								ask.setAnswerType(Integer.parseInt(content[5]));
							}
							ask.setFaqId(content[6]);
							ask.setFaqName(content[7]);
							ask.setKeyword(content[8]);
							// City and brand are stored as empty strings instead of null; the
							// unresolved-question lookup compares LOCATION with plain equality and
							// relies on this.
							ask.setCity(content[9] == null ? "" : content[9]);
							ask.setBrand(content[10] == null ? "" : content[10]);

							ask.setSimilarity(Float.valueOf(content[11] == null ? "0" : content[11]));
							ask.setModuleId(content[12]);
							
							if (content.length > 13) {
								ask.setProcessCost(Integer
										.valueOf(content[13] == null ? "0"
												: content[13]));
							}
							asks.add(ask);
							
							// Flushes every 500 rows; the buffer is cleared here only after a
							// successful save, and on failure the catch clears it because it is
							// still full.
							if (asks.size() == 500) {
								long old = System.currentTimeMillis();
								saveAsk(asks);
								recoverlog.info("  --> saving " + asks.size() + " ask logs and costs " + (System.currentTimeMillis() - old) + "ms");
								asks.clear();
							}
						} catch (Throwable e) {
							if (this.isDBConnectionError(e)) {
								// A connection error stops reading this file. The outer catch logs
								// it and the loop goes on to the next file. Any other failure is
								// logged; a failed save drops its batch, and a bad line only
								// itself.
								throw e;
							} else {
								recoverlog.error("", e);
							}
							if (asks.size() == 500) {
								asks.clear();
							}
						}
					}
					
					// Saves the last rows, fewer than 500, at end of file; a connection error is
					// rethrown to the outer catch, which logs it.
					if (asks.size() > 0) {
						try {
							long old = System.currentTimeMillis();
							saveAsk(asks);
							recoverlog.info("  --> saving " + asks.size() + " ask logs and costs " + (System.currentTimeMillis() - old) + "ms");
						} catch (Throwable e) {
							if (this.isDBConnectionError(e)) {
								throw e;	
							} else {
								recoverlog.error("", e);
							}
						}
					}
				} catch (FileNotFoundException e) {
				} catch (Throwable e) {
					recoverlog.error("", e);
				} finally {
					try {
						if (raf != null) {
							raf.close();
						}
					} catch (IOException e) {
						//ignore
					}
				}
			}
		}
	}
	
	
	/**
	 * 是否数据库连接错误
	 */
	private boolean isDBConnectionError(Throwable e) {
		// e itself is never tested, so an SQLException thrown directly, with no cause, returns
		// false.
		Throwable cause = e.getCause();
		if (cause != null) {
			Throwable rootCause = cause instanceof SQLException ? cause : cause.getCause();
			if (rootCause != null && rootCause instanceof SQLException) {
				SQLException sqle = (SQLException) rootCause;
				// Only an SQLException one or two causes below e, with vendor code 17002, counts
				// as a connection error.
				if (sqle.getErrorCode() == 17002) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * 批量插入问答明细
	 * @param asks
	 */
	public void saveAsk(final List<LogAskDetail> asks) throws Throwable {
		// A batch that spans months is saved month by month.
		for (int n = 1; n < asks.size(); n++) {
			// Compares each row's month with the first row's; at the first change, e.g. months A,
			// A, B, the list splits into [A, A] and [B], and the second half recurses so later
			// changes split again. A one-row list skips the loop.
			if (!getTableSuffix(asks.get(n).getVisitTime()).equals(getTableSuffix(asks.get(0).getVisitTime()))) {
				saveAsk(asks.subList(0, n));
				saveAsk(asks.subList(n, asks.size()));
				return;
			}
		}
		try {
			// Optional columns come from variableCols, which recover fills before any save; with
			// PROCESS_COST, one more column name and one more ? follow the 17 fixed ones.
			String variCols = "";
			String p = "";
			if (variableCols != null && variableCols.size() > 0) {
				variCols = "," + StringUtils.join(variableCols.toArray(), ",");
				for (int i = 0; i < variableCols.size(); i++) {
					p += ",?";
				}
			}

			// Every row of the batch, being of one month, goes to the monthly table of the first
			// row's visit time. asks must be non-empty.
			String sql = "insert into OM_LOG_ASK_DETAIL_"
					+ getTableSuffix(asks.get(0).getVisitTime())
					+ "(ID,SESSION_ID,USER_ID,QUESTION,ANSWER,FAQ_ID,FAQ_NAME,VISIT_TIME,ANSWER_TYPE,"
					+ "KEYWORD,PLATFORM,CITY,BRAND,STAT_KEY,QUESTION_TYPE,SIMILARITY,MODULE_ID"
					+ variCols
					+ ") "
					+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"
					+ p + ")";

			// Binds one statement per row with idx running over the list; parameter positions must
			// stay aligned with the column list above.
			this.jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
						public void setValues(PreparedStatement ps, int idx)
								throws SQLException {
							LogAskDetail ask = asks.get(idx);
							// Every row gets a newly generated ID on each run.
							ps.setString(1, SortableUUID.randomUUID());
							ps.setString(2, ask.getSessionId());
							// 用户ID只保留冒号前的部分
							String userId = ask.getUserId();
							// Only the part before the first colon is stored; a null user stays
							// null.
							int i = userId == null ? -1 : userId.indexOf(":");
							if (i != -1) {
								userId = userId.substring(0, i);
							}
							ps.setString(3, userId);
							ps.setString(4, ask.getQuestion());
							ps.setString(5, ask.getAnswer());
							ps.setString(6, ask.getFaqId());
							ps.setString(7, ask.getFaqName());

							Date vt = ask.getVisitTime();
							// recover keeps only lines with a visit time. It also supplies STAT_KEY
							// in yyyyMMdd form.
							ps.setTimestamp(8, new Timestamp(vt
									.getTime()));
							ps.setInt(9, ask.getAnswerType());
							ps.setString(10, ask.getKeyword());
							ps.setString(11, ask.getPlatform());
							ps.setString(12, ask.getCity());
							ps.setString(13, ask.getBrand());
							ps.setString(14, DateUtils.dateToString(vt,
									"yyyyMMdd"));
							//记录问题类型
							String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
							ps.setInt(15, CharSequenceUtils.getType(cst));

							ps.setDouble(16, ask.getSimilarity());
							ps.setString(17, ask.getModuleId());
							// Position 18 is bound only when the extra column was added;
							// PROCESS_COST is its only possible entry, so it is bound as an int.
							if (variableCols.size() > 0) {
								ps.setInt(
										18,
										ask.getProcessCost() == null ? 0 : ask
												.getProcessCost());
							}
						}

						public int getBatchSize() {
							return asks.size();
						}
					});
			
			// 处理未解决问题统计
			for (LogAskDetail ask : asks) {
				// After the insert, answer type 0 counts as unresolved and types above 101 update
				// the instruction rank for both month and day; other types touch no counters.
				if (ask.getAnswerType() == 0) {
					processUnresolvedQues(ask);
				}else if(ask.getAnswerType() > 101){
					/*** 更新指标问答排行**/
					processInstruRank(ask, true);
					processInstruRank(ask, false);
				}
			}
		} catch (Throwable e) {
			// Logged here and rethrown, so recover logs it again and uses isDBConnectionError to
			// decide whether to stop the file.
			recoverlog.error("", e);
			throw e;
		}
	}
	
	/**
	 * Counts one hit for the question text before its first '[', e.g. abc[1] counts under abc,
	 * keyed yyyyMM in the monthly table or yyyyMMdd in the daily one. A missing row is inserted
	 * with TIMES 1; an existing one gets TIMES+1, and UPDATE_TIME becomes the visit time.
	 */
	private void processInstruRank(LogAskDetail ask , boolean byMonth){
		Date vt = ask.getVisitTime();
		String content = ask.getQuestion();
		if(content != null && content.indexOf("[") != -1){
			content = content.substring(0, content.indexOf("["));
		}
		String table = null;
		String statKey = null;
		if(byMonth){
			table = "OM_INSTRUCTION_RANK_MONTH";
			statKey = DateUtils.dateToString(vt, "yyyyMM");
		}else{
			table = "OM_INSTRUCTION_RANK_DAY";
			statKey = DateUtils.dateToString(vt, "yyyyMMdd");
		}
		
		List<InstructionRank>  rankList = jdbcTemplate.query("select * from " + table + " where CONTENT = ? and STAT_KEY=?" , 
				new Object[] { content, statKey }, new InstructionRankMapper());
		
		if (rankList.size() == 0) {
			jdbcTemplate.update("insert into " + table + "(ID,CONTENT,TIMES,CREATE_TIME,UPDATE_TIME,STAT_KEY) values(?,?,?,?,?,?)",
					new Object[] { SortableUUID.randomUUID(), content, 1, vt, vt ,statKey});
		} else {

			List<Object> params = new ArrayList<Object>();
			StringBuilder sbui = new StringBuilder();
			sbui.append("update " + table + " set TIMES=TIMES+1 ");
			sbui.append(", UPDATE_TIME=? where CONTENT=? and STAT_KEY=?");
			params.add(vt);
			params.add(content);
			params.add(statKey);
			jdbcTemplate.update(sbui.toString(), params.toArray());
		}
	}
	
	
	
	/**
	 * 处理未解决问题统计
	 * @param ask 问答明细对象
	 */
	private void processUnresolvedQues(LogAskDetail ask) {
		// Normalizes by dropping each character that Punctuations flags or that stopwords holds as
		// a one-character string; with the space entry, "a b" becomes "ab". Blank questions and
		// those that normalize to nothing are not counted.
		String question = ask.getQuestion();
		if (StringUtils.isNotBlank(question)) {
			StringBuilder normQuestion = new StringBuilder();
			for (int i = 0; i < question.length(); i++) {
				char c = question.charAt(i);
				if (!Punctuations.isPunctuation(c) && !stopwords.contains(String.valueOf(c))) {
					normQuestion.append(c);
				}
			}

			if (normQuestion.length() > 0) {
				// 按日统计一次
				_processUnresolvedQues(ask, normQuestion.toString(), false);
				// 按月统计一次
				_processUnresolvedQues(ask, normQuestion.toString(), true);
			}
		}
	}
	
	
	/**
	 * Adds one hit to the daily or monthly unresolved-question table for the normalized question,
	 * platform and city, inserting a row with TIMES 1 when none matches.
	 */
	private void _processUnresolvedQues(LogAskDetail ask, String normQuestion, boolean byMonth) {
		Date vt = ask.getVisitTime();
		String table = null;
		String statKey = null;
		String platform = ask.getPlatform();
		String location = ask.getCity();
		String cst = StringUtils.isBlank(ask.getKeyword()) ? ask.getQuestion() : ask.getKeyword();
		int type = CharSequenceUtils.getType(cst);
		if (byMonth) { // 月报
			table = "OM_UNRESOLVED_QUES_MONTH";
			statKey = DateUtils.dateToString(vt, "yyyyMM");
		} else { // 天报
			table = "OM_UNRESOLVED_QUES_DAY";
			statKey = DateUtils.dateToString(vt, "yyyyMMdd");
		}
		
		// Rows are keyed by normalized question, period, platform and city. City is never null
		// because recover stores "" instead; a null platform matches a null PLATFORM.
		List<UnresolvedQuestion> drqList = jdbcTemplate.query("select * from " + table + " where NORM_QUESTION = ? and STAT_KEY = ? and (PLATFORM = ? or PLATFORM is null and ? is null) and LOCATION = ?" , 
				new Object[] { normQuestion, statKey, platform, platform, location }, new UnresolvedQuestionMapper());
		
		//如果没有则新增
		if (drqList.size() == 0) {
			jdbcTemplate.update("insert into " + table + "(ID,QUESTION,NORM_QUESTION,TIMES,CREATE_TIME,UPDATE_TIME,TYPE,STAT_KEY,PLATFORM,LOCATION) values(?,?,?,?,?,?,?,?,?,?)",
					new Object[] { SortableUUID.randomUUID(), ask.getQuestion(), normQuestion, 1, vt, vt, type, statKey, platform, location });
		} else {//如果有,则更新
			// Only the first match is read, for its stored question; the update below applies to
			// every row with the same key.
			UnresolvedQuestion drq = drqList.get(0);
			
			List<Object> params = new ArrayList<Object>();
			StringBuilder sbui = new StringBuilder();
			sbui.append("update " + table + " set TIMES=TIMES+1 ");
			//根据字符串长度更新问题
			if(ask.getQuestion().length() > drq.getQuestion().length()){
				sbui.append(", QUESTION=? ");
				params.add(ask.getQuestion());
			}
			
			sbui.append(", UPDATE_TIME=? where NORM_QUESTION=? and STAT_KEY = ? and (PLATFORM = ? or PLATFORM is null and ? is null) and LOCATION = ?");
			params.add(vt);
			params.add(normQuestion);
			params.add(statKey);
			// Platform is bound twice, once for the equality and once for the is-null test.
			params.add(platform);
			params.add(platform);
			params.add(location);
			jdbcTemplate.update(sbui.toString(), params.toArray());
		}
	}
	
	
	/**
	 * Maps a row of either rank table, including STATUS, so both tables need that column;
	 * processInstruRank uses only whether any row came back.
	 */
	public static class InstructionRankMapper implements RowMapper<InstructionRank>{
		 public InstructionRank mapRow(ResultSet rs,int idx) throws SQLException{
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
	 * 未解决问题MAPPER
	 */
	public static class UnresolvedQuestionMapper implements RowMapper<UnresolvedQuestion>{
		 /**
		  * Besides the match count, _processUnresolvedQues reads only the QUESTION value mapped
		  * here.
		  */
		 public UnresolvedQuestion mapRow(ResultSet rs,int idx) throws SQLException{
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
	 * 获取表后缀
	 * @param d 时间
	 * @return
	 */
	private String getTableSuffix(Date d) {
		// A null date falls back to now, giving the current month's yyyyMM.
		if (d == null) {
			d = new Date();
		}
		return DateUtils.dateToString(d, "yyyyMM");
	}
	
	/**
	 * 将内容中的"null"字符串转为null
	 * @param content
	 */
	private void formatContent(String[] content) {
		// Works in place on the split array; only an exact null, ignoring case, is replaced, so
		// values such as nullx stay.
		for(int i = 0; i < content.length; i++) {
			if ("null".equalsIgnoreCase(content[i])) {
				content[i] = null;
			}
		}
	}
	
	/**
	 * 读一个文本行
	 * @param raf 随机读取器
	 * @return
	 */
	private String readLine(RandomAccessFile raf) {
		// Collects raw bytes up to a line break and decodes them together as UTF-8, so multi-byte
		// characters stay whole.
		try {
			List<Byte> bytes = new ArrayList<Byte>();
			byte c = -1;
			
			boolean eol = false;
			while (!eol) {
				// read()在文件末尾返回-1
				switch (c = (byte) raf.read()) {
					case -1:
					case '\n':
						eol = true;
						break;
					// \r ends the line; if the next byte is not \n the pointer goes back so that
					// byte starts the next line, making \r\n one break and a lone \r one break.
					case '\r':
						eol = true;
						long cur = raf.getFilePointer();
						if (raf.read() != '\n') {
							raf.seek(cur);
						}
						break;	
					default:
						bytes.add(c);
						break;
				}
			}
	
			// End of file with nothing collected means no more lines; a last line without a
			// trailing break is still returned, since c is -1 but bytes are present.
			if ((c == -1) && (bytes.size() == 0)) {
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
	
    // 高频字
	private static Set<String> stopwords = new HashSet<String>();
	static {
		// processUnresolvedQues looks this set up with each single character of a question as the
		// key.
		stopwords.add(" "); stopwords.add("\u3000"); stopwords.add("\u55ec"); stopwords.add("\u54fc"); stopwords.add("\u54fc"); stopwords.add("\u5566"); stopwords.add("\u5417");
		stopwords.add("\u5450"); stopwords.add("\u5462"); stopwords.add("\u5662"); stopwords.add("\u54e6"); stopwords.add("\u5478"); stopwords.add("\u54c7"); stopwords.add("\u5582");
		stopwords.add("\u5594"); stopwords.add("\u5440"); stopwords.add("\u54d1"); stopwords.add("\u5466"); stopwords.add("\u54ce"); stopwords.add("\u561b"); stopwords.add("\u4e48");
		stopwords.add("\u9ebd"); stopwords.add("\u54df"); stopwords.add("\u54af"); stopwords.add("\u7740"); stopwords.add("\u5f97"); stopwords.add("\u7684"); stopwords.add("\u4e86");
		stopwords.add("\u554a\u54df"); stopwords.add("\u54ce\u54df"); stopwords.add("\u54ce\u5537"); stopwords.add("\u54ce\u5466"); stopwords.add("\u54ce\u5440"); stopwords.add("\u5509\u5440"); stopwords.add("\u5509\u54df");
		stopwords.add("\u54c8\u54c8"); stopwords.add("\u563b\u563b"); stopwords.add("haha"); stopwords.add("hehe"); stopwords.add("\u563f\u563f"); stopwords.add("\u5475\u5475");
		stopwords.add("\u54fc\u54fc"); stopwords.add("\u554a"); stopwords.add("\u5427"); stopwords.add("\u5443");
	}
    
	
	/**
	 * init comes first because recover needs the template and the probed length.
	 */
	public static void main(String[] args) {
		AskDetailRecoverV6 recover = new AskDetailRecoverV6();
		recover.init();
		recover.recover();
	}
	
	
	
	
	
	
	
	
	
	/**
	 * 获取当天的热点FAQ
	 * @param c
	 * @return
	 */
	public Map<String, Integer> getDayFaqNum(Calendar c) {
		// Counts rows of c's day in c's monthly table per FAQ, city, brand and platform, matching
		// STAT_KEY as yyyyMMdd; only rows with a FAQ id and answer type 1, 2, or 100 and above
		// count.
		String sql = "select FAQ_ID, count(FAQ_ID) as cnt, CITY, BRAND, PLATFORM from OM_LOG_ASK_DETAIL_" + getTableSuffix(c.getTime())
					+" where STAT_KEY  = ? and FAQ_ID is not null and (ANSWER_TYPE = 1 or ANSWER_TYPE = 2 or ANSWER_TYPE >= 100)"
                + " group by FAQ_ID, CITY, BRAND, PLATFORM";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql,
				new Object[] { DateUtils.dateToString(c.getTime(), "yyyyMMdd") });
		Map<String, Integer> ret = new HashMap<String, Integer>();
		
		for (Map<String, Object> m : list) {
			String faqId = (String)m.get("FAQ_ID");
			String location = (String)m.get("CITY");
			// Blank city, brand or platform become _NULL_ so every key has four parts, e.g. FAQ
			// f1, no city, brand b, platform web gives f1#_NULL_#b#web.
			if (StringUtils.isBlank(location)) {
				location = "_NULL_";
			}
			String brand = (String)m.get("BRAND");
			if (StringUtils.isBlank(brand)) {
				brand = "_NULL_";
			}
			String platform = (String)m.get("PLATFORM");
			if (StringUtils.isBlank(platform)) {
				platform = "_NULL_";
			}
			ret.put(faqId + "#" + location + "#" + brand + "#" + platform, ((Number)m.get("cnt")).intValue());
		}
		
		return ret;
	}
	
	/**
	 * Sums per-FAQ counts over a fixed range of day keys in one fixed monthly table, printing each
	 * query, then prints the FAQs whose totals are among the 20 largest.
	 */
	public void test() {
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (int day = 20140101; day <= 20140106; day++) {
			String sql = "select FAQ_ID, count(FAQ_ID) as cnt, PLATFORM from OM_LOG_ASK_DETAIL_201401" 
						+" where STAT_KEY = '" + day + "' and FAQ_ID is not null and (ANSWER_TYPE = 1 or ANSWER_TYPE = 2 or ANSWER_TYPE >= 100) "
						+"group by FAQ_ID, PLATFORM order by cnt desc";
			System.out.println(sql);
	        List<Map<String,Object>> rows = jdbcTemplate.queryForList(sql);
	        for (Map<String,Object> row : rows) {
	        	String faqId = (String)row.get("FAQ_ID");
	        	Integer num = m.get(faqId);
	        	int n = ((Number)row.get("cnt")).intValue();
	        	if ("e7ef000f07004435bfc722c1eaeefaf6".equals(faqId)) {
	        		System.out.println(n);
	        	}
	        	if (num == null) {
	        		num = n;
	        	} else {
	        		num += n;
	        	}
	        	m.put(faqId, num);
	        }
		}
		
		Collection<Integer> values = m.values();
		ArrayList<Integer> arrayList = new ArrayList<Integer>(values);
		Collections.sort(arrayList);
		// Walks the sorted totals from the largest down through at most 20 entries and, for each,
		// prints every FAQ with that total, so a total shared by several FAQs prints all of them
		// at each of its positions.
		for (int i = arrayList.size() - 1; i >= 0 && i >= arrayList.size() - 20; i--) {
			int num = arrayList.get(i);
			for (Map.Entry<String, Integer> ent : m.entrySet()) {
				if (ent.getValue() == num) {
					System.out.println(ent.getKey() + "	" + num);
				}
			}
		}

	}
	
	/**
	 * 保存FAQ统计记录
	 * @param date
	 * @param faqId
	 * @param num
	 */
	public void saveDayFaqStat(String date, String faqId, int num, String location, String brand, String platform) {
		// Overwrites VISIT_NUM with num rather than adding to it, and inserts only when no row
		// matched; calling twice with 5 leaves 5.
		String sql = "update REP_FAQ_RANKING_DAY set VISIT_NUM = ? where STATDATE = ? and FAQID = ? and LOCATION = ? and BRAND = ? and PLATFORM = ?";
        int updated = jdbcTemplate.update(sql, new Object[]{ num, date, faqId, location, brand, platform });
        if (updated == 0) {//没有则新增
        	sql = "insert into REP_FAQ_RANKING_DAY(STATDATE,FAQID,VISIT_NUM,LOCATION,BRAND,PLATFORM) values(?,?,?,?,?,?)";
        	jdbcTemplate.update(sql, new Object[]{ date, faqId, num, location, brand, platform });
        }
	}
	
	/**
	 * 统计FAQ问答点击量
	 * @param c
	 */
	private void statisticFaq(Calendar c) {
		// Splits each key back into its four parts on '#'; the _NULL_ placeholders are stored as
		// they are, and the date is written as yyyy-MM-dd while the count query matched yyyyMMdd.
		String dateStr = DateUtils.dateToString(c.getTime(), "yyyy-MM-dd");
		Map<String, Integer> dayMap = getDayFaqNum(c);
		for (Map.Entry<String, Integer> ent : dayMap.entrySet()) {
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
