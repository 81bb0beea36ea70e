/*
 * Reads 0524.txt line by line, removes every character that Punctuations.isPunctuation reports,
 * and counts how often each cleaned question occurs. The counts are then ordered from most to
 * least frequent, and only questions seen more than once are printed as question: count. There is
 * no init step; main only constructs the analyzer and calls analyze.
 */
package com.er.dbtool.misc;

import com.er.dbtool.common.Punctuations;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AskDetailAnalyzer2 {

	/**
	 * The TreeMap keeps questions in natural string order, and that order survives as the
	 * tie-break because the later sort is stable.
	 */
	Map<String, Integer> map = new TreeMap<String, Integer>();

	public void analyze() {
		// Relative path in the working directory. A missing file reports size 0, the open below
		// fails, and nothing is printed after the stack trace.
		File f = new File("0524.txt");
		System.out.println("Analyzing " + f.getName() + " ...(size:" + f.length() + ")");
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "r");
			String question = null;
			while ((question = readLine(raf)) != null) {
				try {
					// Two lines that differ only in characters isPunctuation accepts reduce to the
					// same key and share one count.
					StringBuilder buf = new StringBuilder();
					for (int i = 0; i < question.length(); i++) {
						char c = question.charAt(i);
						if (!Punctuations.isPunctuation(c)) {
							buf.append(c);
						}
					}
					// A line made only of punctuation becomes the empty string and is counted like
					// any other key.
					question = buf.toString();
					Integer num = map.get(question);
					if (num == null) {
						num = 0;
					}
					map.put(question, num + 1);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null)
					raf.close();
			} catch (IOException e) {
			}
		}
		
		// Each entry becomes a two-element array of question and count so the list can be sorted
		// by count.
		List<Object> list = new ArrayList<Object>();
		for (String ques : map.keySet()) {
			list.add(new Object[] {ques, map.get(ques)});
		}
		// Comparing n2 to n1 gives descending order; Collections.sort is stable, so equal counts
		// stay in TreeMap key order.
		Collections.sort(list, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				Integer n1 = (Integer) ((Object[]) o1)[1];
				Integer n2 = (Integer) ((Object[]) o2)[1];
				return n2.compareTo(n1);
			}
		});
		for (Object o : list) {
			Object[] arr = (Object[]) o;
			// Questions seen once are left out; with counts 3, 2 and 1, only the first two lines
			// print.
			if (((Integer) arr[1]).intValue() > 1) {
				System.out.println(arr[0] + ": " + arr[1]);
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
				// LF, CRLF and a lone CR each end a line, and the last line is returned even
				// without a terminator.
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

			// Null only when end of file is reached with no bytes; a blank line yields an empty
			// string, which is then counted as a question.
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
		// Errors also return null and end the read loop.
		return null;
	}
	
	/**
	 * Built once at class load; the set holds one copy of each distinct token.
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
		AskDetailAnalyzer2 analyzer = new AskDetailAnalyzer2();
		analyzer.analyze();
	}
	
}
