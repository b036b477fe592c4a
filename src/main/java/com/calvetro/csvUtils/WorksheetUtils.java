/*
 * Reduces worksheet cells that pack several numbers joined by '|' to one value, after turning
 * decimal commas into dots. The get methods take the min, max, sum, mean or product of the parts
 * that parse, and the parse...ColValue methods bind each column type to one of them.
 * parseColValueAuto picks the method by matching the lower-cased column name against the TYPE_
 * alias lists, and parseHitCoordinatesValue merges paired from/to lists into one span.
 */
package com.calvetro.csvUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorksheetUtils {

	/**
	 * Each TYPE_ string lists header aliases split on ';'. Matching against them ignores case.
	 */
	public static String				TYPE_EVALUE					= "e-value;evalue";
	/**
	 * These fields are not final, so reassigning an alias list changes what parseColValueAuto
	 * matches on its next call.
	 */
	public static String				TYPE_SCORE					= "score";
	public static String				TYPE_IDENTITIES			= "identities";
	public static String				TYPE_POSITIVES				= "positives";
	public static String				TYPE_SIMILARITY			= "similarity";
	public static String				TYPE_ALIGN_LEN				= "align-len;align-length;align_len;align_length;align len;align length";
	public static String				TYPE_COORD_FROM			= "subject-from;hit-from;subject_from;hit_from;subject from;hit from;query-from;query from";
	public static String				TYPE_COORD_TO				= "subject-to;hit-to;subject_to;hit_to;subject to;hit to;query-to;query to";
	public static String				TYPE_HSP_QUERY_HIT		= "hsp/query;hsp/hit";
	
	/**
	 * This is a regex, since split and matches take patterns: an unescaped '|' would match the
	 * empty string and split between every character.
	 */
	private static String				INNER_SEPARATOR			= "\\|";
	private static String				HEADER_NAMES_SEPARATOR	= ";";
	
	/**
	 * Returns null if either string is empty; otherwise it returns a Point with x as the lowest
	 * and y as the highest coordinate. Each from/to pair is put in order first, so "10|50" with
	 * "30|20" gives the pairs 10-30 and 20-50, and the result is Point(10, 50). hitTo needs at
	 * least as many parts as hitFrom, and every part must be an integer, or an exception is
	 * thrown.
	 */
	public static Point parseHitCoordinatesValue(String hitFrom, String hitTo) {

		Point point = null;
		if (!hitFrom.isEmpty() && !hitTo.isEmpty()) {

			// Only hitFrom is checked for '|', so both strings must be split the same way.
			if (hitFrom.matches(".*" + INNER_SEPARATOR + ".*")) {
				int min = Integer.MAX_VALUE;
				int max = -1;
				String[] partsFrom = hitFrom.split(INNER_SEPARATOR);
				String[] partsTo = hitTo.split(INNER_SEPARATOR);

				for (int i = 0; i < partsFrom.length; i++) {

					int start = Integer.parseInt(partsFrom[i].trim());
					int end = Integer.parseInt(partsTo[i].trim());
					if (end < start) {
						int aux = start;
						start = end;
						end = aux;
					}
					if (start < min) {
						min = start;
					}
					if (end > max) {
						max = end;
					}
				}
				point = new Point(min, max);
			} else {
				int start = Integer.parseInt(hitFrom.trim());
				int end = Integer.parseInt(hitTo.trim());
				if (end < start) {
					int aux = start;
					start = end;
					end = aux;
				}
				point = new Point(start, end);
			}
		}

		return point;
	}
	
	/*** CELL PARSING METHODS ***/
	
	public static String parseEvalueColValue (String value) {
		// E-value, score and similarity take the mean of the parts, coordinates take the min or
		// max, and counts and lengths take the sum; for example, "2|4" gives "3.0" here.
		return getMeanFromColValue(value);		
	}
	
	public static String parseScoreColValue (String value) {
		return getMeanFromColValue(value);		
	}
	
	public static String parseSimilarityColValue (String value) {
		return getMeanFromColValue(value);		
	}
	
	public static String parseHspQueryColValue (String value) {
		return getSumFromColValue(value);		
	}
	
	public static String parseHspHitColValue (String value) {
		return getSumFromColValue(value);		
	}
	
	public static String parseHitFromColValue (String value) {
		return getMinFromColumn(value);		
	}
	
	public static String parseHitToColValue (String value) {
		return getMaxFromColumn(value);		
	}
	
	public static String parseIdentitiesColValue (String value) {
		return getSumFromColValue(value);		
	}
	
	public static String parsePositivesColValue (String value) {
		return getSumFromColValue(value);		
	}
	
	public static String parseAlignLengthColValue (String value) {
		return getSumFromColValue(value);		
	}
	
	/*** CELL CALCULATIONS ***/
			
	public static String getMinFromColumn(String value) {
		
		// The value is returned unchanged except for commas when there is no '|' or no part
		// parses. Example: "3,5|2|x" skips x and yields "2.0", since String.valueOf prints a
		// double.
		String returnValue = sanitizeDecimalNumberString(value);
		
		if (value.matches(".*" + INNER_SEPARATOR + ".*")) {
			String[] values = value.split(INNER_SEPARATOR);
			List<Double> listDoubles = new ArrayList<Double>();
			for (String v : values) {
				if (!v.trim().isEmpty()) {
					try {
						// Parts that fail to parse are skipped, so they count neither toward the
						// result nor toward the number of parts.
						double d = Double.parseDouble(sanitizeDecimalNumberString(v));
						listDoubles.add(d);
					} catch (Exception e) {

					}
				}
			}
			if (listDoubles.size() > 0) {
				double min = Double.MAX_VALUE;
				for (int i = 0; i < listDoubles.size(); i++) {
					if (listDoubles.get(i) < min) {
						min = listDoubles.get(i);
					}
				}
				returnValue = String.valueOf(min);
			}
		}
		return returnValue;
	}	
	
	public static String getMaxFromColumn(String value) {
		
		String returnValue = sanitizeDecimalNumberString(value);
		
		if (value.matches(".*" + INNER_SEPARATOR + ".*")) {
			String[] values = value.split(INNER_SEPARATOR);
			List<Double> listDoubles = new ArrayList<Double>();
			for (String v : values) {
				if (!v.trim().isEmpty()) {
					try {
						double d = Double.parseDouble(sanitizeDecimalNumberString(v));
						listDoubles.add(d);
					} catch (Exception e) {

					}
				}
			}
			if (listDoubles.size() > 0) {
				// Starts at the most negative double rather than Double.MIN_VALUE, which is
				// positive, so all-negative parts still give their true max.
				double max = -Double.MAX_VALUE;
				for (int i = 0; i < listDoubles.size(); i++) {
					if (listDoubles.get(i) > max) {
						max = listDoubles.get(i);
					}
				}
				returnValue = String.valueOf(max);
			}
		}
		return returnValue;
	}	
	
	
	/**
	 * Example: "1|2|3" gives "6.0"; empty parts, as in "1||2", are ignored.
	 */
	public static String getSumFromColValue(String value) {
		
		String returnValue = sanitizeDecimalNumberString(value);
		
		if (value.matches(".*" + INNER_SEPARATOR + ".*")) {
			String[] values = value.split(INNER_SEPARATOR);
			List<Double> listDoubles = new ArrayList<Double>();
			for (String v : values) {
				if (!v.trim().isEmpty()) {
					try {
						double d = Double.parseDouble(sanitizeDecimalNumberString(v));
						listDoubles.add(d);
					} catch (Exception e) {

					}
				}
			}
			if (listDoubles.size() > 0) {
				double sum = 0;
				for (int i = 0; i < listDoubles.size(); i++) {
					sum = sum + listDoubles.get(i);
				}
				returnValue = String.valueOf(sum);
			}
		}
		return returnValue;
	}
	
	/**
	 * Divides by the number of parts that parsed, so "2|4|x" gives "3.0", not 2.0.
	 */
	public static String getMeanFromColValue(String value) {
		
		String returnValue = sanitizeDecimalNumberString(value);
		
		if (value.matches(".*" + INNER_SEPARATOR + ".*")) {
			String[] values = value.split(INNER_SEPARATOR);
			List<Double> listDoubles = new ArrayList<Double>();
			for (String v : values) {
				if (!v.trim().isEmpty()) {
					try {
						double d = Double.parseDouble(sanitizeDecimalNumberString(v));
						listDoubles.add(d);
					} catch (Exception e) {
						
					}
				}
			}
			if (listDoubles.size() > 0) {
				double sum = 0;
				for (int i = 0; i < listDoubles.size(); i++) {
					sum = sum + listDoubles.get(i);
				}
				returnValue = String.valueOf(sum / listDoubles.size());
			}
		}
		return returnValue;
	}
	

	/**
	 * Returns "0" at once when a part is literally "0" or "0.0", or parses to at most 1E-180,
	 * negatives included; a product of at most 1E-180 also gives "0". Example: "1e-100|1e-100"
	 * keeps both parts, but their product 1e-200 gives "0".
	 */
	public static String getProductFromColValue(String value) {	
		
		String returnValue = sanitizeDecimalNumberString(value);
		
		if (value.matches(".*" + INNER_SEPARATOR + ".*")) {
			String[] values = value.split(INNER_SEPARATOR);
			List<Double> listDoubles = new ArrayList<Double>();
			for (String v : values) {
				if (!v.trim().isEmpty()) {
					if (v.equals("0") || v.equals("0.0"))
						return "0";
					
					try {
						double d = Double.parseDouble(sanitizeDecimalNumberString(v));
						if (d <= new Double("1E-180")) return "0";
						listDoubles.add(d);
					} catch (Exception ex1) {
					}
				}
			}
			if (listDoubles.size() > 0) {
								
				double product = 1;
				for (int i = 0; i < listDoubles.size(); i++) {
					product = product * listDoubles.get(i);
				}
				
				if (product <= new Double("1E-180")) {
					returnValue = "0";
				} else {
					returnValue = String.valueOf(product);
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Turns each comma into a dot, so "1,5" becomes "1.5"; the argument must not be null.
	 */
	public static String sanitizeDecimalNumberString(String insaneDecimalNumberString) {
		
		return insaneDecimalNumberString.replace(",", ".");
		
	}
	
	
	
	/**
	 * A value without '|' only has its commas turned into dots, and the name is not looked at.
	 * Example: "Hit From" with "30|10" lower-cases to "hit from", a TYPE_COORD_FROM alias, and
	 * yields "10.0". Names are compared whole, with no trimming.
	 */
	public static String parseColValueAuto(String columnName, String columnValue) {

		String returnValue = sanitizeDecimalNumberString(columnValue);
		
		if (columnValue.matches(".*" + INNER_SEPARATOR + ".*")) {
			// The first matching alias list wins, and unknown columns fall back to the mean. Both
			// hsp/query and hsp/hit are summed. The aliases are lower case, so case is ignored.
			columnName = columnName.toLowerCase();
			if (Arrays.asList(TYPE_EVALUE.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseEvalueColValue(columnValue);
			else if (Arrays.asList(TYPE_SCORE.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseScoreColValue(columnValue);
			else if (Arrays.asList(TYPE_IDENTITIES.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseIdentitiesColValue(columnValue);
			else if (Arrays.asList(TYPE_POSITIVES.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parsePositivesColValue(columnValue);
			else if (Arrays.asList(TYPE_SIMILARITY.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseSimilarityColValue(columnValue);
			else if (Arrays.asList(TYPE_ALIGN_LEN.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseAlignLengthColValue(columnValue);
			else if (Arrays.asList(TYPE_COORD_FROM.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseHitFromColValue(columnValue);
			else if (Arrays.asList(TYPE_COORD_TO.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseHitToColValue(columnValue);
			else if (Arrays.asList(TYPE_HSP_QUERY_HIT.split(HEADER_NAMES_SEPARATOR)).contains(columnName))
				returnValue = parseHspQueryColValue(columnValue);
			else
				returnValue = getMeanFromColValue(columnValue);
		}
		
		return returnValue;
	}
	
}
