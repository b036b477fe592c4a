/*
 * Tests how CSVUtils2 reads a file. It covers the separator, quote delimiter, column and line
 * counts and headers it detects, and the rows getModel returns for double, single and no quotes.
 * It also covers leading '#' comments read as text and as a key-value map, and writing rows back
 * with saveModel and rowToString. Each test parses freshly written text.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Format detection, rows, leading comments and writing a model back.
 */
public class CSVUtils2ReadTest extends TempFileCase {

	/**
	 * Two comment lines come before the quoted header, and the ';' inside "kinase; alpha" has to
	 * stay in its field.
	 */
	private static final String REPORT = "#species=human\n#multihit=/data/x.csv\n"
			+ "\"Sequence\";\"Description\";\"Score\"\n"
			+ "\"q1\";\"kinase; alpha\";\"70\"\n"
			+ "\"q2\";\"actin\";\"60\"\n";

	private CSVUtils2 parsed(String text) throws Exception {
		CSVUtils2 utils = CSVUtils2.createNewUtils(write(text), true);
		utils.parse();
		return utils;
	}

	@Test
	public void detectsFormat() throws Exception {
		CSVUtils2 utils = parsed(REPORT);
		assertEquals(';', utils.getSeparator());
		assertEquals('"', utils.getDelimiter());
		assertEquals(3, utils.getColumnCount());
		// The count of 5 includes the two comment lines as well as the header and the two rows.
		assertEquals(5, utils.getLineCount());
		assertEquals(Arrays.asList("Sequence", "Description", "Score"), utils.getHeaders());
	}

	@Test
	public void readsRowsOfEachQuoting() throws Exception {
		assertEquals(Arrays.asList(Arrays.asList("q1", "kinase; alpha", "70"), Arrays.asList("q2", "actin", "60")),
				parsed(REPORT).getModel(false, false));

		// Single quotes are detected as well; a true first argument puts two extra columns before
		// the cells, 0 and then 1 or 2 for the first or second data row.
		assertEquals(Arrays.asList(Arrays.asList("0", "1", "1", "x;y"), Arrays.asList("0", "2", "2", "z")),
				parsed("'a';'b'\n'1';'x;y'\n'2';'z'\n").getModel(true, false));

		// Without quotes the delimiter is NULL_DELIMITER and tab is found as separator; NADH stays
		// a plain value.
		CSVUtils2 unquoted = parsed("id\tname\nq1\tNADH\nq2\tb\n");
		assertEquals(CSVUtils2.NULL_DELIMITER, unquoted.getDelimiter());
		assertEquals('\t', unquoted.getSeparator());
		assertEquals(Arrays.asList(Arrays.asList("q1", "NADH"), Arrays.asList("q2", "b")), unquoted.getModel(false, false));
	}

	@Test
	public void readsLeadingComments() throws Exception {
		CSVUtils2 utils = parsed(REPORT);
		// getComments keeps the '#' marks and line breaks, while the map splits each line at '='
		// and drops the '#'.
		assertEquals("#species=human\n#multihit=/data/x.csv\n", utils.getComments(false));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("species", "human");
		expected.put("multihit", "/data/x.csv");
		assertEquals(expected, utils.getCommentsAsMap(false));
		assertEquals("/data/x.csv", utils.getMultiHitComment());

		// A blank first line does not end the comment block, and "#key=" maps key to an empty
		// string.
		CSVUtils2 blankFirst = parsed("\n#multihit=/data/y.csv\n#key=\n\"a\"\n");
		expected.clear();
		expected.put("multihit", "/data/y.csv");
		expected.put("key", "");
		assertEquals(expected, blankFirst.getCommentsAsMap(false));
		assertEquals("/data/y.csv", blankFirst.getMultiHitComment());
	}

	@Test
	public void writesModelBack() throws Exception {
		CSVUtils2 utils = parsed(REPORT);
		List<List<String>> model = utils.getModel(true, false);
		File out = tmp.newFile();
		String[] headers = utils.getHeaders().toArray(new String[0]);

		// With a true last argument the header row comes first and the two number columns are left
		// out. With false and null headers every column is written bare.
		utils.saveModel(model, out.getPath(), ';', '"', headers, true);
		assertEquals("\"Sequence\";\"Description\";\"Score\"\n\"q1\";\"kinase; alpha\";\"70\"\n\"q2\";\"actin\";\"60\"\n",
				read(out));

		utils.saveModel(model, out.getPath(), '\t', CSVUtils2.NULL_DELIMITER, null, false);
		assertEquals("0\t1\tq1\tkinase; alpha\t70\n0\t2\tq2\tactin\t60\n", read(out));

		// rowToString follows the same rule: true drops the two number columns and quotes the
		// rest, while false joins all five bare, including the ';' inside a field.
		assertEquals("'q1','kinase; alpha','70'", CSVUtils2.rowToString(model.get(0), ',', '\'', true));
		assertEquals("0;1;q1;kinase; alpha;70", CSVUtils2.rowToString(model.get(0), ';', CSVUtils2.NULL_DELIMITER, false));
	}

	@Test
	public void readsLastLineWithoutLineBreakLikeTheOthers() throws Exception {
		// A last line without a line break is counted and parsed like the others, and a final
		// break adds no line: two lines ending in a break count 2.
		CSVUtils2 quoted = parsed("'a';'b'\n'1';'x;y'\n'2';'z'");
		assertEquals(3, quoted.getLineCount());
		assertEquals(Arrays.asList(Arrays.asList("1", "x;y"), Arrays.asList("2", "z")), quoted.getModel(false, false));

		assertEquals(2, parsed("a;b\n1;2\n").getLineCount());
		// A file with only a header gives an empty model but still has headers and a column count.
		CSVUtils2 headerOnly = parsed("'a';'b'");
		assertEquals(0, headerOnly.getModel(false, false).size());
		assertEquals(Arrays.asList("a", "b"), headerOnly.getHeaders());
		CSVUtils2 unquotedHeaderOnly = parsed("a;b");
		assertEquals(0, unquotedHeaderOnly.getModel(false, false).size());
		assertEquals(2, unquotedHeaderOnly.getColumnCount());
	}

	@Test
	public void rereadingReplacesTheModel() throws Exception {
		CSVUtils2 utils = parsed(REPORT);
		// The first call loads rows with number columns; getModel(false, true) rereads them, and
		// the result holds only the plain rows, not both sets.
		utils.getModel(true, false);
		assertEquals(Arrays.asList(Arrays.asList("q1", "kinase; alpha", "70"), Arrays.asList("q2", "actin", "60")),
				utils.getModel(false, true));
	}
}
