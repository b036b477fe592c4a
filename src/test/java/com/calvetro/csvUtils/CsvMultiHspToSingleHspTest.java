/*
 * Tests CsvMultiHspToSingleHsp, which reads a BLAST report with one row per HSP and writes one row
 * per query and hit. It combines the HSP values column by column and formats decimals for the
 * locale set before parseFile. merge builds a report with two HSPs of q1 on s1, a no-hit row for
 * q1 and two HSPs of q2 on s2, and returns the written text.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The HSPs of a BLAST report merged into one row per hit.
 */
public class CsvMultiHspToSingleHspTest extends TempFileCase {

	/**
	 * Holds the 28 column names, which the merged output repeats unchanged as its first line.
	 */
	private static final String HEADER = "\"db\";\"Sequence\";\"Subject mapping\";\"GI\";\"Accession\";\"Species\";\"Score\";"
			+ "\"e-value\";\"Query-from\";\"Query-to\";\"Subject-from\";\"Subject-to\";\"Query frame\";\"Subject frame\";"
			+ "\"Identities\";\"Positives\";\"Query length\";\"Hit length\";\"Align length\";\"Similarity\";\"Hsp/Query\";"
			+ "\"Hsp/Hit\";\"GO#\";\"GO\";\"Evidence codes\";\"Enzyme codes\";\"InterProScan\";\"Comments\"\n";

	private String merge(String locale, String go1, String go2) throws Exception {
		// The two %s slots take Subject-from and Subject-to, giving the q2 HSPs 151..101 and 51..1
		// on subject frame -1.
		String q2 = "\"nr\";\"q2\";\"s2\";\"12\";\"A2\";\"Mus\";\"60\";\"0\";\"5\";\"55\";\"%s\";\"%s\";\"1\";\"-1\";"
				+ "\"50\";\"50\";\"100\";\"200\";\"\";\"70\";\"\";\"\";\"\";\"\";\"\";\"1.1.1.1\";\"IPR1\";\"c\"\n";
		// The no-hit row of q1 does not appear in the expected output.
		File report = write(HEADER
				+ "\"nr\";\"q1\";\"s1\";\"11\";\"A1\";\"Homo\";\"50\";\"1e-05\";\"10\";\"120\";\"1\";\"111\";\"1\";\"1\";"
				+ "\"100\";\"105\";\"1000\";\"500\";\"\";\"90,5\";\"\";\"\";\"\";\"" + go1 + "\";\"IEA\";\"\";\"\";\"\"\n"
				+ "\"nr\";\"q1\";\"s1\";\"11\";\"A1\";\"Homo\";\"75\";\"2e-05\";\"100\";\"250\";\"200\";\"350\";\"1\";\"1\";"
				+ "\"140\";\"145\";\"1000\";\"500\";\"\";\"80,5\";\"\";\"\";\"\";\"" + go2 + "\";\"IEA\";\"\";\"\";\"\"\n"
				+ "\"nr\";\"q1\";\"No significant similarities found\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";"
				+ "\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\"\n"
				+ String.format(q2, "151", "101") + String.format(q2, "51", "1"));
		File out = tmp.newFile();
		CsvMultiHspToSingleHsp merger = new CsvMultiHspToSingleHsp(report, out, true);
		merger.setLocale(locale);
		merger.parseFile();
		return read(out);
	}

	@Test
	public void mergesHspsOfEachHit() throws Exception {
		// The decimal mark is left open so the same q2 row serves both locales: identities 50+50
		// give 100, and Hsp/Query is (55-5)/100 = 50.00.
		String q2 = "\"nr\";\"q2\";\"s2\";\"12\";\"A2\";\"Mus\";\"60\";\"0\";\"5\";\"55\";\"151\";\"1\";\"1\";\"-1\";"
				+ "\"100\";\"100\";\"100\";\"200\";\"50\";\"70%s00\";\"50%s00\";\"75%s00\";\"0\";\"\";\"\";\"1.1.1.1\";\"IPR1\";\"c\"\n";
		// For q1, scores 50 and 75 give 62, e-values 1e-05 and 2e-05 add to 3.00E-05, and
		// identities 100+140 give 240. The query range widens to 10..250 and the subject range to
		// 1..350. Similarities 90,5 and 80,5 average to 85.50. Align length is 250-10 = 240,
		// Hsp/Query is 240/1000 = 24.00 and Hsp/Hit is 349/500 = 69.80. For q2, Hsp/Hit is
		// (151-1)/200 = 75.00.
		assertEquals(HEADER
				+ "\"nr\";\"q1\";\"s1\";\"11\";\"A1\";\"Homo\";\"62\";\"3.00E-05\";\"10\";\"250\";\"1\";\"350\";\"1\";\"1\";"
				+ "\"240\";\"250\";\"1000\";\"500\";\"240\";\"85.50\";\"24.00\";\"69.80\";\"0\";\"\";\"IEA\";\"\";\"\";\"\"\n"
				+ String.format(q2, ".", ".", "."), merge("en", "", ""));

		// With "es", every formatted decimal uses a comma, the e-value included; the header line
		// is not compared here.
		String es = merge("es", "", "");
		assertEquals("\"nr\";\"q1\";\"s1\";\"11\";\"A1\";\"Homo\";\"62\";\"3,00E-05\";\"10\";\"250\";\"1\";\"350\";\"1\";\"1\";"
				+ "\"240\";\"250\";\"1000\";\"500\";\"240\";\"85,50\";\"24,00\";\"69,80\";\"0\";\"\";\"IEA\";\"\";\"\";\"\"",
				es.split("\n")[1]);
		assertEquals(String.format(q2, ",", ",", ","), es.split("\n")[2] + "\n");
	}

	@Test
	public void countsGoValues() throws Exception {
		// Splitting the q1 row at the quoted separator leaves the GO count in cell 22 and the GO
		// terms, joined by ';', in cell 23.
		String[] cells = merge("en", "GO:0001", "GO:0002").split("\n")[1].split("\";\"");
		assertEquals("2", cells[22]);
		assertEquals("GO:0001;GO:0002", cells[23]);
		// The same GO term on both HSPs counts once.
		assertEquals("1", merge("en", "GO:0001", "GO:0001").split("\n")[1].split("\";\"")[22]);
	}
}
