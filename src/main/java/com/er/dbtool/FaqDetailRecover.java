/*
 * Replays pipe-delimited vote logs from the "recoverlogs" directory into OM_LOG_FAQ_VOTE, and can
 * also probe how long a QUESTION value the current month's OM_LOG_ASK_DETAIL_yyyyMM table accepts.
 * recover reads each file a line at a time with readLine, turns each accepted line into a
 * LogFaqVote and hands batches of 500 to saveFaqVote. variableCols is filled once, from the first
 * line with at least 11 fields, and sets the CUSTOM columns for every later batch in every file.
 * The length probe does a recursive halving search with test rows whose IDs start with "TTTTTTT",
 * which checkMaxVarcharLen deletes afterwards. init must run before any database call.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DateUtils;
import com.er.dbtool.common.InstructionRank;
import com.er.dbtool.common.LogFaqVote;
import com.er.dbtool.common.SortableUUID;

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

public class FaqDetailRecover {
	
	/**
	 * Named logger shared with FaqRankRecover, so both tools write to the same log.
	 */
	private static final Logger recoverlog = LoggerFactory.getLogger("recoverlog");
	
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Counts probe steps on this instance and is not reset, so it caps the total recursion of all
	 * searches made by one object.
	 */
	private int _retry;
	
	/**
	 * Stays null until recover accepts its first line; saveFaqVote reads it to build the column
	 * list and to decide how many CUSTOM values to bind.
	 */
	private List<String> variableCols = null;
	
	private static final int BATCH_SIZE = 500;
	
	public void init() {
		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app.xml");
		jdbcTemplate = (JdbcTemplate)ctx.getBean("jdbcTemplate");
	}
	
	/**
	 * 检查数据表中QUESTION字段最大支持多少个字节的字符串
	 * @param len	初始预估数据长度
	 * @return	可插入的最大长度
	 */
	public int checkMaxVarcharLen(int len) {
		// The suffix is taken from the current date, so the cleanup hits the same monthly table
		// that _checkDB wrote to, unless the month changes during the search.
		String suffix = getTableSuffix(new Date());
		try {
			// Any failure is printed and len keeps the caller's estimate; the finally block still
			// deletes every probe row.
			len = checkMaxVarcharLen0(len);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Each probe row has ID "TTTTTTT" plus its length, so this prefix match removes all of
			// them at once.
			jdbcTemplate.update("delete from OM_LOG_ASK_DETAIL_" + suffix + " where ID like ?", new Object[] {"TTTTTTT%"});
		}
		recoverlog.info("==>Check max varchar length done and returns "+len);
		return len;
	}
	
	/**
	 * 检查数据库中QUESTION字段最大支持多长长度
	 * @param len	初始预估数据长度
	 * @return	可插入的最大长度
	 */
	public int checkMaxVarcharLen0(int len) {
		try {
			// Tries the estimate first to choose the search direction.
			_checkDB(len);
		} catch (Throwable e) {
			//初始长度插入失败, 从一半长度开始查找
			return _checkMaxVarcharLen(len/2, len);
		}
		// Success makes len the known-good length and twice len the first upward probe; e.g. 100
		// fits, so 200 is tried next.
		return _checkMaxVarcharLen(len*2, len/*开始步进点*/);
	}
	
	public int _checkMaxVarcharLen(int len, int len0) {
		// Past 100 steps the search gives up and returns the last length known to fit.
		_retry ++;
		if (_retry > 100) {
			recoverlog.info("==>Check max varchar Length too much recursive!!!");
			return len0;
		}
		
		int _len = len, _len0 = len0;
		// Half the gap between the probe and the last good length sets the next step; e.g. probe
		// 200 against good 100 gives an offset of 50.
		int _offset = Math.abs(len-len0)/2;/*获取差量, 作为数据库检测长度的偏移量*/
		try {
			// A successful insert moves the next probe up by the offset and records this length as
			// good; a failure moves the next probe down by the offset, e.g. 200 fails so 150 is
			// tried with 100 still good.
			_checkDB(len);
			_len = len + _offset;
			_len0 = len;	//记录可插入的长度
		} catch (Throwable e) {
			_len = len - _offset;	//长度超过限度, 缩小测试长度
		}
		
		// The test compares the next probe with the incoming good length, not with the one just
		// recorded, and returns the incoming good length.
		if (_len - len0 == 1) {	//下一个测试长度只比上次长度大1时结束
			return len0;
		} else {
			return _checkMaxVarcharLen(_len, _len0);	//递归验证是否此长度点能够正确插入
		}
	}
	
	/**
	 * 尝试插入指定长度的QUESTION
	 * @param len
	 * @throws Throwable
	 */
	public void _checkDB(int len) throws Throwable {
		// The suffix is the current month as yyyyMM, e.g. "201705".
		String suffix = getTableSuffix(new Date());
		
		String sql = "insert into " + "OM_LOG_ASK_DETAIL_" + suffix + "(ID,QUESTION) " +
				"values(?,?)";
		StringBuilder buf = new StringBuilder();
		// Repeats the localized "dbtool.dot" text len times, so the stored size depends on that
		// text and on the column's character set.
		for (int i = 0; i < len; i++) {
			buf.append(I18nUtil.t("dbtool.dot"));
		}
		String ques = buf.toString();
		
		try {
			// The ID ends in the length so each probe row is distinct and the prefix delete in
			// checkMaxVarcharLen finds it. A failure is passed up, which the search reads as "too
			// long".
			jdbcTemplate.update(sql, new Object[]{"TTTTTTT" + len, ques});
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * 恢复记录
	 */
	public void recover() {
		File dir = new File("recoverlogs");
		// listFiles returns null when the directory is missing or cannot be read, and then nothing
		// is recovered.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f :files) {
				recoverlog.info("recovering " + f.getName() + " ...(size:"+f.length()+")");
				
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(f, "r");
					String line = null;
					List<LogFaqVote> votes = new ArrayList<LogFaqVote>();
					while ((line = readLine(raf)) != null) {
						try {
							// Keeps empty fields, so "a||b" gives three entries and field
							// positions stay fixed.
							String[] content = StringUtils.splitPreserveAllTokens(line, "|");/*保留空字段*/
							// Lines with fewer than 11 fields are skipped without logging.
							if (content.length < 11) continue;
							formatContent(content);
							
							// Only the first accepted line decides the CUSTOM columns, e.g. 13
							// fields add CUSTOM1 and CUSTOM2. Later lines with other counts still
							// bind according to this list.
							if (variableCols == null) {
								variableCols = new ArrayList<String>();
								if (content.length > 11) {
									variableCols.add("CUSTOM1");
								}
								if (content.length > 12) {
									variableCols.add("CUSTOM2");
								}
								if (content.length > 13) {
									variableCols.add("CUSTOM3");
								}
							}
							
							LogFaqVote vote = new LogFaqVote();
							if (content[0] != null) {
								vote.setVoteTime(DateUtils.stringToDate(content[0], "yyyy-MM-dd HH:mm:ss"));
							}
							// A missing or unparsable time throws here. The inner catch logs it
							// and drops only this line, so every saved vote has a vote time.
							if (vote.getVoteTime() == null) {
								throw new IllegalArgumentException("invalid vote time: " + content[0]);
							}
							vote.setSessionId(content[1]);
							// "web:u1" gives platform "web" and user "u1". Without a colon the
							// whole field is the user and the platform stays unset.
							if (content[2] != null) {
								int idx = content[2].indexOf(":");
								if (idx != -1) {
									vote.setPlatform(content[2].substring(0, idx));
									vote.setUserId(content[2].substring(idx+1));
								} else {
									vote.setUserId(content[2]);
								}
							}
							vote.setFaqId(content[3]);
							vote.setAction(content[4]);
							vote.setCity(content[5]);
							vote.setUserQuestion(content[6]);
							vote.setQuestion(content[7]);
							vote.setAnswer(content[8]);
							vote.setReason(content[9]);
							vote.setBrand(content[10]);
							if (content.length > 11) {
								vote.setCustom1(content[11]);
							}
							if (content.length > 12) {
								vote.setCustom2(content[12]);
							}
							if (content.length > 13) {
								vote.setCustom3(content[13]);
							}
							votes.add(vote);
							
							// A full batch is saved and cleared before the next line, so at most
							// 500 votes are held in memory.
							if (votes.size() == BATCH_SIZE) {
								saveFaqVote(votes);
								votes.clear();
							}
						} catch (Throwable e) {
							// A connection error leaves this file through the outer catch. Any
							// other error is logged; a failed save drops its batch, and a bad line
							// only itself.
							if (isDBConnectionError(e)) throw e;
							recoverlog.error("", e);
							if (votes.size() == BATCH_SIZE) votes.clear();
						}
					}
					
					// Saves the remainder after the last full batch, e.g. 1203 lines give two
					// batches of 500 and a final 203.
					if (votes.size() > 0) {
						try {
							long old = System.currentTimeMillis();
							saveFaqVote(votes);
							recoverlog.info("  --> saving " +  votes.size() + " faqvote logs and costs " + (System.currentTimeMillis()-old) +"ms");
						} catch (Throwable e) {
							// A connection error goes to the outer catch, which logs it and moves
							// on to the next file. Other save errors only lose this last batch.
							if (isDBConnectionError(e)) throw e;
							recoverlog.error("", e);
						}
					}
				} catch (FileNotFoundException e) {
				} catch (Throwable e) {
					recoverlog.error("", e);
				} finally {
					try {
						if (raf != null) {
							// Closed in finally so every outcome releases the file handle; a close
							// error is ignored.
							raf.close();
						}
					} catch (IOException e1) {
					}
				}
			}
		}
	}
	
	/**
	 * True only when the cause, or else the cause's cause, is an SQLException with vendor code
	 * 17002. Any other nesting returns false.
	 */
	private boolean isDBConnectionError(Throwable e) {
		Throwable cause = e.getCause();
		if (cause != null) {
			// Accepts the SQLException one or two levels below e, as JdbcTemplate wraps driver
			// exceptions.
			Throwable rootCause = cause instanceof SQLException ? cause : cause.getCause();
			if (rootCause != null && rootCause instanceof SQLException) {
				SQLException sqle = (SQLException)rootCause;
				if (sqle.getErrorCode() == 17002) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Rethrows after logging so recover can test the failure with isDBConnectionError.
	 */
	public void saveFaqVote(final List<LogFaqVote> votes) throws Throwable {
		try {
			String variCols = "";
			String p = "";
			// With variableCols [CUSTOM1, CUSTOM2] this adds ",CUSTOM1,CUSTOM2" and ",?,?", giving
			// 16 parameters in all.
			if (variableCols != null && variableCols.size() > 0) {
				variCols = "," + StringUtils.join(variableCols.toArray(), ",");
				for (int i = 0; i < variableCols.size(); i++) {
					p += ",?";
				}
			}
			String sql = "insert into OM_LOG_FAQ_VOTE(ID,SESSION_ID,USER_ID,FAQ_ID,PLATFORM,VOTE_TIME,ACTION,CITY,USER_QUESTION,QUESTION,ANSWER,REASON,BRAND,STAT_KEY"+variCols+") " +
					"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?"+p+")";
			// The batch size is the list size, so the list must not change until batchUpdate
			// returns.
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				@Override
				public int getBatchSize() {
					return votes.size();
				}
				
				@Override
				public void setValues(PreparedStatement ps, int idx) throws SQLException {
					LogFaqVote vote = votes.get(idx);
					Date vt = vote.getVoteTime();
					
					// recover keeps only lines with a vote time, which the ID, the timestamp and
					// STAT_KEY all dereference.
					ps.setString(1, SortableUUID.randomUUID(vt));
					ps.setString(2, vote.getSessionId());
					String userId = vote.getUserId();
					// This cuts at a second colon, e.g. "web:u1:x" becomes user "u1:x" in recover
					// and is stored as "u1". A null user stays null.
					int i = userId == null ? -1 : userId.indexOf(":");
					if (i != -1) {
						userId = userId.substring(0, i);
					}
					ps.setString(3, userId);
					ps.setString(4, vote.getFaqId());
					ps.setString(5, vote.getPlatform());
					// Both the timestamp and STAT_KEY come from the vote time. STAT_KEY is its
					// day, e.g. "20170511".
					ps.setTimestamp(6, new Timestamp(vt.getTime()));
					ps.setString(7, vote.getAction());
					ps.setString(8, vote.getCity());
					ps.setString(9, vote.getUserQuestion());
					ps.setString(10, vote.getQuestion());
					ps.setString(11, vote.getAnswer());
					ps.setString(12, vote.getReason());
					ps.setString(13, vote.getBrand());
					ps.setString(14, DateUtils.dateToString(vt, "yyyyMMdd"));
					
					// Binds only as many CUSTOM values as the SQL has placeholders. This relies on
					// recover having set variableCols before the first save.
					if (variableCols.size() > 0) {
						ps.setString(15, vote.getCustom1());
					}
					if (variableCols.size() > 1) {
						ps.setString(16, vote.getCustom2());
					}
					if (variableCols.size() > 2) {
						ps.setString(17, vote.getCustom3());
					}
				}
			});
		} catch (Throwable e) {
			recoverlog.error("", e);
			throw e;
		}
	}
	
	/**
	 * Maps one row by column name to an InstructionRank, reading TIMES and STATUS as ints and the
	 * two times as timestamps.
	 */
	public static class InstructionRankMapper implements RowMapper<InstructionRank> {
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
	
	private String getTableSuffix(Date d) {
		// A null date falls back to now. May 2017 gives "201705".
		if (d == null) d = new Date();
		return DateUtils.dateToString(d, "yyyyMM");
	}
	
	private void formatContent(String[] content) {
		for (int i =0; i< content.length; i++) {
			// Case-insensitive, so "NULL" or "Null" also become null, while empty fields stay "".
			if ("null".equalsIgnoreCase(content[i])) {
				content[i] = null;
			}
		}
	}
	
	private String readLine(RandomAccessFile raf) {
		try {
			List<Byte> bytes = new ArrayList<Byte>();
			int c = -1;
			boolean eol = false;
			// Ends a line at "\n", "\r", "\r\n" or end of file. Bytes are decoded only after the
			// whole line is read, so multi-byte UTF-8 characters are never split.
			while (!eol) {
				switch ((c = raf.read())) {
					case -1:
					case '\n':
						eol = true;
						break;
					case '\r':
						eol = true;
						// After "\r" the next byte is peeked, and the file is rewound if it is not
						// "\n", so a lone "\r" does not swallow the next line's first byte.
						long cur = raf.getFilePointer();
						if ((raf.read()) != '\n') {
							raf.seek(cur);
						}
						break;
					default:
						bytes.add((byte) c);
						break;
				}
			}
			
			// Returns null only at end of file with nothing read. A last line without a line
			// ending is still returned, and a blank line gives "".
			if ((c == -1) && bytes.size() == 0) {
				return null;
			}
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = bytes.get(i);
			}
			return new String(ret, "UTF-8");
		} catch (Exception e) {
			// A read error ends the file like end of file, so recover stops reading that file.
			return null;
		}
	}

	public static void main(String[] args) {
		FaqDetailRecover recover = new FaqDetailRecover();
		recover.init();
		recover.recover();
	}
}
