/*
 * Scans every file in the recoverlogs directory (resolved against the working directory), reads
 * each file as UTF-8 lines, and splits each line on the pipe character. Lines with fewer than 12
 * fields are skipped. The rest have literal null fields turned into Java null and are counted when
 * field 3 equals qszw-skj. Field 7 of the first 99 matches is printed, followed by the total. main
 * calls init and then analyze on one instance; totalAsk is an instance field, so it keeps growing
 * if analyze runs twice.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AskDetailAnalyzer0 {

	/**
	 * Logger looked up by the name recoverlog; per-file progress and per-line errors go here,
	 * while results go to standard output.
	 */
	private static final Logger recoverlog = LoggerFactory.getLogger("recoverlog");

	/**
	 * Count of matching lines across all files; it also limits printing to the first 99 matches.
	 */
	int totalAsk = 0;

	/**
	 * Maps short menu keys to their localized labels; only init fills it.
	 */
	Map<String, String> menuMap = new HashMap<String, String>();

	Map<String, Integer> menuNumMap = new HashMap<String, Integer>();

	/**
	 * I18nUtil.t is called with each key prefixed by dbtool. to get the label stored beside it.
	 */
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
		// listFiles returns null when recoverlogs is missing or is not a directory; then no file
		// is read and the total prints as 0. The order of the files is not defined.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				recoverlog.info("Analyzing " + f.getName() + " ...(size:" + f.length() + ")");
				RandomAccessFile raf = null;
				try {
					// A subdirectory inside recoverlogs makes this throw FileNotFoundException,
					// which the empty catch below passes over without logging.
					raf = new RandomAccessFile(f, "r");
					String lineContent = null;
					while ((lineContent = readLine(raf)) != null) {
						try {
							// String.split drops trailing empty strings, so a line of twelve
							// fields whose last two are empty (f0|...|f9||) yields 10 elements and
							// fails the length check.
							String[] content = lineContent.split("\\|");
							if (content.length < 12)
								continue;
							// Runs before the comparison so a field holding the text null in any
							// case becomes Java null; equals is called on the constant, so a null
							// field 3 is simply not a match.
							formatContent(content);
							String question = content[3];
							if ("qszw-skj".equals(question)) {
								totalAsk++;
								// The check follows the increment, so matches 1 to 99 print field
								// 7 and the 100th match onward prints nothing.
								if (totalAsk < 100) {
									System.out.println(content[7]);
								}
							}
						} catch (Throwable e) {
							// A failure on one line is logged, and the loop moves to the next line
							// of the same file.
							recoverlog.error("", e);
						}
					}
				} catch (FileNotFoundException e) {

				} catch (Throwable e) {
					// Any other failure while reading ends only this file; the next file is still
					// processed.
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
		System.out.println(I18nUtil.t("dbtool.msg.totalask") + " : " + totalAsk);
	}

	/**
	 * Changes the array in place; the test ignores case, so NULL and Null are also cleared.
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
				// Reads one byte at a time; read returns -1 at end of file, and the cast keeps
				// that value as -1.
				switch (c = (byte) raf.read()) {
					case -1:
					case '\n':
						eol = true;
						break;
					// After a carriage return the next byte is peeked. A newline is consumed so
					// that CRLF ends a single line; any other byte is restored by the seek and
					// starts the next line.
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

			// End of file with no bytes collected is the only end signal. A last line without a
			// terminator is still returned, and a blank line in mid-file comes back as an empty
			// string.
			if ((c == -1) && (bytes.size() == 0)) {
				return null;
			}
			byte[] ret = new byte[bytes.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = bytes.get(i);
			}
			// Bytes are gathered first and decoded together so multi-byte UTF-8 characters are not
			// split.
			return new String(ret, "UTF-8");
		} catch (Exception e) {
		}
		// Any I/O or decoding error also yields null, which the caller treats as end of file.
		return null;
	}
	
	/**
	 * Built once when the class loads; as a HashSet it keeps one entry per distinct token even
	 * when a token is added twice.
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
		AskDetailAnalyzer0 analyzer = new AskDetailAnalyzer0();
		analyzer.init();
		analyzer.analyze();
	}
	
}
