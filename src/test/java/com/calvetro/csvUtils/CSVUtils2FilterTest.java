/*
 * Tests the CSVUtils2 operations that work on a parsed file by column: the multihit filters,
 * extractMatchingRows, updateMultihitFromSinglehit, switchRows, hasRepeatedQueries and
 * columnIsOrdered. The filters write a new file headed by a "#multihit=" line naming the source.
 * Each test writes text through TempFileCase, parses it with parsed, and compares what the method
 * returns or writes against an exact string. parsed replaces the file field on every call, so a
 * test that still needs an earlier file's path copies it first.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The multihit filters, matching rows, switching rows and column checks.
 */
public class CSVUtils2FilterTest extends TempFileCase {

	/**
	 * q1 sits on data rows 1, 2 and 4, so it has both a repeat right after itself (a, b) and a
	 * later one (d), which the filters treat differently.
	 */
	private static final String HITS = "q;s\nq1;a\nq1;b\nq2;c\nq1;d\n";

	private static final String HEADER = "\"Sequence\";\"Description\";\"Score\";\"e-value\"\n";

	/**
	 * Holds the input most recently written by parsed; the expected "#multihit=" lines use its
	 * absolute path.
	 */
	private File file;

	private CSVUtils2 parsed(String text) throws Exception {
		file = write(text);
		CSVUtils2 utils = CSVUtils2.createNewUtils(file, true);
		utils.parse();
		return utils;
	}

	/**
	 * Prefixes HEADER so that columns 0 to 3 are Sequence, Description, Score and e-value, then
	 * returns the text of the filtered file.
	 */
	private String bestDescription(String rows) throws Exception {
		CSVUtils2 utils = parsed(HEADER + rows);
		File out = tmp.newFile();
		utils.filterMultiHitBufferedBestDescription(0, 1, 2, 3, out.getPath());
		return read(out);
	}

	@Test
	public void keepsBestHitOfEachQuery() throws Exception {
		// Both q1 rows tie on e-value, and the expected output keeps "kinase alpha" although
		// "hypothetical protein" scores 90 against 80. It also lists q1 before q2 even though q2
		// comes first in the input.
		String rows = "\"q2\";\"actin\";\"50\";\"1e-20\"\n"
				+ "\"q1\";\"hypothetical protein\";\"90\";\"1e-10\"\n"
				+ "\"q1\";\"kinase alpha\";\"80\";\"1e-10\"\n";
		String best = bestDescription(rows);
		assertEquals("#multihit=" + file.getAbsolutePath() + "\n" + HEADER
				+ "\"q1\";\"kinase alpha\";\"80\";\"1e-10\"\n\"q2\";\"actin\";\"50\";\"1e-20\"\n", best);
	}

	@Test
	public void bestHitCountsDecimalScoresByValue() throws Exception {
		// The score "70|80" of the first row is compared by value against 60 and wins; only the
		// end of the output is checked.
		String best = bestDescription("\"q1\";\"kinase alpha\";\"70|80\";\"1e-10\"\n\"q1\";\"kinase beta\";\"60\";\"1e-10\"\n");
		assertTrue(best, best.endsWith("\"q1\";\"kinase alpha\";\"70|80\";\"1e-10\"\n"));
	}

	@Test
	public void keepsFirstRowOfEachName() throws Exception {
		File out = tmp.newFile();
		// Keeps the first row of each value in column 0, so q1;b and the later q1;d are both
		// dropped, and the header passes through.
		parsed(HITS).filterMultiHitBuffered(0, out.getPath());
		assertEquals("#multihit=" + file.getAbsolutePath() + "\nq;s\nq1;a\nq2;c\n", read(out));
	}

	@Test
	public void firstRowFilterWritesLastLineWithoutLineBreak() throws Exception {
		File out = tmp.newFile();
		// The input ends without a line break, yet the written last row ends with one.
		parsed("q;s\nq1;a\nq2;b").filterMultiHitBuffered(0, out.getPath());
		assertEquals("#multihit=" + file.getAbsolutePath() + "\nq;s\nq1;a\nq2;b\n", read(out));
	}

	@Test
	public void dropsConsecutiveRepeats() throws Exception {
		File out = tmp.newFile();
		// Unlike filterMultiHitBuffered, only q1;b, which directly follows q1;a, is dropped; q1;d
		// survives because q2 lies between them. Every field is wrapped in '"', every row ends
		// with a trailing separator, and the last argument equals the column count, 2.
		parsed(HITS).filterMutiHit(0, ';', '"', out.getPath(), 2);
		assertEquals("#multihit=" + file.getAbsolutePath() + "\n\"q\";\"s\";\n\"q1\";\"a\";\n\"q2\";\"c\";\n\"q1\";\"d\";\n",
				read(out));
	}

	@Test
	public void extractsRowsAndRebuildsMultihit() throws Exception {
		CSVUtils2 multi = parsed("q;s\nq0;z\nq1;a\nq1;b\nq2;c\nq1;d\n");
		// Copied because the next parsed call replaces file.
		File multihit = file;
		assertEquals(Arrays.asList(Arrays.asList("2", "q1", "a"), Arrays.asList("3", "q1", "b")),
				multi.extractMatchingRows(multihit, "q1", 0, ';', 'N', 2));
		assertNull(multi.extractMatchingRows(multihit, "q9", 0, ';', 'N', 2));

		assertTrue(parsed("q;s\nq1;a\nq2;c\n").updateMultihitFromSinglehit(multihit, 0, ';', '"', '|', 2));
		assertEquals("\"2\";\"q1\";\"a\";\n\"3\";\"q1\";\"b\";\n\"4\";\"q2\";\"c\";\n",
				read(new File(multihit.getAbsolutePath() + "_reloaded.csv")));
	}

	@Test
	public void splitsUnquotedLinesHoldingCapitalN() throws Exception {
		// The text has no quotes, and fields start with a capital N, but the split is unchanged:
		// "No hit" stays one field with its space.
		CSVUtils2 utils = parsed("N;s;v\nNa;No hit;1\nNb;b;2\n");
		assertEquals(Arrays.asList(Arrays.asList("1", "Na", "No hit", "1")),
				utils.extractMatchingRows(file, "Na", 0, ';', 'N', 3));

		File out = tmp.newFile();
		// Column 1 has no value repeated on the next row, so all three lines are written back,
		// quoted with '"'.
		utils.filterMutiHit(1, ';', '"', out.getPath(), 3);
		assertEquals("#multihit=" + file.getAbsolutePath() + "\n\"N\";\"s\";\"v\";\n\"Na\";\"No hit\";\"1\";\n\"Nb\";\"b\";\"2\";\n",
				read(out));

		// Column 1 reads 1, 2, 1, which the expected result does not count as ordered.
		assertFalse(parsed("N;s\nNa;1\nNb;2\nNc;1\n").columnIsOrdered(1));
	}

	@Test
	public void unquotedFiltersKeepBlankLinesAndWriteFieldsBare() throws Exception {
		CSVUtils2 utils = parsed("#species=human\n\nq;s;v\nq1;a;1\nq1;b;2\nq2;c;3\n");
		File multihit = file;
		assertEquals(Arrays.asList(Arrays.asList("3", "q1", "a", "1"), Arrays.asList("4", "q1", "b", "2")),
				utils.extractMatchingRows(multihit, "q1", 0, ';', CSVUtils2.NULL_DELIMITER, 3));

		String label = "#multihit=" + multihit.getAbsolutePath() + "\n";
		File out = tmp.newFile();
		// With '"', every kept line, even the comment and the blank line, is padded to three
		// quoted fields; q1;b is dropped as a consecutive repeat.
		utils.filterMutiHit(0, ';', '"', out.getPath(), 3);
		assertEquals(label + "\"#species=human\";\"\";\"\";\n\"\";\"\";\"\";\n\"q\";\"s\";\"v\";\n\"q1\";\"a\";\"1\";\n\"q2\";\"c\";\"3\";\n",
				read(out));
		// NULL_DELIMITER writes the same rows bare, still padded to three fields plus a trailing
		// separator.
		utils.filterMutiHit(0, ';', CSVUtils2.NULL_DELIMITER, out.getPath(), 3);
		assertEquals(label + "#species=human;;;\n;;;\nq;s;v;\nq1;a;1;\nq2;c;3;\n", read(out));

		assertTrue(parsed("q;s;v\nq1;a;1\n;;\nq2;c;3\n").updateMultihitFromSinglehit(multihit, 0, ';', CSVUtils2.NULL_DELIMITER, '|', 3));
		assertEquals("3;q1;a;1;\n4;q1;b;2;\n1;;;;\n5;q2;c;3;\n", read(new File(multihit.getAbsolutePath() + "_reloaded.csv")));

		CSVUtils2 emptyFields = parsed("q;s;v\nq1;a;1\n;;\nq1;b;2\nq2;c;3\n");
		assertEquals(Arrays.asList(Arrays.asList("4", "q2", "c", "3")),
				emptyFields.extractMatchingRows(file, "q2", 0, ';', CSVUtils2.NULL_DELIMITER, 3));
		emptyFields.filterMutiHit(0, ';', CSVUtils2.NULL_DELIMITER, out.getPath(), 3);
		assertEquals("#multihit=" + file.getAbsolutePath() + "\nq;s;v;\nq1;a;1;\n;;;\nq1;b;2;\nq2;c;3;\n", read(out));
		assertFalse(emptyFields.columnIsOrdered(0));
	}

	@Test
	public void switchesTwoRows() throws Exception {
		// Indices count data rows from 0 below the header, so switching 2 and 0 swaps r2 with r0
		// and rewrites the file in place.
		CSVUtils2 utils = parsed("h\nr0\nr1\nr2\nr3\n");
		assertTrue(utils.switchRows(2, 0, true));
		assertEquals("h\nr2\nr1\nr0\nr3\n", read(file));
		// Switching a row with itself, or with an index past the last row, returns false and
		// leaves the file unchanged with no ".tmp" file beside it.
		assertFalse(utils.switchRows(1, 1, false));
		assertFalse(utils.switchRows(1, 9, true));
		assertEquals("h\nr2\nr1\nr0\nr3\n", read(file));
		assertFalse(new File(file.getPath() + ".tmp").exists());
	}

	@Test
	public void inspectsColumn() throws Exception {
		// HITS has q1 on two rows in a row, while in the second text q1 only returns after q2,
		// which does not count as repeated.
		assertTrue(parsed(HITS).hasRepeatedQueries(0));
		assertFalse(parsed("q;s\nq1;a\nq2;a\nq1;b\n").hasRepeatedQueries(0));

		// b, a, a counts as ordered, while a, c, b does not.
		assertTrue(parsed("q;s\nb;1\na;2\na;3\n").columnIsOrdered(0));
		assertFalse(parsed("q;s\na;1\nc;2\nb;3\n").columnIsOrdered(0));
	}
}
