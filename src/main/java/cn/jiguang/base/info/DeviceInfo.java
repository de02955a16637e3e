/*
 * Tells whether SystemInfo.init has run: after it the id text holds at least the separator, so it
 * is never empty.
 */
package cn.jiguang.base.info;

import cn.jiguang.base.system.SystemInfo;
import cn.jiguang.util.StringUtil;

public final class DeviceInfo {

	private DeviceInfo() {
	}

	/** True once an id of this device is known. */
	public static boolean isReady() {
		return !StringUtil.isEmpty(SystemInfo.getDeviceIds());
	}
}
