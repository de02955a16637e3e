/*
 * Gives report timestamps as whole seconds of the system clock, truncated.
 */
package cn.jiguang.base.info;

/** Common facts put into every report. */
public final class CommonInfo {

	private CommonInfo() {
	}

	/** The time of a report: now, in seconds. */
	public static long getTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}
}
