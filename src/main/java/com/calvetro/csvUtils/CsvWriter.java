/*
 * Writes rows of string fields to a file as delimited text, one line per write call. Each row is
 * first escaped and quoted by sanitizeColumns, then joined by joinColumns with the separator
 * between fields. The file is opened either by open or by the first write, and close must be
 * called to flush the buffer and release the file.
 */
package com.calvetro.csvUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class CsvWriter {
	private File fileOutput;

	public final static char SEPARATOR_TAB = '\t';
	public final static char SEPARATOR_SPACE = ' ';
	public final static char SEPARATOR_COLON = ':';
	public final static char SEPARATOR_SEMICOLON = ';';
	
	/**
	 * 'N' is a flag meaning fields are neither escaped nor quoted; it is not itself a quote
	 * character.
	 */
	public final static char QUOTES_NONE = 'N';
	public final static char QUOTES_SINGLE = '\'';
	public final static char QUOTES_DOUBLE = '"';
	
	private char separator = SEPARATOR_SEMICOLON;
	private char quotes = QUOTES_DOUBLE;
	
	public final static char ESCAPE = '\\';
	
	private BufferedWriter writer;
	
	public CsvWriter(File fileOutput, char separator, char quotes) {
		this.fileOutput = fileOutput;
		this.separator = separator;
		this.quotes = quotes;
	}
	
	/**
	 * FileWriter truncates any existing file at this path.
	 */
	public void open() throws IOException {
		writer = new BufferedWriter(new FileWriter(fileOutput));
	}

	/**
	 * Writing after close throws IOException, since a closed BufferedWriter refuses appends.
	 */
	public void write(List<String> listColumns) throws IOException {
		if (writer == null) {
			open();
		}
		
		List<String> listSanitized = sanitizeColumns(listColumns);
		String joined = joinColumns(listSanitized);
		writer.append(joined + "\n");
	}

	/**
	 * Changes the caller's list in place, so it must be mutable. A backslash goes before every
	 * quote character that has none yet. A field is wrapped in quotes when it contains a space or
	 * the separator. With QUOTES_NONE fields are written as they are.
	 */
	private List<String> sanitizeColumns(List<String> listColumns) {
		if (quotes == QUOTES_NONE) {
			return listColumns;
		}
		String quote = String.valueOf(quotes);
		for (int i = 0; i < listColumns.size(); i++) {
			// Unescapes and then escapes, so a field is never escaped twice: both a"b and a\"b
			// become a\"b.
			listColumns.set(i, listColumns.get(i).replace(ESCAPE + quote, quote).replace(quote, ESCAPE + quote));
			
			if (listColumns.get(i).contains(" ")) {
				listColumns.set(i, quotes + listColumns.get(i) + quotes);
			}
			else if (listColumns.get(i).contains(Character.toString(separator))) {
				listColumns.set(i, quotes + listColumns.get(i) + quotes);
			}
		}
		
		return listColumns;
	}

	/**
	 * An empty list gives an empty line; char plus String concatenates, so every field after the
	 * first is preceded by the separator.
	 */
	private String joinColumns(List<String> listColumns) {
		StringBuilder sanitized = new StringBuilder();
		
		if (listColumns.size() > 0) {
			sanitized.append(listColumns.get(0));
			if (listColumns.size() > 1) {
				for (int i = 1; i < listColumns.size(); i++) {
					sanitized.append(separator + listColumns.get(i));
				}
			}
		}
		
		return sanitized.toString();
	}
	
	/**
	 * Does nothing if the file was never opened.
	 */
	public void close() throws IOException {
		if (writer != null) {
			writer.close();
		}
	}
	
}
