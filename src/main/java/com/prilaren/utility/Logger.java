package com.prilaren.utility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Static logger: writes to logcat, tagged with the calling class and method (CallSite), and to
 * the log file on external storage while setLogToFile(true) is in force. The wave switch tells
 * the recognizer to dump its input to cvc_*.wav files.
 */
public final class Logger
{
	private static final String TAG = "VoiceCommander";
	private static final String LOG_FILE = "cvc_log.txt";

	private static boolean logToFile = false;
	private static boolean waveToFile = false;
	private static PrintWriter fileWriter = null;

	private Logger()
	{
	}

	public static void debug(String format, Object... args) { write(Log.DEBUG, null, format, args); }
	public static void debug(String format, Throwable tr, Object... args) { write(Log.DEBUG, tr, format, args); }
	public static void debugFormat(String format, Object... args) { write(Log.DEBUG, null, format, args); }
	public static void info(String format, Object... args) { write(Log.INFO, null, format, args); }
	public static void info(String format, Throwable tr, Object... args) { write(Log.INFO, tr, format, args); }
	public static void infoFormat(String format, Object... args) { write(Log.INFO, null, format, args); }
	public static void logf(String format, Object... args) { write(Log.INFO, null, format, args); }
	public static void log(String format, Object... args) { write(Log.INFO, null, format, args); }
	public static void warn(String format, Object... args) { write(Log.WARN, null, format, args); }
	public static void warn(String format, Throwable tr, Object... args) { write(Log.WARN, tr, format, args); }
	public static void error(String format, Object... args) { write(Log.ERROR, null, format, args); }
	public static void error(String format, Throwable tr, Object... args) { write(Log.ERROR, tr, format, args); }
	public static void exception(String message, Throwable tr) { write(Log.ERROR, tr, message); }
	public static void logException(String format, Throwable tr, Object... args) { write(Log.ERROR, tr, format, args); }
	public static void trace() { write(Log.VERBOSE, null, ""); }
	public static void trace(String format, Object... args) { write(Log.VERBOSE, null, format, args); }
	public static void trace(String format, Throwable tr, Object... args) { write(Log.VERBOSE, tr, format, args); }
	public static void traceException(String message, Throwable tr) { write(Log.VERBOSE, tr, message); }

	public static boolean isDebugEnabled() { return waveToFile; }
	public static void enableWaveLog(boolean enable) { waveToFile = enable; }
	public static boolean isWaveToFileEnabled() { return waveToFile; }
	public static void setWaveToFile(boolean enable) { waveToFile = enable; }
	public static boolean isLogToFileEnabled() { return logToFile; }

	public static synchronized void setLogToFile(boolean enable)
	{
		logToFile = enable;
		if (!enable && fileWriter != null)
		{
			fileWriter.close();
			fileWriter = null;
		}
	}

	public static synchronized void flush()
	{
		if (fileWriter != null)
			fileWriter.flush();
	}

	// Called only from the public methods above, so CallSite finds the caller at a fixed depth.
	private static void write(int priority, Throwable tr, String format, Object... args)
	{
		CallSite cs = CallSite.capture();
		String where = "";
		if (cs.depth >= 0)
		{
			StackTraceElement e = cs.stackTrace[cs.depth];
			String cls = e.getClassName();
			where = cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ": ";
		}
		String text = format == null ? "" : format;
		if (args != null && args.length > 0)
		{
			try
			{
				text = String.format(Locale.US, text, args);
			}
			catch (IllegalFormatException ex)
			{
				// a bad format is logged as it is
			}
		}
		text = where + text;
		if (tr != null)
			text += '\n' + Log.getStackTraceString(tr);
		Log.println(priority, TAG, text);
		if (logToFile)
			writeFile(text);
	}

	private static synchronized void writeFile(String text)
	{
		try
		{
			if (fileWriter == null)
				fileWriter = new PrintWriter(new FileWriter(
						new File(Environment.getExternalStorageDirectory(), LOG_FILE), true));
			fileWriter.println(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
					+ " " + text);
		}
		catch (Exception ex)
		{
			Log.w(TAG, "log file: " + ex);
		}
	}
}
