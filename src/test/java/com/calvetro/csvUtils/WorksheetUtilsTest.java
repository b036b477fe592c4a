/*
 * Tests the static WorksheetUtils helpers that reduce a cell holding several '|'-separated values
 * to one number, choosing the reduction from the column name in any case. They also read ',' as a
 * decimal mark and merge hit coordinates into a Point.
 */
package com.calvetro.csvUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Point;

import org.junit.Test;

/**
 * Cells holding several '|'-separated values reduced to one.
 */
public class WorksheetUtilsTest {

	@Test
	public void reducesByColumnName() {
		// score averages 70 and 80 to 75.0, e-value averages to 2.0E-10, identities sum to 240.0
		// and hsp/hit sums to 0.75. hit-from takes the smaller value 1.2, and subject to takes the
		// larger value 7. Any other name averages 1, 2 and 6 to 3.0, so the empty value is not
		// counted.
		assertEquals("75.0", WorksheetUtils.parseColValueAuto("score", "70|80"));
		assertEquals("2.0E-10", WorksheetUtils.parseColValueAuto("e-value", "1e-10|3e-10"));
		assertEquals("240.0", WorksheetUtils.parseColValueAuto("identities", "100|140"));
		assertEquals("0.75", WorksheetUtils.parseColValueAuto("hsp/hit", "0.5|0.25"));
		assertEquals("1.2", WorksheetUtils.parseColValueAuto("hit-from", "3,5|1,2"));
		assertEquals("7.0", WorksheetUtils.parseColValueAuto("subject to", "2|7|4"));
		assertEquals("3.0", WorksheetUtils.parseColValueAuto("other", "1||2|6"));
		assertEquals("1.5", WorksheetUtils.parseColValueAuto("score", "1,5"));
	}

	@Test
	public void multipliesAndCutsTinyProducts() {
		// 0,5 times 0.5 gives 0.25, while 1E-100 squared is written as "0", as is a product of
		// exactly zero.
		assertEquals("0.25", WorksheetUtils.getProductFromColValue("0,5|0.5"));
		assertEquals("0", WorksheetUtils.getProductFromColValue("1E-100|1E-100"));
		assertEquals("0", WorksheetUtils.getProductFromColValue("3|0"));
	}

	@Test
	public void mergesHitCoordinates() {
		// The merge takes the lowest and highest value over both cells: 10|50 with 20|40 gives
		// (10, 50), and 30 with 10 gives (10, 30). An empty first cell gives null.
		assertEquals(new Point(10, 50), WorksheetUtils.parseHitCoordinatesValue("10|50", "20|40"));
		assertEquals(new Point(10, 30), WorksheetUtils.parseHitCoordinatesValue("30", "10"));
		assertNull(WorksheetUtils.parseHitCoordinatesValue("", "10"));
	}

	@Test
	public void sumsDecimalCommasAndMatchesNamesIgnoringCase() {
		// 1,5 plus 2,5 gives 4.0; "Identities" and "Hsp/Query" match their lower-case names and
		// sum as well.
		assertEquals("4.0", WorksheetUtils.getSumFromColValue("1,5|2,5"));
		assertEquals("240.0", WorksheetUtils.parseColValueAuto("Identities", "100|140"));
		assertEquals("4.0", WorksheetUtils.parseColValueAuto("Hsp/Query", "1,5|2,5"));
	}
}
