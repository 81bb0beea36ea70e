/*
 * Brings a database schema in line with DDL scripts bundled on the class path. init picks the
 * script set from the JDBC driver name, parses each CREATE TABLE line into a table statement plus
 * one ALTER statement per column, and loads the index, comment, extra and seed-data scripts.
 * validate then creates missing tables and columns, optionally two sharded union views, indexes,
 * seed rows for empty tables, comments and extra SQL, all through the configured JdbcTemplate.
 * Tables whose names contain {TABLE_SUFFIX} exist once per month, and validateMonthlyLogTable
 * walks back over earlier months to add missing columns and indexes to them. The parsed maps and
 * the database-type flags set by init are the shared state every later step reads, so init must
 * run first.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nHelper;
import com.fenverio.dbtool.common.I18nUtil;
import com.er.dbtool.common.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Call order matters: set the configer and the version flags first, then call init, then validate
 * or validateMonthlyLogTable. init reads isVersionStandard and isVersionCluster to choose scripts,
 * so setting them afterwards only changes what the later steps skip.
 */
public class DatabaseValidator {

    /**
     * Set by init from the configer, or to an Slf4jLogger when the configer returns none; progress
     * lines go through it, while many failures are printed with printStackTrace instead.
     */
    private Logger logger;

    /**
     * Supplies the logger, JdbcTemplate, driver name, JDBC user name and named properties such as
     * strict_mode, tablespace, index_tablespace, jdbc.url, logTableEndDate, tablePartitionDays and
     * executeExtraSQL; must be set before init.
     */
    protected DatabaseValidatorConfiger databaseValidatorConfiger;

    public void setDatabaseValidatorConfiger(DatabaseValidatorConfiger databaseValidatorConfiger) {
        this.databaseValidatorConfiger = databaseValidatorConfiger;
    }

    /**
     * Taken from the configer in init; every statement runs through it, and validateTables and
     * validateMonthlyLogTable also borrow a raw connection from its DataSource for metadata
     * lookups.
     */
    private JdbcTemplate jdbcTemplate;

    // Table name -> CREATE statement
    private Map<String, String> tableMap = new LinkedHashMap<>();

    // Table name -> column name -> ADD statement
    private Map<String, Map<String, String>> columnMap = new LinkedHashMap<>();

    /**
     * Stays empty when /index.sql is not on the class path.
     */
    private List<String> indexList = new ArrayList<>();

    /**
     * Stays empty when /comment.sql is not on the class path.
     */
    private List<String> commentList = new ArrayList<>();

    /**
     * Unlike the other lists this stays null until /extra.sql is found, which is why validateExtra
     * checks for null.
     */
    private List<String> extraList;

    /**
     * Seed INSERT statements grouped by target table, in the order tables first appear across the
     * loaded init-data files.
     */
    private Map<String, List<String>> initDataMap = new LinkedHashMap<>();


    /**
     * Exactly one of these four flags is set true by init from the driver name; nothing here
     * clears them, so a second init on the same instance keeps the earlier flags.
     */
    public boolean isDB2;

    public boolean isMysql;

    public boolean isOracle;

    public boolean isSqlServer;

    /**
     * Limits table validation to PUB_ tables and skips seed data; init(boolean) overwrites it.
     */
    private boolean commonOnly;

    /**
     * Read only for Oracle and DB2 from the tablespace property; appended to CREATE TABLE as
     * TABLESPACE on Oracle or IN on DB2.
     */
    private String tableSpace;

    /**
     * Read only for Oracle and DB2 from index_tablespace; used for primary-key indexes, secondary
     * indexes and, on Oracle, LOB storage.
     */
    private String indexTableSpace;

    /**
     * When true, init appends the std- script for the database after the base script.
     */
    private boolean isVersionStandard;

    /**
     * Selects the cluster seed file, restricts tables to the C_, AUTH_ and OM_LOG_SYSTEM prefixes,
     * and makes validate skip views, indexes and comments.
     */
    private boolean isVersionCluster;

    /**
     * Set from the strict_mode property; rewrites VARBINARY and BLOB to VARCHAR(4000) while
     * parsing and makes validate skip the views.
     */
    private boolean isStrictMode;

    /**
     * Fallback logger that writes at info level to the SLF4J logger named db.
     */
    private static class Slf4jLogger implements Logger {
        private static final org.slf4j.Logger log = LoggerFactory.getLogger("db");

        @Override
        public void info(String s) {
            log.info(s);
        }
    }

    /**
     * Loads the table, index, comment, extra and init-data scripts for the configured database.
     *
     * @throws Exception
     */
    public void init() throws Exception {
        // Same as init(false), so every table is considered, not only PUB_ ones.
        init(false);
    }

    /**
     * Resolves everything validate needs in one pass: the logger, the flags, the table script for
     * the driver, and the optional index, comment, extra and seed scripts. A missing table script
     * throws FileNotFoundException, while the optional scripts are simply skipped when absent.
     */
    public void init(boolean commonOnly) throws Exception {
        this.logger = databaseValidatorConfiger.getLogger();
        if (this.logger == null) {
            this.logger = new Slf4jLogger();
        }
        this.commonOnly = commonOnly;
        // Only the exact string true enables strict mode; any other value, or none, leaves it off.
        this.isStrictMode = "true".equals(databaseValidatorConfiger.getProperty("strict_mode"));
        this.jdbcTemplate = databaseValidatorConfiger.getJdbcTemplate();
        String driver = databaseValidatorConfiger.getJdbcDriver();
        String file = null;
        String stdfile = null;
        String tableRegex = "CREATE TABLE (\"|`)([^\"^`]+)(\"|`)";
        // Driver names are matched by substring, checked in this order: oracle or nds, then
        // sqlserver or jtds, then mysql, then db2; a name that contains both oracle and mysql is
        // therefore treated as Oracle.
        if (driver.indexOf("oracle") == -1 && driver.indexOf("nds") == -1) {// oracle nds-oracle
            if (driver.indexOf("sqlserver") == -1 && driver.indexOf("jtds") == -1) {// sqlserver jtds
                if (driver.indexOf("mysql") != -1) {// mysql
                    isMysql = true;
                    file = "/mysql.sql";
                    stdfile = "/std-mysql.sql";
                } else if (driver.indexOf("db2") != -1) {// db2
                    isDB2 = true;
                    file = "/db2.sql";
                    String prop = databaseValidatorConfiger.getProperty("index_tablespace");
                    if (StringUtils.isNotBlank(prop)) {
                        indexTableSpace = prop;
                    }
                    prop = databaseValidatorConfiger.getProperty("tablespace");
                    if (StringUtils.isNotBlank(prop)) {
                        tableSpace = prop;
                    }
                    stdfile = "/std-db2.sql";
                } else {// fallback
                    isMysql = true;
                    file = "/oracle.sql";
                }
            } else {
                isSqlServer = true;
                file = "/sqlserver.sql";
                stdfile = "/std-sqlserver.sql";
            }
        } else {
            isOracle = true;
            file = "/oracle.sql";
            stdfile = "/std-oracle.sql";
            // A blank or missing tablespace property leaves its field null, which suppresses every
            // TABLESPACE and IN clause later on; the DB2 branch reads both properties the same
            // way.
            String prop = databaseValidatorConfiger.getProperty("index_tablespace");
            if (StringUtils.isNotBlank(prop)) {
                indexTableSpace = prop;
            }
            prop = databaseValidatorConfiger.getProperty("tablespace");
            if (StringUtils.isNotBlank(prop)) {
                tableSpace = prop;
            }
        }
        // Each script line is handled as one statement, so every CREATE TABLE must sit on a single
        // line for the column parsing to work.
        InputStream is = this.getClass().getResourceAsStream(file);
        if (is == null) {
            throw new FileNotFoundException(file);
        }
        // The lines are handed to I18nHelper.formSqlList before parsing, as are the index,
        // comment, extra and seed lists.
        List<String> ddls = IOUtils.readLines(is, "UTF-8");
        I18nHelper.formSqlList(ddls);
        // The std- lines come after the base lines, so a table defined in both keeps its original
        // position in tableMap but takes the later statement.
        if (isVersionStandard) {
            if (stdfile == null) {
                stdfile = "/std-oracle.sql";
            }
            is.close();
            is = this.getClass().getResourceAsStream(stdfile);
            ddls.addAll(IOUtils.readLines(is, "UTF-8"));
        }
        is.close();
        // Group 2 of tablePtn is the table name between double quotes or backticks; columnPtn
        // finds the first quoted identifier in a column definition, which is taken as that
        // column's name.
        Pattern tablePtn = Pattern.compile(tableRegex);
        Pattern columnPtn = Pattern.compile("(\"|`)([^\"^`]+)(\"|`)");
        for (String tableDDL : ddls) {
            tableDDL = tableDDL.trim();
            // The replacement is plain text over the whole line, not per column definition.
            if (this.isStrictMode) {
                if (tableDDL.indexOf("VARBINARY") > 0) {
                    tableDDL = tableDDL.replace("VARBINARY", "VARCHAR(4000)");
                }
                if (tableDDL.indexOf("BLOB") > 0) {
                    tableDDL = tableDDL.replace("BLOB", "VARCHAR(4000)");
                }
            }
            Matcher tm = tablePtn.matcher(tableDDL);
            if (tm.find()) {
                String tableName = tm.group(2);
                tableMap.put(tableName, tableDDL);
                // Worked example: CREATE TABLE "T" ("A" INT, "B" DECIMAL(10, 2), PRIMARY KEY
                // ("A")) loses its CREATE TABLE "T" prefix, the substring strips the leading space
                // and parenthesis and the final parenthesis, and the split breaks only before a
                // quote, backtick or PRIMARY, giving "A" INT, "B" DECIMAL(10, 2) and PRIMARY KEY
                // ("A"). The comma inside DECIMAL stays because a digit follows it.
                String columnStr = tableDDL.replaceAll(tableRegex, "");
                // Hack, suppose columns should be split by comma-space pattern
                String[] columns = columnStr.substring(2, columnStr.length() - 1).split(",\\s*(?=`|\"|PRIMARY)");
                // LinkedHashMap keeps columns in script order, so missing columns are later added
                // in that order.
                Map<String, String> tableColsMap = new LinkedHashMap<>();
                for (String cs : columns) {
                    // Anything after the PRIMARY KEY clause is ignored, so the key must come last
                    // in the definition.
                    if (cs.contains("PRIMARY KEY")) {
                        break;
                    }
                    Matcher cm = columnPtn.matcher(cs);
                    // In the example, A maps to ALTER TABLE T ADD "A" INT: the table name goes in
                    // unquoted while the column keeps its quotes.
                    if (cm.find()) {
                        tableColsMap.put(cm.group(2), "ALTER TABLE " + tableName + " ADD " + cs);
                    }
                }
                columnMap.put(tableName, tableColsMap);
                continue;
            }
            // Statements that are not CREATE TABLE are collected under the "views" key
            String viewDDL = tableMap.get("views");
            // Every line that is not a CREATE TABLE, blank ones included, is joined with | into
            // this single entry; validateTables skips the views key and no method here executes
            // it.
            if (viewDDL == null) {
                viewDDL = tableDDL;
            } else {
                viewDDL = viewDDL + "|" + tableDDL;
            }
            tableMap.put("views", viewDDL);
        }
        is = this.getClass().getResourceAsStream("/index.sql");
        if (is != null) {
            indexList = IOUtils.readLines(is);
            I18nHelper.formSqlList(indexList);
            is.close();
        }

        is = this.getClass().getResourceAsStream("/comment.sql");
        if (is != null) {
            commentList = IOUtils.readLines(is);
            I18nHelper.formSqlList(commentList);
            is.close();
        }

        is = this.getClass().getResourceAsStream("/extra.sql");
        if (is != null) {
            extraList = IOUtils.readLines(is);
            I18nHelper.formSqlList(extraList);
            is.close();
        }
        // Cluster mode loads only the cluster seed file; otherwise the generic seed file is
        // followed by a locale-specific one named from I18nUtil's default locale string, whose
        // statements join the same per-table lists.
        if (this.isVersionCluster) {
            addInitData("/initdata-cluster.sql");
        } else {
            addInitData("/initdata.sql");
            String initDataLocale = "/initdata_" + I18nUtil
                    .getInstance().getDefaultLocalStr() + ".sql";
            addInitData(initDataLocale);
        }

    }


    /**
     * Tables come first so that views, indexes, seed data and comments find the tables they refer
     * to. Exceptions from table validation or from seed inserts propagate and stop the remaining
     * steps, while the other steps catch their own statement failures.
     */
    public void validate() throws Exception {
        validateTables();
        if (!isStrictMode && !isVersionCluster) {
            validateViews();
        }
        validateIndexes();
        insertInitDataIfNecessary();
        validateComment();
        validateExtra();
    }

    /**
     * 补充特殊sql, 需系统属性或配置项 executeExtraSQL 开启
     */
    private void validateExtra() {
        // Boolean.getBoolean reads the JVM system property; the configer property is consulted
        // only when that is not true.
        boolean execute = Boolean.getBoolean("executeExtraSQL");
        if (!execute) {
            execute = "true".equals(databaseValidatorConfiger.getProperty("executeExtraSQL"));
        }
        if (execute && extraList != null && extraList.size() > 0) {
            logger.info("<====== Extra SQL validation begins   ======>");
            for (String sql : extraList) {
                if (StringUtils.isNotBlank(sql)) {
                    // Each statement runs on its own; a failure is logged with its message and the
                    // loop moves on to the next one.
                    try {
                        jdbcTemplate.update(sql);
                        logger.info("=>" + sql);
                    } catch (Exception e) {
                        logger.info("Extra SQL err sql=" + sql + "\r\n" + e.getMessage());
                    }
                }
            }
            logger.info("<====== Extra SQL validation ends   ======>");
        }
    }

    /**
     * For every table the mode filters keep, runs a zero-row probe SELECT and, if it throws, runs
     * the table's CREATE. Columns are then compared with the database metadata, missing ones are
     * added with the parsed ALTER statements, and on Oracle a synonym is refreshed. Monthly tables
     * repeat this for each month up to logTableEndDate.
     */
    private void validateTables() throws Exception {
        logger.info("<====== Tables validation begins ======>");
        // This connection is closed only at the end, through meta.getConnection(); the
        // JdbcTemplate calls in between obtain their connections separately.
        DatabaseMetaData meta = jdbcTemplate.getDataSource().getConnection().getMetaData();
        String schema = null;
        String synonymSchema = null;
        String logTableEndDate = databaseValidatorConfiger.getProperty("logTableEndDate");
        // On Oracle the schema is the upper-cased JDBC user name; synonym.dest, when set, names
        // the schema that receives the synonyms.
        if (isOracle) {
            schema = databaseValidatorConfiger.getJdbcUsername().toUpperCase();
            synonymSchema = databaseValidatorConfiger.getProperty("synonym.dest");
        } else if (isDB2) {
            String url = databaseValidatorConfiger.getProperty("jdbc.url");
            // The DB2 schema is everything after currentSchema= except the URL's last character,
            // so a URL ending in currentSchema=APP; yields APP. With no currentSchema in the URL
            // the schema stays null.
            int idx = url.indexOf("currentSchema=");
            if (idx > 0) {
                schema = url.substring(idx + "currentSchema=".length(), url.length() - 1);
            }
        }
        int tableCount = 0;
        int columnCount = 0;
        for (Map.Entry<String, String> tableEnt : tableMap.entrySet()) {
            String tableName = tableEnt.getKey();
            // commonOnly keeps only PUB_ tables. Cluster mode keeps C_, AUTH_ and OM_LOG_SYSTEM
            // tables. Every other mode drops C_ tables.
            // "views" holds the script's other lines, which are no table.
            if ("views".equals(tableName) || (this.commonOnly && !tableName.startsWith("PUB_")) ||
                    (isVersionCluster && !tableName.startsWith("C_") &&
                            !tableName.startsWith("AUTH_") && !tableName.startsWith("OM_LOG_SYSTEM")) ||
                    (!isVersionCluster && tableName.startsWith("C_"))) {
                continue;
            }
            String tableStmt = tableEnt.getValue();
            // table_suffix
            if (tableName.indexOf("{TABLE_SUFFIX}") != -1) {
                // Monthly table: logTableEndDate in yyyyMM form sets the last month to check, and
                // a blank value means only the current month.
                Date logTableEnd = new Date();
                if (StringUtils.isNotBlank(logTableEndDate)) {
                    logTableEnd = new SimpleDateFormat("yyyyMM").parse(logTableEndDate);
                }
                // limitCal is the first day of the month after logTableEnd, or one month from now
                // when the property is blank. current starts now and steps one month at a time, so
                // a logTableEndDate two months ahead covers this month and the next two, while a
                // past month covers none.
                Calendar limitCal = Calendar.getInstance();
                limitCal.setTime(logTableEnd);
                limitCal.add(Calendar.MONTH, 1);
                Calendar current = Calendar.getInstance();
                while (current.before(limitCal)) {
                    String month = new SimpleDateFormat("yyyyMM").format(current.getTime());
                    String _tableName = tableName.replace("{TABLE_SUFFIX}", month);
                    // Same probe as for plain tables, run against the month's concrete table name.
                    try {
                        jdbcTemplate.execute("select 1 from " + _tableName + " where 1=2");
                    } catch (Throwable e) {
                        if (month.equals(new SimpleDateFormat("yyyyMM").format(current.getTime()))) {
                            String _tableStmt = tableStmt.replace("{TABLE_SUFFIX}", month);
                            if (isOracle && tableSpace != null) {
                                _tableStmt += " TABLESPACE " + tableSpace;
                            } else if (isDB2 && tableSpace != null) {
                                _tableStmt += " IN " + tableSpace;
                            }
                            // Partitioning applies only on Oracle with tablePartitionDays set; a
                            // non-numeric value makes parseInt throw out of validateTables.
                            String conf = databaseValidatorConfiger.getProperty("tablePartitionDays");
                            if (isOracle && StringUtils.isNotBlank(conf)) {
                                int days = Integer.parseInt(conf);
                                if (_tableStmt.contains("OM_LOG_ASK_DETAIL") || _tableStmt.contains("OM_LOG_SERVICE_DETAIL") || _tableStmt.contains("OM_LOG_ACS_DETAIL")) {
                                    try {
                                        if (days >= 1 && days <= 31) {
                                            // one range partition on STAT_KEY per `days` days of the month
                                            _tableStmt += " PARTITION BY RANGE (STAT_KEY) ( ";
                                            // Worked example with days=10 in a 30-day month: cal
                                            // starts on day 1 and steps to days 11 and 21, giving
                                            // partitions P0 and P1 with those bounds; day 21 plus
                                            // 10 lands in the next month and ends the loop, and
                                            // the last partition p2 is then bounded by the first
                                            // of the next month. A 31-day month gets one more
                                            // partition bounded by day 31.
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(DateUtils.parseDate(month, "yyyyMM"));
                                            int month0 = cal.get(Calendar.MONTH);
                                            int idx = 0;
                                            cal.add(Calendar.DATE, days);
                                            while (cal.get(Calendar.MONTH) == month0) {
                                                String statKey = DateUtils.dateToString(cal.getTime(), "yyyyMMdd");
                                                String partName = "P" + idx++;
                                                _tableStmt += "PARTITION " + partName + " VALUES LESS THAN ('" + statKey + "'), ";
                                                cal.add(Calendar.DATE, days);
                                            }
                                            // cal already sits in the following month here, so
                                            // this yields that month's first day, the bound that
                                            // closes the month.
                                            cal.set(Calendar.DATE, 1);
                                            String statKey = DateUtils.dateToString(cal.getTime(), "yyyyMMdd");
                                            String partName = "p" + idx;
                                            _tableStmt += "partition " + partName + " values less than ('" + statKey + "') )";
                                        } else {
                                            conf = null;
                                            logger.info("process tablePartitionDays ignored, v=" + conf);
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                } else if (_tableStmt.contains("OM_LOG_SESSION")) {
                                    try {
                                        if (days >= 1 && days <= 31) {
                                            // one range partition on START_TIME per `days` days of the month
                                            _tableStmt += " partition by range (START_TIME) ( ";
                                            // Same stepping as the STAT_KEY case, but the bounds
                                            // are DATE values built with to_date from yyyy-MM-dd
                                            // strings instead of yyyyMMdd text.
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(DateUtils.parseDate(month, "yyyyMM"));
                                            int month0 = cal.get(Calendar.MONTH);
                                            int idx = 0;
                                            cal.add(Calendar.DATE, days);
                                            while (cal.get(Calendar.MONTH) == month0) {
                                                String statKey = DateUtils.dateToString(cal.getTime(), "yyyy-MM-dd");
                                                String partName = "p" + idx++;
                                                _tableStmt += "partition " + partName + " values less than (to_date('" + statKey + "', 'yyyy-mm-dd')), ";
                                                cal.add(Calendar.DATE, days);
                                            }
                                            cal.set(Calendar.DATE, 1);
                                            String statKey = DateUtils.dateToString(cal.getTime(), "yyyy-MM-dd");
                                            String partName = "p" + idx;
                                            _tableStmt += "partition " + partName + " values less than (to_date('" + statKey + "', 'yyyy-mm-dd')) )";
                                        } else {
                                            conf = null;
                                            logger.info("process tablePartitionDays ignored, v=" + conf);
                                        }
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                            // On Oracle with index_tablespace set, the primary-key index is placed
                            // there. For the three detail tables with a partition setting, and for
                            // OM_LOG_SESSION regardless of one, the key is widened to include the
                            // partition column and declared GLOBAL; other tables keep their key
                            // and only gain the tablespace clause.
                            if (isOracle && indexTableSpace != null) {
                                if ((_tableStmt.contains("OM_LOG_ASK_DETAIL") || _tableStmt.contains("OM_LOG_SERVICE_DETAIL") || _tableStmt.contains("OM_LOG_ACS_DETAIL")) && StringUtils.isNotBlank(conf)) {
                                    _tableStmt = _tableStmt.replaceAll("PRIMARY KEY\\s?\\(.*?\\)", "PRIMARY KEY(\"ID\",\"STAT_KEY\") USING INDEX TABLESPACE " + indexTableSpace + " GLOBAL");
                                } else if (_tableStmt.contains("OM_LOG_SESSION")) {
                                    _tableStmt = _tableStmt.replaceAll("PRIMARY KEY\\s?\\(.*?\\)", "PRIMARY KEY(\"ID\",\"START_TIME\") USING INDEX TABLESPACE " + indexTableSpace + " GLOBAL");
                                } else {
                                    // $0 reinserts the whole matched clause, so PRIMARY KEY ("ID")
                                    // becomes PRIMARY KEY ("ID") USING INDEX TABLESPACE X; the
                                    // lazy .*? stops at the first closing parenthesis.
                                    _tableStmt = _tableStmt.replaceAll("PRIMARY KEY\\s?\\(.*?\\)", "$0 USING INDEX TABLESPACE " + indexTableSpace);
                                }
                            }
                            // This CREATE runs inside the catch block without a try of its own, so
                            // a failing CREATE propagates out of validateTables.
                            jdbcTemplate.execute(_tableStmt);
                            logger.info("-->" + _tableStmt);
                            tableCount++;
                        }
                    }
                    // Names from the metadata are upper-cased, but the colMap keys are compared
                    // exactly as written in the script, so script column names must be upper case
                    // to count as present.
                    ResultSet columnRs = meta.getColumns(null, schema, _tableName, null);
                    Set<String> colSet = new HashSet<>();
                    while (columnRs.next()) {
                        colSet.add(columnRs.getString("COLUMN_NAME").toUpperCase());
                    }
                    columnRs.close();
                    Map<String, String> colMap = columnMap.get(tableName);
                    // The ALTER statements carry the {TABLE_SUFFIX} placeholder from the table
                    // name, and it is replaced with the month being checked.
                    for (Map.Entry<String, String> colEnt : colMap.entrySet()) {
                        String colName = colEnt.getKey();
                        String colStmt = colEnt.getValue().replace("{TABLE_SUFFIX}", month);
                        if (!colSet.contains(colName)) {
                            jdbcTemplate.execute(colStmt);
                            logger.info("-->" + colStmt);
                            columnCount++;
                        }
                    }
                    // As for plain tables, the synonym is created inside synonymSchema and points at
                    // the local monthly table.
                    if (isOracle && StringUtils.isNotBlank(synonymSchema)) {
                        jdbcTemplate.execute("CREATE OR REPLACE SYNONYM " + synonymSchema + "." + _tableName + " FOR " + _tableName);
                    }
                    current.add(Calendar.MONTH, 1);
                }
                continue;
            }
            // The probe returns no rows and only tests whether the table can be queried; any
            // Throwable, not only a missing table, leads to the CREATE.
            try {
                jdbcTemplate.execute("select 1 from " + tableName + " where 1=2");
            } catch (Throwable e) {
                if (isOracle && this.tableSpace != null) {
                    tableStmt += " TABLESPACE " + this.tableSpace;
                } else if (isDB2 && this.tableSpace != null) {
                    tableStmt += " IN " + tableSpace;
                }
                if (isOracle && this.indexTableSpace != null) {
                    tableStmt = tableStmt.replaceAll("PRIMARY KEY\\s?\\(.*?\\)", "$0 USING INDEX TABLESPACE " + indexTableSpace);

                }
                // The LOB clause names a column called DATA and a storage segment called ST_ plus
                // the table name.
                if (isOracle && tableStmt.contains("BLOB") && this.indexTableSpace != null) {
                    //  store blob data in another tablespace
                    tableStmt = tableStmt + " LOB (DATA)  STORE AS ST_" + tableName + " (TABLESPACE " + indexTableSpace + ")";
                }
                jdbcTemplate.execute(tableStmt);
                logger.info("-->" + tableStmt);
                tableCount++;
            }

            // For plain tables the schema filter is passed only on Oracle; the other databases
            // pass null, which JDBC treats as no schema restriction.
            ResultSet columnRs = meta.getColumns(null, isOracle ? schema : null, tableName, null);
            Set<String> colSet = new HashSet<>();
            while (columnRs.next()) {
                colSet.add(columnRs.getString("COLUMN_NAME").toUpperCase());
            }
            columnRs.close();
            // colMap is present here because init put a columnMap entry for every key it added
            // from a CREATE TABLE line.
            Map<String, String> colMap = columnMap.get(tableName);
            for (Map.Entry<String, String> colEnt : colMap.entrySet()) {
                String colName = colEnt.getKey();
                String colStmt = colEnt.getValue();
                if (!colSet.contains(colName)) {
                    jdbcTemplate.execute(colStmt);
                    logger.info("-->" + colStmt);
                    columnCount++;
                }
            }
            // The synonym is refreshed on every run, whether or not the table was just created.
            if (isOracle && StringUtils.isNotBlank(synonymSchema)) {
                jdbcTemplate.execute("CREATE OR REPLACE SYNONYM " + synonymSchema + "." + tableName + " FOR " + tableName);
            }
        }
        // Closing the metadata's connection releases the one borrowed at the start.
        meta.getConnection().close();
        logger.info(tableCount + " tables were created");
        logger.info(columnCount + " columns were created");
        logger.info("<====== Tables validation ends   ======>");
    }

    /**
     * Builds VIEW_ROBOT_FRIEND and VIEW_PUSH_HISTORY as a UNION ALL over ten shard tables each,
     * numbered 0 to 9, taking the column list from the parsed definition of shard 0. A view whose
     * shard-0 table is absent from the scripts is skipped, a failed CREATE is printed and skipped,
     * and only created views are counted.
     */
    private void validateViews() {
        int viewCount = 0;
        String[] views = new String[]{"VIEW_ROBOT_FRIEND", "VIEW_PUSH_HISTORY"};
        for (int k = 0; k < views.length; k++) {
            String viewName = views[k];
            String prefix = k == 0 ? "RM_ROBOT_FRIEND_" : "PUSH_HISTORY_";
            Map<String, String> colMap = columnMap.get(k == 0 ? "RM_ROBOT_FRIEND_0" : "PUSH_HISTORY_0");
            if (colMap != null) {
                Set<String> cols = colMap.keySet();
                StringBuilder buff = new StringBuilder();
                buff.append("CREATE OR REPLACE VIEW ").append(viewName).append(" AS ");
                // Example with columns A and B: CREATE OR REPLACE VIEW VIEW_PUSH_HISTORY AS SELECT
                // PUSH_HISTORY_0.A AS A,PUSH_HISTORY_0.B AS B FROM PUSH_HISTORY_0 UNION ALL ...
                // FROM PUSH_HISTORY_9, with no UNION ALL after the last shard.
                for (int i = 0; i < 10; i++) {
                    buff.append("SELECT ");
                    String tableName = prefix + i;
                    for (String col : cols) {
                        buff.append(tableName).append(".").append(col).append(" AS ").append(col).append(",");
                    }
                    // Removes the comma after the last column.
                    buff.deleteCharAt(buff.length() - 1);
                    buff.append(" FROM ").append(tableName);
                    if (i < 9) {
                        buff.append(" UNION ALL ");
                    }
                }
                try {
                    String viewStmt = buff.toString();
                    // SQL Server does not accept CREATE OR REPLACE VIEW, so the view is dropped
                    // first and then created plainly; a failed drop, such as for a view that does
                    // not exist yet, is printed and ignored.
                    if (isSqlServer) {
                        try {
                            viewStmt = viewStmt.replace(" OR REPLACE", "");
                            jdbcTemplate.execute("drop view " + viewName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    jdbcTemplate.execute(viewStmt);
                    logger.info("-->" + viewStmt);
                    viewCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                buff.setLength(0);
            }
        }
        logger.info(viewCount + " views were created");
    }

    /**
     * Runs each statement of /index.sql after turning the # identifier markers into the database's
     * quoting, expanding monthly {IDX_SUFFIX} and sharded {PART_n} templates and, on MySQL,
     * shortening indexes on long varchar columns to a prefix. It then derives extra indexes on the
     * current month's session, service, ask and acs log tables from /db-index.properties. Failing
     * statements are skipped, and only successful /index.sql statements are counted.
     */
    public void validateIndexes() {
        if (this.isVersionCluster) {
            return;
        }
        logger.info("<====== Indexes validation begins ======>");
        int indexCount = 0;
        // indexColumn and mysqlSchema live outside the loop, so on MySQL a statement without #
        // markers keeps the previous statement's column.
        String indexColumn = "";
        // onPattern captures the text after the last ON and a space, up to the first {, so ON
        // OM_LOG_X_{IDX_SUFFIX}(...) gives OM_LOG_X_, to which the month is appended to form the
        // table name.
        Pattern onPattern = Pattern.compile(".*ON ([^\\{]*)");
        Pattern partPattern = Pattern.compile("\\{PART_([0-9]+)\\}");
        // Greedy, so it spans from the first # to the last one: #NAME# gives NAME, and #A#,#B#
        // gives A,B once the markers are removed.
        Pattern indexColumnpattern = Pattern.compile("#.*#");//index column
        Pattern lengthPattern = Pattern.compile("\\(.*\\)");
        Matcher m;
        // Finds the first run of non-space characters directly followed by (, so ON T_USER(`NAME`)
        // yields T_USER once the ( is cut off.
        Pattern tableNamePattern = Pattern.compile("\\S*?\\("); //table name
        // Takes the word right before the ? in the JDBC URL, so .../appdb?useSSL=false gives
        // appdb; without a ? the schema stays empty.
        Pattern schemaPattern = Pattern.compile("\\w+(?=\\?)");
        String columnSql = "";
        String mysqlSchema = "";
        for (String indexStmt : indexList) {
            // The # markers become backticks on MySQL, double quotes on Oracle and nothing on DB2;
            // on SQL Server only a # next to a parenthesis becomes a bracket, so (#COL#) turns
            // into ([COL]).
            if (isMysql) {
                m = indexColumnpattern.matcher(indexStmt);
                if (m.find()) {
                    indexColumn = m.group(0).replace("#", "");
                }
                indexStmt = indexStmt.replaceAll("#", "`");

                String jdbcUrl = this.databaseValidatorConfiger.getProperty("jdbc.url");
                m = schemaPattern.matcher(jdbcUrl);
                if (m.find()) {
                    mysqlSchema = m.group(0);
                }

            } else if (isOracle) {
                indexStmt = indexStmt.replaceAll("#", "\"");
            } else if (isDB2) {
                indexStmt = indexStmt.replaceAll("#", "");
            } else if (isSqlServer) {
                // IDX_SYSLOG_CONTENT is never attempted on SQL Server.
                if (indexStmt.contains("IDX_SYSLOG_CONTENT")) {
                    continue;
                }
                indexStmt = indexStmt.replace("(#", "([").replace("#)", "])");
            }
            // IDX_SUFFIX
            if (indexStmt.indexOf("{IDX_SUFFIX}") != -1) {
                // Monthly index: only the current month's table is indexed here; earlier months
                // are handled by validateMonthlyLogTable.
                Calendar now = Calendar.getInstance();
                Matcher tm = onPattern.matcher(indexStmt);
                String tableName = null;
                if (tm.find()) {
                    tableName = tm.group(1);
                }
                String month = new SimpleDateFormat("yyyyMM").format(now.getTime());
                // append the current month to the table name prefix
                tableName += month;
                String _indexStmt = indexStmt.replace("{IDX_SUFFIX}", month);
                if (isOracle) {
                    // OM_LOG_ASK_DETAIL gets GLOBAL, after the optional tablespace, when
                    // tablePartitionDays is between 1 and 31. An out-of-range or unparsable value
                    // leaves the statement without either clause, and no setting at all gives just
                    // the tablespace clause.
                    if (_indexStmt.contains("OM_LOG_ASK_DETAIL")) {
                        String conf = databaseValidatorConfiger.getProperty("tablePartitionDays");
                        if (StringUtils.isNotBlank(conf)) {
                            try {
                                int days = Integer.parseInt(conf);
                                if (days >= 1 && days <= 31) {
                                    if (this.indexTableSpace != null) {
                                        _indexStmt += " TABLESPACE " + indexTableSpace;
                                    }
                                    // global index on the partitioned table
                                    _indexStmt += " GLOBAL";
                                } else {
                                    logger.info("process ask index ignored, v=" + conf);
                                }
                            } catch (Exception e) {
                                logger.info("process ask index err, v=" + conf);
                            }
                        } else if (this.indexTableSpace != null) {
                            _indexStmt += " TABLESPACE " + indexTableSpace;
                        }
                    } else if (this.indexTableSpace != null) {
                        _indexStmt += " TABLESPACE " + indexTableSpace;
                    }
                } else if (isDB2 && this.indexTableSpace != null) {
                    _indexStmt += " IN " + indexTableSpace;
                }
                try {
                    jdbcTemplate.execute("select 1 from " + tableName + " where 1=2");
                } catch (Throwable e) {
                }
                try {
                    // Looks up the indexed column's type in information_schema, retrying with
                    // lower-case table and column names when the first query finds no row.
                    if (isMysql) {//要验证下index 中的column 是不是可以或者是存在
                        columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName + "' AND COLUMN_NAME='" + indexColumn + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                        List<Map<String, Object>> rows = jdbcTemplate.queryForList(columnSql);
                        if (rows.size() == 0) {
                            columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName.toLowerCase() + "' AND COLUMN_NAME='" + indexColumn.toLowerCase() + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                            rows = jdbcTemplate.queryForList(columnSql);
                        }
                        if (rows.size() > 0) {
                            String colunmType = String.valueOf(rows.get(0).get("COLUMN_TYPE"));
                            if (colunmType.startsWith("varchar")) {
                                m = lengthPattern.matcher(colunmType);
                                int indexColumnLength = 0;
                                if (m.find()) {
                                    indexColumnLength = Integer.parseInt(m.group(0).replace("(", "").replace(")", ""));
                                }
                                // Example: COLUMN_TYPE varchar(255) yields 255, which is above
                                // 100, so the statement's final ) is cut and (36)) appended,
                                // turning ...(`NAME`) into ...(`NAME`(36)). This relies on the
                                // statement ending with the column list's closing parenthesis.
                                if (indexColumnLength > 100) {
                                    _indexStmt = _indexStmt.substring(0, (_indexStmt.length() - 1));
                                    _indexStmt += "(36))";
                                }
                            }
                        }


                    }
                    jdbcTemplate.execute(_indexStmt);
                } catch (Throwable e) {
                    // On MySQL, errors other than a duplicate key are printed together with the
                    // SQL used; on other databases every failure is silent. Either way the
                    // statement is skipped and not counted.
                    if (isMysql && !e.getMessage().contains("Duplicate key")) {
                        System.out.println("column sql: " + columnSql);
                        System.out.println("index sql: " + _indexStmt);
                        e.printStackTrace();
                    }
                    continue;
                }
                logger.info("-->" + _indexStmt);
                indexCount++;
            } else if (indexStmt.indexOf("{PART_") != -1) {
                // Expands {PART_n} into n statements: with {PART_3}, each {PART_3} becomes 0, 1
                // and 2 in turn, so ON T_{PART_3} gives T_0, T_1 and T_2. A marker without digits
                // leaves parts at 0 and runs nothing.
                m = partPattern.matcher(indexStmt);
                int parts = 0;
                if (m.find()) {
                    parts = Integer.parseInt(m.group(1));
                }
                for (int j = 0; j < parts; j++) {
                    String _indexStmt = indexStmt.replace("{PART_" + parts + "}", j + "");
                    // For sharded indexes only Oracle gets the index tablespace clause.
                    if (isOracle && this.indexTableSpace != null) {
                        _indexStmt += " TABLESPACE " + indexTableSpace;
                    }
                    try {
                        if (isMysql) {//要验证下index 中的column 是不是可以或者是存在
                            m = tableNamePattern.matcher(_indexStmt);
                            String tableName = "";
                            if (m.find()) {
                                tableName = m.group(0);
                                tableName = tableName.substring(0, (tableName.length() - 1));
                            }
                            columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName + "' AND COLUMN_NAME='" + indexColumn + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                            List<Map<String, Object>> rows = jdbcTemplate.queryForList(columnSql);
                            if (rows.size() == 0) {
                                columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName.toLowerCase() + "' AND COLUMN_NAME='" + indexColumn.toLowerCase() + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                                rows = jdbcTemplate.queryForList(columnSql);
                            }
                            if (rows.size() > 0) {
                                String colunmType = String.valueOf(rows.get(0).get("COLUMN_TYPE"));
                                if (colunmType.startsWith("varchar")) {
                                    m = lengthPattern.matcher(colunmType);
                                    int indexColumnLength = 0;
                                    if (m.find()) {
                                        indexColumnLength = Integer.parseInt(m.group(0).replace("(", "").replace(")", ""));
                                    }
                                    if (indexColumnLength > 100) {
                                        // long varchar columns are indexed by a 36-character prefix
                                        _indexStmt = _indexStmt.substring(0, (_indexStmt.length() - 1));
                                        _indexStmt += "(36))";
                                    }
                                }
                            }
                        }
                        jdbcTemplate.execute(_indexStmt);
                    } catch (Throwable e) {
                        if (isMysql && !e.getMessage().contains("Duplicate key")) {
                            System.out.println("column sql: " + columnSql);
                            System.out.println("index sql: " + _indexStmt);
                            e.printStackTrace();
                        }
                        continue;
                    }
                    logger.info("-->" + _indexStmt);
                    indexCount++;
                }
            } else {
                try {
                    // Plain statement: run once as written, with the same Oracle tablespace clause
                    // and MySQL prefix-length handling as the templates.
                    if (isOracle && this.indexTableSpace != null) {
                        indexStmt += " TABLESPACE " + indexTableSpace;
                    }
                    if (isMysql) {//要验证下index 中的column 是不是可以或者是存在
                        m = tableNamePattern.matcher(indexStmt);
                        String tableName = "";
                        if (m.find()) {
                            tableName = m.group(0);
                            tableName = tableName.substring(0, (tableName.length() - 1));
                        }

                        if ("MAT_AUDIOMSG_IDX".equals(tableName)) {
                            System.out.println("over");
                        }
                        columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName + "' AND COLUMN_NAME='" + indexColumn + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                        List<Map<String, Object>> rows = jdbcTemplate.queryForList(columnSql);
                        if (rows.size() == 0) {
                            columnSql = "select COLUMN_TYPE from information_schema.`COLUMNS` where TABLE_NAME='" + tableName.toLowerCase() + "' AND COLUMN_NAME='" + indexColumn.toLowerCase() + "' AND TABLE_SCHEMA='" + mysqlSchema + "'";
                            rows = jdbcTemplate.queryForList(columnSql);
                        }
                        if (rows.size() > 0) {
                            String colunmType = String.valueOf(rows.get(0).get("COLUMN_TYPE"));
                            if (colunmType.startsWith("varchar")) {
                                m = lengthPattern.matcher(colunmType);
                                int indexColumnLength = 0;
                                if (m.find()) {
                                    indexColumnLength = Integer.parseInt(m.group(0).replace("(", "").replace(")", ""));
                                }
                                if (indexColumnLength > 100) {
                                    // long varchar columns are indexed by a 36-character prefix
                                    indexStmt = indexStmt.substring(0, (indexStmt.length() - 1));
                                    indexStmt += "(36))";
                                }
                            }
                        }
                    }
                    jdbcTemplate.execute(indexStmt);
                } catch (Throwable e) {
                    if (isMysql && !e.getMessage().contains("Duplicate key")) {
                        System.out.println("column sql: " + columnSql);
                        System.out.println("index sql: " + indexStmt);
                        e.printStackTrace();
                    }
                    continue;
                }
                logger.info("-->" + indexStmt);
                indexCount++;
            }
        }

        // Second phase: indexes derived from /db-index.properties, built only for the current
        // month's log tables.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        // readDBIndex returns an empty map, not null, when the file is missing or unreadable, so
        // each key lookup then finds nothing.
        Map<String, List<String[]>> indexMap = readDBIndex();
        if (indexMap != null) {

            if (indexMap.get("SESSION") != null) {
                for (String[] indexSeg : indexMap.get("SESSION")) {
                    StringBuilder indexDDL = new StringBuilder();
                    // Example: SESSION=START_TIME,USER_ID gives CREATE INDEX IDX_SESSION plus the
                    // month plus _S_U ON OM_LOG_SESSION_ plus the month, followed by
                    // (START_TIME,USER_ID); the name carries one initial per column and the month
                    // replaces both {IDX_SUFFIX} markers.
                    indexDDL.append("CREATE INDEX IDX_SESSION{IDX_SUFFIX}");
                    for (String colName : indexSeg) {
                        indexDDL.append("_");
                        indexDDL.append(colName.toUpperCase().charAt(0));
                    }
                    indexDDL.append(" ON OM_LOG_SESSION_{IDX_SUFFIX}(");
                    // Every column but the last gets a trailing comma; the last is appended after
                    // the loop and closes the list.
                    for (int j = 0; j < indexSeg.length - 1; j++) {
                        indexDDL.append(indexSeg[j].toUpperCase());
                        indexDDL.append(",");
                    }
                    indexDDL.append(indexSeg[indexSeg.length - 1]);
                    indexDDL.append(")");
                    try {
                        // Failures, such as an existing index, are skipped unlogged. These indexes
                        // are not counted.
                        jdbcTemplate.execute(indexDDL.toString().replace("{IDX_SUFFIX}", month));
                    } catch (Exception e) {
                        continue;
                    }
                    logger.info("-->" + indexDDL.toString().replace("{IDX_SUFFIX}", month));
                }
            }


            // Same construction for the service detail table; failures are skipped silently and
            // not counted, as for SESSION.
            if (indexMap.get("SERVICE") != null) {
                for (String[] indexSeg : indexMap.get("SERVICE")) {
                    StringBuilder indexDDL = new StringBuilder();
                    indexDDL.append("CREATE INDEX IDX_SERVICE{IDX_SUFFIX}");
                    for (String colName : indexSeg) {
                        indexDDL.append("_");
                        indexDDL.append(colName.toUpperCase().charAt(0));
                    }
                    indexDDL.append(" ON OM_LOG_SERVICE_DETAIL_{IDX_SUFFIX}(");
                    for (int j = 0; j < indexSeg.length - 1; j++) {
                        indexDDL.append(indexSeg[j].toUpperCase());
                        indexDDL.append(",");
                    }
                    indexDDL.append(indexSeg[indexSeg.length - 1]);
                    indexDDL.append(")");
                    try {
                        jdbcTemplate.execute(indexDDL.toString().replace("{IDX_SUFFIX}", month));
                    } catch (Exception e) {
                        continue;
                    }
                    logger.info("-->" + indexDDL.toString().replace("{IDX_SUFFIX}", month));
                }
            }

            // Same construction for the ask detail table.
            if (indexMap.get("ASK") != null) {
                for (String[] indexSeg : indexMap.get("ASK")) {
                    StringBuilder indexDDL = new StringBuilder();
                    indexDDL.append("CREATE INDEX IDX_ASK{IDX_SUFFIX}");
                    for (String colName : indexSeg) {
                        indexDDL.append("_");
                        indexDDL.append(colName.toUpperCase().charAt(0));
                    }
                    indexDDL.append(" ON OM_LOG_ASK_DETAIL_{IDX_SUFFIX}(");
                    for (int j = 0; j < indexSeg.length - 1; j++) {
                        indexDDL.append(indexSeg[j].toUpperCase());
                        indexDDL.append(",");
                    }
                    indexDDL.append(indexSeg[indexSeg.length - 1]);
                    indexDDL.append(")");
                    try {
                        jdbcTemplate.execute(indexDDL.toString().replace("{IDX_SUFFIX}", month));
                    } catch (Exception e) {
                        continue;
                    }
                    logger.info("-->" + indexDDL.toString().replace("{IDX_SUFFIX}", month));
                }
            }

            // Same construction for the acs detail table.
            if (indexMap.get("ACS") != null) {
                for (String[] indexSeg : indexMap.get("ACS")) {
                    StringBuilder indexDDL = new StringBuilder();
                    indexDDL.append("CREATE INDEX IDX_ACS{IDX_SUFFIX}");
                    for (String colName : indexSeg) {
                        indexDDL.append("_");
                        indexDDL.append(colName.toUpperCase().charAt(0));
                    }
                    indexDDL.append(" ON OM_LOG_ACS_DETAIL_{IDX_SUFFIX}(");
                    for (int j = 0; j < indexSeg.length - 1; j++) {
                        indexDDL.append(indexSeg[j].toUpperCase());
                        indexDDL.append(",");
                    }
                    indexDDL.append(indexSeg[indexSeg.length - 1]);
                    indexDDL.append(")");
                    try {
                        jdbcTemplate.execute(indexDDL.toString().replace("{IDX_SUFFIX}", month));
                    } catch (Exception e) {
                        continue;
                    }
                    logger.info("-->" + indexDDL.toString().replace("{IDX_SUFFIX}", month));
                }
            }

        }

        logger.info(indexCount + " indexes were created");
        logger.info("<====== Indexes validation ends   ======>");
    }

    // 仅当表为空时才insert初始数据
    private void insertInitDataIfNecessary() {
        // In commonOnly mode no seed data is inserted at all.
        if (commonOnly) {
            return;
        }
        logger.info("<====== Data init begins ======>");
        int recordCount = 0;
        for (Map.Entry<String, List<String>> ent : initDataMap.entrySet()) {
            String tableName = ent.getKey();
            List<String> stmtList = ent.getValue();
            // A table gets seed data only when it is empty, so a partly filled table receives
            // none; a missing table makes count(*) throw out of validate.
            boolean isNecessary = jdbcTemplate.queryForInt("select count(*) from " + tableName) == 0;
            if (isNecessary) {
                logger.info("-->Init records for table " + tableName);
                for (String dataSql : stmtList) {
                    // RULE is a reserved word in SQL Server, so the column name is bracketed; this
                    // only matches when written exactly as ,RULE, between commas.
                    if (isSqlServer && dataSql.contains(",RULE,")) {
                        dataSql = dataSql.replace(",RULE,", ",[RULE],");
                    }
                    // Statements run without a catch, so one failing INSERT stops seeding and
                    // propagates out of validate.
                    jdbcTemplate.execute(dataSql);
                    recordCount++;
                }
            }
        }
        logger.info(recordCount + " records were created");
        logger.info("<====== Data init ends ======>");

    }

    /**
     * Reads one seed script, if present, and files each line under the table name following INSERT
     * INTO, up to the first whitespace; lines without INSERT INTO are dropped. A missing file is
     * ignored and read errors are printed, keeping any statements already filed.
     */
    private void addInitData(String resourceFile) {
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(resourceFile);
            if (is != null) {
                List<String> initDataList = IOUtils.readLines(is, "UTF-8");
                I18nHelper.formSqlList(initDataList);
                // Example: INSERT INTO T (ID) VALUES (1) is filed under T.
                Pattern dataPtn = Pattern.compile("INSERT INTO ([^\\s]*)");
                for (String stmt : initDataList) {
                    Matcher m = dataPtn.matcher(stmt);
                    if (m.find()) {
                        String tableName = m.group(1);
                        // Later files append to the same list, so for a given table the locale
                        // file's statements run after the generic ones.
                        List<String> stmtList = initDataMap.get(tableName);
                        if (stmtList == null) {
                            stmtList = new ArrayList<String>();
                            initDataMap.put(tableName, stmtList);
                        }
                        stmtList.add(stmt);
                    }
                }
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Runs /comment.sql on Oracle and DB2 only, putting the current month into {TABLE_SUFFIX};
     * statements that fail are skipped without logging.
     */
    private void validateComment() {
        if (this.isVersionCluster) {
            return;
        }
        // comment statements are applied for Oracle and DB2 only
        if (isOracle || isDB2) {
            for (String commentStmt : commentList) {
                Calendar now = Calendar.getInstance();
                String month = new SimpleDateFormat("yyyyMM").format(now.getTime());
                String _commentStmt = commentStmt.replace("{TABLE_SUFFIX}", month);
                try {
                    jdbcTemplate.execute(_commentStmt);
                } catch (Throwable e) {
                    continue;
                }
                logger.info("-->" + _commentStmt);
            }

        }

    }

    /**
     * Parses /db-index.properties: each key, upper-cased, maps to a list of column groups, with |
     * between groups and , between columns. Example: session=START_TIME,USER_ID|CHANNEL gives
     * SESSION mapped to [[START_TIME, USER_ID], [CHANNEL]]. A missing file is printed and yields
     * an empty map.
     */
    private Map<String, List<String[]>> readDBIndex() {
        Map<String, List<String[]>> indexMap = new HashMap<>(4);
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream("/db-index.properties");
            if (is == null) {
                throw new FileNotFoundException("/db-index.properties");
            }
            Properties prop = new Properties();
            prop.load(is);
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                String key = String.valueOf(entry.getKey());
                String value = String.valueOf(entry.getValue());
                String[] indexSeg = value.split("\\|");
                List<String[]> segList = new ArrayList<>(indexSeg.length);
                for (String segment : indexSeg) {
                    segList.add(segment.split(","));
                }
                indexMap.put(key.toUpperCase(), segList);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return indexMap;
    }


    /**
     * Walks back from the previous month over existing monthly tables, adding missing columns to
     * each, and stops at the first month whose probe fails. Then, for each monthly index in
     * /index.sql, it walks back the same way and creates the index on every table that exists,
     * ignoring failures. It needs init first and does not apply the mode filters that
     * validateTables uses.
     */
    public void validateMonthlyLogTable() throws Exception {
        logger.info("<====== Validate log tables begins ======>");
        DatabaseMetaData meta = jdbcTemplate.getDataSource().getConnection().getMetaData();
        String schema = null;
        if (isOracle) {
            schema = databaseValidatorConfiger.getJdbcUsername().toUpperCase();
        } else if (isDB2) {
            String url = databaseValidatorConfiger.getProperty("jdbc.url");
            int idx = url.indexOf("currentSchema=");
            if (idx > 0) {
                schema = url.substring(idx + "currentSchema=".length(), url.length() - 1);
            }
        }
        for (Map.Entry<String, String> tableEnt : tableMap.entrySet()) {
            String tableName = tableEnt.getKey();
            String tableStmt = tableEnt.getValue();
            if (tableName.indexOf("{TABLE_SUFFIX}") != -1) {
                // The current month is left to validateTables, which starts its walk there.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MONTH, -1);
                // Ends only through the break, at the first month whose table cannot be queried,
                // so an unbroken run of existing months is checked in full.
                while (true) {
                    String month = new SimpleDateFormat("yyyyMM").format(now.getTime());
                    String _tableName = tableName.replace("{TABLE_SUFFIX}", month);
                    try {
                        jdbcTemplate.execute("select 1 from " + _tableName + " where 1=2");
                        logger.info("validating " + _tableName + "...");
                    } catch (Throwable e) {
                        if (month.equals(new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime()))) {
                            String _tableStmt = tableStmt.replace("{TABLE_SUFFIX}", month);
                            if (isOracle && this.tableSpace != null) {
                                _tableStmt += " TABLESPACE " + this.tableSpace;
                            } else if (isDB2 && this.tableSpace != null) {
                                _tableStmt += " IN " + this.tableSpace;
                            }
                            jdbcTemplate.execute(_tableStmt);
                            logger.info("-->" + _tableStmt);
                        }
                        break;
                    }
                    // Here the schema filter is passed for every database type, as in the monthly
                    // branch of validateTables.
                    ResultSet columnRs = meta.getColumns(null, schema, _tableName, null);
                    Set<String> colSet = new HashSet<String>();
                    while (columnRs.next()) {
                        colSet.add(columnRs.getString("COLUMN_NAME").toUpperCase());
                    }
                    columnRs.close();
                    Map<String, String> colMap = columnMap.get(tableName);
                    for (Map.Entry<String, String> colEnt : colMap.entrySet()) {
                        String colName = colEnt.getKey();
                        String colStmt = colEnt.getValue().replace("{TABLE_SUFFIX}", month);
                        if (!colSet.contains(colName)) {
                            jdbcTemplate.execute(colStmt);
                            logger.info("-->" + colStmt);
                        }
                    }
                    now.add(Calendar.MONTH, -1);
                }
            }
        }
        meta.getConnection().close();
        logger.info("<====== Validate log table indexes begins ======>");
        Pattern onPattern = Pattern.compile(".*ON ([^\\{]*)");
        for (String indexStmt : indexList) {
            if (isMysql) {
                indexStmt = indexStmt.replaceAll("#", "`");
            } else if (isOracle) {
                indexStmt = indexStmt.replaceAll("#", "\"");
            } else if (isDB2) {
                indexStmt = indexStmt.replaceAll("#", "");
            } else if (isSqlServer) {
                indexStmt = indexStmt.replace("(#", "([").replace("#)", "])");
            }
            // IDX_SUFFIX
            if (indexStmt.indexOf("{IDX_SUFFIX}") != -1) {
                // now is moved back before the probe, so a failing index statement continues with
                // the previous month instead of retrying the same one.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.MONTH, -1);
                while (true) {
                    Matcher tm = onPattern.matcher(indexStmt);
                    String tableName = null;
                    if (tm.find()) {
                        tableName = tm.group(1);
                    }
                    String month = new SimpleDateFormat("yyyyMM").format(now.getTime());
                    now.add(Calendar.MONTH, -1);
                    tableName += month;
                    String _indexStmt = indexStmt.replace("{IDX_SUFFIX}", month);
                    if (isOracle && this.indexTableSpace != null) {
                        _indexStmt += " TABLESPACE " + indexTableSpace;
                    } else if (isDB2 && this.indexTableSpace != null) {
                        _indexStmt += " IN " + indexTableSpace;
                    }
                    // The walk for this index stops at the first month whose table cannot be
                    // queried.
                    try {
                        jdbcTemplate.execute("select 1 from " + tableName + " where 1=2");
                    } catch (Throwable e) {
                        break;
                    }
                    try {
                        jdbcTemplate.execute(_indexStmt);
                    } catch (Throwable e) {
                        continue;
                    }
                    logger.info("-->" + _indexStmt);
                }
            }
        }
    }

    /**
     * Same effect as setVersionCluster.
     */
    public void setIsVersionCluster(boolean isVersionCluster) {
        this.isVersionCluster = isVersionCluster;
    }

    public boolean isCommonOnly() {
        return commonOnly;
    }

    /**
     * init(boolean) overwrites this value, so it only lasts when set after init.
     */
    public void setCommonOnly(boolean commonOnly) {
        this.commonOnly = commonOnly;
    }

    public boolean isVersionStandard() {
        return isVersionStandard;
    }

    /**
     * Must be called before init to change which scripts are loaded.
     */
    public void setVersionStandard(boolean isVersionStandard) {
        this.isVersionStandard = isVersionStandard;
    }

    public boolean isVersionCluster() {
        return isVersionCluster;
    }

    /**
     * Before init it picks the cluster seed file; afterwards it only changes which tables and
     * steps the validation methods skip.
     */
    public void setVersionCluster(boolean isVersionCluster) {
        this.isVersionCluster = isVersionCluster;
    }


    /**
     * Standalone run with a StandaloneDatabaseValidatorConfiger: standard version, all tables,
     * full validation, then the backward walk over monthly log tables. Any exception is printed
     * and the end marker is still written.
     */
    public static void main(String[] args) throws IOException {
        DatabaseValidator dv = new DatabaseValidator();
        try {
            dv.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
            dv.setVersionStandard(true);
            dv.init(false);
            dv.validate();
            dv.validateMonthlyLogTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("<====== Validation ends   ======>");
    }
}
