/*
 * Static logging helpers share one settable level, and each method acts only when that level
 * reaches its threshold, from 1 for errors up to 5 for verbose. Of these, d with a Throwable and e
 * without one pass the message to a log4j Logger named by the tag.
 */
package com.melvolin.esiatalk.utils;

import org.apache.log4j.Logger;

public class Log {
	
	// higher values enable more verbose output
	private static int logLevel = 6;
	
	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * Any int is accepted, and 0 or below silences every method, since the lowest threshold is 1.
	 */
	public static void setLogLevel(int logLevel) {
		Log.logLevel = logLevel;
	}

	public static void v(String tag, String msg) 
	{
		if (logLevel >= 5) 
		{
		}
	}
		
	public static void v(String tag, String msg, Throwable e) {
	  if (logLevel >= 5) {
	  }
	}
	  
	public static void d(String tag, String msg) {
		if (logLevel >= 4) {
		}
	}
	  
	public static void d(String tag, String msg, Throwable e) 
	{
		if (logLevel >= 4) 
		{
			Logger log = Logger.getLogger(tag);
			log.debug(msg, e);
		}
	}
	
	public static void i(String tag, String msg) {
		if (logLevel >= 3) {
		}
	}
	  
	static void i(String tag, String msg, Throwable e) {
		if (logLevel >= 3) {
		}
	}
	  
	public static void w(String tag, String msg) {
		if (logLevel >= 2) {
		}
	}
	  
	public static void w(String tag, String msg, Throwable e) {
		if (logLevel >= 2) {
		}
	}
	  
	public static void e(String tag, String msg) {
		if (logLevel >= 1) {
			Logger log = Logger.getLogger(tag);
			log.error(msg);
		}
	}
	  
	public static void e(String tag, String msg, Throwable e) {
		if (logLevel >= 1) {
		}
	}
	
}
