/*
 * Stand-in for the xlsx library that gdyd.LogWriter was written against, which no registry
 * serves: only the members LogWriter calls, handing on to Apache POI.
 */
package com.incesoft.tools.excel.xlsx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SimpleXLSXWorkbook {

	private final XSSFWorkbook workbook;

	/**
	 * Opens the workbook file as a template; the file itself is never written.
	 */
	public SimpleXLSXWorkbook(File file) {
		try (InputStream in = new FileInputStream(file)) {
			workbook = new XSSFWorkbook(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The sheet at index; with create, a missing sheet is added.
	 */
	public Sheet getSheet(int index, boolean create) {
		while (create && workbook.getNumberOfSheets() <= index) {
			workbook.createSheet();
		}
		return new Sheet(workbook.getSheetAt(index));
	}

	/**
	 * Writes the workbook to the stream, leaving the stream open.
	 */
	public void commit(OutputStream output) throws IOException {
		workbook.write(output);
	}
}
