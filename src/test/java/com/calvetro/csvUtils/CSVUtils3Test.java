/*
 * Tests CSVUtils3, which reads a whole file into headers and rows when parse runs, after any
 * setters for delimiter, enclosure or header. The cases cover a "# c" line left out of the
 * headers, a quoted field holding the separator, tab and colon delimiters, a row limit and the
 * enclosure switched off. printHeaders and printModel are checked by capturing System.out.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The simple whole-file reader.
 */
public class CSVUtils3Test extends TempFileCase {

	private static final String TABLE = "# c\nh1;h2\n1;2\n3;\"4;5\"\n";

	@Test
	public void readsWholeFile() throws Exception {
		CSVUtils3 csv = new CSVUtils3(write(TABLE));
		csv.parse();
		assertEquals(Arrays.asList("h1", "h2"), csv.getHeaders());
		assertEquals(Arrays.asList(Arrays.asList("1", "2"), Arrays.asList("3", "4;5")), csv.getModel());
		// The count from getLineCount(false) is 4, so the "# c" line is counted along with the
		// header and the two rows.
		assertEquals(4, csv.getLineCount(false));

		// System.out is swapped for a buffer and restored in finally, so a failing print cannot
		// leave later tests writing into it.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			csv.printHeaders();
			csv.printModel(1);
		} finally {
			System.setOut(stdout);
		}
		// printModel(1) prints only the first row, numbered 1, and each list is followed by its
		// column count; '\r' is removed so the check holds for either line ending.
		assertEquals("[h1, h2] (2 cols)\n1:[1, 2] (2 cols)\n", printed.toString().replace("\r", ""));

		// setHasHeader(false) makes the single line a data row, and single quotes keep "b c" as
		// one field.
		CSVUtils3 tabs = new CSVUtils3(write("a\t'b c'\n"));
		tabs.setDelimiter(CSVUtils3.DELIMITER_TAB);
		tabs.setEnclosure(CSVUtils3.ENCLOSURE_SINGLE_QUOTE);
		tabs.setHasHeader(false);
		tabs.parse();
		assertEquals(Arrays.asList(Arrays.asList("a", "b c")), tabs.getModel());
	}

	@Test
	public void colonDelimiterSplitsOnColon() throws Exception {
		File file = write("a:b\n1:2\n");
		CSVUtils3 colon = new CSVUtils3(file, CSVUtils3.DELIMITER_COLON);
		colon.parse();
		assertEquals(Arrays.asList("a", "b"), colon.getHeaders());
		assertEquals(Arrays.asList(Arrays.asList("1", "2")), colon.getModel());

		// Built from a path without a delimiter, the reader does not split at ':', so "a:b" is one
		// header.
		CSVUtils3 plain = new CSVUtils3(file.getPath());
		plain.parse();
		assertEquals(Arrays.asList("a:b"), plain.getHeaders());
	}

	@Test
	public void parseKeepsOnlyItsOwnRowsUpToMaxLines() throws Exception {
		CSVUtils3 csv = new CSVUtils3(write("h\n1\n2\n3\n4\n5\n"));
		// parse(2) keeps the two rows after the header, and the next parse() replaces them with
		// all five rather than adding to them.
		csv.parse(2);
		assertEquals(Arrays.asList(Arrays.asList("1"), Arrays.asList("2")), csv.getModel());
		csv.parse();
		assertEquals(5, csv.getModel().size());
	}

	@Test
	public void enclosureIsPlainTextWhenOff() throws Exception {
		CSVUtils3 csv = new CSVUtils3(write("h1;h2\na;\"b;c\"\n"));
		// With the enclosure off, the quotes stay in the text and the ';' between them splits the
		// field in two.
		csv.setHasEnclosure(false);
		csv.parse();
		assertEquals(Arrays.asList(Arrays.asList("a", "\"b", "c\"")), csv.getModel());
	}
}
