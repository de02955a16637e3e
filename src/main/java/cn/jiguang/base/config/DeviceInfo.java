/*
 * Keeps a process-wide switch for recording crashes. It is volatile, so a change on one thread is
 * seen by others. Reporting is always on.
 */
package cn.jiguang.base.config;

/** This device's crash settings. */
public final class DeviceInfo {

	private static volatile boolean crashLogEnabled = true;

	private DeviceInfo() {
	}

	/** Whether crashes are recorded: on at start. */
	public static boolean isCrashLogEnabled() {
		return crashLogEnabled;
	}

	public static void setCrashLogEnabled(boolean enabled) {
		crashLogEnabled = enabled;
	}

	/** Whether recorded crashes are reported: on, as nothing here turns it off. */
	public static boolean isCrashReportEnabled() {
		return true;
	}
}
