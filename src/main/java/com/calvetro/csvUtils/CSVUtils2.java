/*
 * Reads a separator-delimited text file, guesses its field separator and quote character from the
 * first 100 lines, counts its lines and columns, reads its header row and leading '#' comment
 * block, and loads rows into a cached list-of-lists model on request. parse() runs the detection
 * steps in a fixed order, each setting a Done flag that the matching getter checks before
 * returning. The separator, delimiter and columnCount fields it fills then drive every later split
 * by readCsvLine or readCsvLineWithoutDelimiter. Other methods write derived files from the same
 * source: one row per distinct query value, the best-scoring row of each group, a model dump, or
 * the file with two rows swapped. Methods that read the file open and close their own reader, so
 * each call rescans it from the start.
 */
package com.calvetro.csvUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Constructors are protected, so instances come from the createNewUtils factories or from
 * subclasses such as GFFUtils; each instance works on the one file given at construction.
 */
public class CSVUtils2 {
	
	/**
	 * Kept in delimiter when no quote char was detected; parse, getHeaders and getModel branch on
	 * it, and saveModel and both rowToString versions write fields unquoted when given it.
	 */
	public static final char NULL_DELIMITER = 'N';
	public static final char SINGLE_QUOTE = '\'';
	public static final char DOUBLE_QUOTE = '"';
	public static final char ESCAPE_CHAR = '\\';
	public static final char NEW_LINE_N = '\n';
	public static final char NEW_LINE_R = '\r';
	public static final char COMMENT_CHAR = '#';
	/**
	 * Count of leading fields skipped by saveModel's ignoreFirst and rowToString's
	 * removeFirstFileds, matching the two index entries ("0" and the 1-based row number) that
	 * getModel adds with appendIndex.
	 */
	public static final int COLUMN_PADDING = 2;
	
	public static final char DEFAULT_SEPARATOR = ';';
	/**
	 * readCsvLineWithoutDelimiter toggles quoting on this char, a double quote, whatever delimiter
	 * was detected.
	 */
	public static final char DEFAULT_DELIMITER = DOUBLE_QUOTE;
	public static final char COMMENT_SEPARATOR = '=';
	
	/**
	 * Written with the source file's absolute path as the first line of every filter output;
	 * getMultiHitComment looks for it in a file's leading comment block.
	 */
	private static final String MULTIHIT_LABEL = "#multihit=";
	
	/**
	 * Leading comment block as read by parseComments: each '#' or empty line followed by "\n", up
	 * to the first other line.
	 */
	private String comments;
	
	/**
	 * Candidate separators counted by parseSeparator; index is the slot in its count array and
	 * equals declaration order, which also settles ties there, the lowest index winning.
	 */
	public enum Separators {
		SEMICOLON(0,';'),
		COLON(1,':'),
		SPACE(2,' '),
		TAB(3,'\t'),
		COMMA(4,',');
		
		private int index;
		private char separator;
		Separators(int index, char separator){
			this.index = index;
			this.separator=separator;
		}
		
		public int getIndex(){
			return index;
		}
		
		public char getSeparator(){
			return separator;
		}
	}
	
	/**
	 * Chars read per chunk (524288); the chunked readers merge a \r\n or \n\r pair into one break
	 * only when both chars fall in the same chunk.
	 */
	protected final int BUFFER_SIZE = 1024 * 512;
	/**
	 * Lines sampled by parseSeparator and parseDelimiter; the rest of the file plays no part in
	 * choosing the separator or delimiter.
	 */
	private final int MAX_ROWS_FOR_PARSING = 100;
	
	/**
	 * Chars of the line being assembled between breaks; parseModelBuffered,
	 * parseModelBufferedWithoutDelimiter and filterMultiHitBuffered each start it anew and clear
	 * it after every break.
	 */
	protected StringBuilder modelRowBuilder;

	/**
	 * Largest field count found on any line; readCsvLine pads shorter rows with "" to this size
	 * and parseHeaders stops taking names at it.
	 */
	protected int columnCount=0;
	private int lineCount=0;
	protected File csvFile;
	
	/**
	 * Each flag is set at the end of its parse step; parse() and the getters throw the matching
	 * exception while it is false.
	 */
	private boolean parseCommentsDone = false;
	private boolean parseColumnCountDone = false;
	private boolean parseLineCountDone = false;
	protected boolean parseSeparatorDone = false;
	protected boolean parseDelimiterDone = false;
	protected boolean parseHeadersDone = false;
	protected boolean parseModelDone = false;
	private boolean parseRepeatedQueriesDone = false;
	
	/**
	 * When true, the first non-empty, non-'#' line is read as headers and left out of the model.
	 */
	protected boolean hasHeader = false;
	
	/**
	 * Cached result of parseRepeatedQueries, meaningful once parseRepeatedQueriesDone is set.
	 */
	private boolean hasRepeatedQueries = false;
	
	protected List<String> headerList;
	/**
	 * Rows built by getModel; each is a list of field strings, optionally preceded by two index
	 * entries.
	 */
	protected List<List<String>> model;
	
	/**
	 * These defaults hold until parseDelimiter and parseSeparator replace them, so getModel called
	 * before parse() splits with ';' and '"'.
	 */
	protected char delimiter = DOUBLE_QUOTE;
	protected char separator = Separators.SEMICOLON.getSeparator();
	
	private boolean debug = false;
	
	/**
	 * The exceptions are non-static inner classes carrying no message, so each is created by an
	 * instance method and its type alone tells which step was missing.
	 */
	public class ColumnCountNotDoneException extends Exception{
		private static final long serialVersionUID = -9171821831477919307L;
	}
	public class LineCountNotDoneException extends Exception{
		private static final long serialVersionUID = -5651142957330127449L;
	}
	
	public class DelimiterNotParsedException extends Exception{
		private static final long serialVersionUID = -9006341369939089826L;
	}
	
	public class SeparatorNotParsedException extends Exception{
		private static final long serialVersionUID = 9002374952764451449L;
	}
	
	public class HeadersNotParsedException extends Exception{
		private static final long serialVersionUID = -5430935669190895655L;
	}
	
	public class CannotOpenFileException extends Exception{
		private static final long serialVersionUID = -8984010975041837763L;
	}
	
	public class ModelNotParsedException extends Exception{
		private static final long serialVersionUID = 6911353102546552644L;
	}
	
	public class CommentsNotParsedException extends Exception{
		private static final long serialVersionUID = 3340943208323178444L;
	}

	/**
	 * Demo run: parses a fixed file that has a header, prints the column count, the number of
	 * model rows and the last row, then the elapsed milliseconds. Checked exceptions are printed
	 * and the timing is still reported.
	 */
	public static void main(String[] args){
		long startMillis = System.currentTimeMillis();
		CSVUtils2 csvutils = new CSVUtils2("/home/analyst/Escritorio/material_gpro/ap_transcriptome_annotated_isoforms.csv",true);
		try {
			csvutils.parse();
			System.out.println("Colcount: "+csvutils.getColumnCount());
            List<List<String>> model = csvutils.getModel(false,false);
            System.out.println("Linecount: "+model.size());
            System.out.println("Last row:");
            List<String> lastRow = model.get(model.size()-1);
            System.out.println(Arrays.toString(lastRow.toArray(new String[lastRow.size()])));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (LineCountNotDoneException e) {
			e.printStackTrace();
		} catch (ColumnCountNotDoneException e) {
			e.printStackTrace();
		} catch (SeparatorNotParsedException e) {
			e.printStackTrace();
		} catch (DelimiterNotParsedException e) {
			e.printStackTrace();
		} catch (CannotOpenFileException e) {
			e.printStackTrace();
		} catch (HeadersNotParsedException e) {
			e.printStackTrace();
		} catch (CommentsNotParsedException e) {
			e.printStackTrace();
		} catch (ModelNotParsedException e) {
			e.printStackTrace();
		}
        
        long endMillis = System.currentTimeMillis();
        long diffMillis = endMillis-startMillis;
        System.out.println(diffMillis+"ms");
	}
	
	public static CSVUtils2 createNewUtils(String csvFileName, boolean hasHeader){
		return createNewUtils(csvFileName, hasHeader, false);
	}
	
	public static CSVUtils2 createNewUtils(File csvFile, boolean hasHeader){
		return createNewUtils(csvFile, hasHeader, false);
	}
	
	/**
	 * isGFFFile picks the GFFUtils subclass, otherwise a plain CSVUtils2; the two-argument
	 * overloads pass false. No parsing happens here, so parse() must be called before the counts
	 * or headers are read.
	 */
	public static CSVUtils2 createNewUtils(String csvFileName, boolean hasHeader, boolean isGFFFile){
		if(isGFFFile){
			return new GFFUtils(csvFileName, hasHeader);
		}
		return new CSVUtils2(csvFileName, hasHeader);
	}
	
	public static CSVUtils2 createNewUtils(File csvFile, boolean hasHeader, boolean isGFFFile){
		if(isGFFFile){
			return new GFFUtils(csvFile, hasHeader);
		}
		return new CSVUtils2(csvFile, hasHeader);
	}

	/**
	 * No I/O happens here; a missing file is reported only when parse() runs.
	 */
	protected CSVUtils2(String csvFile, boolean hasHeader) {
		this.csvFile = new File(csvFile);
		this.hasHeader = hasHeader;
	}
	
	protected CSVUtils2(File csvFile, boolean hasHeader){
		this.csvFile = csvFile;
		this.hasHeader = hasHeader;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Steps run in order: comments, separator, delimiter, line count, column count, then headers
	 * when hasHeader is set. Each later step reads fields an earlier one filled, so the order
	 * can't be changed freely.
	 */
	public void parse() throws IOException, InterruptedException, LineCountNotDoneException, ColumnCountNotDoneException, SeparatorNotParsedException, DelimiterNotParsedException, CannotOpenFileException, HeadersNotParsedException, CommentsNotParsedException{
		if(csvFile!=null&&csvFile.exists()){
			parseComments();
			if(!parseCommentsDone){
				throw new CommentsNotParsedException();
			}
			// The separator must be known before parseDelimiter runs, since that step weighs quote
			// counts against separator counts.
			parseSeparator();
			if(!parseSeparatorDone){
				throw new SeparatorNotParsedException();
			}
			parseDelimiter();
			if(!parseDelimiterDone){
				throw new DelimiterNotParsedException();
			}
			parseFileLineCount();
			if(!parseLineCountDone) {
				throw new LineCountNotDoneException();
			}
			lineCount = getLineCount();
			// The count routine follows the delimiter: with NULL_DELIMITER only '"' opens quoted
			// text, otherwise the detected delimiter does.
			if(delimiter==NULL_DELIMITER) {
				parseColumnCountWithoutDelimiter();
				columnCount = getColumnCount();
			}else {
				parseColumnCount();
				columnCount = getColumnCount();
			}
			if(hasHeader){
				if(delimiter==NULL_DELIMITER){
					parseHeadersWithoutDelimiter();
				}else{
					parseHeaders();
				}
				if(!parseHeadersDone){
					throw new HeadersNotParsedException();
				}
			}
		}else{
			// Also thrown when csvFile is null.
			throw new CannotOpenFileException();
		}
	}
	
	/**
	 * Method to parse the delimiter used in the table. Checks if the count of double or single quotes delimiter is >= than the count of separators, then gets the delimiter. If the frequency is not enough, will be a CSV without delimiter.
	 * The method parses just the MAX_ROWS_FOR_PARSING defined
	 * @throws IOException 
	 **/
	protected void parseDelimiter() throws IOException{
		int doubleQuoteCount=0;
		int singleQuoteCount=0;
		int separatorsCount=0;
		int counter=0;
		
		String firstLine = null;
		
		BufferedReader br = new BufferedReader(new FileReader(csvFile));
		String line=null;
		// ignoreSep flips on each unescaped single or double quote, so separators inside quoted
		// text aren't counted; it resets at each new line.
		boolean ignoreSep=false;
		try{
			while((line=br.readLine())!=null&&counter<MAX_ROWS_FOR_PARSING){
				if(counter==0){
					firstLine = line;
				}
				ignoreSep=false;
				for(int j=0;j<line.length();j++){
					// Only from the second char on is there a previous char to test for a
					// backslash escape, so the first char of a line is never treated as escaped.
					if(j>0){
						if((line.charAt(j)==DOUBLE_QUOTE||line.charAt(j)==SINGLE_QUOTE)&&line.charAt(j-1)!=ESCAPE_CHAR){
							if(ignoreSep){
								ignoreSep=false;
							}else{
								ignoreSep=true;
							}
						}
						if(line.charAt(j)==DOUBLE_QUOTE&&line.charAt(j-1)!=ESCAPE_CHAR){
							doubleQuoteCount++;
						}else if(line.charAt(j)==SINGLE_QUOTE&&line.charAt(j-1)!=ESCAPE_CHAR){
							singleQuoteCount++;
						}else if(line.charAt(j)==separator&&line.charAt(j-1)!=ESCAPE_CHAR&&ignoreSep==false){
							separatorsCount++;
						}
					}else{
						if(line.charAt(j)==DOUBLE_QUOTE||line.charAt(j)==SINGLE_QUOTE){
							if(ignoreSep){
								ignoreSep=false;
							}else{
								ignoreSep=true;
							}
						}
						if(line.charAt(j)==DOUBLE_QUOTE){
							doubleQuoteCount++;
						}else if(line.charAt(j)==SINGLE_QUOTE){
							singleQuoteCount++;
						}else if(line.charAt(j)==separator&&ignoreSep==false){
							separatorsCount++;
						}
					}
					
				}
				counter++;
			}
			parseDelimiterDone = true;
			// The last field of the first line has no separator after it, so one is added for it
			// unless the line ends with one. Example: three lines `"a";"b"` give 12 double quotes
			// against 3+1 separators, so the delimiter is '"'.
			if(firstLine!=null&&!firstLine.endsWith(String.valueOf(separator))){
				separatorsCount++;
			}
			// No quotes at all, or fewer of either kind than separators, means the file is read
			// without a delimiter; double quotes are preferred when both kinds qualify.
			if(doubleQuoteCount==0&&singleQuoteCount==0){
				delimiter = NULL_DELIMITER;
			}else if(doubleQuoteCount>=separatorsCount){
				delimiter = DOUBLE_QUOTE;
			}else if(singleQuoteCount>=separatorsCount){
				delimiter = SINGLE_QUOTE;
			}else{
				delimiter = NULL_DELIMITER;
			}
		}finally{
			br.close();
		}
	}
	protected void parseSeparator() throws IOException{
		// One counter per Separators entry, indexed by getIndex().
		int[] counterArray = new int[Separators.values().length];
		BufferedReader br = new BufferedReader(new FileReader(csvFile));
		String line=null;
		int counter=0;
		boolean ignoreDelimiter=false;
		try{
			while((line=br.readLine())!=null&&counter<MAX_ROWS_FOR_PARSING){
				ignoreDelimiter=false;
				for(int j=0;j<line.length();j++){
					char currentChar = line.charAt(j);
					if(j>0){
						if((currentChar==DOUBLE_QUOTE||currentChar==SINGLE_QUOTE)&&line.charAt(j-1)!=ESCAPE_CHAR){
							if(ignoreDelimiter){
								ignoreDelimiter=false;
							}else{
								ignoreDelimiter=true;
							}
						}
					}else{
						if(currentChar==DOUBLE_QUOTE||currentChar==SINGLE_QUOTE){
							if(ignoreDelimiter){
								ignoreDelimiter=false;
							}else{
								ignoreDelimiter=true;
							}
						}
					}
					// Chars inside quoted text, the opening quote included, are skipped, so
					// separators within quoted values don't count.
					if(ignoreDelimiter){
						continue;
					}
					switch(currentChar){
					case '\t':
						counterArray[Separators.TAB.getIndex()]++;
						break;
					case ' ':
						counterArray[Separators.SPACE.getIndex()]++;
						break;
					case ',':
						counterArray[Separators.COMMA.getIndex()]++;
						break;
					case ':':
						counterArray[Separators.COLON.getIndex()]++;
						break;
					case ';':
						counterArray[Separators.SEMICOLON.getIndex()]++;
						break;
					}
				}
				counter++;
			}
			int maxValue=0;
			int maxIndex=0;
			// Finds the most frequent candidate; on a tie the lower index wins, and when no
			// candidate occurs maxIndex stays 0, which is SEMICOLON.
			for(int i=0;i<counterArray.length;i++){
				if(counterArray[i]>maxValue){
					maxValue = counterArray[i];
					maxIndex = i;
				}
			}
			parseSeparatorDone = true;
			// Semicolon wins whenever it occurs at least as often as colon and either of them
			// occurs, even if another candidate is more frequent. Example: 10 commas, 1 semicolon,
			// 0 colons give ';'; 5 commas, 1 semicolon, 2 colons give ','.
			if(counterArray[Separators.SEMICOLON.getIndex()]>=counterArray[Separators.COLON.getIndex()]&&(counterArray[Separators.SEMICOLON.getIndex()]>0||counterArray[Separators.COLON.getIndex()]>0)){
				separator = Separators.SEMICOLON.getSeparator();
			}else{
				separator = Separators.values()[maxIndex].getSeparator();
			}
		}finally{
			br.close();
		}
	}
	
	/**
	 * Streams the whole file and sets columnCount to the most fields on any line: separators
	 * outside delimiter-quoted text plus one for the last field, which a trailing separator
	 * doesn't add. Example with ';': `a;b;c` gives 3 and `a;b;` gives 2. columnCount isn't reset
	 * here, so it never drops below a value it already holds.
	 */
	private void parseColumnCount() throws IOException, InterruptedException{
		char[] charBuffer = new char[BUFFER_SIZE];
		// '1' is a start value that is neither a break nor a separator: an empty file ends with it
		// and so counts 1 column.
		char lastChar='1';
		int readBytes=0;
		int currentColumnCount=0;
		int j=0;
		boolean ignoreSep=false;
		BufferedReader bReader = new BufferedReader(new FileReader(csvFile));
		try{
			while((readBytes=bReader.read(charBuffer))!=-1){
				for(j=0;j<readBytes;j++){
					char currentChar = charBuffer[j];
					if(currentChar==NEW_LINE_N){
						// The char before the break decides whether the last field adds a column;
						// at the first position of a chunk there is none to check and no column is
						// added.
						if(j>0&&charBuffer[j-1]!=separator){
							currentColumnCount++;
						}
    					// A \n\r pair is consumed as one break when its second char is in the same
    					// chunk.
    					if(j<readBytes-1){
    						if(charBuffer[j+1]==NEW_LINE_R){
    							j++;
    						}
    					}
    					if(currentColumnCount>columnCount){
        					columnCount = currentColumnCount;
        				}
    					// Quoting state ends at each line break, so an unclosed quote doesn't
    					// carry into the next line.
    					currentColumnCount = 0;
    					ignoreSep=false;
    				}else if(currentChar==NEW_LINE_R){
    					if(j>0&&charBuffer[j-1]!=separator){
    						currentColumnCount++;
    					}
    					if(j<readBytes-1){
    						if(charBuffer[j+1]==NEW_LINE_N){
    							j++;
    						}
    					}
    					if(currentColumnCount>columnCount){
        					columnCount = currentColumnCount;
        				}
    					currentColumnCount = 0;
    					ignoreSep=false;
    				}else if(currentChar==delimiter){
    					// lastChar holds the previous char even across chunk boundaries, so an
    					// escaped delimiter at a chunk start is still recognised.
    					if(lastChar!=ESCAPE_CHAR){
    						if(ignoreSep){
    							ignoreSep=false;
    						}else{
    							ignoreSep=true;
    						}
    					}
    				}else if(currentChar==separator&&!ignoreSep){
    					currentColumnCount++;
    				}
    				lastChar = currentChar;
				}
				
			}
			// A last line without a line break counts like the others.
			if(lastChar!=NEW_LINE_N&&lastChar!=NEW_LINE_R&&lastChar!=separator){
				currentColumnCount++;
			}
			if(currentColumnCount>columnCount){
				columnCount = currentColumnCount;
			}
			parseColumnCountDone = true;
		}finally{
			bReader.close();
		}
		
	}
	
	/**
	 * Same count as parseColumnCount, but only '"' toggles quoting and columnCount starts from 0.
	 * lastChar starts as a line break, so an empty file counts 0 columns.
	 */
	private void parseColumnCountWithoutDelimiter() throws IOException{
		BufferedReader bReader = new BufferedReader(new FileReader(csvFile));
		try{
			char[] charBuffer = new char[BUFFER_SIZE];
			int readBytes=0;
			int currentColumnCount=0;
			int j=0;
			boolean ignoreSep=false;
			char lastChar=NEW_LINE_N;
			columnCount = 0;
			while((readBytes=bReader.read(charBuffer))!=-1){
				for(j=0;j<readBytes;j++){
					char currentChar = charBuffer[j];
					lastChar = currentChar;
					if(currentChar==NEW_LINE_N){
						if(j>0&&charBuffer[j-1]!=separator){
							currentColumnCount++;
						}
    					if(j<readBytes-1){
    						if(charBuffer[j+1]==NEW_LINE_R){
    							j++;
    						}
    					}
    					if(currentColumnCount>columnCount){
        					columnCount = currentColumnCount;
        				}
    					currentColumnCount = 0;
    					ignoreSep=false;
    				}else if(currentChar==NEW_LINE_R){
    					if(j>0&&charBuffer[j-1]!=separator){
    						currentColumnCount++;
    					}
    					if(j<readBytes-1){
    						if(charBuffer[j+1]==NEW_LINE_N){
    							j++;
    						}
    					}
    					if(currentColumnCount>columnCount){
        					columnCount = currentColumnCount;
        				}
    					currentColumnCount = 0;
    					ignoreSep=false;
    				}else if(currentChar==DOUBLE_QUOTE){
    					// At a chunk start the previous char lies in the earlier chunk and isn't
    					// checked, so the quote always toggles.
    					if(j==0){
    						if(ignoreSep){
    							ignoreSep=false;
    						}else{
    							ignoreSep=true;
    						}
    					}else if(charBuffer[j-1]!=ESCAPE_CHAR){
    						if(ignoreSep){
    							ignoreSep=false;
    						}else{
    							ignoreSep=true;
    						}
    					}
    				}else if(currentChar==separator&&!ignoreSep){
    					currentColumnCount++;
    				}
				}
			}
			if(lastChar!=NEW_LINE_N&&lastChar!=NEW_LINE_R&&lastChar!=separator){
				currentColumnCount++;
			}
			if(currentColumnCount>columnCount){
				columnCount = currentColumnCount;
			}
			parseColumnCountDone = true;
		}finally{
			bReader.close();
		}
	}
	
	/**
	 * Requires the column count, separator and delimiter steps; on first use it parses the header
	 * line even when hasHeader is false, taking the first non-empty, non-'#' line.
	 */
	public List<String> getHeaders() throws IOException, ColumnCountNotDoneException, SeparatorNotParsedException, DelimiterNotParsedException{
		if(!parseColumnCountDone){
			throw new ColumnCountNotDoneException();
		}
		if(!parseSeparatorDone){
			throw new SeparatorNotParsedException();
		}
		if(!parseDelimiterDone) {
			throw new DelimiterNotParsedException();
		}
		if(!parseHeadersDone) {
			headerList = new ArrayList<String>();
			if(delimiter==NULL_DELIMITER){
				parseHeadersWithoutDelimiter();
			}else{
				parseHeaders();
			}
		}
		return headerList;
	}
	
	/**
	 * Splits the first data line on every separator, quoted or not, drops every delimiter char and
	 * keeps at most columnCount names; blank names become "Col #n" with n 1-based. Example with
	 * ';', '"' and 3 columns: `"id";;"name"` gives [id, Col #2, name].
	 */
	protected void parseHeaders() throws IOException{
		int counter=0;
		// Each parse starts a new list, so names of an earlier parse aren't kept.
		headerList = new ArrayList<String>();
		BufferedReader bReader = new BufferedReader(new FileReader(csvFile));
		try{
			String line=null;
			// Leading empty and '#' lines are skipped; line stays null if the file has no other
			// line, leaving headerList empty while the step still counts as done.
			while((line=bReader.readLine())!=null){
				if(line.isEmpty()||(line.charAt(0)==COMMENT_CHAR)){
					continue;
				}else{
					break;
				}
			}
			if(line!=null&&line.length()>0){
				line = line.trim();
				StringBuilder sbuilder = new StringBuilder();
				for(int i=0;i<line.length()&&counter<columnCount;i++){
					if(line.charAt(i)==separator){
						headerList.add(sbuilder.toString());
						counter++;
						sbuilder = new StringBuilder();
					}else{
						if(line.charAt(i)!=delimiter){
							sbuilder.append(line.charAt(i));
						}
					}
				}
				// Text after the last separator becomes the final name unless columnCount names
				// were already taken; with 2 columns `a;b;c` gives [a, b].
				if(counter<columnCount){
					headerList.add(sbuilder.toString());
				}
				for(int i=0;i<headerList.size();i++){
					if(headerList.get(i).isEmpty()){
						headerList.set(i, "Col #"+(i+1));
					}
				}
			}
			parseHeadersDone = true;
		}finally{
			bReader.close();
		}
	}
	
	/**
	 * Same as parseHeaders, except that field text is kept as read and only '"' chars are removed
	 * from each name after splitting.
	 */
	protected void parseHeadersWithoutDelimiter() throws IOException{
		int counter=0;
		// Each parse starts a new list, so names of an earlier parse aren't kept.
		headerList = new ArrayList<String>();
		BufferedReader bReader = new BufferedReader(new FileReader(csvFile));
		try{
			String line=null;
			while((line=bReader.readLine())!=null){
				if(line.isEmpty()||(line.charAt(0)==COMMENT_CHAR)){
					continue;
				}else{
					break;
				}
			}
			if(line!=null&&line.length()>0){
				line = line.trim();
				StringBuilder sbuilder = new StringBuilder();
				for(int i=0;i<line.length()&&counter<columnCount;i++){
					if(line.charAt(i)==separator){
						headerList.add(sbuilder.toString().replaceAll("\"", ""));
						counter++;
						sbuilder = new StringBuilder();
					}else{
						sbuilder.append(line.charAt(i));
					}
				}
				if(counter<columnCount){
					headerList.add(sbuilder.toString().replaceAll("\"", ""));
				}
				for(int i=0;i<headerList.size();i++){
					if(headerList.get(i).isEmpty()){
						headerList.set(i, "Col #"+(i+1));
					}
				}
			}
			parseHeadersDone = true;
		}finally{
			bReader.close();
		}
	}
	
	/**
	 * Streams the file, splits each finished line with readCsvLine and appends it to model. Empty
	 * lines and lines starting with '#' are never added; with hasHeader the first other line is
	 * skipped as the header. With appendIndex each row starts with "0" and its 1-based position in
	 * model.
	 */
	private void parseModelBuffered(boolean appendIndex) throws IOException, InterruptedException{
		char[] charBuffer = new char[BUFFER_SIZE];
		int linesRead=0, readBytes=0, j=0;
		BufferedReader reader = new BufferedReader(new FileReader(csvFile), BUFFER_SIZE);
		// row is replaced after every break, so the index entries of a line that isn't added are
		// dropped with it.
		List<String> row = new ArrayList<String>();
		try{
			modelRowBuilder = new StringBuilder();
			if(appendIndex){
				row.add("0");
				row.add(String.valueOf(linesRead+1));
			}
			while((readBytes=reader.read(charBuffer))!=-1){
				for(j=0;j<readBytes;j++){
					if(charBuffer[j]==NEW_LINE_N){
	    				if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_R){
	        					j++;
	        				}
	    				}
	    				// linesRead counts only non-empty, non-'#' lines, so with a header it is
	    				// still 0 for the header and any comment lines before it, and all of them
	    				// are skipped here.
	    				if(!hasHeader||linesRead>0){
	    					List<String> listFields = readCsvLine(modelRowBuilder.toString());
	    					
	    					if(listFields!=null&&listFields.size()>0){
	        					row.addAll(listFields);
	        					// readCsvLine pads even an empty line to columnCount fields, so
	        					// emptiness and comments are tested on the raw line text instead.
	        					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        						model.add(row);
	        					}
	        				}
	    				}
	    				if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	    					linesRead++;
	    				}
	    				
	    				modelRowBuilder.delete(0, modelRowBuilder.length());
	    				row = new ArrayList<String>();
	    				if(appendIndex){
	    					row.add("0");
							// The next row's number is the size model will reach if that row is
							// added, so numbers stay consecutive over skipped lines.
							row.add(String.valueOf(model.size()+1));
	    				}
					}else if(charBuffer[j]==NEW_LINE_R){
						if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_N){
	        					j++;
	        				}
	    				}
	    				if(!hasHeader||linesRead>0){
	    					List<String> listFields = readCsvLine(modelRowBuilder.toString());
	    					
	    					if(listFields!=null&&listFields.size()>0){
	        					row.addAll(listFields);
	        					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        						model.add(row);
	        					}
	        				}
	    				}
	    				if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	    					linesRead++;
	    				}
	    				modelRowBuilder.delete(0, modelRowBuilder.length());
	    				row = new ArrayList<String>();
	    				if(appendIndex){
	    					row.add("0");
							row.add(String.valueOf(model.size()+1));
	    				}
					}else{
						modelRowBuilder.append(charBuffer[j]);
					}
				}
			}
			// A last line without a trailing break is still in the builder when the stream ends
			// and is handled here the same way.
			if(modelRowBuilder.length()>0&&(!hasHeader||linesRead>0)){
				List<String> listFields = readCsvLine(modelRowBuilder.toString());
				
				if(listFields!=null&&listFields.size()>0){
					row.addAll(listFields);
					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
    					model.add(row);
    				}
				}
			}
			parseModelDone = true;
		}finally{
			reader.close();
		}
    	
    }
	
	/**
	 * Same flow as parseModelBuffered, but lines are split with readCsvLineWithoutDelimiter, whose
	 * null result for blank lines or lines of blank fields keeps those rows out of the model.
	 */
	protected void parseModelBufferedWithoutDelimiter(boolean appendIndex) throws IOException, InterruptedException{
		char[] charBuffer = new char[BUFFER_SIZE];
		int linesRead=0, readBytes=0, j=0;
		BufferedReader reader = new BufferedReader(new FileReader(csvFile), BUFFER_SIZE);
		try{
			modelRowBuilder = new StringBuilder();
			List<String> row = new ArrayList<String>();
			if(appendIndex){
				row.add("0");
				row.add(String.valueOf(linesRead+1));
			}
			while((readBytes=reader.read(charBuffer))!=-1){
				for(j=0;j<readBytes;j++){
					if(charBuffer[j]==NEW_LINE_N){
	    				if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_R){
	        					j++;
	        				}
	    				}
	    				if(!hasHeader||linesRead>0){
	    					List<String> listFields = readCsvLineWithoutDelimiter(modelRowBuilder.toString());
	    					
	    					if(listFields!=null&&listFields.size()>0){
	        					row.addAll(listFields);
	        					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        						model.add(row);
	        					}
	        				}
	    				}
	    				if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	    					linesRead++;
	    				}
	    				modelRowBuilder.replace(0, modelRowBuilder.length(), "");
	    				row = new ArrayList<String>();
	    				if(appendIndex){
	    					row.add("0");
							row.add(String.valueOf(model.size()+1));
	    				}
					}else if(charBuffer[j]==NEW_LINE_R){
						if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_N){
	        					j++;
	        				}
	    				}
	    				if(!hasHeader||linesRead>0){
	    					List<String> listFields = readCsvLineWithoutDelimiter(modelRowBuilder.toString());
	    					
	    					if(listFields!=null&&listFields.size()>0){
	        					row.addAll(listFields);
	        					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        						model.add(row);
	        					}
	        				}
	    				}
	    				if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	    					linesRead++;
	    				}
	    				modelRowBuilder.replace(0, modelRowBuilder.length(), "");
	    				row = new ArrayList<String>();
	    				if(appendIndex){
	    					row.add("0");
							row.add(String.valueOf(model.size()+1));
	    				}
					}else{
						modelRowBuilder.append(charBuffer[j]);
					}
				}
			}
			if(modelRowBuilder.length()>0&&(!hasHeader||linesRead>0)){
				List<String> listFields = readCsvLineWithoutDelimiter(modelRowBuilder.toString());
				
				if(listFields!=null&&listFields.size()>0){
					row.addAll(listFields);
					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
    					model.add(row);
    				}
				}
			}
			parseModelDone = true;
		}finally{
			reader.close();
		}
    	
    }
	
	/**
	 * Splits one trimmed line on separators outside delimiter-quoted text. Delimiter chars are
	 * dropped, while a backslash-escaped delimiter is kept along with the backslash. A trailing
	 * separator adds no empty field. The result is padded with "" up to columnCount and never
	 * truncated. Example with ';', '"' and 3 columns: `"a;b";c` gives [a;b, c, ""]. With
	 * NULL_DELIMITER a line is split by readCsvLineWithoutDelimiter, as getModel splits it; a
	 * line it gives no fields for (blank, or all fields blank) gives its empty fields here.
	 */
	private List<String> readCsvLine(String csvLine){
		List<String> unquotedFields = delimiter==NULL_DELIMITER ? readCsvLineWithoutDelimiter(csvLine) : null;
		if(unquotedFields!=null){
			return unquotedFields;
		}
		List<String> listFields = new ArrayList<String>();
		csvLine = csvLine.trim();
		int lineLenght = csvLine.length();
		boolean ignoreSep=false;
		StringBuilder sBuilder = new StringBuilder();
		for(int i=0;i<lineLenght;i++){
			// A delimiter as the first char always opens quoting; later ones toggle it unless
			// escaped.
			if(csvLine.charAt(i)==delimiter){
					if(i==0){
						ignoreSep = true;
					}else if(csvLine.charAt(i-1)==ESCAPE_CHAR){
						sBuilder.append(csvLine.charAt(i));
					}else{
						if(ignoreSep){
							ignoreSep=false;
						}else{
							ignoreSep=true;
						}
					}
			}else if(csvLine.charAt(i)==separator){
				// Inside quoted text a separator is kept as part of the field.
				if(!ignoreSep){
					listFields.add(sBuilder.toString());
					sBuilder = new StringBuilder();
				}else{
					sBuilder.append(csvLine.charAt(i));
				}
			}else{
				sBuilder.append(csvLine.charAt(i));
			}
		}
		if(lineLenght-1>=0 && csvLine.charAt(lineLenght-1) != separator){
			listFields.add(sBuilder.toString());
		}
		int countCurrent = listFields.size();
		
		for(int i=countCurrent;i<columnCount;i++){
			listFields.add("");
		}
		return listFields;
	}
	
	/**
	 * Starts false; when true, readCsvLineWithoutDelimiter also copies each '"' into the field
	 * text instead of only toggling quoting on it.
	 */
	protected boolean perserveDelimiter = false;
	
	/**
	 * Splits on separators outside '"'-quoted text and drops unescaped quotes; an escaped quote is
	 * kept after its backslash inside quotes and dropped outside. Returns null for a blank line or
	 * one whose fields are all blank, else pads with "" to columnCount. The line isn't trimmed, so
	 * fields keep their spaces. Example with ';' and 3 columns: `a;"b;c";` gives [a, b;c, ""].
	 */
	protected List<String> readCsvLineWithoutDelimiter(String csvLine){
		List<String> listFields = new ArrayList<String>();
		int lineLenght = csvLine.length();
		StringBuilder sBuilder = new StringBuilder();
		boolean ignoreSep=false;
		if(csvLine==null||csvLine.trim().length()==0){
			return null;
		}
		for(int i=0;i<lineLenght;i++){
			if(csvLine.charAt(i)==DEFAULT_DELIMITER){
				if(i>0){
					if(csvLine.charAt(i-1)!=ESCAPE_CHAR){
						if(ignoreSep){
							ignoreSep=false;
						}else{
							ignoreSep=true;
						}
					}
				}else{
					if(ignoreSep){
						ignoreSep=false;
					}else{
						ignoreSep=true;
					}
				}
				if(perserveDelimiter){
					sBuilder.append(csvLine.charAt(i));
				}
			}
			// The quote test above doesn't end the step: the same char then goes through this
			// chain, where a quote is appended only when it is escaped inside quotes.
			if(csvLine.charAt(i)==separator){
				if(!ignoreSep){
					listFields.add(sBuilder.toString());
					sBuilder = new StringBuilder();
				}else{
					sBuilder.append(csvLine.charAt(i));
				}
			}else if(csvLine.charAt(i)==DOUBLE_QUOTE){
				if(ignoreSep){
					if(i>0&&csvLine.charAt(i-1)==ESCAPE_CHAR){
						sBuilder.append(csvLine.charAt(i));
					}
				}
			}else{
				sBuilder.append(csvLine.charAt(i));
			}
		}
		if(csvLine.charAt(lineLenght-1)!=separator){
			listFields.add(sBuilder.toString());
		}
		// A line such as `;;` yields only blank fields and counts as empty.
		boolean lineIsEmpty = true;
		for(int i=0;i<listFields.size()&&lineIsEmpty;i++){
			if(listFields.get(i).trim().length()>0){
				lineIsEmpty = false;
			}
		}
		if(lineIsEmpty){
			return null;
		}
		int countCurrent = listFields.size();
		for(int i=countCurrent;i<columnCount;i++){
			listFields.add("");
		}
		return listFields;
	}
	
	/**
	 * Writes an optional header line and then every row, wrapping each field in fieldDelimiter
	 * (bare for NULL_DELIMITER) and separating fields with fieldSeparator; line breaks inside
	 * values become "<br>". The output file is overwritten. Returns -1 for a null model and 1
	 * after writing. ignoreFirst skips the first COLUMN_PADDING fields of each row, the ones
	 * getModel's appendIndex adds.
	 */
	public int saveModel(List<List<String>> model, String outputFile, char fieldSeparator, char fieldDelimiter, String[] headers, boolean ignoreFirst) throws IOException{
		int columnPadding = 0;
		if(ignoreFirst){
			columnPadding = COLUMN_PADDING;
		}
		if(model==null){
			System.err.println("CSVUtils->saveTable(): table is null");
			return -1;
		}else{
			BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile, false));
			
			String delimiter = "";
			
			if(fieldDelimiter!=NULL_DELIMITER){
				delimiter = String.valueOf(fieldDelimiter);
			}
			try{
				if(headers!=null&&headers.length>0){
					for(int i=0;i<headers.length-1;i++){
						String h = headers[i].replace("\"", "");
						bw.append(delimiter+h+delimiter+fieldSeparator);
					}
					bw.append(delimiter+headers[headers.length-1]+delimiter);
					bw.newLine();
				}
				Iterator<List<String>> tableIterator = model.iterator();
				while(tableIterator.hasNext()){
					List<String> row = tableIterator.next();
					for(int i=columnPadding;i<row.size()-1;i++){
						bw.append(delimiter+row.get(i).replace("\n", "<br>")+delimiter+fieldSeparator);
					}
					bw.append(delimiter+row.get(row.size()-1).replace("\n", "<br>")+delimiter);
					bw.newLine();
				}
			}finally{
				bw.close();
			}
			return 1;
		}
	}
	
	/**
	 * Reads every line, comments and header included, and sets hasRepeatedQueries when two
	 * consecutive parsed rows share the value at sequenceColumnIndex, so only adjacent repeats are
	 * found. Rows too short for the index and null rows from readCsvLineWithoutDelimiter are
	 * passed over without changing the last value.
	 */
	private void parseRepeatedQueries(int sequenceColumnIndex) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		try{
			String line = null;
			List<String> row = null;
			String lastValue=null;
			String value=null;
			while((line=reader.readLine())!=null){

				if(delimiter==NULL_DELIMITER){
					row = readCsvLineWithoutDelimiter(line);
				}else{
					row = readCsvLine(line);
				}
				if(row!=null){
					if(sequenceColumnIndex<row.size()){
						value = row.get(sequenceColumnIndex);
						if(lastValue==null){
							lastValue = value;
						}else{
							if(lastValue.equals(value)){
								hasRepeatedQueries = true;
								break;
							}else{
								lastValue = value;
							}
						}
					}
				}
			}
			
		}finally{
			// Marked done even when reading fails, so a later call returns the cached value
			// instead of reading again.
			parseRepeatedQueriesDone = true;
			reader.close();
		}
	}
	
	/**
	 * Only the first call scans; later calls return that result whatever column they pass.
	 */
	public boolean hasRepeatedQueries(int sequenceColumnIndex) throws IOException{
		if(!parseRepeatedQueriesDone){
			parseRepeatedQueries(sequenceColumnIndex);
		}
		return hasRepeatedQueries;
	}
	
	/**
	 * Collects the leading run of empty and '#' lines; reading stops at the first other line,
	 * which is read but not kept.
	 */
	private void parseComments() throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		try{
			String line;
			boolean isCommentLine = true;
			StringBuilder builder = new StringBuilder();
			while((line=reader.readLine())!=null&&isCommentLine){

				if(line.length()==0){
					builder.append(line);
					builder.append("\n");
				}else if(line.charAt(0)==COMMENT_CHAR){
					builder.append(line);
					builder.append("\n");
				}else{
					isCommentLine=false;
				}
			}
			comments = builder.toString();
			parseCommentsDone = true;
		}finally{
			reader.close();
		}
	}
	
	/**
	 * force re-reads the file; otherwise the comments read by parse() or an earlier call are
	 * returned.
	 */
	public String getComments(boolean force) throws IOException {
		if(!parseCommentsDone||force){
			parseComments();
		}
		return comments;
	}
	
	/**
	 * Each comment line containing '=' becomes an entry. The key is the text before the first '='
	 * with every '#' removed, and the value is the text between the first and second '=', empty
	 * for "#key=". Example: "#species=human" maps species to human. Later duplicate keys overwrite
	 * earlier ones.
	 */
	public Map<String, String> getCommentsAsMap(boolean force) throws IOException{
		if(!parseCommentsDone||force){
			parseComments();
		}
		// An empty comment block splits into one empty line, which is skipped, so the map comes
		// back empty.
		String[] lines = comments.split("\n");
		Map<String,String> mapComments = new HashMap<String, String>();
		if(lines.length>0){
			for(int i=0;i<lines.length;i++){
				if(lines[i].length()>0){
					String currentLine = lines[i].trim();
					if(currentLine.indexOf(COMMENT_SEPARATOR)>=0){
						String[] cols=currentLine.split(String.valueOf(COMMENT_SEPARATOR), -1);
						mapComments.put(cols[0].replace(String.valueOf(COMMENT_CHAR), ""), cols[1]);
					}
					
				}
			}
			return mapComments;
		}else{
			return mapComments;
		}
		
	}
	
	/**
	 * Searches only the leading run of '#' and empty lines for one starting with "#multihit=" and
	 * returns the rest, trimmed. Returns null when the label is absent or on any error.
	 */
	public String getMultiHitComment(){
		try {
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			try{
				String line;
				while((line=reader.readLine())!=null){
					if(line.isEmpty()||line.charAt(0)==COMMENT_CHAR){
						if(line.indexOf(MULTIHIT_LABEL)==0){
							return line.substring(MULTIHIT_LABEL.length()).trim();
						}
					}else{
						break;
					}
				}
			}finally{
				reader.close();
			}
		} catch (Exception e) {
			if(debug){
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Parses once and caches; force re-parses into a new model. Uses the separator, delimiter and
	 * columnCount set by parse(), or their defaults (';', '"', 0) if parse() hasn't run.
	 */
	public List<List<String>> getModel(boolean appendIndex, boolean force) throws IOException, InterruptedException, ModelNotParsedException {
		// force swaps in a new list, so a list returned by an earlier call keeps its rows.
		if(model==null||force){
			model = new ArrayList<List<String>>();
		}
		// appendIndex only matters when a parse runs; a cached model keeps the index columns of
		// the call that built it.
		if(!parseModelDone||force){
			if(delimiter==NULL_DELIMITER){
				parseModelBufferedWithoutDelimiter(appendIndex);
			}else{
				parseModelBuffered(appendIndex);
			}
		}
		if(!parseModelDone){
			throw new ModelNotParsedException();
		}
		return model;
	}

	/**
	 * Writes the multihit label and the header, then for every distinct value of nameColumn keeps
	 * the one row with the best adjusted score. Rows are grouped by name, each group's rows are
	 * scored from the score, e-value and description columns, and the winner is written with this
	 * object's separator and delimiter. Groups are written in the sorted order of listPositions,
	 * not in file order. The model is re-parsed without index columns, replacing any cached model.
	 */
	public void filterMultiHitBufferedBestDescription(int nameColumn, int descriptionColumn, int scoreColumn, int evalueColumn, String newFileName)throws IOException, InterruptedException, ModelNotParsedException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(newFileName));
		List<SequencePosition> listPositions = null;
		try{
			writer.append(MULTIHIT_LABEL+csvFile.getAbsolutePath());
			writer.newLine();
			// headerList is written as parse() left it; an empty or null list gives an empty line.
			writer.append(rowToString(headerList));
			writer.newLine();
			listPositions = new ArrayList<SequencePosition>();
			List<List<String>> modelFull = getModel(false,true);
			for(int i=0;i<modelFull.size();i++){
				List<String> row = modelFull.get(i);
				String name = row.get(nameColumn);
				// listPositions stays sorted because each new entry goes in at the point
				// binarySearch reports, so each name is found by binary search and its row indices
				// are gathered in file order.
				int res = Collections.binarySearch(listPositions, name, new Comparator<Object>() {
					@Override
					public int compare(Object arg0, Object arg1) {
						return ((SequencePosition)arg0).getHash().compareTo((String)arg1);
					}
				});
				// A negative result encodes the insertion point as -(point)-1, so -res-1 recovers
				// it.
				if(res<0){
					listPositions.add(-res-1, new SequencePosition(name, i));
				}else{
					listPositions.get(res).addPosition(i);
				}
			}
			for(SequencePosition sp:listPositions){
				List<List<String>> listGroup = new ArrayList<List<String>>();
				for(int i:sp.getPositions()){
					listGroup.add(modelFull.get(i));
				}
				// wordValue, the spread of the group's scores, scales every adjustment below.
				double wordValue = getWordValue(listGroup, scoreColumn);
				int[] values = new int[listGroup.size()];
				String name = null;
				String description = null;
				String score = null;
				// The first row's e-value exponent is the group's reference: 0 maps to 180, an
				// unparsable value to 0, otherwise |round(log10(e))|, so 1e-20 gives 20.
				String sEvalue = WorksheetUtils.parseEvalueColValue(listGroup.get(0).get(evalueColumn));
				int maxEvalue=0;
				try{
					double dEvalue = Double.parseDouble(sEvalue);
					if(dEvalue==0){
						maxEvalue = 180;
					}else{
						maxEvalue = (int) Math.abs(Math.round(Math.log10(dEvalue)));
					}
					
				}catch(Exception e){
					maxEvalue = 0;
				}
				
				if(debug){
					System.out.println("max exp: "+maxEvalue);
				}
				
				for(int i=0;i<listGroup.size();i++){
					name = listGroup.get(i).get(nameColumn);
					// Upper-casing lets the phrase tests below match regardless of case.
					description = listGroup.get(i).get(descriptionColumn).toUpperCase();
					score = WorksheetUtils.parseScoreColValue(listGroup.get(i).get(scoreColumn));
					String evalue = WorksheetUtils.parseEvalueColValue(listGroup.get(i).get(evalueColumn));
					int evalueExp=0;
					// Descriptions are cut before the first '>' and then before the first ';',
					// unless that char opens the text.
					if(description.indexOf(">")>0){
						description = description.substring(0,description.indexOf(">"));
					}
					if(description.indexOf(";")>0){
						description=description.substring(0,description.indexOf(";"));
					}
					try{
						double dEvalue = Double.parseDouble(evalue);
						if(dEvalue==0){
							evalueExp = 180;
						}else{
							evalueExp = (int) Math.abs(Math.round(Math.log10(dEvalue)));
						}
					}catch(Exception e){
						evalueExp = 0;
					}
					try{
						// A decimal score is cut to an integer; text that isn't a number counts as 0
						// before the adjustments.
						values[i] = (int) Double.parseDouble(score);
					}catch(Exception e){
						values[i] = 0;
					}
					
					// eValueDiff is 1.0 when this row's exponent equals the group's reference and
					// drops by 0.01 for each unit below it; 20 against a reference of 25 gives
					// 0.95.
					double eValueDiff = (100d-(maxEvalue - evalueExp))/100;
					// Uninformative descriptions lose wordValue*100, "NO SIGNIFICANT" loses
					// wordValue*1000, and others gain wordValue*eValueDiff per word after the
					// first. Example: scores 50 and 40 give wordValue 5; "HYPOTHETICAL PROTEIN" at
					// 50 becomes -450, while "DNA POLYMERASE BETA" at 40 with an equal exponent
					// becomes 40+2*5*1.0=50 and wins.
					if(description.toUpperCase().contains("HYPOTHETICAL PROTEIN")
							||description.toUpperCase().contains("PUTATIVE PROTEIN")
							||description.toUpperCase().contains("UNKNOWN FUNCTION")
							||description.toUpperCase().contains("UNNAMED PROTEIN")
							||description.toUpperCase().contains("UNNAMED PROTEIN PRODUCT")
							||description.toUpperCase().contains("PREDICTED PROTEIN")
							||description.toUpperCase().contains("PREDICTED")
							||description.toUpperCase().contains("LOW QUALITY PROTEIN")
							||description.toUpperCase().contains("UNCHARACTERIZED")){
						values[i] = (int) (values[i]-(wordValue*100));
					}else if(description.toUpperCase().contains("NO SIGNIFICANT")){
						values[i] = (int) (values[i]-(wordValue*1000));
					}else{
						String[] tokens = description.split("\\s+");
						if(tokens.length>1){
							values[i] = (int) (values[i]+((tokens.length-1)*(wordValue*eValueDiff)));
						}
					}
					if(debug){
						System.out.println("["+i+"]"+"Name: "+name);
						System.out.println("	Description: "+description);
						System.out.println("	E-value: "+evalue);
						System.out.println("	Evalue diff: "+eValueDiff);
						System.out.println("	Score: "+score);
						System.out.println("	New score: "+values[i]);
					}
					
					
				}
				// Only a strictly higher value replaces the current best, so ties keep the
				// earliest row of the group.
				int higherScoreIndex = 0;
				if(values.length>1){
					for(int i=1;i<values.length;i++){
						if(values[i]>values[higherScoreIndex]){
							higherScoreIndex = i;
						}
					}
				}
				
				if(debug){
					System.out.println("Word value: "+wordValue);
					System.out.println("Best value: "+values[higherScoreIndex]);
					System.out.println("Desc["+higherScoreIndex+"]: "+listGroup.get(higherScoreIndex).get(descriptionColumn));
				}
				writer.append(rowToString(listGroup.get(higherScoreIndex)));
				writer.newLine();
				
			}
		}finally{
			writer.close();
		}
		
		
	}
	
	/**
	 * Joins fields with the detected separator, wrapping each in the detected delimiter unless it
	 * is NULL_DELIMITER; a null or empty row gives "".
	 */
	private String rowToString(List<String> row){
		StringBuilder builder = new StringBuilder();
		String finalDelimiter = "";
		if(delimiter!=NULL_DELIMITER){
			finalDelimiter = String.valueOf(delimiter);
		}
		if(row!=null&&row.size()>0){
			for(int i=0;i<row.size()-1;i++){
				builder.append(finalDelimiter+row.get(i)+finalDelimiter+separator);
			}
			builder.append(finalDelimiter+row.get(row.size()-1)+finalDelimiter);
		}
		return builder.toString();
	}

	/**
	 * Returns the mean absolute deviation of the scores that parse, or 10 when it is 0, as for a
	 * group of one row or of equal scores. Example: 50 and 40 give mean 45 and deviation 5. If no
	 * score parses, the 0/0 division makes the result NaN.
	 */
	private double getWordValue(List<List<String>> listGroup, int scoreColumn) {
		List<Double> listScores = new ArrayList<Double>();
		double sumScores=0;
		for(List<String> row:listGroup){
			try{
				String sScore = WorksheetUtils.parseScoreColValue(row.get(scoreColumn));
				listScores.add(Double.parseDouble(sScore));
				sumScores+=Double.parseDouble(sScore);
			}catch(Exception e){
				
			}
		}
		
		double mean = sumScores/listScores.size();
		
		double error = 0;
		
		for(double d:listScores){
			error+=Math.abs((d-mean));
		}
		
		double errorMean = error/listScores.size();
		
		if(errorMean==0){
			errorMean=10;
		}
		
		return errorMean;
		
	}

	/**
	 * Copies the file to newFileName after the label line, keeping only the first line for each
	 * value of the given column anywhere in the file; kept lines are written as read, not
	 * re-joined. Comment and empty lines are dropped, and a header line is treated as data.
	 */
	public void filterMultiHitBuffered(int column, String newFileName) throws InterruptedException, IOException {
		char[] charBuffer = new char[BUFFER_SIZE];
		int readBytes=-1, j=0;
		List<String> row = new ArrayList<String>();
		List<String> listFields;
		List<String> listReadNames = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(csvFile), BUFFER_SIZE);
		BufferedWriter writer = new BufferedWriter(new FileWriter(newFileName));
		try{
			modelRowBuilder = new StringBuilder();
			String currentName;
			writer.append(MULTIHIT_LABEL+csvFile.getAbsolutePath());
			writer.newLine();
			while((readBytes=reader.read(charBuffer))!=-1||modelRowBuilder.length()>0){
				if(readBytes==-1){
					// A last line without a line break gets one, so it is handled like the others.
					charBuffer[0]=NEW_LINE_N;
					readBytes=1;
				}
				for(j=0;j<readBytes;j++){
					if(charBuffer[j]==NEW_LINE_N){
	    				if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_R){
	        					j++;
	        				}
	    				}
	    				if(delimiter==NULL_DELIMITER){
							listFields = readCsvLineWithoutDelimiter(modelRowBuilder.toString());
						}else{
							listFields = readCsvLine(modelRowBuilder.toString());
						}
	    					
	    				if(listFields!=null&&listFields.size()>0){
	    					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        					currentName = listFields.get(column);
	        					// listReadNames stays sorted by inserting at the reported point,
	        					// so it works as a set of values already written.
	        					int res = Collections.binarySearch(listReadNames, currentName);
	        					if(res<0){
	        						listReadNames.add(-res-1, currentName);
	        						writer.append(modelRowBuilder.toString());
	        						writer.newLine();
	        					}
	        				}
	        				
	        			}
	    				
	    				modelRowBuilder.delete(0, modelRowBuilder.length());
	    				row = new ArrayList<String>();
	    				
					}else if(charBuffer[j]==NEW_LINE_R){
						if(j<readBytes-1){
	    					if(charBuffer[j+1]==NEW_LINE_N){
	        					j++;
	        				}
	    				}
	    				if(delimiter==NULL_DELIMITER){
							listFields = readCsvLineWithoutDelimiter(modelRowBuilder.toString());
						}else{
							listFields = readCsvLine(modelRowBuilder.toString());
						}
	    				if(listFields!=null&&listFields.size()>0){
	    					row.addAll(listFields);
	    					if(modelRowBuilder.length()>0&&modelRowBuilder.charAt(0)!=COMMENT_CHAR){
	        					currentName = listFields.get(column);
	        					int res = Collections.binarySearch(listReadNames, currentName);
	        					if(res<0){
	        						listReadNames.add(-res-1, currentName);
	        						writer.append(modelRowBuilder.toString());
	        						writer.newLine();
	        					}
	        				}
	    				}
	    				
	    				modelRowBuilder.delete(0, modelRowBuilder.length());
	    				row = new ArrayList<String>();
	    				
					}else{
						modelRowBuilder.append(charBuffer[j]);
					}
				}
			}
		}finally{
			reader.close();
			writer.close();
		}
		
	}

	/**
	 * Drops a row only when its column value equals that of the previously written row, so only
	 * consecutive duplicates are removed. Every field, including the last, is followed by
	 * fieldSeparator; NULL_DELIMITER writes fields bare.
	 */
	public void filterMutiHit(int column, char fieldSeparator, char fieldDelimiter, String newFileName, int columnCount) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(newFileName));
		try{
			String line;
			List<String> row;
			String lastSequence=null;
			writer.append(MULTIHIT_LABEL+csvFile.getAbsolutePath());
			writer.newLine();
			// Header and '#' lines are split and compared like data rows, so they are written too
			// unless they repeat the previous value.
			while((line=reader.readLine())!=null){
				row = readCsvLine(line);
				if(lastSequence!=null&&row.get(column).equals(lastSequence)){
					continue;
				}else{
					writer.append(rowToString(row, fieldSeparator, fieldDelimiter, false)+fieldSeparator);
					writer.newLine();
					lastSequence = row.get(column);
				}
			}
		}finally{
			reader.close();
			writer.close();
		}
	}
	
	/**
	 * Scans csvFile from its first line for the first contiguous run of rows whose columnIndex
	 * value equals subject, stops at the first non-matching row after it, and returns those rows,
	 * each prefixed with its 0-based line number counted over every line. Rows are split with this
	 * object's separator and delimiter. Returns null when nothing matches or any exception occurs,
	 * such as a row too short for columnIndex.
	 */
	public List<List<String>> extractMatchingRows(File csvFile, String subject, int columnIndex, char separator, char delimiter, int columnCount){
		List<List<String>> matchingRows = new ArrayList<List<String>>();
		boolean subjectFound = false;
		int lineCount=0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			try{
				String line = null;
				List<String> row;
				while((line=reader.readLine())!=null){
					row = readCsvLine(line);
					String rowSubject = row.get(columnIndex);
					if(rowSubject.equals(subject)){
						if(!subjectFound){
							subjectFound = true;
						}
						row.add(0,String.valueOf(lineCount));
						matchingRows.add(row);
					}else{
						if(subjectFound){
							break;
						}
					}
					lineCount++;
				}
				if(subjectFound){
					return matchingRows;
				}else{
					return null;
				}
			}finally{
				reader.close();
			}
		} catch (Exception e) {
			if(debug){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Swaps two lines by writing the file to "<path>.tmp" and renaming it over the original: lines
	 * before index1 are copied, line index1 is held, lines up to index2 are buffered, then index2,
	 * the buffer and the held line follow. Indices count physical lines from 0; hasHeader shifts
	 * both by one so the first line stays put. Example with lines h,a,b,c and hasHeader:
	 * switchRows(0,2,true) gives h,c,b,a.
	 */
	public boolean switchRows(int index1, int index2, boolean hasHeader){
		StringBuilder buffer = new StringBuilder();
		
		if(hasHeader){
			index1++;
			index2++;
		}
		
		
		// Equal indices change nothing and return false.
		if(index1==index2){ return false; }
		
		if(index1>index2){
			int tmp = index1;
			index1 = index2;
			index2 = tmp;
		}
		
		try {
			File tempFile = new File(csvFile.getAbsolutePath()+".tmp");
			
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
			try{
				int i=0;
				String line = null;
				String firstLine = null;
				while((line=reader.readLine())!=null){
					if(i<index1){
						writer.append(line);
						writer.newLine();
					}else if(i==index1){
						firstLine = line;
					}else if(i<index2){
						// Lines between the two are joined with "\n", while the others get the
						// platform line break from newLine().
						buffer.append(line+"\n");
					}else if(i==index2){
						writer.append(line);
						writer.newLine();
						writer.append(buffer.toString());
						writer.append(firstLine);
						writer.newLine();
					}else{
						writer.append(line);
						writer.newLine();
					}
					i++;
				}
				// A second row past the end has nothing to swap with, so the file stays as it is.
				if(i<=index2){
					// The writer is closed first so the temporary file is released before it is
					// deleted.
					writer.close();
					tempFile.delete();
					return false;
				}
				buffer = null;
				String finalName = csvFile.getAbsolutePath();
				// If the original can't be deleted, false is returned and the .tmp copy remains
				// beside it.
				if(!csvFile.delete()){
					return false;
				}
				tempFile.renameTo(new File(finalName));
				return true;
			}finally{
				reader.close();
				writer.close();
			}
		} catch (IOException e) {
			if(debug){
				e.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * For each row of this file, rescans multihitCsv for that query's run of rows and writes them
	 * to "<multihit>_reloaded.csv", each prefixed with its line number. Every field is followed by
	 * fieldSeparator; NULL_DELIMITER writes fields bare. Returns false on any exception.
	 */
	public boolean updateMultihitFromSinglehit(File multihitCsv, int queryColIndex, char fieldSeparator, char fieldDelimiter, char innerSeparator, int columnCountmonitor){
		File tempFile = new File(multihitCsv.getAbsolutePath()+"_reloaded.csv");
		BufferedWriter writer=null;
		try{
			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			try{
				writer = new BufferedWriter(new FileWriter(tempFile));
				String line = reader.readLine(); // skip the header line
				while((line=reader.readLine())!=null){
					// Rows of this file are split with its own separator and delimiter, while
					// fieldSeparator and fieldDelimiter only shape the written lines.
					List<String> row = readCsvLine(line);
					String query = row.get(queryColIndex);
					// Each query rescans multihitCsv from the top, so the work grows with query
					// rows times multihit lines; a query without a match writes nothing.
					List<List<String>> matchingRows = extractMatchingRows(multihitCsv, query, queryColIndex, fieldSeparator, fieldDelimiter, columnCount);
					if(matchingRows!=null){
						for(List<String> mr:matchingRows){
							writer.append(rowToString(mr, fieldSeparator, fieldDelimiter, false)+fieldSeparator);
							writer.newLine();
						}
					}
				}
				
			}finally{
				reader.close();
				writer.close();
			}
		} catch (Exception e) {
			if(debug){
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Counts line breaks, treating \r\n or \n\r as one when both chars are in the same chunk. A
	 * last line without a trailing break is counted too: "a\nb" gives 2, "a\r\nb\r\n" gives 2.
	 */
	private void parseFileLineCount() throws IOException{
		lineCount = 0;
		// Starting as a break, lastChar makes an empty file count 0 lines.
		char lastChar = NEW_LINE_N;
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		try {
			char[] charBuffer = new char[BUFFER_SIZE];
			int charsRead=0;
    		while((charsRead = reader.read(charBuffer))!=-1){
    			for(int i=0;i<charsRead;i++){
    				char currentChar = charBuffer[i];
    				lastChar = currentChar;
    				if(currentChar==NEW_LINE_N){
    					if(i<charsRead-1){
    						if(charBuffer[i+1]==NEW_LINE_R){
        						i++;
        					}
    					}
    					lineCount++;
    				}else if(currentChar==NEW_LINE_R){
    					if(i<charsRead-1){
    						if(charBuffer[i+1]==NEW_LINE_N){
        						i++;
        					}
    					}
    					lineCount++;
    				}
    			}
    		}
    		if(lastChar!=NEW_LINE_N&&lastChar!=NEW_LINE_R){
    			lineCount++;
    		}
    		parseLineCountDone = true;
		}finally {
			reader.close();
		}
	}
	
	/**
	 * Like getLineCount, getSeparator and getDelimiter, this returns the stored value only once
	 * its parse step ran and never parses on demand; otherwise it throws.
	 */
	public int getColumnCount() throws ColumnCountNotDoneException{
		if(!parseColumnCountDone){
			throw new ColumnCountNotDoneException();
		}
    	return columnCount;
	}

	public int getLineCount() throws LineCountNotDoneException{
		if(!parseLineCountDone){
			throw new LineCountNotDoneException();
		}
    	return lineCount;
	}

	/**
	 * Joins fields with separator and no trailing one, wrapping each in delimiter unless it is
	 * NULL_DELIMITER; removeFirstFileds starts after the COLUMN_PADDING index fields, though the
	 * last field is always written. Example: [a, b] with ';' and '"' gives "a";"b".
	 */
	public static String rowToString(List<String> dataRow, char separator, char delimiter, boolean removeFirstFileds) {
		StringBuilder builder = new StringBuilder();
		int startIndex = 0;
		if(removeFirstFileds){
			startIndex = COLUMN_PADDING;
		}
		String finalDelimiter = "";
		if(delimiter!=NULL_DELIMITER){
			finalDelimiter = String.valueOf(delimiter);
		}
		for(int i=startIndex;i<dataRow.size()-1;i++){
			builder.append(finalDelimiter+dataRow.get(i)+finalDelimiter+separator);
		}
		builder.append(finalDelimiter+dataRow.get(dataRow.size()-1)+finalDelimiter);
		return builder.toString();
	}
	
	public char getSeparator() throws SeparatorNotParsedException{
		if(!parseSeparatorDone){
			throw new SeparatorNotParsedException();
		}
		return this.separator;
	}
	
	public char getDelimiter() throws DelimiterNotParsedException{
		if(!parseDelimiterDone){
			throw new DelimiterNotParsedException();
		}
		return this.delimiter;
	}
	
	/**
	 * Returns false as soon as the column's values change direction under String.compareTo,
	 * ascending then descending or the reverse; equal neighbours are allowed anywhere. Empty and
	 * '#' lines are skipped and the first other line is always passed over as a header. Example:
	 * a,b,b,c gives true; a,b,a gives false. Each comparison result is printed to standard output.
	 */
	public boolean columnIsOrdered(int columnIndex) throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(csvFile));
		try{
			String line;
			String previousRow=null;
			int lineCounter = 0;
			int resComp = 0;
			int previousComparation = 0;
			while((line=reader.readLine())!=null){
				if(line.startsWith("#")||line.length()==0){
					continue;
				}
				if(lineCounter==0){
					lineCounter=1;
					continue;
				}
				List<String> row = readCsvLine(line);
				String currentRow = row.get(columnIndex);
				if(previousRow==null){
					previousRow = currentRow;
				}else{
					resComp = currentRow.compareTo(previousRow);
					System.out.println("Res: "+resComp);
					if(resComp!=0){
						if(resComp>0){
							if(previousComparation<0){
								return false;
							}
							previousComparation = resComp;
						}else{
							if(previousComparation>0){
								return false;
							}
							previousComparation = resComp;
						}
					}
				}
				previousRow = currentRow;
				lineCounter++;
			}
			
			return true;
		}finally{
			reader.close();
		}
	}

}
