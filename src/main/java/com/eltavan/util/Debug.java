package com.eltavan.util;

/**
 * Log lines to standard output, one level letter, the tag and the message.
 */
public class Debug {
	public static void d(String tag, String msg) {
		print("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		print("I", tag, msg);
	}

	public static void v(String tag, String msg) {
		print("V", tag, msg);
	}

	/**
	 * Every level goes to standard output; only the letter tells them apart.
	 */
	private static void print(String level, String tag, String msg) {
		System.out.println(level + "/" + tag + ": " + msg);
	}
}
