/*
 * Parses the table named on the command line and prints the detected separator, quote delimiter,
 * column and line counts, headers and every data row. With a second argument "gff" the file is
 * read as GFF. A missing argument ends the program with status 2, and a CannotOpenFileException
 * ends it with status 1. The getters are read only after parse has succeeded.
 */
import java.io.File;
import java.util.List;

import com.calvetro.csvUtils.CSVUtils2;

/**
 * Opens a table with CSVUtils2, detects its format and prints it. After mvn -B test:
 * java -cp target/classes examples/CsvExample.java FILE [gff]
 */
public class CsvExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: java -cp target/classes examples/CsvExample.java FILE [gff]");
			System.exit(2);
		}
		boolean gff = args.length > 1 && args[1].equals("gff");
		// With "gff" the call becomes createNewUtils(file, false, true), which the tests show
		// returns a GFFUtils; without it the flags are true, false.
		CSVUtils2 utils = CSVUtils2.createNewUtils(new File(args[0]), !gff, gff);
		try {
			utils.parse();
		} catch (CSVUtils2.CannotOpenFileException e) {
			System.err.println("Cannot open " + args[0] + ": " + e.getClass().getName());
			System.exit(1);
		}
		// false, false gives only the cell values, without the two leading number columns that a
		// true first argument adds.
		List<List<String>> rows = utils.getModel(false, false);
		System.out.println("Separator: " + show(utils.getSeparator()));
		System.out.println("Delimiter: " + show(utils.getDelimiter()));
		System.out.println("Columns: " + utils.getColumnCount());
		System.out.println("Lines: " + utils.getLineCount());
		System.out.println("Headers: " + utils.getHeaders());
		for (List<String> row : rows) {
			System.out.println(row);
		}
	}

	/**
	 * Gives readable names to tab and to NULL_DELIMITER; any other char prints as itself, so ';'
	 * prints ";".
	 */
	private static String show(char c) {
		if (c == '\t') {
			return "tab";
		}
		if (c == CSVUtils2.NULL_DELIMITER) {
			return "none";
		}
		return String.valueOf(c);
	}
}
