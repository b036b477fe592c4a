/*
 * Tests GFFUtils, the CSVUtils2 subclass that createNewUtils(file, false, true) returns. The eight
 * fixed GFF columns keep their names and order. Each attribute key in column nine becomes an extra
 * column, whether written as GFF3 key=value or GTF key "value". A second getModel, with or without
 * its reread flag, must give the same rows and headers.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * A GFF or GTF file read with createNewUtils(file, false, true).
 */
public class GFFUtilsTest extends TempFileCase {

	/**
	 * The gene has ID and Name and the mRNA has ID and Parent, so together they make three
	 * attribute columns; the Name value holds "%3B".
	 */
	private static final String GFF3 = "##gff-version 3\n"
			+ "chr1\tsrc\tgene\t100\t200\t.\t+\t.\tID=g1;Name=abc%3Bx\n"
			+ "chr1\tsrc\tmRNA\t100\t200\t.\t-\t0\tID=t1;Parent=g1\n";

	private CSVUtils2 parsed(String text) throws Exception {
		CSVUtils2 utils = CSVUtils2.createNewUtils(write(text), false, true);
		utils.parse();
		return utils;
	}

	/**
	 * Looks a value up by header name, because the tests compare the attribute columns only as a
	 * set and never rely on their order.
	 */
	private static String cell(List<String> headers, List<String> row, String header) {
		return row.get(headers.indexOf(header));
	}

	@Test
	public void expandsAttributesIntoColumns() throws Exception {
		CSVUtils2 gff = parsed(GFF3);
		assertTrue(gff instanceof GFFUtils);
		List<List<String>> model = gff.getModel(false, false);
		List<String> headers = gff.getHeaders();

		assertEquals(Arrays.asList("SeqName", "Source", "Feature", "Start", "End", "Score", "Strand", "Phase"), headers.subList(0, 8));
		assertEquals(new HashSet<String>(Arrays.asList("ID", "Name", "Parent")), new HashSet<String>(headers.subList(8, 11)));
		assertEquals(11, headers.size());
		assertEquals(Arrays.asList("chr1", "src", "mRNA", "100", "200", ".", "-", "0"), model.get(1).subList(0, 8));
		// "%3B" in Name is decoded to ';', and an attribute a row lacks is filled with ".": Parent
		// for the gene, Name for the mRNA.
		assertEquals("abc;x", cell(headers, model.get(0), "Name"));
		assertEquals(".", cell(headers, model.get(0), "Parent"));
		assertEquals("g1", cell(headers, model.get(1), "Parent"));
		assertEquals(".", cell(headers, model.get(1), "Name"));

		// A GTF line with no header line: its key "value" pairs become columns, with the quotes
		// removed from the values.
		CSVUtils2 gtf = parsed("chr2\tsrc\texon\t1\t50\t.\t+\t.\tgene_id \"g2\"; transcript_id \"t2\";\n");
		List<String> row = gtf.getModel(false, false).get(0);
		assertEquals("g2", cell(gtf.getHeaders(), row, "gene_id"));
		assertEquals("t2", cell(gtf.getHeaders(), row, "transcript_id"));
	}

	@Test
	public void isEmptyTellsMissingValues() {
		// ".", the empty string and null all count as missing.
		assertTrue(GFFUtils.isEmpty("."));
		assertTrue(GFFUtils.isEmpty(""));
		assertTrue(GFFUtils.isEmpty(null));
		assertFalse(GFFUtils.isEmpty("g1"));
	}

	@Test
	public void secondReadGivesSameRowsAndHeaders() throws Exception {
		CSVUtils2 gff = parsed(GFF3);
		// The first rows and headers are copied, so the later comparisons test against the values
		// of the first read rather than lists a later call could change.
		List<List<String>> first = new ArrayList<List<String>>();
		for (List<String> row : gff.getModel(false, false)) {
			first.add(new ArrayList<String>(row));
		}
		List<String> headers = new ArrayList<String>(gff.getHeaders());

		assertEquals(first, gff.getModel(false, false));
		assertEquals(headers, gff.getHeaders());
		assertEquals(first, gff.getModel(false, true));
		assertEquals(headers, gff.getHeaders());
	}
}
