/*
 * Keeps named key-value stores that hold data in an in-memory ShareValues cache, in
 * SharedPreferences, or both, chosen by flag bits: 1 for memory and 2 for preferences. Stores are
 * registered by name in a static map and looked up with get. The remote variants first call the
 * ShareService from Actions and fall back to local save or load when no service exists or the call
 * throws RemoteException. A local load reads memory first, goes to preferences only when that
 * lookup is not complete, and then caches the merged result back in memory.
 */
package cn.jiguang.data.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.jiguang.android.ShareService;
import cn.jiguang.android.ShareValues;
import cn.jiguang.log.JLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ShareStore {

	/**
	 * Store registry keyed by store name, created with capacity 2 in the static block.
	 */
	private static Map<String, ShareStore> stores;
	private final String name;
	/**
	 * In-memory cache that saveLocal merges into and load looks up first.
	 */
	protected final ShareValues shareValues;
	/**
	 * Opened as MODE_PRIVATE in the constructor; initPreferences reopens it and reloads the cache.
	 */
	private SharedPreferences preferences;
	private static final String[] strings;

	private static boolean hasFlag(int flags, int flag)
	{
		// For example, flags 3 with flag 2 gives 3 & 2 = 2, so true.
		return (flags & flag) == flag;
	}

	// Neither the memory flag (1) nor the preferences flag (2) is set.
	private static boolean hasNoStorage(int flags)
	{
		// For example, flags 4 gives 4 & 3 = 0, so true; flags 2 gives false.
		return (flags & 0x3) == 0;
	}

	public final void initPreferences(Context context)
	{
		// With a null context the preferences from the constructor stay in use and the cache is
		// not loaded.
		if (context != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				context.getSharedPreferences(this.name, Context.MODE_MULTI_PROCESS);
			}
			this.preferences = context.getSharedPreferences(this.name, Context.MODE_PRIVATE);
			this.shareValues.loadFrom(this.preferences);
		}
	}

	protected ShareStore(Context context, String name) {
		this.name = name;
		this.shareValues = new ShareValues();
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void register(ShareStore store) {
		// A store with a name already present replaces the earlier one.
		if (store != null)
			stores.put(store.name, store);
	}

	public static ShareStore get(String name) {
		if ((!TextUtils.isEmpty(name)) && (stores != null))
			return stores.get(name);
		return null;
	}

	private void saveLocal(ShareValues values, int flags)
	{
		// Only the memory flag updates the cache.
		if (hasFlag(flags, 1)) {
			this.shareValues.merge(values, true);
			JLogger.debug(strings[1], strings[4] + values);
		}
	}

	public final boolean save(ShareValues values, int flags)
	{
		// With only flag 1 set, the result is true once memory is updated; with flag 2 it is
		// writeTo's result.
		if ((values == null) || (hasNoStorage(flags))) {
			return false;
		}
		saveLocal(values, flags);
		if (hasFlag(flags, 2)) {
			JLogger.debug(strings[1], strings[6] + values);
			return values.writeTo(this.preferences, true);
		}
		return true;
	}

	public final boolean saveRemote(ShareValues values, int flags) {
		ShareService service = Actions.getShareService();
		if (service != null) {
			try {
				// On success only the service's result counts, and the local save below is
				// skipped.
				return service.save(this.name, values, true, flags);
			} catch (RemoteException e) {
				JLogger.warn(strings[1], strings[2] + e.getMessage());
			}
		} else {
			JLogger.warn(strings[1], strings[3] + values);
		}
		return save(values, flags);
	}

	public final <T extends Serializable> boolean saveValue(String key, T value, int flags) {
		if (hasNoStorage(flags)) {
			return false;
		}
		return saveRemote(new ShareValues().put(key, value), flags);
	}



	public final ShareValues load(ShareValues values, int flags) {
		if ((values == null) || (hasNoStorage(flags))) {
			return values;
		}
		// Requested keys with cleared values, so only values actually found fill them.
		ShareValues result = new ShareValues(values).clearValues();
		// A complete memory hit returns without touching preferences.
		if ((hasFlag(flags, 1)) &&
				((result = result.lookup(this.shareValues)).isComplete())) {
			JLogger.debug(strings[1], strings[0] + result);
			return result;
		}if (hasFlag(flags, 2)) {
			result = result.loadFrom(this.preferences);
		}
		values = new ShareValues(values).merge(result, false);
		// Caches the result when flag 1 is set, so the next load can be served from memory.
		saveLocal(values, flags);
		return values;
	}

	public final ShareValues loadRemote(ShareValues values, int flags) {
		ShareService service = Actions.getShareService();
		// Null values skip the service, and load then returns null.
		if ((service != null) && (values != null)) {
			try {
				return service.load(this.name, values, flags);
			} catch (RemoteException e) {
				JLogger.warn(strings[1], strings[5] + e.getMessage());
			}
		}
		return load(values, flags);
	}

	public final <T extends Serializable> T loadValue(String key, T defaultValue, int flags) {
		if (hasNoStorage(flags)) {
			return defaultValue;
		}
		// The default acts both as the placeholder in the request and as the fallback in get.
		ShareValues result = new ShareValues().put(key, defaultValue);
		result = loadRemote(result, flags);
		return result.get(key, defaultValue);
	}

	// Restores an encoded text by XOR-ing each char with a repeating five-value key.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 124;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 122;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static
	{
		// Every log call passes strings[1] as its tag.
		String[] decoded = new String[7];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		strings = decoded;

		stores = new HashMap<>(2);
	}
}
