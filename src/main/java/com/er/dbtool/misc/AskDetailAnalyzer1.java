/*
 * Scans every file in recoverlogs as comma-separated UTF-8 lines, dropping lines that contain
 * #NULL#, "hi", or "hello", before splitting. Field 4, with double quotes removed, is the
 * question. A menu key from init is tallied per key in menuNumMap. Any other question is appended
 * to quesList and added to totalAsk, and its field 10 answer type is tallied in answerTypeMap.
 * After all files it prints the per-menu counts, the total and the per-answer-type counts, then
 * writes quesList to 0524.txt, which AskDetailAnalyzer2 reads. init must run before analyze;
 * otherwise menuMap is empty and every question lands in quesList.
 */
package com.er.dbtool.misc;

import com.fenverio.dbtool.common.I18nUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskDetailAnalyzer1 {

	private static final Logger recoverlog = LoggerFactory.getLogger("recoverlog");

	int totalAsk = 0;

	Map<String, String> menuMap = new HashMap<String, String>();

	/**
	 * Per-menu-key counts; a key with no matching line stays absent.
	 */
	Map<String, Integer> menuNumMap = new HashMap<String, Integer>();

	/**
	 * Counts non-menu questions by the raw field 10 value; a field that was the text null is
	 * stored under the null key, which HashMap allows.
	 */
	Map<String, Integer> answerTypeMap = new HashMap<String, Integer>();

	public void init() {
		menuMap.put("qszw-zdcx", I18nUtil.t("dbtool.qszw-zdcx"));
		menuMap.put("qszw-edcx", I18nUtil.t("dbtool.qszw-edcx"));
		menuMap.put("qszw-jfcx", I18nUtil.t("dbtool.qszw-jfcx"));
		menuMap.put("qszw-skj", I18nUtil.t("dbtool.qszw-skj"));

		menuMap.put("yw-ip5wx", I18nUtil.t("dbtool.yw-ip5wx"));
		menuMap.put("yw-jll", I18nUtil.t("dbtool.yw-jll"));
		menuMap.put("qszw-hk", I18nUtil.t("dbtool.qszw-hk"));
		menuMap.put("yw-sdm", I18nUtil.t("dbtool.yw-sdm"));
		menuMap.put("yw-zlxg", I18nUtil.t("dbtool.yw-zlxg"));

		menuMap.put("yx-lyjy", I18nUtil.t("dbtool.yx-lyjy"));
		menuMap.put("yy-zzs", I18nUtil.t("dbtool.yy-zzs"));

		menuMap.put("ll-130", I18nUtil.t("dbtool.ll-130"));
		menuMap.put("ll-wybk", I18nUtil.t("dbtool.ll-wybk"));
	}

	public void analyze() {
		File dir = new File("recoverlogs");
		File[] files = dir.listFiles();

		// Collects every non-menu question from all files, in reading order, to be written to
		// 0524.txt.
		List<String> quesList = new ArrayList<String>();

		if (files != null) {
			for (File f : files) {
				recoverlog.info("Analyzing " + f.getName() + " ...(size:" + f.length() + ")");
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(f, "r");
					String lineContent = null;
					while ((lineContent = readLine(raf)) != null) {
						try {
							// The substring tests run on the raw line, so a quoted hi or hello
							// followed by a comma anywhere on the line drops the whole line, not
							// only when it is the question.
							if (!lineContent.contains("#NULL#") && !lineContent.contains("\"hi\",") && !lineContent.contains("\"hello\",")) {
								// Unlike String.split, this keeps empty tokens, trailing ones
								// included, so a,b,, gives four elements; a comma inside a quoted
								// field still splits that field.
								String[] content = StringUtils.splitPreserveAllTokens(lineContent, ",");
								if (content.length < 12)
									continue;
								formatContent(content);
								// If field 4 was the text null, formatContent has already made it
								// null and replace throws; the catch below logs the error and the
								// line is skipped. Example: "qszw-hk" becomes qszw-hk and is
								// counted as a menu.
								String question = content[4].replace("\"", "");
								String answerType = content[10];
								if (question != null) {
									if (menuMap.containsKey(question)) {
										// A missing entry means zero; the new count is put back
										// because Integer is immutable.
										Integer num = menuNumMap.get(question);
										if (num == null) {
											num = 0;
										}
										menuNumMap.put(question, num + 1);
									} else {
										// Duplicates are kept, one entry per line, so AskDetailAnalyzer2
										// can count repeats.
										quesList.add(question);
										totalAsk++;
										Integer num = answerTypeMap.get(answerType);
										if (num == null) {
											num = 0;
										}
										answerTypeMap.put(answerType, num + 1);
									}
								}
							}
						} catch (Throwable e) {
							recoverlog.error("", e);
						}
					}
				} catch (FileNotFoundException e) {

				} catch (Throwable e) {
					recoverlog.error("", e);
				} finally {
					try {
						if (raf != null)
							raf.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// HashMap key order, so menus print in no fixed order; a menu never seen prints null
		// rather than 0.
		for (String menuKey : menuMap.keySet()) {
			System.out.println(menuMap.get(menuKey) + " : " + menuNumMap.get(menuKey));
		}
		System.out.println(I18nUtil.t("dbtool.msg.totalask") + " : " + totalAsk);
		for (String answerType : answerTypeMap.keySet()) {
			System.out.println(answerType + " : " + answerTypeMap.get(answerType));
		}
		try {
			// Writes one question per line with the platform line separator and overwrites any
			// earlier 0524.txt; the reader in AskDetailAnalyzer2 accepts both LF and CRLF endings.
			FileUtils.writeLines(new File("0524.txt"), quesList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same in-place conversion as in AskDetailAnalyzer0: any field equal to null, ignoring case,
	 * becomes Java null.
	 */
	private void formatContent(String[] content) {
		// set null
		for (int i = 0; i < content.length; i++) {
			if ("null".equalsIgnoreCase(content[i])) {
				content[i] = null;
			}
		}
	}

	// Reads one line as UTF-8; returns null at end of file
	private String readLine(RandomAccessFile raf) {
		try {
			List<Byte> bytes = new ArrayList<Byte>();
			byte c = -1;
			boolean eol = false;

			while (!eol) {
				// Scans byte by byte. -1 at end of file and a newline both end the line. A
				// carriage return also ends it and consumes a directly following newline;
				// otherwise the pointer seeks back one byte.
				switch (c = (byte) raf.read()) {
					case -1:
					case '\n':
						eol = true;
						break;
					case '\r':
						eol = true;
						long cur = raf.getFilePointer();
						if ((raf.read()) != '\n') {
							raf.seek(cur);
						}
						break;
					default:
						bytes.add(c);
						break;
				}
			}

			// Returns null only at end of file with nothing collected, so a final line without a
			// terminator is still returned.
			if ((c == -1) && (bytes.size() == 0)) {
				return null;
			}
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = bytes.get(i);
			}
			return new String(ret, "UTF-8");
		} catch (Exception e) {
		}
		// I/O or decoding errors also return null, which stops the caller's loop for this file.
		return null;
	}
	
	/**
	 * Built once at class load; as a HashSet it stores the repeated token only once.
	 */
	private static Set<String> stopwords = new HashSet<String>();
	static {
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
	
	public static void main(String[] args) {
		AskDetailAnalyzer1 analyzer = new AskDetailAnalyzer1();
		analyzer.init();
		analyzer.analyze();
	}
	
}
