/*
 * Counts, across all files in recoverlogs, how many lines carry each value in the seventh
 * pipe-separated field, treated as an FAQ id. Blank ids and lines with fewer than seven fields are
 * ignored. The counts are wrapped in FaqCount objects, sorted from highest to lowest, and written
 * to temp.txt as id = count lines, replacing any earlier file.
 */
package com.er.dbtool.misc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class AskDetailAnalyzer3 {

	/**
	 * Maps each FAQ id to its number of lines; as a HashMap it has no key order, so ties end up in
	 * no fixed order after the sort.
	 */
	Map<String, Integer> map = new HashMap<String, Integer>();

	public void analyze() {
		File dir = new File("recoverlogs");
		File[] files = dir.listFiles();
		// A missing directory gives null, and then an empty temp.txt is written.
		for (File f : files == null ? new File[0] : files) {
			System.out.println("Analyzing " + f.getName() + " ...(size:" + f.length() + ")");
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(f, "r");
				String lineContent = null;
				while ((lineContent = readLine(raf)) != null) {
					try {
						// Adjacent pipes count as one separator, so empty fields are not kept and
						// index 6 is the seventh non-empty field: a|b||c gives three elements, not
						// four.
						String[] data = StringUtils.splitByWholeSeparator(lineContent, "|");
						if(data.length > 6) {
							String faqId = data[6];
							// Whitespace-only ids are skipped like empty ones, so they never
							// appear in temp.txt.
							if (StringUtils.isBlank(faqId)) {
								continue;
							}
							Integer num = map.get(faqId);
							if (num == null) {
								num = 0;
							}
							num ++;
							map.put(faqId, num);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable e) {
				// A failure opening or reading one file is printed, and the loop moves on to the
				// next file.
				e.printStackTrace();
			} finally {
				try {
					if (raf != null)
						raf.close();
				} catch (IOException e) {
				}
			}
		}

		List<FaqCount> dataList = new ArrayList<FaqCount>();
		for (String faqId : map.keySet()) {
			FaqCount faq = new FaqCount();
			faq.setFaqId(faqId);
			faq.setNum(map.get(faqId));
			dataList.add(faq);
		}
		Collections.sort(dataList, new Comparator<FaqCount>() {
			@Override
			public int compare(FaqCount o1, FaqCount o2) {
				// Subtracting gives descending order; for ids with counts 5 and 2 the result is 2
				// - 5 = -3, so the 5 sorts first.
				return o2.getNum() - o1.getNum();
			}
		});
		List<String> lines = new ArrayList<String>();
		for (FaqCount faq : dataList) {
			lines.add(faq.getFaqId() + " = " + faq.getNum());
		}
		try {
			// Each line reads id = count, for example 42 = 7, ended by the platform line
			// separator.
			FileUtils.writeLines(new File("temp.txt"), lines);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holder pairing an id with its count so the list can be sorted by count.
	 */
	private static class FaqCount {

		private String faqId;

		private int num;

		public String getFaqId() {
			return faqId;
		}

		public void setFaqId(String faqId) {
			this.faqId = faqId;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}
	}

	// Reads one line as UTF-8; returns null at end of file
	private String readLine(RandomAccessFile raf) {
		try {
			List<Byte> bytes = new ArrayList<Byte>();
			byte c = -1;
			boolean eol = false;

			// LF, CRLF and a lone CR each end a line; after a CR the next byte is consumed only if
			// it is LF.
			while (!eol) {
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

			// Null only at end of file with nothing read, so the last line is kept even without a
			// terminator.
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
		// Read errors also return null and end the loop for this file.
		return null;
	}
	
	public static void main(String[] args) {
		AskDetailAnalyzer3 analyzer = new AskDetailAnalyzer3();
		analyzer.analyze();
	}
	
}
