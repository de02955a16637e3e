/*
 * Gives the SDK's fixed version string and a clock offset that is always zero.
 */
package cn.jiguang.base.config;

/** The SDK's common settings. */
public final class CommonInfo {

	private static final String SDK_VERSION = "1.0.0";

	private CommonInfo() {
	}

	/** Milliseconds between the server's clock and this one: 0, as nothing here syncs the clocks. */
	public static long getTimeOffset() {
		return 0L;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}
}
