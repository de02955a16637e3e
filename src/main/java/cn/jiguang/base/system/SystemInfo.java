/*
 * Reads the device's IMEI and Android ID from a Context and keeps them as one comma-joined string
 * in a volatile field, so tasks on other threads see it once init ran. Either part is blank where
 * unavailable; e.g. with the phone service refusing and Android ID abc, the text is ",abc".
 */
package cn.jiguang.base.system;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jiguang.util.DeviceIdentity;

/** This device's ids, as read from a Context. */
public final class SystemInfo {

	// The separator SessionTracker.putDeviceIds splits the ids by.
	public static final String SEPARATOR = ",";
	private static volatile String deviceIds;

	private SystemInfo() {
	}

	/** Reads the IMEI (empty where the phone service refuses it) and the Android ID. */
	public static void init(Context context) {
		String imei = "";
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			String id = telephony == null ? null : telephony.getDeviceId();
			if (id != null) {
				imei = id;
			}
		} catch (SecurityException e) {
			// no READ_PHONE_STATE, or not a privileged app: no IMEI
		}
		String androidId = DeviceIdentity.getAndroidId(context);
		// The separator is always present, so the result is never empty after init.
		deviceIds = imei + SEPARATOR + (androidId == null ? "" : androidId);
	}

	/** IMEI and Android ID, IMEI first; null until read from a Context. */
	public static String getDeviceIds() {
		return deviceIds;
	}
}
