package com.galvavo.lib.util;

/**
 * Stand-in for the utility library's console output.
 */
public class Console {
	public static void println( String line ) {
		System.out.println(line);
	}
}
