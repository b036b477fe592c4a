/*
 * Merges rows of an alignment report CSV so that consecutive HSP rows for one query, one subject
 * and one strand become a single output row. CSVUtils3 parses the input with ';' and '"'.
 * parseHeader maps each header name to a column index. parseFile then walks the rows in order,
 * collecting a group in a list and passing it to parseSubject whenever the query, subject or
 * strand changes. parseSubject combines the group's cells through the min, max, sum, mean and join
 * helpers and formats numbers with formatToLocale, so setLocale must run before parseFile. Only
 * consecutive rows are merged, so the same subject split by another row yields two output rows.
 */
package com.calvetro.csvUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class CsvMultiHspToSingleHsp {
	/**
	 * Column positions set by parseHeader; a column whose header is not found keeps the int
	 * default 0 and so reads the first column.
	 */
	private int columnDatabaseIndex;
	private int columnQueryIndex;
	private int columnSubjectIndex;
	private int columnGiIndex;
	private int columnAccesionIndex;
	private int columnSpeciesIndex;
	private int columnScoreIndex;
	private int columnEvalueIndex;
	private int columnQueryFromIndex;
	private int columnQueryToIndex;
	private int columnSubjectFromIndex;
	private int columnSubjectToIndex;
	private int columnQueryFrameIndex;
	private int columnSubjectFrameIndex;
	private int columnIdentitiesIndex;
	private int columnPositivesIndex;
	private int columnQueryLenIndex;
	private int columnSubjectLenIndex;
	private int columnAlignLengthIndex;
	private int columnSimilarityIndex;
	private int columnHspQueryIndex;
	private int columnHspHitIndex;
	private int columnGoNumberIndex;
	private int columnGoIndex;
	private int columnEvidenceIndex;
	private int columnEnzymeIndex;
	private int columnInterproIndex;
	private int columnCommentsIndex;
	
	/**
	 * Used only to read the input; the ';' and quotes of the output are written literally by
	 * writeHeader and parseSubject, not taken from these fields.
	 */
	private char delimiter = ';';
	private char enclosure = '"';
	
	private File fileCsv;
	private File fileOutput;
	private boolean hasHeader;
	
	/**
	 * Chooses the decimal mark in formatToLocale; any value other than LOCALE_EN or LOCALE_ES
	 * leaves numbers as they were formatted.
	 */
	private String locale = "en";
	public final static String LOCALE_EN = "en";
	public final static String LOCALE_ES = "es";
	
	/**
	 * Scientific notation with two decimals and a two-digit exponent, e.g. 5e-10 is formatted as
	 * 5.00E-10.
	 */
	private DecimalFormat evalueFormat = new DecimalFormat("0.00E00");
	
	/**
	 * Converts one fixed input file to a fixed output file with decimal commas and prints any I/O
	 * error.
	 */
	public static void main(String[] args) {
		CsvMultiHspToSingleHsp multi = new CsvMultiHspToSingleHsp(new File("/home/user/Escritorio/blast_verify/report_REF_cDNA_Sparus_aurata_transcripts.csv"), 
																		  new File("/home/user/Escritorio/blast_verify/output.csv"),
																		  true);
		multi.setLocale(LOCALE_ES);
		try {
			multi.parseFile();
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	CsvMultiHspToSingleHsp(File fileCsv, File fileOutput, boolean hasHeader) {
		this.fileCsv = fileCsv;
		this.fileOutput = fileOutput;
		this.hasHeader = hasHeader;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	/**
	 * FileWriter truncates the output before parsing starts, so a failure leaves an empty or
	 * partial file; the finally block closes the writer in every case, including a
	 * NumberFormatException from a bad cell.
	 */
	public void parseFile() throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(fileOutput));

		try {
			CSVUtils3 csvUtils = new CSVUtils3(fileCsv, delimiter, enclosure);
			csvUtils.parse();
	
			// Must run before the loop, because every row lookup below uses the indexes it sets.
			parseHeader(csvUtils.getHeaders());
			
			// Group being built, plus the query, subject and strand of the last row added to it.
			List<List<String>> sameSubject = new ArrayList<>();
			String lastQuery = null;
			String lastSubject = null;
			String lastSubjectFrameDirection = null;

			writeHeader(writer);
			
			List<List<String>> model = csvUtils.getModel();
			for (List<String> row : model) {
				String query = row.get(columnQueryIndex);
				String subject = row.get(columnSubjectIndex);
				String subjectFrame = row.get(columnSubjectFrameIndex);
				// Frames -1 to -3 mark the minus strand; any other text, empty included, counts as
				// plus.
				String subjectFrameDirection = "+";
				if (subjectFrame.equals("-1") || subjectFrame.equals("-2") || subjectFrame.equals("-3")) {
					subjectFrameDirection = "-";
				}
	
				// Rows without hits are never grouped or written, but they still update lastQuery.
				// So for rows (A, X), (B, no hit), (A, X), the third row sees query B as the last
				// query and starts a new group.
				if (!subject.equals("No significant similarities found")) {
					// Consecutive HSPs of the same query, subject and strand are merged into one line
					if (lastSubject != null && 
						(!query.equals(lastQuery) || 
						 !subject.equals(lastSubject) ||
						 !subjectFrameDirection.equals(lastSubjectFrameDirection))) {
						
						// lastSubject is null only before the first kept row, so an empty group
						// never reaches parseSubject.
						String joinedSubjects = parseSubject(sameSubject);
						writer.append(joinedSubjects + "\n");
						
						sameSubject = new ArrayList<>();
					}
					
					sameSubject.add(row);
					
					lastSubject = subject;
					lastSubjectFrameDirection = subjectFrameDirection;
				}
				
				lastQuery = query;
			}
			
			// Writes the final group, which the loop never flushes because no later row differs
			// from it; if every row had no hit, only the header line is written.
			if (sameSubject != null && sameSubject.size() > 0) {
				String joinedSubjects = parseSubject(sameSubject);
				writer.append(joinedSubjects + "\n");
			}
		}
		finally {
			writer.close();
		}
	}

	private void writeHeader(BufferedWriter writer) throws IOException {
		writer.append("\"db\"");
		writer.append(";\"Sequence\"");
		writer.append(";\"Subject mapping\"");
		writer.append(";\"GI\"");
		writer.append(";\"Accession\"");
		writer.append(";\"Species\"");
		writer.append(";\"Score\"");
		writer.append(";\"e-value\"");
		writer.append(";\"Query-from\"");
		writer.append(";\"Query-to\"");
		writer.append(";\"Subject-from\"");
		writer.append(";\"Subject-to\"");
		writer.append(";\"Query frame\"");
		writer.append(";\"Subject frame\"");
		writer.append(";\"Identities\"");
		writer.append(";\"Positives\"");
		writer.append(";\"Query length\"");
		writer.append(";\"Hit length\"");
		writer.append(";\"Align length\"");
		writer.append(";\"Similarity\"");
		writer.append(";\"Hsp/Query\"");
		writer.append(";\"Hsp/Hit\"");
		writer.append(";\"GO#\"");
		writer.append(";\"GO\"");
		writer.append(";\"Evidence codes\"");
		writer.append(";\"Enzyme codes\"");
		writer.append(";\"InterProScan\"");
		writer.append(";\"Comments\"");
		writer.append("\n");
	}

	/**
	 * Builds one output line from a non-empty group, in writeHeader's column order. Database,
	 * query, subject and both lengths come from the first row. GI, accession, species and frames
	 * are joined with '|' without duplicates. Score and similarity are means, identities and
	 * positives are sums, and the coordinates are the outer ends of all HSPs.
	 */
	private String parseSubject(List<List<String>> subjectRows) {
		StringBuilder builder = new StringBuilder();
		List<String> firstRow = subjectRows.get(0);
			// Query span from the lowest query-from to the highest query-to, e.g. HSPs 10..60 and
			// 80..150 give 10..150.
			float queryMin = getMin(subjectRows, columnQueryFromIndex);
			float queryMax = getMax(subjectRows, columnQueryToIndex);
			// Minus-strand HSPs run from the higher subject coordinate to the lower one, and only then
			// is the lowest from above the lowest to. Their merged range keeps that direction: from
			// the highest from to the lowest to.
			boolean minusStrand = getMin(subjectRows, columnSubjectFromIndex) > getMin(subjectRows, columnSubjectToIndex);
			// Example: subject (from, to) pairs (500, 400) and (300, 200) have lowest from 300
			// above lowest to 200, so the group is minus strand and gets subjectMin 500 and
			// subjectMax 200; plus pairs (100, 200) and (300, 400) give 100 and 400.
			float subjectMin = minusStrand ? getMax(subjectRows, columnSubjectFromIndex) : getMin(subjectRows, columnSubjectFromIndex);
			float subjectMax = minusStrand ? getMin(subjectRows, columnSubjectToIndex) : getMax(subjectRows, columnSubjectToIndex);
			
			// Merged query span including any gaps between HSPs, e.g. 10..150 gives 140.
			float alignLen = getDistance(queryMin, queryMax);
			
			// Float.parseFloat throws on an empty or non-numeric length, which aborts the whole
			// run.
			float queryLen = Float.parseFloat(firstRow.get(columnQueryLenIndex));
			float hitLen = Float.parseFloat(firstRow.get(columnSubjectLenIndex));
			
			String gosJoined = joinStrings(subjectRows, columnGoIndex, ";", true);
			// Counts the GO values in the joined GO text; empty cells add none.
			int goCount = countMultipleValuesInString(gosJoined, ';');
			
			String evidencesJoined = joinStrings(subjectRows, columnEvidenceIndex, ";", true);
			String enzymesJoined = joinStrings(subjectRows, columnEnzymeIndex, ";", true);
			String interprosJoined = joinStrings(subjectRows, columnInterproIndex, ";", true);
			String commentsJoined = joinStrings(subjectRows, columnCommentsIndex, ";", true);
			
			builder.append("\"");
			builder.append(firstRow.get(columnDatabaseIndex));
			builder.append("\";\"");
			builder.append(firstRow.get(columnQueryIndex));
			builder.append("\";\"");
			builder.append(firstRow.get(columnSubjectIndex));
			builder.append("\";\"");
			builder.append(joinStrings(subjectRows, columnGiIndex, "|", true));
			builder.append("\";\"");
			builder.append(joinStrings(subjectRows, columnAccesionIndex, "|", true));
			builder.append("\";\"");
			builder.append(joinStrings(subjectRows, columnSpeciesIndex, "|", true));
			builder.append("\";\"");
			// Mean score truncated to int, e.g. 85.5 and 90 average to 87.75 and print as 87.
			builder.append(formatToLocale(String.valueOf((int) getMean(subjectRows, columnScoreIndex))));
			builder.append("\";\"");
			// getEvalue sums the group's e-values; a zero formats as 0.00E00, which formatToLocale
			// prints as plain 0.
			builder.append(formatToLocale(evalueFormat.format(getEvalue(subjectRows, columnEvalueIndex))));
			builder.append("\";\"");
			// Coordinates are truncated to int and not locale-formatted.
			builder.append(String.valueOf((int) queryMin));
			builder.append("\";\"");
			builder.append(String.valueOf((int) queryMax));
			builder.append("\";\"");
			builder.append(String.valueOf((int) subjectMin));
			builder.append("\";\"");
			builder.append(String.valueOf((int) subjectMax));
			builder.append("\";\"");
			builder.append(joinStrings(subjectRows, columnQueryFrameIndex, "|", true));
			builder.append("\";\"");
			builder.append(joinStrings(subjectRows, columnSubjectFrameIndex, "|", true));
			builder.append("\";\"");
			// Identities and positives are summed over all HSPs of the group and then truncated.
			builder.append(formatToLocale(String.valueOf((int) getSum(subjectRows, columnIdentitiesIndex))));
			builder.append("\";\"");
			builder.append(formatToLocale(String.valueOf((int) getSum(subjectRows, columnPositivesIndex))));
			builder.append("\";\"");
			builder.append(String.valueOf((int) queryLen));
			builder.append("\";\"");
			builder.append(String.valueOf((int) hitLen));
			builder.append("\";\"");
			builder.append(String.valueOf((int) alignLen));
			builder.append("\";\"");
			// String.format uses the JVM default locale for the decimal mark; formatToLocale then
			// swaps it for the chosen one.
			builder.append(formatToLocale(String.format("%.2f", Float.valueOf(Math.abs(getMean(subjectRows, columnSimilarityIndex))))));
			builder.append("\";\"");
			// Merged query span as a percentage of query length, e.g. 140 of 280 prints as 50.00.
			builder.append(formatToLocale(String.format("%.2f", Float.valueOf(Math.abs(getAlignRatio(queryLen, alignLen))))));
			builder.append("\";\"");
			// Percentage of the hit covered by the merged subject span.
			builder.append(formatToLocale(String.format("%.2f", Float.valueOf(Math.abs(getAlignRatio(hitLen, getDistance(subjectMin, subjectMax)))))));
			builder.append("\";\"");
			// GO count is written as a plain int, without locale formatting.
			builder.append(goCount);
			builder.append("\";\"");
			builder.append(gosJoined);
			builder.append("\";\"");
			builder.append(evidencesJoined);
			builder.append("\";\"");
			builder.append(enzymesJoined);
			builder.append("\";\"");
			builder.append(interprosJoined);
			builder.append("\";\"");
			builder.append(commentsJoined);
			builder.append("\"");
		
		return builder.toString();
	}
	
	/**
	 * Negative when max is below min, as for minus-strand subject spans; callers take Math.abs of
	 * the resulting ratio.
	 */
	private float getDistance(float min, float max) {
		return max - min;
	}
	
	/**
	 * Float division, so a zero sequenceLen yields Infinity or NaN instead of throwing.
	 */
	private float getAlignRatio(float sequenceLen, float alignLen) {
		return (alignLen/sequenceLen) * 100;
	}

	/**
	 * Compares each header case-insensitively with its accepted spellings. Headers that match none
	 * are ignored, and if two headers match the same field, the later index wins.
	 */
	private void parseHeader(List<String> headerCols) {
		for (int i = 0; i < headerCols.size(); i++) {
			String col = headerCols.get(i).toLowerCase();
			if (col.equals("database") || col.equals("db")) {
				columnDatabaseIndex = i;
			}
			else if (col.equals("sequence") || col.equals("query")) {
				columnQueryIndex = i;
			}
			else if (col.equals("subject mapping") || col.equals("subject_mapping") || col.equals("subject") ||
					 col.equals("hit mapping") || col.equals("hit_mapping") || col.equals("hit")) {
				columnSubjectIndex = i;
			}
			else if (col.equals("gi")) {
				columnGiIndex = i;
			}
			else if (col.equals("accession")) {
				columnAccesionIndex = i;
			}
			else if (col.equals("species")) {
				columnSpeciesIndex = i;
			}
			else if (col.equals("score")) {
				columnScoreIndex = i;
			}
			else if (col.equals("evalue") || col.equals("e_value") 
					|| col.equals("e-value") || col.equals("e value")) {
				columnEvalueIndex = i;
			}
			else if (col.equals("query_from") || col.equals("query from") || col.equals("query-from")) {
				columnQueryFromIndex = i;
			}
			else if (col.equals("query_to") || col.equals("query to") || col.equals("query-to")) {
				columnQueryToIndex = i;
			}
			else if (col.equals("subject_from") || col.equals("subject from") || col.equals("subject-from") ||
					 col.equals("hit_from") || col.equals("hit from") || col.equals("hit-from")) {
				columnSubjectFromIndex = i;
			}
			else if (col.equals("subject_to") || col.equals("subject to") || col.equals("subject-to") ||
					 col.equals("hit_to") || col.equals("hit to") || col.equals("hit-to")) {
				columnSubjectToIndex = i;
			}
			else if (col.equals("query frame") || col.equals("query_frame") || col.equals("query-frame")) {
				columnQueryFrameIndex = i;
			}
			else if (col.equals("subject frame") || col.equals("subject_frame") || col.equals("subject-frame") ||
					 col.equals("hit frame") || col.equals("hit_frame") || col.equals("hit-frame")) {
				columnSubjectFrameIndex = i;
			}
			else if (col.equals("identities")) {
				columnIdentitiesIndex = i;
			}
			else if (col.equals("positives")) {
				columnPositivesIndex = i;
			}
			else if (col.equals("query length") || col.equals("query_length") || col.equals("query-length") ||
					 col.equals("query len") || col.equals("query_len") || col.equals("query-len")) {
				columnQueryLenIndex = i;
			}
			else if (col.equals("hit length") || col.equals("hit_length") || col.equals("hit-length") ||
					 col.equals("subject length") || col.equals("subject_length") || col.equals("subject-length")) {
				columnSubjectLenIndex = i;
			}
			else if (col.equals("align length") || col.equals("align_length") || col.equals("align-length")) {
				columnAlignLengthIndex = i;
			}
			else if (col.equals("similarity")) {
				columnSimilarityIndex = i;
			}
			else if (col.equals("hsp/query")) {
				columnHspQueryIndex = i;
			}
			else if (col.equals("hsp/hit")) {
				columnHspHitIndex = i;
			}
			else if (col.equals("go#")) {
				columnGoNumberIndex = i;
			}
			else if (col.equals("go")) {
				columnGoIndex = i;
			}
			else if (col.equals("evidence codes")) {
				columnEvidenceIndex = i;
			}
			else if (col.equals("enzyme codes")) {
				columnEnzymeIndex = i;
			}
			else if (col.equals("interproscan")) {
				columnInterproIndex = i;
			}
			else if (col.equals("comments")) {
				columnCommentsIndex = i;
			}
		}
	}
	
	/**
	 * Adds up the e-values of the non-empty cells, e.g. 2e-10 and 3,0e-10 give 5e-10. A cell
	 * reading exactly "0" after sanitizing returns 0 at once, while "0.0" is parsed and adds
	 * nothing.
	 */
	private double getEvalue(List<List<String>> rows, int columnIndex) {
		double result = 0;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
				valueText = sanitizeNumberValues(valueText);
				if (valueText.equals("0")) {
					return 0;
				}
				result += Double.parseDouble(valueText);
			}
		}
		
		return result;
	}
	
	/**
	 * Skips empty cells, so an all-empty column sums to 0; a non-numeric cell throws
	 * NumberFormatException.
	 */
	private float getSum(List<List<String>> rows, int columnIndex) {
		float result = 0;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
					valueText = sanitizeNumberValues(valueText);
					result += Float.parseFloat(valueText);
			}
		}
		
		return result;
	}
	
	/**
	 * Averages only the non-empty cells, e.g. 80, empty, 90 gives 85; returns 0 when every cell is
	 * empty.
	 */
	private float getMean(List<List<String>> rows, int columnIndex) {
		float sum = 0;
		int countElements = 0;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
					valueText = sanitizeNumberValues(valueText);
					sum += Float.parseFloat(valueText);
					countElements++;
			}
		}
		
		if (countElements == 0) {
			return 0;
		}
		
		return sum/countElements;
	}

	private float getProduct(List<List<String>> rows, int columnIndex) {
		float result = 0;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
					valueText = sanitizeNumberValues(valueText);
					result *= Float.parseFloat(valueText);
			}
		}
		
		return result;
	}

	/**
	 * -1 means no value yet, so the first non-empty cell always replaces it; an all-empty column
	 * returns -1.
	 */
	private float getMin(List<List<String>> rows, int columnIndex) {
		float result = -1;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
					valueText = sanitizeNumberValues(valueText);
					float valueFloat = Float.parseFloat(valueText);
					if (result == -1 || valueFloat < result) {
						result = valueFloat;
					}
			}
		}
		
		return result;
	}

	/**
	 * Starts at 0, so an all-empty column, or one whose values are all at or below 0, returns 0.
	 */
	private float getMax(List<List<String>> rows, int columnIndex) {
		float result = 0;
		
		for (List<String> row : rows) {
			String valueText = row.get(columnIndex).trim();
			if (!valueText.isEmpty()) {
					valueText = sanitizeNumberValues(valueText);
					float valueFloat = Float.parseFloat(valueText);
					if (valueFloat > result ) {
						result = valueFloat;
					}
			}
		}
		
		return result;
	}

	/**
	 * Joins the column's cells in row order with glue. With removeDuplicates, a value is kept only
	 * at its first exact, case- and space-sensitive occurrence, e.g. A, B, A gives A|B. Empty
	 * cells count as values too, which produces a leading or doubled glue.
	 */
	private String joinStrings(List<List<String>> rows, int columnIndex, String glue, boolean removeDuplicates) {
		StringBuilder builder = new StringBuilder();
		
		List<String> listValues = new ArrayList<>();
		
		for (List<String> row : rows) {
			if (removeDuplicates) {
				if (!listValues.contains(row.get(columnIndex))) {
					listValues.add(row.get(columnIndex));
				}
			}
			else {
				listValues.add(row.get(columnIndex));
			}
		}
		
		if (listValues.size() == 0) {
			return "";
		}
		else if (listValues.size() == 1) {
			return listValues.get(0);
		}
		else {
			builder.append(listValues.get(0));
			for (int i = 1; i < listValues.size(); i++) {
				builder.append(glue + listValues.get(i));
			}
			return builder.toString();
		}
	}
	
	/**
	 * Example: ";GO:1;;GO:2" counts 2, and an empty string counts 0.
	 */
	private int countMultipleValuesInString(String text, char glue) {
		int counter = 0;
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A value starts at each char that is not the glue and follows the start or a glue.
			if (c != glue && (i == 0 || text.charAt(i - 1) == glue)) {
				counter++;
			}
		}
		
		return counter;
	}
	
	/**
	 * Turns decimal commas into points and every 'e' into 'E', e.g. "1,5e-10" becomes "1.5E-10",
	 * so that a decimal comma parses.
	 */
	private String sanitizeNumberValues(String numberValue) {
		return numberValue.replace(",", ".").replace("e", "E").trim();
	}
	
	/**
	 * Returns "0" for the four listed zero forms only. Otherwise LOCALE_EN turns commas into
	 * points and LOCALE_ES turns points into commas, e.g. "5.00E-10" becomes "5,00E-10".
	 */
	private String formatToLocale(String inputValue) {
		if (inputValue.equals("0.0") || 
			inputValue.equals("0,0") || 
			inputValue.equals("0,00E00") || 
			inputValue.equals("0.00E00")) {
			
			return "0";
			
		}
		else if (locale.equals(LOCALE_EN)) {
			return inputValue.replace(",", ".");
		}
		else if (locale.equals(LOCALE_ES)) {
			return inputValue.replace(".", ",");
		}
		else {
			return inputValue;
		}
	}

}
