/*
 * Tests CsvBufferedReader, which returns one row per readLine until null, and CsvWriter, which
 * writes rows in the same format. Most tests write rows and expect to read them back unchanged.
 * Covered are skipped blank lines, trimming at line ends, quoting of fields with spaces or
 * separators, quote characters inside fields, and QUOTES_NONE for both classes.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The line-by-line reader and writer.
 */
public class CsvBufferedReaderWriterTest extends TempFileCase {

	/**
	 * Each row is copied into an ArrayList before write. The writer is closed before the reader
	 * opens the file, and reading stops at the first null.
	 */
	private List<List<String>> writeAndReadBack(File file, char quotes, List<String>... rows) throws Exception {
		CsvWriter writer = new CsvWriter(file, ';', quotes);
		for (List<String> row : rows) {
			writer.write(new ArrayList<String>(row));
		}
		writer.close();
		CsvBufferedReader reader = new CsvBufferedReader(file, ';', quotes);
		List<List<String>> read = new ArrayList<List<String>>();
		for (List<String> row = reader.readLine(); row != null; row = reader.readLine()) {
			read.add(row);
		}
		reader.close();
		return read;
	}

	@Test
	public void readsLineByLine() throws Exception {
		File file = write("a;\"b;c\"\n\n d ; e \n");
		CsvBufferedReader reader = new CsvBufferedReader(file, ';', '"');
		assertEquals(Arrays.asList("a", "b;c"), reader.readLine());
		// The blank line is skipped, and only the ends of the line are trimmed: " d " becomes "d "
		// and " e " becomes " e".
		assertEquals(Arrays.asList("d ", " e"), reader.readLine());
		assertNull(reader.readLine());
		reader.close();
		// The static count includes the blank line, giving 3.
		assertEquals(3, CsvBufferedReader.getLineCount(file));
	}

	@Test
	public void lineCountOfInstanceLeavesReaderInPlace() throws Exception {
		CsvBufferedReader reader = new CsvBufferedReader(write("1\n2\n3\n4\n5\n"), ';', '"');
		// Counting through the instance leaves its position alone, so readLine still returns the
		// first line.
		assertEquals(5, reader.getLineCount());
		assertEquals(Arrays.asList("1"), reader.readLine());
		reader.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void writesLinesThatReadBack() throws Exception {
		File file = tmp.newFile();
		List<String> row = Arrays.asList("a", "b c", "d;e");
		assertEquals(Arrays.asList(row), writeAndReadBack(file, '"', row));
		// Only fields holding a space or the separator are quoted; "a" is written bare.
		assertEquals("a;\"b c\";\"d;e\"\n", read(file));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyQuoteIsEscapedAndReadBack() throws Exception {
		// A quote inside a field and a field that starts and ends with quotes both read back
		// exactly as written.
		List<String> inner = Arrays.asList("say \"hi\"", "2");
		List<String> leading = Arrays.asList("\"x\"", "y");
		assertEquals(Arrays.asList(inner, leading), writeAndReadBack(tmp.newFile(), '"', inner, leading));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void quotesNoneIsNoQuote() throws Exception {
		// With QUOTES_NONE, fields starting with N read as plain text, and the writer leaves "New
		// York" unquoted despite its space.
		File file = write("NADH;Name\n");
		CsvBufferedReader reader = new CsvBufferedReader(file, ';', CsvBufferedReader.QUOTES_NONE);
		assertEquals(Arrays.asList("NADH", "Name"), reader.readLine());
		reader.close();

		CsvWriter writer = new CsvWriter(file, ';', CsvWriter.QUOTES_NONE);
		writer.write(new ArrayList<String>(Arrays.asList("New York", "N")));
		writer.close();
		assertEquals("New York;N\n", read(file));
	}
}
