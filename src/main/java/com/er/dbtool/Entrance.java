/*
 * Runs an interactive console menu for database maintenance. main prints the menu, reads one line
 * at a time, and hands each line either to the submenu recorded in itemIdx or, when no submenu
 * claims it, to a top-level option. Each option builds a worker object, calls init before its run
 * method, and logs the run and its duration. The static fields itemIdx, logItem and encryptMode
 * carry state between input lines, and '?' clears the first two to return to the top menu.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;
import com.fenverio.robotface.util.AESUtil;
import com.fenverio.robotface.util.DESUtil;
import com.fenverio.sysinfo.SysInfoVersionService;
import com.er.dbtool.gdyd.LogPicker;
import com.er.dbtool.misc.RAFileRelationRecovery;
import com.er.dbtool.record.IvrProcessAuditInit;

import java.io.BufferedReader;
import java.io.Console;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 入口,控制台交互
 * 
 */
public class Entrance {

	private static final Logger dblogger = LoggerFactory.getLogger("db");
	/**
	 * Uses the same "db" logger name as dblogger, so ask-log recovery messages go to the same
	 * output as validation messages.
	 */
	private static final Logger asklogger = LoggerFactory.getLogger("db");

	/**
	 * Holds the submenu the next input line belongs to. -1 is the top menu. 0, 1, 4, 9, 14 and 101
	 * are set when the matching top option is chosen, 41 after picking ask-log recovery in menu 4,
	 * and 70 after picking option 7 there.
	 */
	private static int itemIdx = -1;
	/**
	 * Holds the menu-4 item stored by recoverAskLog. While it is -1, recoverAskLog shows the
	 * version menu instead of recovering. '?' resets it.
	 */
	private static int logItem = -1;
	/**
	 * 1 means AES, 2 means DES, and -1 means no choice yet. '?' does not reset it, so a later
	 * visit to option 0 keeps the earlier mode.
	 */
	private static int encryptMode = -1;

	/**
	 * Option 1 calls this twice: first with empty input to print the edition menu, then with the
	 * edition answer. Option 2 passes commonOnly true and skips the menu. Input "2" marks the
	 * cluster edition; any other non-empty answer validates as non-cluster.
	 */
	private static void validateDB(boolean commonOnly, String input) {
		if (!commonOnly && "".equals(input)) {
			System.out.println(  I18nUtil.t("dbtool.exetype.select")+":");
			System.out.println("1. iBot Enterprise");
			System.out.println("2. iBot Cluster");
			System.out.println( I18nUtil.t("dbtool.return")+"-[?]");
			return;
		}

		DatabaseValidator validator = new DatabaseValidator();

		dblogger.info("Validation begins @"
				+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
		long begin = System.currentTimeMillis();
		if ("2".equals(input))
			validator.setIsVersionCluster(true);

		try {
			validator.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());

			// init must come before validate. A failure in either skips the timing line and is
			// logged instead.
			validator.init(commonOnly);
			validator.validate();

			dblogger.info("Validation done, costs "
					+ (System.currentTimeMillis() - begin) + "ms");

			// The Y/N question is only printed here. main reads the answer because itemIdx stays
			// 1, and Y leads to validateLogTables.
			if (!validator.isCommonOnly() && !validator.isVersionCluster())
				System.out.println(  I18nUtil.t("dbtool.valid.logtable")+"？"+I18nUtil.t("dbtool.yes")+"-[Y]  "+I18nUtil.t("dbtool.no")+"-[N]");

		} catch (Exception e) {
			dblogger.error("", e);
		}

	}

	/**
	 * Checks only the monthly log tables. It is reached by Y after option 1 or directly by option
	 * 11. The finishing log line sits outside the try, so it is written even when init or
	 * validation fails.
	 */
	private static void validateLogTables() {
		DatabaseValidator validator = new DatabaseValidator();

		dblogger.info("Validation begins @"
				+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
		long begin = System.currentTimeMillis();
		try {
			validator.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
			validator.init();
			validator.validateMonthlyLogTable();
		} catch (Exception e) {
			dblogger.error("", e);
		}
		dblogger.info("Validation done, costs "
				+ (System.currentTimeMillis() - begin) + "ms");
	}

	/**
	 * The first call (logItem -1) stores the menu-4 choice and prints the version menu; later
	 * calls treat the input as the version. Example: '4' then '1' stores logItem 1 and sets
	 * itemIdx to 41, and a following '2' runs the V6 recovery. logItem stays set until '?', so
	 * further lines keep choosing versions.
	 */
	private static void recoverAskLog(String input) {
		if (Entrance.logItem == -1) {
			Entrance.logItem = Integer.parseInt(input);

			System.out.println( I18nUtil.t("dbtool.version.select")+":");
			System.out.println("1. "+I18nUtil.t("dbtool.version.v7orv8"));
			System.out.println("2. "+I18nUtil.t("dbtool.version.v6"));
			System.out.println(I18nUtil.t("dbtool.return")+"-[?]");
			return;
		}

		// This is logged before the version is checked, so an invalid choice still writes the
		// start line.
		asklogger.info("Recover AskDetail logs begins @"
				+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));
		if ("1".equals(input)) {
			long begin = System.currentTimeMillis();

			AskDetailRecover adr = new AskDetailRecover();
			try {
				adr.init();
				adr.recover();
			} catch (Exception e) {
				asklogger.error("", e);
			}
			asklogger.info("Recover done, costs "
					+ (System.currentTimeMillis() - begin) + "ms");
		} else if ("2".equals(input)) {
			long begin = System.currentTimeMillis();

			AskDetailRecoverV6 adr = new AskDetailRecoverV6();
			try {
				adr.init();
				adr.recover();
			} catch (Exception e) {
				asklogger.error("", e);
			}
			asklogger.info("Recover done, costs "
					+ (System.currentTimeMillis() - begin) + "ms");
		}else{
			System.out.println( I18nUtil.t("dbtool.invalidinput"));
		}
	}

	private static void undumplicateAskLog(int monthsBeforeNow) {

		AskDetailUndumplicater adu = new AskDetailUndumplicater();

		try {
			adu.init();
			Calendar cal = Calendar.getInstance();
			// Steps one month ahead because the loop steps back before each use. With
			// monthsBeforeNow 3 the dates are the current month and the two before it; 0 or less
			// processes nothing.
			cal.add(Calendar.MONTH, 1);
			for (int i = 0; i < monthsBeforeNow; i++) {
				cal.add(Calendar.MONTH, -1);
				Date date = cal.getTime();
				// A failing month logs only the cause's message (or the exception's own message
				// when there is no cause), and the loop goes on with the earlier months.
				try {
					adu.undumplicate(date);
				} catch (Exception e) {
					asklogger.info((e.getCause() == null ? e : e.getCause()).getMessage());
				}
			}

		} catch (Exception e) {
			asklogger.error("", e);
		}

	}

	/**
	 * Uses the same init-then-recover pattern as the other recover helpers; exceptions are logged
	 * so the menu loop keeps running.
	 */
	private static void recoverSessionLog() {

		long begin = System.currentTimeMillis();
		asklogger.info("Recover Session logs begins @"+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));

		SessionLogRecover recover = new SessionLogRecover();
		try {
			recover.init();
			recover.recover();
		} catch (Exception e) {
			asklogger.error("", e);
		}
		asklogger.info("Recover done, costs "+ (System.currentTimeMillis() - begin) + "ms");
	}

	private static void recoverServiceLog() {

		long begin = System.currentTimeMillis();
		asklogger.info("Recover Service logs begins @"+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));

		ServiceLogRecover recover = new ServiceLogRecover();
		try {
			recover.init();
			recover.recover();
		} catch (Exception e) {
			asklogger.error("", e);
		}
		asklogger.info("Recover done, costs " + (System.currentTimeMillis() - begin) + "ms");
	}

	private static void recoverFaqLog() {

		long begin = System.currentTimeMillis();
		asklogger.info("Recover Fag logs begins @"+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));

		FaqDetailRecover recover = new FaqDetailRecover();
		try {
			recover.init();
			recover.recover();
		} catch (Exception e) {
			asklogger.error("", e);
		}
		asklogger.info("Recover done, costs " + (System.currentTimeMillis() - begin) + "ms");
	}

	private static void recoverAcsLog() {

		long begin = System.currentTimeMillis();
		asklogger.info("Recover Acs logs begins @"+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));

		AcsDetailRecover recover = new AcsDetailRecover();
		try {
			recover.init();
			recover.recover();
		} catch (Exception e) {
			asklogger.error("", e);
		}
		asklogger.info("Recover done, costs "
				+ (System.currentTimeMillis() - begin) + "ms");
	}

	private static void recoverRAFileRelation() {

		long begin = System.currentTimeMillis();
		dblogger.info("Recover RAFileRelation data begins @"
				+ new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()));

		RAFileRelationRecovery recover = new RAFileRelationRecovery();
		try {
			recover.init();
			recover.recover();
		} catch (Throwable e) {
			dblogger.error("", e);
		}
		dblogger.info("Recover done, costs "
				+ (System.currentTimeMillis() - begin) + "ms");
	}

	private static void testAskLog() {

		RobotLogTester tester = new RobotLogTester();
		try {
			tester.init();
			tester.processAsk();
		} catch (Exception e) {
			dblogger.error("", e);
		}
	}

	
	private static void innoDbCheck() {

		MySQLValidator v = new MySQLValidator();
		try {
			v.validate();
		} catch (Exception e) {
			dblogger.error("", e);
		}
	}
	
	/**
	 * Unlike the other helpers, this wraps a failure in a RuntimeException. Nothing in main
	 * catches it, so a failure ends the program.
	 */
	private static void executeSql() {

		DatabaseSqlExecutor v = new DatabaseSqlExecutor();
		try {
			v.executeSql();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Failures are printed as stack traces to standard error, not to the db logger.
	 */
	private static void migrateIndex() {

		IndexMigrator im = new IndexMigrator();
		try {
			
			im.setDatabaseValidatorConfiger(new StandaloneDatabaseValidatorConfiger());
			im.init();
			im.migrate();
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
	
	
	/**
	 * There is no try block: an unchecked exception from init or transfer leaves main and ends the
	 * program, and the done line is logged only on success.
	 */
	private static void transferAuthUser(){
		dblogger.info("start transfer auth user");
		AuthUserTransfer transfer = new AuthUserTransfer();
		transfer.init();
		transfer.transfer();
		dblogger.info("transfer auth user done...");
	}
	
	/**
	 * Blank input prints the accepted yyyyMMdd formats: one day, a comma list, or a dash range.
	 * Non-blank input goes whole to FaqRankRecover. Because itemIdx stays 9, each further line is
	 * another date spec until '?'.
	 */
	private static void recoverFaqRank(String input) {
		if (StringUtils.isBlank(input)) {
			System.out.println( I18nUtil.t("dbtool.recdata.format")+":");
			System.out.println(I18nUtil.t("dbtool.oneday")+": 20140116");
			System.out.println(I18nUtil.t("dbtool.mutiday")+": 20131225,20140101,20140116");
			System.out.println(I18nUtil.t("dbtool.quantum")+":20131225-20140116");
			System.out.println(I18nUtil.t("dbtool.return")+"-[?]");
			return;
		}

		FaqRankRecover recover = new FaqRankRecover(input);
		recover.init();
		recover.recover();
	}
	
	private static void dataTransfer(){
		DataTransfer transfer = new DataTransfer();
		try {
			transfer.init(false);
			transfer.validate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void addPrimaryKeys() {
		RepairPrimaryKey.repairPrimaryKey();
	}

	/**
	 * Prints the version and the top menu. Item 101 is listed only when the configured property
	 * isGDYD equals "true", but main accepts "101" either way.
	 */
	private static void echo( StandaloneDatabaseValidatorConfiger propConfiger){
		System.out.println(  I18nUtil.t("dbtool.echo.title"));
		System.out.println(SysInfoVersionService.getInstance().getVersion());
		System.out.println( I18nUtil.t("dbtool.echo.tip")+":");
		System.out.println("0."+ I18nUtil.t("dbtool.echo.type0"));
		System.out.println("1."+ I18nUtil.t("dbtool.echo.type1"));
		System.out.println("2."+ I18nUtil.t("dbtool.echo.type2"));
		System.out.println("3."+ I18nUtil.t("dbtool.echo.type3"));
		System.out.println("4."+ I18nUtil.t("dbtool.echo.type4"));
		System.out.println("5."+ I18nUtil.t("dbtool.echo.type5"));
		System.out.println("6."+ I18nUtil.t("dbtool.echo.type6"));
		System.out.println("7."+ I18nUtil.t("dbtool.echo.type7"));
		System.out.println("8."+ I18nUtil.t("dbtool.echo.type8"));
		System.out.println("9."+ I18nUtil.t("dbtool.echo.type9"));
		System.out.println("10."+ I18nUtil.t("dbtool.echo.type10"));
		System.out.println("11."+ I18nUtil.t("dbtool.echo.type11"));
		System.out.println("12."+ I18nUtil.t("dbtool.echo.type12"));
		System.out.println("13."+ I18nUtil.t("dbtool.echo.type13"));
		System.out.println("14."+ I18nUtil.t("dbtool.echo.type14"));
		
		if ("true".equals(propConfiger.getProperty("isGDYD"))) {
			System.out.println("101.广东移动项目日志提取");
		}
		System.out.println( I18nUtil.t("dbtool.exit") + "-[Q]  "+I18nUtil.t("dbtool.help")+"-[?]");
	}
	
	private static void updateCustom1(){
		Custom1DataCopy.copyData();
	}

	public static void main(String[] args) throws Exception {
		// Boolean.getBoolean reads the JVM system property useSafeMode (for example
		// -DuseSafeMode=true). In that mode lines come from Console.readPassword, so typed text is
		// not echoed.
		boolean useSafeMode = Boolean.getBoolean("useSafeMode");
		StandaloneDatabaseValidatorConfiger propConfiger = new StandaloneDatabaseValidatorConfiger();
		BufferedReader reader = null;
		Console console = null;
		if (useSafeMode) {
			console = System.console();
		} else {
			reader = new BufferedReader(new InputStreamReader(System.in));
		}
		String input = null;
		echo(propConfiger);
		while (true) {
			input = useSafeMode ? new String(console.readPassword()) : reader.readLine();
			// '?' is checked first so it always leaves a submenu. It clears itemIdx and logItem
			// but not encryptMode.
			if ("?".equals(input)) {
				echo(propConfiger);
				itemIdx = -1;
				logItem = -1;
				continue;
			}

			// The end of the input ends the program like Q.
			if (input == null || "Q".equalsIgnoreCase(input)) {
				System.exit(0);
				continue;
			}

			// Submenu checks run before the top-level options, so while a submenu is active a
			// number such as '4' is handled by that submenu, not the main menu.
			if (itemIdx == 0) {
				// In this submenu '1' and '2' only switch the mode; every other line is encrypted
				// with the current mode, so those two strings can't themselves be encrypted here.
				if ("1".equalsIgnoreCase(input)) {
					System.out.println(I18nUtil.t("dbtool.anyinput.enter") + "：");
					encryptMode = 1;
					continue;
				} else if ("2".equalsIgnoreCase(input)) {
					System.out.println(I18nUtil.t("dbtool.anyinput.enter") + "：");
					encryptMode = 2;
					continue;
				} else if (encryptMode == -1) {
					System.out.println(I18nUtil.t("dbtool.encode.select"));
					continue;
				} else if (encryptMode == 1) {
					System.out.println(AESUtil.encrypt(input));
					continue;
				} else {
					System.out.println(DESUtil.encode(input));
					continue;
				}
			}

			// Answers other than Y or N in this state are treated as edition choices for
			// validateDB. The edition menu is answered and the Y/N prompt follows in the same
			// state.
			if (itemIdx == 1) {
				if ("y".equalsIgnoreCase(input)) {
					validateLogTables();
					continue;
				} else if ("n".equalsIgnoreCase(input)) {
					System.out.println(I18nUtil.t("dbtool.msg.cancel")+"\r\n"+I18nUtil.t("dbtool.exit")+"-[Q]  "+I18nUtil.t("dbtool.help")+"-[?]");
					continue;
				} else {
					validateDB(false, input);
					continue;
				}
			}

			if (itemIdx == 9) {
				recoverFaqRank(input);
				continue;
			}
			
			// '1' moves to state 41 for the version question and '7' moves to 70 for the month
			// count. The other picks run at once and stay in this submenu for another pick.
			if (itemIdx == 4) {
				if ("1".equalsIgnoreCase(input)) {
					recoverAskLog(input);
					itemIdx = 41;
					continue;
				} else if ("2".equalsIgnoreCase(input)) {
					recoverSessionLog();
					continue;
				} else if ("3".equalsIgnoreCase(input)) {
					recoverServiceLog();
					continue;
				} else if ("4".equalsIgnoreCase(input)) {
					recoverAcsLog();
					continue;
				} else if ("5".equalsIgnoreCase(input)) {
					recoverFaqLog();
					continue;
				} else if ("6".equalsIgnoreCase(input)) {
					recoverRAFileRelation();
					continue;
				} else if ("7".equalsIgnoreCase(input)) {
					System.out.println("请输入整数参数x(程序会处理从当月往前x个月的日志数据,包含当月):");
					itemIdx = 70;
					continue;
				} else {
					System.out.println(I18nUtil.t("dbtool.invalidinput"));
					continue;
				}
			}
			
			if (itemIdx == 41) { 
				recoverAskLog(input);
				continue;
			}
			
			if (itemIdx == 101) { 
				gdyd(input);
				continue;
			}
			
			// The line is parsed as an integer month count. The state stays 70, so each further
			// line runs another pass.
			if (itemIdx == 70) {
				undumplicateAskLog(Integer.valueOf(input));
				continue;
			}
			
			if (itemIdx == 14) {
				if ("1".equals(input)) {
					record(input);
				}
				continue;
			}
			
			// The top-level options are reached only when itemIdx is -1, since every state set
			// below is handled above.
			if ("0".equals(input)) {
				System.out.println("1." + I18nUtil.t("dbtool.encode.aes"));
				System.out.println("2." + I18nUtil.t("dbtool.encode.des"));
				itemIdx = 0;
				continue;
			}
			
			// Prints the edition menu and enters state 1, where the answer is read.
			if ("1".equals(input)) {
				validateDB(false, "");
				itemIdx = 1;
				continue;
			}

			if ("2".equals(input)) {
				validateDB(true, "");
				continue;
			}

			if ("3".equals(input)) {
				testAskLog();
				continue;
			}

			if ("4".equals(input)) {
				System.out.println(I18nUtil.t("dbtool.reclog.input"));
				System.out.println("1." + I18nUtil.t("dbtool.reclog.auto"));
				System.out.println("2." + I18nUtil.t("dbtool.reclog.session"));
				System.out.println("3." + I18nUtil.t("dbtool.reclog.service"));
				System.out.println("4." + I18nUtil.t("dbtool.reclog.cs"));
				System.out.println("5." + I18nUtil.t("dbtool.reclog.undeal"));
				System.out.println("6." + I18nUtil.t("dbtool.reclog.rafilerelation"));
				System.out.println("7." + I18nUtil.t("dbtool.reclog.unduplicate"));
				System.out.println( I18nUtil.t("dbtool.return")+"-[?]");
				itemIdx = 4;
				continue;
			}

			if ("5".equals(input)) {
				innoDbCheck();
				continue;
			}
			
				
			if ("6".equals(input)) {
				executeSql();continue;
			}
			
			if ("7".equals(input)) {
				migrateIndex();continue;
			}
			if ("8".equals(input)) {
				transferAuthUser();continue;
			}
			if ("9".equals(input)) {
				recoverFaqRank("");
				itemIdx = 9;continue;
			}
			if ("10".equals(input)) {
				dataTransfer();continue;
			}
			if ("11".equals(input)) {
				validateLogTables();continue;
			}
			if ("12".equals(input)) {
				addPrimaryKeys();
				continue;
			}
			if ("13".equals(input)) {
				updateCustom1();
				continue;
			}
			if ("14".equals(input)) {
				System.out.println("1." + I18nUtil.t("dbtool.data.ibotuiaudit"));
				itemIdx = 14;
				continue;
			}
			if ("101".equals(input)) { 
				gdyd("");
				itemIdx = 101;
				continue;
			}
			
			// Catches any line that no branch matched, including an empty line at the top level.
			System.out.println( I18nUtil.t("dbtool.invalidinput"));
		}

	}

	/**
	 * Follows the same two-step pattern as recoverFaqRank: blank input prints the yyyyMM month
	 * formats (single or dash range), otherwise the whole line goes to LogPicker after init. State
	 * 101 keeps sending further lines here until '?'.
	 */
	private static void gdyd(String input) {
	
		if (StringUtils.isBlank(input)) {
			System.out.println(I18nUtil.t("输入需要导出日志的月份")+":");
			System.out.println(I18nUtil.t("单月")+": 201506");
			System.out.println(I18nUtil.t("连续多月")+":201506-201512");
			System.out.println("返回-[?]");
			return;
		}

		LogPicker picker = new LogPicker();
		picker.init();
		picker.execute(input);
		
	}

	/**
	 * 初始化IVR流程审计数据
	 * @param input
	 */
	private static void record(String input) {
		if ("1".equals(input)) {
			IvrProcessAuditInit.copyData();
			dblogger.info("Table init done.");
		}
	}
}
