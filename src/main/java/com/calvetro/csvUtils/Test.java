/*
 * Runs CSVUtils2 on one fixed file with hasHeader true: it exits if the file is missing, then
 * parses, prints the line count and calls getModel with force set, discarding its result. Every
 * checked exception is only printed, so the run ends normally on failure.
 */
package com.calvetro.csvUtils;

import java.io.File;
import java.io.IOException;

public class Test {


	public static void main(String[] args) {
		
		File csvFile = new File ("/home/jdoe/Escritorio/NS.csv");
		
		if ( !csvFile.exists() ) {
			System.out.println("no existe");
			// The exit status here is 0, the same as a normal finish.
			System.exit(0);
		}
		
		@SuppressWarnings("resource")
		CSVUtils2 csvUtils = new CSVUtils2(csvFile, true);

		try {
			
			csvUtils.parse();
			
			System.out.println("Lines found: " + csvUtils.getLineCount());
			csvUtils.getModel(false, true);
			
			System.out.println("Finalizado");
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.LineCountNotDoneException e) {
			e.printStackTrace();
		} catch (CSVUtils2.ColumnCountNotDoneException e) {
			e.printStackTrace();
		} catch (CSVUtils2.SeparatorNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.DelimiterNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.CannotOpenFileException e) {
			e.printStackTrace();
		} catch (CSVUtils2.HeadersNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.CommentsNotParsedException e) {
			e.printStackTrace();
		} catch (CSVUtils2.ModelNotParsedException e) {
			e.printStackTrace();
		}
		
	}

}
