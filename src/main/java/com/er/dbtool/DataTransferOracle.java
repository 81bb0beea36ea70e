/*
 * Copies table rows from a source database into a target database, reading the table list from the
 * bundled DDL script and pulling rows in pages of 500. init must run first: it builds the
 * JdbcTemplates, probes the target for the longest varchar value it accepts, and fills tableMap
 * and columnMap. validate then walks tableMap in file order, empties each target table and
 * re-inserts the source rows, truncating strings to the probed length. The probe methods insert
 * trial rows into a monthly log table and share the _retry counter.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nHelper;
import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DateUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.TIMESTAMP;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * oracle数据库迁移
 * Copies the data of the tables defined in the DDL file from the source database to the target database.
 */
public class DataTransferOracle {
	protected DatabaseValidatorConfiger databaseValidatorConfiger;

	public void setDatabaseValidatorConfiger(
			DatabaseValidatorConfiger databaseValidatorConfiger) {
		this.databaseValidatorConfiger = databaseValidatorConfiger;
	}

	private JdbcTemplate jdbcTemplateSource;
	private JdbcTemplate jdbcTemplateTarget;

	private Map<String, String> tableMap = new LinkedHashMap<String, String>(); // tableName -> tableDDL.
	private Map<String, Map<String, String>> columnMap = new LinkedHashMap<String, Map<String, String>>();// tableName -> (columnName -> alter DDL)

	// specify the max length of varchar column.
	private int maxVarcharLen = 4000;

	/**
	 * The varchar probe needs jdbcTemplateTarget, so it must follow the bean lookups and precede
	 * validate, which reads maxVarcharLen.
	 */
	public void init(boolean commonOnly) throws Exception {

		ApplicationContext ctx = new ClassPathXmlApplicationContext("/app0.xml");
		jdbcTemplateSource = (JdbcTemplate) ctx.getBean("jdbcTemplateSource");//oracle
		jdbcTemplateTarget = (JdbcTemplate) ctx.getBean("jdbcTemplateTarget");//mysql

		// check max varchar len
		maxVarcharLen = this.checkMaxVarcharLen(maxVarcharLen);
		// Group 2 captures the quoted table name; the same pattern is reused below to strip the
		// CREATE TABLE prefix.
		String tableRegex = "CREATE TABLE (\"|`)([^\"^`]+)(\"|`)";
		String file = "/mysql.sql";

		// load sql file into ddlLines
		List<String> ddlLines;
		InputStream inputStream = this.getClass().getResourceAsStream(file);
		if (inputStream == null) {
			throw new FileNotFoundException(file);
		}
		ddlLines = IOUtils.readLines(inputStream);
		I18nHelper.formSqlList(ddlLines);
		inputStream.close();
		Pattern tablePtn = Pattern.compile(tableRegex);
		Pattern columnPtn = Pattern.compile("(\"|`)([^\"^`]+)(\"|`)");
		for (String tableDDL : ddlLines) {
			tableDDL = tableDDL.trim();
			Matcher tableMatcher = tablePtn.matcher(tableDDL);
			// Each line is one full statement. For "CREATE TABLE `T` (`A` int, `B` decimal(10,2),
			// PRIMARY KEY (`A`))", stripping the prefix and the two leading and one trailing
			// character leaves the column list; splitting only at commas followed by a quote or
			// PRIMARY keeps "decimal(10,2)" whole, yielding `A` and `B` entries like "ALTER TABLE
			// T ADD `A` int".
			if (tableMatcher.find()) {
				String tableName = tableMatcher.group(2);
				tableMap.put(tableName, tableDDL);
				// extract columns also for tables.
				String columnStr = tableDDL.replaceAll(tableRegex, "");
				// split each column by ',' (followed by optional blanks) if
				// followed by ` | " | PRIMARY
				String[] columns = columnStr.substring(2,
						columnStr.length() - 1).split(",\\s*(?=`|\"|PRIMARY)");
				Map<String, String> tableColsMap = new LinkedHashMap<String, String>();
				for (String columnDef : columns) {
					// columnDef maybe like : PRIMARY KEY (`WORKFLOW_ID`)
					if (!columnDef.contains("PRIMARY KEY")) {
						Matcher columnMatcher = columnPtn.matcher(columnDef);
						if (columnMatcher.find()) {
							tableColsMap.put(columnMatcher.group(2), "ALTER TABLE "
											+ tableName + " ADD " + columnDef);
						}
					}
				}
				columnMap.put(tableName, tableColsMap);
			} else {
				// process view
				String viewDDL = tableMap.get("views");
				// Every line that does not match, blank lines included, is joined with "|" under
				// the "views" key, which validate skips.
				if (viewDDL == null) {
					viewDDL = tableDDL;
				} else {
					// append view get
					viewDDL += "|" + tableDDL;
				}
				// save view ddl
				tableMap.put("views", viewDDL);

			}
		}
	}

	/**
	 * 执行数据迁移
	 */
	public void validate() throws Exception {
		// transfer table by table.
		Iterator<String> keys = tableMap.keySet().iterator();
		// tableMap is a LinkedHashMap, so tables are copied in the order they appear in the
		// script.
		while (keys.hasNext()) {
			String tbName = keys.next();

			// skip OM_ tables and views.
			boolean process = !tbName.startsWith("OM_")
					 && !tbName.contains("views") && !tbName.contains("VIEWS");

			if (process) {
				System.out.println("processing "+tbName);
				try {
					// Tables named in the script but absent from the source are reported and
					// skipped before the target table is emptied.
					jdbcTemplateSource.queryForList("select 1 from " + tbName);
				} catch (Exception e) {
					System.out.println("tableName: "+tbName+" does not exist, ignore and continue...");
					continue;
				}
				// clean up.
				jdbcTemplateTarget.update("delete from " + tbName);
				// get row count of table first.
				int total = jdbcTemplateSource.queryForInt("select count(*) from " + tbName);
				if (total>0) {
					int batchSize = 500;
					// times is the ceiling of total/500; for 1201 rows this gives 3 pages starting
					// at 0, 500 and 1000 with limits 500, 500 and 201.
					int times = (total % batchSize == 0) ? (total / batchSize)
							: (total / batchSize) + 1;
					// read the source table in batches of batchSize rows and
					// insert each batch into the target table.

					for (int i = 0; i < times; i++) {
						int start = i * batchSize;
						int limit = batchSize;
						if (start + batchSize > total) {
							limit = total - start;
						}
						final int _limit=limit;
						// A new handler is created per page, so sql, paramsList and idx start
						// fresh each page. The bounds {start+limit, start} are bound to the
						// statement built by DBHelper; for the last page of 1201 rows they are
						// {1201, 1000}.
						jdbcTemplateSource.query(DBHelper.getOracleLimitSQL("select * from " + tbName), new RowCallbackHandler() {
									private String sql = null;
									private List<Object[]> paramsList = new ArrayList<Object[]>();
									int idx=0;
									// Column count with the ROWNUM_ paging column removed; it
									// sizes rowValues and matches the placeholder count.
									int _columnCount;
									@Override
									public void processRow(ResultSet rs)
											throws SQLException {
										idx++;
										int columnCount=rs.getMetaData().getColumnCount();
										// The insert statement is built once from the first row's
										// metadata and reused for the rest of the page.
										if (sql == null) {
											_columnCount = columnCount;
											String insertSql = "insert into "
													+ tbName
													+ "($cols) values(";
											String columnNames="";
											for (int i = 0; i< columnCount; i++) {
												String columnName = rs.getMetaData().getColumnName(i+1);
												// the paging column is not copied
												if ("ROWNUM_".equals(columnName)) {
													// ROWNUM_ gets neither a placeholder nor a column
													// name, so the insert lists only real table columns.
													_columnCount--;
												}else{
													insertSql+="?,";
													columnNames+=columnName+",";
												}
											}
											insertSql=insertSql.substring(0, insertSql.length()-1).replace("$cols", columnNames.substring(0, columnNames.length()-1));
											insertSql+= ")";
											sql=insertSql;
										}
										
										Object[] rowValues=new Object[_columnCount];
										for (int i = 0; i < _columnCount; i++) {
											Object object=rs.getObject(i+1);
											if (object instanceof String ){
												String str = (String)object;
												if (str.length()>maxVarcharLen) {
													rowValues[i]=str.substring(0, maxVarcharLen);
													continue;
												}
											}else if (object instanceof TIMESTAMP) {
												// Oracle TIMESTAMP values are turned into
												// java.util.Date through their millisecond time so
												// the target driver can bind them with setObject.
												TIMESTAMP t = (TIMESTAMP) object;
												long time = t.timestampValue().getTime();
												object = new Date(time);
											}
											rowValues[i]=object;
										}
										paramsList.add(rowValues);
										// Rows accumulate until the page's expected count is
										// reached, then the whole page is sent as a single JDBC
										// batch.
										if (idx==_limit) {
											// KEY is a reserved word in the target database
											sql=sql.replace(",KEY,", ",`KEY`,");
											// Only a KEY column with columns on both sides matches
											// ",KEY,"; e.g. "(A,KEY,B)" becomes "(A,`KEY`,B)".
											jdbcTemplateTarget.batchUpdate(sql,new BatchPreparedStatementSetter() {
											@Override
											public void setValues(
													PreparedStatement ps, int i)
													throws SQLException {
												Object[] objects=paramsList.get(i);
												for (int k = 1; k <= objects.length; k++) {
													ps.setObject(k, objects[k-1]);
												}
											}
											@Override
											public int getBatchSize() {
												return paramsList.size();
											}
										});
										}
									}
								}, new Object[]{start+limit, start});
					}
				}
			}
		}
		System.out.println("transfer done !");
	}

	/**
	 * Runs init then validate; any exception is printed and ends the run.
	 */
	public static void main(String[] args) {
		DataTransferOracle transfer = new DataTransferOracle();
		try {
			transfer.init(false);
			transfer.validate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查varchar字段的max len
	 */
	public int checkMaxVarcharLen(int len) {
		// Suffix is computed once here so the cleanup deletes from the same monthly table the
		// probes wrote to.
		String suffix = getTableSuffix(new Date());
		try {
			len = this.checkMaxVarcharLen0(len);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so trial rows, all with IDs starting with the probe prefix, are
			// removed even when probing throws; on such a throw len keeps its input value.
			jdbcTemplateTarget.update("delete from OM_LOG_ASK_DETAIL_" + suffix + " where ID like ?", new Object[] { "TTTTTTT%" });
		}
		System.out.println("==>Check max varchar length done and returns " + len);
		return len;
	}

	/**
	 * One first probe picks the direction: if len fails the search starts at len/2, otherwise at
	 * len*2, with len as the reference point.
	 */
	public int checkMaxVarcharLen0(int len) {
		try {
			this._checkDB(len);
		} catch (Throwable e) {
			// failed when max len.need reduce.
			return this._checkMaxVarcharLen(len / 2, len);
		}

		// success when max len , need increase.
		return this._checkMaxVarcharLen(len * 2, len);
	}
	
	/**
	 * counting recursive number in case of StackOverflow.
	 */
	private int _retry;

	/**
	 * Binary search: the step is half the distance to len0; a successful insert moves up and makes
	 * len the new lower bound, a failure moves down. From 4000 succeeding, 8000 failing gives
	 * 6000, then steps of 1000, 500 and so on. It returns len0 once the next probe is exactly one
	 * above it, or after more than 100 calls in total, since _retry is never reset.
	 */
	public int _checkMaxVarcharLen(int len, int len0) {
		_retry++;
		if (_retry > 100) {
			System.out.println("==>Check max varchar Length too much recursive!!!");
			return len0;
		}

		// save previous length for offset.
		int _len = len;
		int _len0 = len0;
		int _offset = Math.abs(len - len0) / 2;
		try {
			this._checkDB(len);

			// success when max len , need increase.
			_len = len + _offset;
			_len0 = len;
		} catch (Throwable e) {
			// failed when max len.need reduce.
			_len = len - _offset;
		}
		// divide by 2 until _len - len0 = 1;
		if (_len - len0 == 1) {
			// For len0=4000, len=4001: offset is 0, so _len is 4001 either way and the method
			// returns 4000.
			return len0;
		}
		return this._checkMaxVarcharLen(_len, _len0);
	}

	/**
	 * 真正的做检查.
	 * 
	 * @param len
	 *            一个varchar的字段长度值
	 * @throws Throwable
	 *             如果len大于实际数据库里该字段的最大长度将会报错
	 */
	public void _checkDB(int len) throws Throwable {

		// The probe table name carries the current year and month, so a different monthly table is
		// used each month.
		String suffix = getTableSuffix(new Date());
		// try to update the table to check the validation of the len.
		StringBuilder b = new StringBuilder();
		String sql = b.append("insert into OM_LOG_ASK_DETAIL_").append(suffix).append("(ID,QUESTION) ").append("values(?,?)").toString();

		b = new StringBuilder();
		// The string is len repetitions of one translated "dbtool.dot" text, so its length is len
		// times that text's length.
		for (int i = 0; i < len; i++) {
			b.append(I18nUtil.t("dbtool.dot"));
		}

		String ques = b.toString();
		try {
			// Any insert failure, not only a length error, is rethrown and counted by the callers
			// as "too long".
			jdbcTemplateTarget.update(sql, new Object[] { "TTTTTTT" + len, ques });
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * A null date falls back to now; the result is the year and month as yyyyMM.
	 */
	private String getTableSuffix(Date d) {
		if (d == null) {
			d = new Date();
		}
		return DateUtils.dateToString(d, "yyyyMM");
	}
}
