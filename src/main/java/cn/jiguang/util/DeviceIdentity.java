/*
 * Gives three ids: the Android ID from system settings, an OAID that is always null, and a random
 * UUID per install. The UUID is kept in KeyValueCache, so later calls return the same one. Also
 * hashes text to an MD5 hex string.
 */
package cn.jiguang.util;

import android.content.Context;
import android.provider.Settings;

import cn.jiguang.core.cache.KeyValueCache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** The ids that name this device and this install. */
public final class DeviceIdentity {

	private static final String KEY_DEVICE_ID = "device_id";

	private DeviceIdentity() {
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The OAID comes from a phone maker's identifier service, which this host lacks: there is none, so null.
	 */
	public static String getOaid(Context context) {
		return null;
	}

	/** This install's id: made once at random, then kept in the KeyValueCache. */
	public static synchronized String getDeviceId(Context context) {
		String id = KeyValueCache.getInstance().getString(context, KEY_DEVICE_ID, null);
		// A missing id and an empty one both start a new UUID. The method is synchronized, so two
		// first calls in this process can't each make and save a different one.
		if (StringUtil.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			KeyValueCache.getInstance().putString(context, KEY_DEVICE_ID, id);
		}
		return id;
	}

	/** MD5 of the text, as lower-case hex. */
	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros, so each byte gives exactly two characters and the
				// result is 32 characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
