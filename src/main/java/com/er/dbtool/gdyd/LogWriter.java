/*
 * Fills the first sheet of a workbook loaded from the classpath template /empty.xlsx. writeTitle
 * sets the header in row 0, and writeContent appends rows. commit writes the workbook to the
 * stream given at construction. The caller owns that stream and closes it.
 */
package com.er.dbtool.gdyd;

import com.incesoft.tools.excel.xlsx.Sheet;
import com.incesoft.tools.excel.xlsx.SimpleXLSXWorkbook;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class LogWriter {

	private SimpleXLSXWorkbook workbook;
	private Sheet sheet;
	protected OutputStream output;
	/**
	 * Starts at 1 so content never overwrites the header row. It advances across calls, so each
	 * batch lands after the one before.
	 */
	private int lineNum = 1;
	
	/**
	 * Maps answer-type code strings to labels, and several codes share a label.
	 */
	private static final Map<String, String> RESULT_TYPES = new HashMap<String, String>();
	
	static {
		RESULT_TYPES.put("0", "默认回复");
		RESULT_TYPES.put("1", "标准回复");
		RESULT_TYPES.put("2", "标准回复");
		RESULT_TYPES.put("3", "其它");
		RESULT_TYPES.put("4", "聊天");
		RESULT_TYPES.put("5", "敏感词");
		RESULT_TYPES.put("6", "其他");
		RESULT_TYPES.put("7", "其他");
		RESULT_TYPES.put("8", "聊天");
		RESULT_TYPES.put("9", "其他");
		RESULT_TYPES.put("10", "其他");
		RESULT_TYPES.put("11", "建议问");
	}
	
	public LogWriter(OutputStream output) {
		workbook = new SimpleXLSXWorkbook(FileUtils.toFile(getClass().getResource("/empty.xlsx")));
		sheet = workbook.getSheet(0, true);
		this.output = output;
	}
	
	public void writeTitle() {
		sheet.modify(0, 0, "用户ID", null);
		sheet.modify(0, 1, "访问时间", null);
		sheet.modify(0, 2, "用户问题", null);
		sheet.modify(0, 3, "标准问题", null);
		sheet.modify(0, 4, "答案", null);
		sheet.modify(0, 5, "答案类型", null);
		sheet.modify(0, 6, "平台", null);
	}
	
	/**
	 * Each array needs at least seven entries, or indexing throws.
	 */
	public void writeContent(List<String[]> data) {
		for (int i = 0; i < data.size(); i++) {
			String[] arr = data.get(i);
			sheet.modify(lineNum, 0, arr[0], null);
			sheet.modify(lineNum, 1, arr[1], null);
			sheet.modify(lineNum, 2, arr[2], null);
			sheet.modify(lineNum, 3, arr[3], null);
			sheet.modify(lineNum, 4, arr[4], null);
			String ansType = RESULT_TYPES.get(arr[5]);
			// Unknown codes such as "12" are written as the raw code.
			sheet.modify(lineNum, 5, ansType == null ? arr[5] : ansType, null);
			sheet.modify(lineNum, 6, arr[6], null);
			lineNum++;
		}
	}
	
	public void commit() {
		try {
			workbook.commit(output);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
