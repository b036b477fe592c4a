/*
 * Reads GFF-style tab-separated files through CSVUtils2 with a fixed tab separator, NULL_DELIMITER
 * and eight fixed column names. getModel lets the superclass build the rows, then cuts the last
 * cell of each row off as attribute text, kept in attributesModel, and turns its key/value pairs
 * into extra columns after Phase. Rows lacking a key get ".", which isEmpty counts as empty.
 */
package com.calvetro.csvUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GFFUtils extends CSVUtils2 {


	public static final String	ATT_SEQ_NAME				= "SeqName";
	public static final String	ATT_SOURCE					= "Source";
	public static final String	ATT_FEATURE_TYPE			= "Feature";
	public static final String	ATT_FEATURE_START			= "Start";
	public static final String	ATT_FEATURE_END			= "End";
	public static final String	ATT_FEATURE_SCORE			= "Score";
	public static final String	ATT_FEATURE_STRAND		= "Strand";
	public static final String	ATT_FEATURE_PHASE			= "Phase";
	
	/**
	 * Positions follow the order in which parseHeaders adds the names, so attribute columns start
	 * at ATT_FEATURE_PHASE_INDEX + 1, which is 8.
	 */
	public static final int		ATT_SEQ_NAME_INDEX		= 0;
	public static final int		ATT_SOURCE_INDEX			= 1;
	public static final int		ATT_FEATURE_TYPE_INDEX	= 2;
	public static final int		ATT_FEATURE_START_INDEX	= 3;
	public static final int		ATT_FEATURE_END_INDEX	= 4;
	public static final int		ATT_FEATURE_SCORE_INDEX	= 5;
	public static final int		ATT_FEATURE_STRAND_INDEX= 6;
	public static final int		ATT_FEATURE_PHASE_INDEX	= 7;

	public static final String		NEGATIVE_STRAND			= "-";
	/**
	 * Holds the raw attribute text of each row in model order, since getModel strips it from the
	 * rows. Every parse of the model refills it.
	 */
	List<String> attributesModel = new ArrayList<String>();

	protected GFFUtils(File csvFile, boolean hasHeader) {
		super(csvFile, hasHeader);
	}

	protected GFFUtils(String csvFile, boolean hasHeader) {
		super(csvFile, hasHeader);
	}

	@Override
	protected void parseSeparator() {
		this.parseSeparatorDone = true;
		this.separator = Separators.TAB.getSeparator();
	}

	@Override
	protected void parseHeaders() throws IOException {
		this.parseHeadersDone = true;
		if ( this.headerList == null ) {
			this.headerList = new ArrayList<String>();
			this.headerList.add(ATT_SEQ_NAME);
			this.headerList.add(ATT_SOURCE);
			this.headerList.add(ATT_FEATURE_TYPE);
			this.headerList.add(ATT_FEATURE_START);
			this.headerList.add(ATT_FEATURE_END);
			this.headerList.add(ATT_FEATURE_SCORE);
			this.headerList.add(ATT_FEATURE_STRAND);
			this.headerList.add(ATT_FEATURE_PHASE);
		}
	}

	@Override
	protected void parseHeadersWithoutDelimiter() {
		try {
			this.parseHeaders();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public List<String> getHeaders() throws IOException, ColumnCountNotDoneException, SeparatorNotParsedException,
			DelimiterNotParsedException {
		this.parseHeadersDone = true;
		if ( this.headerList == null ) {
			this.parseHeaders();
		}
		return this.headerList;
	}

	@Override
	public List<List<String>> getModel(boolean appendIndex, boolean force) throws IOException, InterruptedException, ModelNotParsedException {
		// A model already expanded is given as it is; only force parses and expands it again.
		if ( this.parseModelDone && !force ) {
			return this.model;
		}
		this.perserveDelimiter = true;
		super.getModel(appendIndex, force);
		// Cleared on each parse, so afterwards entry i holds the attribute text of model row i.
		this.attributesModel.clear();
		
		HashMap<String, Integer> extraClms = new HashMap<String, Integer>();
		int numberOfExtraClms = 0;
		List <HashMap<String, String>> extraModel = new ArrayList<HashMap<String, String>>();
		
		for (List<String> row : this.model) {
			// Each row needs at least one cell, since the last one is always taken.
			String lastItem = row.get(row.size() -1);
			this.attributesModel.add(lastItem);
			row.remove(row.size() - 1);
			
			HashMap<String, String> extrRow = new HashMap<String, String>();
			
			// Example: "ID=g1; Name=abc" gives keys ID and Name with values g1 and abc. An empty
			// token, as after a trailing ';', splits to one part and is skipped.
			for ( String token : lastItem.split(";") ) {
				token = token.trim();
				String value = "";
				
				// The text between the first two quotes is the value, so gene_id "a b" keeps its
				// inner space.
				if ( token.contains("\"") ) {
					int firstIndex = token.indexOf('\"');
					int secondIndex = token.indexOf('\"', firstIndex + 1);
					if ( secondIndex != -1 ) {
						value = token.substring(firstIndex + 1, secondIndex);
					}
				}
				
				// Splits on each space or '='; an unquoted token such as Note=a b, which gives
				// three parts, is dropped.
				String[] att_values =	token.split(" |=");
				
				if ( att_values.length == 2 || token.contains("\"") ) {
					String key = att_values[0];
					if ( !token.contains("\"") ) {
						value = att_values[1];
					}
					
					// Indices count new keys, but the later loops read only the key set, so column
					// order is HashMap order, not order of first appearance.
					if ( !extraClms.containsKey(key)  ) {
						extraClms.put(key, numberOfExtraClms);
						numberOfExtraClms ++;
					}
					// URLDecoder turns "a%3Bb" into "a;b" and '+' into a space; a key repeated in
					// one row keeps its last value.
					extrRow.put(key, URLDecoder.decode(value,"UTF-8"));
				}
			}
			extraModel.add(extrRow);
		}
		
		// Extra headers follow HashMap key order. The loop below iterates the same key set, which
		// keeps cells aligned with these headers. The keys of an earlier parse are dropped first.
		if ( this.headerList != null ) {
			this.headerList.subList(ATT_FEATURE_PHASE_INDEX + 1, this.headerList.size()).clear();
		}
		for ( String key : extraClms.keySet() ) {
			// A null list gets the eight fixed names first, so keys land after Phase; with no keys
			// at all it stays null.
			if ( this.headerList == null ) {
				this.parseHeaders();
			}
			this.headerList.add(key);
		}
		
		for ( int i = 0 ; i < this.model.size() ; i++ ) {
			List<String> row = this.model.get(i);
			HashMap<String, String> extraRow = extraModel.get(i);
			for ( String key : extraClms.keySet() ) {
				if ( extraRow.containsKey(key)) {
					row.add(extraRow.get(key));
				}else {
					// The filler keeps every row as wide as the header list.
					row.add(".");
				}
			}
		}
		return this.model;
	}

	@Override
	protected void parseDelimiter() throws IOException {
		delimiter = NULL_DELIMITER;
		parseDelimiterDone = true;		
	}
	
	public static boolean isEmpty(String value) {
		
		if ( value == null || value.isEmpty() || value.equals(".")) {
			return true;
		}
		return false;
	}
	
}
