/*
 * Tallies the questions recorded in the log files under the recoverlogs directory. It reads each
 * file line by line, splits each line on '|', and looks at the fourth field. If that field is one
 * of the menu keys loaded by init, it is counted under that key; any other non-null value adds to
 * one running total. init must run before analyze, or every question falls into the total.
 * readLine decodes each line as UTF-8 and accepts \n, \r and \r\n endings. Errors are logged to
 * recoverlog and processing moves on.
 */
package com.er.dbtool;

import com.fenverio.dbtool.common.I18nUtil;

import java.io.EOFException;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 问题详单分析。
 */
public class AskDetailAnalyzer {
	private static final Logger recoverlog = LoggerFactory
			.getLogger("recoverlog");

	/**
	 * Counts non-null questions that are not menu keys, across all files.
	 */
	int totalAsk;

	Map<String, String> menuMap;

	/**
	 * A key gets an entry only on its first hit, so a menu item never seen prints as null.
	 */
	Map<String, Integer> menuNumMap;

	public AskDetailAnalyzer() {
		totalAsk = 0;
		menuMap = new HashMap<String, String>();
		menuNumMap = new HashMap<String, Integer>();
	}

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
		// listFiles gives null when the directory is missing, which skips straight to printing
		// zero totals. A subdirectory makes RandomAccessFile throw FileNotFoundException, and that
		// entry is skipped without a log line.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				recoverlog.info("Analyzing " + f.getName() + " ...(size:"
						+ f.length() + ")");
				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(f, "r");
					String lineContent = null;
					while ((lineContent = readLine(raf)) != null) {
						try {
							// The limit -1 keeps trailing empty fields, so a line ending in empty
							// fields still counts its 12.
							String content[] = lineContent.split("\\|", -1);
							// For example, "a|b|c" yields 3 fields and is ignored.
							if (content.length < 12)
								continue;

							// A field of "null" in any letter case becomes Java null, so such a
							// question is neither counted nor totalled.
							formatContent(content);

							String question = content[3];
							if (question != null) {
								if (menuMap.containsKey(question)) {
									// On the first hit the lookup gives null, which is treated as
									// 0, so 1 is stored.
									Integer num = menuNumMap.get(question);
									if (num == null)
										num = 0;
									menuNumMap.put(question, num + 1);
								} else {
									totalAsk++;
								}
							}
						} catch (Throwable e) {
							// Only the bad line is lost; the loop goes on to the next one.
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

		// HashMap order is unspecified, so the printed order of menu items can vary between runs.
		for (String menuKey : menuMap.keySet()) {
			System.out.println(menuMap.get(menuKey) + " : "
					+ menuNumMap.get(menuKey));
		}

		System.out.println(I18nUtil.t("dbtool.msg.totalask") + " : " + totalAsk);
	}

	private void formatContent(String[] content) {
		for (int i = 0; i < content.length; i++) {
			if ("null".equalsIgnoreCase(content[i])) {
				content[i] = null;
			}
		}
	}

	/**
	 * 从指定RandomAccessFile读取一行并作字符集转码处理。
	 */
	private String readLine(RandomAccessFile raf) {
		try {
			List<Byte> bytes = new ArrayList<Byte>();

			byte c = -1;
			boolean eol = false;

			while (!eol) {
				try {
					// readByte signals end of file by throwing, and that is mapped to -1 to end
					// the line.
					c = raf.readByte();
				} catch (EOFException e) {
					c = -1;
				}
				switch (c) {
				case -1:
				case '\n':
					eol = true;
					break;
				case '\r':
					eol = true;
					// Peeks one byte past \r. If it is not \n (including end of file, where read
					// gives -1), seeking back leaves that byte for the next line.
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

			// null is returned only at end of file with nothing read. An empty line inside the
			// file returns "", which splits to 1 field and is skipped.
			if ((c == -1) && (bytes.size() == 0)) {
				return null;
			}

			// Bytes are collected first and decoded at the end, so multi-byte UTF-8 characters are
			// not cut apart.
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = bytes.get(i);
			}
			return new String(ret, "UTF-8");
		} catch (Exception e) {
			// Any failure returns null, which ends the loop for the current file.
			return null;
		}
	}

	/**
	 * 停词表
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
		AskDetailAnalyzer analyzer = new AskDetailAnalyzer();
		analyzer.init();
		analyzer.analyze();
	}
}
