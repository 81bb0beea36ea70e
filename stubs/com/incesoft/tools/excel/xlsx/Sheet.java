/*
 * Stand-in for the xlsx library that gdyd.LogWriter was written against, which no registry
 * serves: only the members LogWriter calls, handing on to Apache POI.
 */
package com.incesoft.tools.excel.xlsx;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Sheet {

	private final XSSFSheet sheet;

	Sheet(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * Sets the text of a cell; the style is not used.
	 */
	public void modify(int row, int col, String value, Object style) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		r.createCell(col).setCellValue(value);
	}
}
