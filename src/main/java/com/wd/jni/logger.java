/*
 * Writes every message to standard output; debug messages appear only while debugEnabled is true.
 */
package com.wd.jni;

public class logger {
	public static boolean debugEnabled = false;

	public static void error(String s)
	{
		System.out.println(s);
	}

	public static void info(String s)
	{
		System.out.println(s);
	}

	public static void debug(String s)
	{
		if (debugEnabled) System.out.println(s);
	}
}
