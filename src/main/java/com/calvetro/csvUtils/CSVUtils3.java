package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utilidades para el manejo de objetos de tipo CSV
 */
public class CSVUtils3
{

	private File csvFile;
	private List<String> listHeaders;

	public final static char DELIMITER_SEMICOLON = ';';
	public final static char DELIMITER_COLON = ':';
	public final static char DELIMITER_TAB = '\t';
	public final static char DELIMITER_SPACE = ' ';
	public final static char ENCLOSURE_DOUBLE_QUOTE = '\"';
	public final static char ENCLOSURE_SINGLE_QUOTE = '\'';

	private static char COMMENT_CHAR = '#';
	private static char ESCAPE_CHAR = '\\';

	private static char NEW_LINE_N = '\n';
	private static char NEW_LINE_R = '\r';
	
	/**
	 * A file opened with only a path or a File splits on semicolons.
	 */
	private char delimiter = DELIMITER_SEMICOLON; // default
	private char enclosure = ENCLOSURE_DOUBLE_QUOTE; // default (escaped with \)
	
	private int colCount = 0;
	private int rowCount = 0;
	
	private List<List<String>> model;

	private boolean hasHeader = true;
	private boolean hasEnclosure = true;
	private boolean verbose = false;

	public CSVUtils3(File csvFile)
	{
		this.csvFile = csvFile;
	}
	
	public CSVUtils3(String path)
	{

		this(new File(path));
	}

	public CSVUtils3(File csvFile, char delimiter, char enclosure)
	{
		this.csvFile = csvFile;
		this.delimiter = delimiter;
		this.enclosure = enclosure;
	}

	public CSVUtils3(File csvFile, char delimiter)
	{
		this.csvFile = csvFile;
		this.delimiter = delimiter;
	}

	public File getCsvFile()
	{
		return csvFile;
	}

	public void parse() throws IOException
	{
		parse(0);
	}

	/**
	 * Headers are read in their own pass over the file, then rows in a second pass.
	 */
	public void parse(int maxLines) throws IOException
	{
		parseHeaders();
		readCsv(maxLines);
	}

	public List<String> getHeaders()
	{
		return listHeaders;
	}

	public void setDelimiter(char delimiter)
	{
		this.delimiter = delimiter;
	}

	public void setEnclosure(char enclosure)
	{
		this.enclosure = enclosure;
	}
	
	public void setHasHeader(boolean hasHeader)
	{
		this.hasHeader = hasHeader;
	}
	
	public boolean getHasHeader()
	{
		return hasHeader;
	}

	public void setHasEnclosure(boolean hasEnclosure)
	{
		this.hasEnclosure = hasEnclosure;
	}

	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	public boolean getVerbose()
	{
		return this.verbose;
	}

	public boolean getHasEnclosure()
	{
		return hasEnclosure;
	}

	public void printHeaders()
	{
		System.out.println(Arrays.toString(listHeaders.toArray(new String[listHeaders.size()])) + " (" + listHeaders.size() + " cols)");
	}

	public void printModel()
	{
		printModel(0);
	}

	/**
	 * A limit of 0 prints every row. Any other limit prints rows 1 to limit, so a limit of 3 stops
	 * after the row at index 2.
	 */
	public void printModel(int limit)
	{
		int modelSize = model.size();
		boolean stop = false;
		for (int i=0; i<modelSize && !stop; i++)
		{
			List<String> row = model.get(i);
			System.out.println((i+1) + ":" + Arrays.toString(row.toArray(new String[row.size()])) + " (" + row.size() + " cols)");

			if ((limit != 0) && (i == limit-1))
			{
				stop = true;
			}
		}
	}

	/**
	 * When hasHeader is true, the first line that is not blank and whose first non-space character
	 * is not '#' is taken as the header, as in parseHeaders, and left out of the model. Every later
	 * line that is non-empty and does not start with '#' becomes a row, up to maxLines rows when
	 * maxLines is not 0.
	 */
	private void readCsv(int maxLines) throws IOException
	{
		boolean headerFound = false;
		if (!hasHeader)
			headerFound = true;
		
		// Each pass starts a new model, so only the rows of the last parse are kept.
		model = new ArrayList<List<String>>();

		BufferedReader br = new BufferedReader(new FileReader(csvFile));
		try 
		{
	         String line;
	         while (((line = br.readLine()) != null) && ((maxLines == 0) || (model.size() < maxLines)))
	         {
	             if ( (line.length() > 0) && (line.charAt(0) != COMMENT_CHAR) )
	             {
	            	 if (headerFound)
	            		 model.add(parseCsvLine(line));
	            	 else if (!line.trim().isEmpty() && (line.trim().charAt(0) != COMMENT_CHAR))
	            		 headerFound = true;
	             }
	         } 

         }
		finally { br.close(); }
	}
	
	/**
	 * Stops at the first line that is not blank after trimming and whose first non-space character
	 * is not '#'. If there is no such line, or hasHeader is false, the header list stays empty.
	 */
	private void parseHeaders() throws IOException
	{
		this.listHeaders = new ArrayList<String>();
		
		BufferedReader br = new BufferedReader(new FileReader(csvFile));
		try 
		{
	         String line;
	         boolean headerFound = !hasHeader;
	         while (((line = br.readLine()) != null) && !headerFound)
	         {
	        	 if (!line.trim().isEmpty())
	        	 {
	        		 if (line.trim().charAt(0) == COMMENT_CHAR)
	        			 continue;

	        		 listHeaders = parseCsvLine(line);
	        		 headerFound = true;
	        	 }
	         } 

		}
	    finally { br.close(); }
	}

	
	/**
	 * Splits one line on the delimiter. Enclosure characters are dropped and only switch whether a
	 * delimiter counts as text; with hasEnclosure false they are plain text. A backslash is dropped
	 * unless it follows another backslash. With ';' and '"', the line a;"b;c";d gives [a, b;c, d].
	 */
	private List<String> parseCsvLine(String line)
	{
		line = line.trim();
		List<String> cols = new ArrayList<String>();
		
		  int length = line.length();
		  StringBuilder strb = new StringBuilder();
		  boolean enclosureOpen = false;
		  
		  for (int i=0; i<length; i++)
		  {
			  if (line.charAt(i) == delimiter)
			  {
				  if (enclosureOpen)
						strb.append(line.charAt(i));
				  else
				  {
						cols.add(strb.toString());
						strb = new StringBuilder();
				  }
			  }
			  else if (hasEnclosure && (line.charAt(i) == enclosure))
			  {
				  if ( ((i-1)>=0) && (line.charAt(i-1) == ESCAPE_CHAR))
				  {
					  strb.append(line.charAt(i));
				  }
				  else if (enclosureOpen)
				  {
					  enclosureOpen = false;
				  }
				  else
				  {
					  enclosureOpen = true;
				  }
			  }
			  else if (line.charAt(i) == ESCAPE_CHAR)
			  {
				  if ( ((i-1)>=0) && (line.charAt(i-1) == ESCAPE_CHAR))
					  strb.append(line.charAt(i));
				 
			  }
			  else if ( (line.charAt(i) != NEW_LINE_N) && (line.charAt(i) != NEW_LINE_R))
			  {
				  strb.append(line.charAt(i));
			  }		  
		  }
		  
		  // The text after the last delimiter is always added. So "a;b;" gives three columns with
		  // the last one empty, and an empty line gives one empty column.
		  cols.add(strb.toString());
		  
		  // colCount keeps the widest row seen so far, header line included.
		  if (cols.size() > colCount)
			  colCount = cols.size();
		  
		return cols;
	}
	
	/**
	 * Establece el número de líneas del archivo
	 * @throws IOException 
	 */
	private void parseLineCount() throws IOException
	{
		rowCount = 0;
		
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		try 
		{
		     while (reader.readLine() != null)
		         rowCount++;
		}
		finally { reader.close(); }
	}

	/**
	 * Obtiene el número de líneas del archivo
	 * @return
	 * @throws IOException 
	 */
	public int getLineCount(boolean force) throws IOException
	{
		// A count of 0 means "not counted yet", so an empty file is read again on every call. The
		// count covers every line, including header, comment and blank lines.
		if ((rowCount == 0) || force)
			parseLineCount();
		
		return rowCount;
	}
	
	public List<List<String>> getModel()
	{
		return model;
	}
	
	public static void main(String args[])
	{

		long t1 = System.currentTimeMillis();
		
		CSVUtils3 csv = new CSVUtils3("/home/user/data/ap_transcriptome_annotated_isoforms.csv");
		try {
			csv.parse();
			csv.setVerbose(true);
			List<List<String>> model = csv.getModel();
			System.out.println("Colcount: " + csv.getHeaders().size());
			System.out.println("Linecount: " + csv.getLineCount(true));

			System.out.println("Last row:");
			List<String> lastRow = model.get(model.size()-1);
			System.out.println(Arrays.toString(lastRow.toArray(new String[lastRow.size()])));
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		long t2 = System.currentTimeMillis();
		long t3 = t2-t1;
		System.out.println(t3 + "ms");
		
	}

}
