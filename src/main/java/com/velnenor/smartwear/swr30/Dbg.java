package com.velnenor.smartwear.swr30;

import android.util.Log;

/** Helper to do logging. All {@link android.util.Log} calls must be made through this class. */
public final class Dbg {

	/** Turn debug mode on or off */
	public static final boolean DEBUG = false;

	/** Java Log tag for all calls. Defaulted to "SWR30_Extension". */
	private static String LOG_TAG = "SWR30_Extension";

    /**
     * Private so this static-only helper is never instantiated.
     */
    private Dbg() {
        // This is a utility class.
    }
    
    /** Tells if DEBUG mode is enabled. */
    private static boolean isLogEnabled() {
    	// DEBUG is a constant false, so every print method below is a no-op unless this constant
    	// is changed.
    	return DEBUG;
    }

    /** Prints the message with severity VERBOSE. If DEBUG is disabled, nothing is printed. */
    public static void v(String msg) {
        if (isLogEnabled()) Log.v(LOG_TAG, msg);
    }

    /** Prints the message with severity ERROR. If DEBUG is disabled, nothing is printed. */
    public static void e(String msg) {
        if (isLogEnabled()) Log.e(LOG_TAG, msg);
    }

    /** Prints the message with severity ERROR with a caught exception. If DEBUG is disabled, nothing is printed. */
    public static void e(String msg, Throwable tr) {
        if (isLogEnabled()) Log.e(LOG_TAG, msg, tr);
    }

    /** Prints the message with severity WARN. If DEBUG is disabled, nothing is printed. */
    public static void w(String msg) {
    	if (isLogEnabled()) Log.w(LOG_TAG, msg);
    }

    /** Prints the message with severity WARN with a caught exception. If DEBUG is disabled, nothing is printed. */
    public static void w(String msg, Throwable tr) {
    	if (isLogEnabled()) Log.w(LOG_TAG, msg, tr);
    }
    
    /** Prints the message with severity DEBUG. If DEBUG is disabled, nothing is printed. */
    public static void d(String msg) {
    	if (isLogEnabled()) Log.d(LOG_TAG, msg);
    }
    
    /**
     * Sets a new log tag. 
     * This log tag is used in all subsequent log prints.
     * Default value is "SWR30_Extension".
     */
    public static void setLogTag(String logTag) {
    	// LOG_TAG is shared static state, so a new tag applies to every caller of this class, not
    	// just the one that set it.
    	LOG_TAG = logTag;
    }

}
