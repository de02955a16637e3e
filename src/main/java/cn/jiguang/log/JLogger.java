/*
 * Routes SDK log lines to android.util.Log at five priorities through one write method, the only
 * place that touches Log.
 */
package cn.jiguang.log;

import android.util.Log;

/** The SDK's logger: every line goes to android.util.Log. */
public final class JLogger {

	private JLogger() {
	}

	public static void verbose(String tag, String message) {
		write(Log.VERBOSE, tag, message);
	}

	public static void debug(String tag, String message) {
		write(Log.DEBUG, tag, message);
	}

	public static void info(String tag, String message) {
		write(Log.INFO, tag, message);
	}

	public static void warn(String tag, String message) {
		write(Log.WARN, tag, message);
	}

	public static void error(String tag, String message) {
		write(Log.ERROR, tag, message);
	}

	// Log refuses a null message, and callers hand on exception messages that may be null.
	private static void write(int priority, String tag, String message) {
		// println takes the priority as a value, so one call serves all five levels; a null
		// message becomes the text "null".
		Log.println(priority, tag, String.valueOf(message));
	}
}
