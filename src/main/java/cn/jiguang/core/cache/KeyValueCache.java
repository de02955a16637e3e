/*
 * Wraps one lazily built ShareStore, named by NAME, behind a singleton. Every get and put first
 * builds and registers the store if needed, then saves or loads with both the memory and the
 * preferences flags. The store is built on the application Context, so any Context the caller
 * passes works.
 */
package cn.jiguang.core.cache;

import android.content.Context;

import cn.jiguang.data.share.ShareStore;

import java.io.Serializable;

/** The SDK's key-value cache: a ShareStore registered under the cache's name, kept in memory and preferences. */
public final class KeyValueCache {

	private static final String NAME = "cn.jiguang.cache";
	// memory (1) and preferences (2)
	private static final int FLAGS = 1 | 2;
	private static final KeyValueCache INSTANCE = new KeyValueCache();
	private ShareStore store;

	private KeyValueCache() {
	}

	public static KeyValueCache getInstance() {
		return INSTANCE;
	}

	private static final class Store extends ShareStore {
		Store(Context context) {
			super(context, NAME);
		}
	}

	private synchronized ShareStore store(Context context) {
		// Synchronized creation means only one store is built and registered. Preferences are
		// opened before register, so the store is ready when the share service finds it.
		if (store == null) {
			Context appContext = context.getApplicationContext();
			store = new Store(appContext);
			store.initPreferences(appContext);
			ShareStore.register(store);
		}
		return store;
	}

	public void putLong(Context context, String key, long value) {
		store(context).saveValue(key, value, FLAGS);
	}

	/** The long under key, or defaultValue where there is none or another type is kept under it. */
	public long getLong(Context context, String key, long defaultValue) {
		return store(context).loadValue(key, defaultValue, FLAGS);
	}

	public void putString(Context context, String key, String value) {
		store(context).saveValue(key, value, FLAGS);
	}

	/** The string under key, or defaultValue where there is none or another type is kept under it. */
	public String getString(Context context, String key, String defaultValue) {
		Serializable value = store(context).loadValue(key, (Serializable) defaultValue, FLAGS);
		// Anything but a String, null included, gives defaultValue.
		return value instanceof String ? (String) value : defaultValue;
	}
}
