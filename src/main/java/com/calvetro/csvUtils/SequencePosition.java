/*
 * Pairs a hash string with a list of integer positions that starts with one entry and grows
 * through addPosition. getPositions returns the live list, not a copy, and toString prints, for
 * example, "h ([3, 7])".
 */
package com.calvetro.csvUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SequencePosition {

	private String 		hash;
	private List<Integer> 	listPositions;
	
	public SequencePosition(String hash, int position) {
		this.hash = hash;
		this.listPositions = new ArrayList<Integer>();
		this.listPositions.add(position);
	}
	
	public void addPosition(int position) {
		this.listPositions.add(position);
	}
	
	public String getHash() {
		return this.hash;
	}
	
	public List<Integer> getPositions() {
		return this.listPositions;
	}
	
	@Override
	public String toString() {
		return this.hash	+ " (" + Arrays.toString(this.listPositions.toArray(new Integer[this.listPositions.size()]) ) + ")";
	}
	
}
