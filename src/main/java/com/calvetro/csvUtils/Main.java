/*
 * Entry point whose main ignores its arguments and does nothing.
 */
package com.calvetro.csvUtils;

public class Main {

	public static void main(String[] args) {
	}
	
}
