/*
 * Holds an insertion-ordered map from keys to Serializable values, where a null value marks a key
 * asked for but not yet filled. Callers build a set of keys with put, and fill it from another set
 * (lookup, merge) or from SharedPreferences (loadFrom). isComplete shows whether any key is still
 * empty, and writeTo persists the set. Every mutator returns this, so calls chain.
 */
package cn.jiguang.android;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keyed values moving between a ShareStore and its callers; a key may stand without a value. */
public final class ShareValues {

	private final Map<String, Serializable> values;

	public ShareValues() {
		this.values = new LinkedHashMap<>();
	}

	/**
	 * Copies the map's entries, so later puts on either set leave the other alone; the values
	 * themselves are shared.
	 */
	public ShareValues(ShareValues other) {
		this.values = new LinkedHashMap<>(other.values);
	}

	public ShareValues put(String key, Serializable value) {
		this.values.put(key, value);
		return this;
	}

	/** The value under key, or defaultValue where there is none or it is of another type than the default's. */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T get(String key, T defaultValue) {
		Serializable value = this.values.get(key);
		// The type test uses the default's class, so get("n", 0L) on a stored Integer 7 gives 0L;
		// a null default skips the test entirely.
		if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
			return defaultValue;
		}
		return (T) value;
	}

	/** Keeps the keys and drops their values. */
	public ShareValues clearValues() {
		for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
			entry.setValue(null);
		}
		return this;
	}

	/** Gives these keys the source's values. */
	public ShareValues lookup(ShareValues source) {
		for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
			// Keys that source lacks get null, so after lookup isComplete tells whether source
			// held every key.
			entry.setValue(source.values.get(entry.getKey()));
		}
		return this;
	}

	/** True when every key has a value. */
	public boolean isComplete() {
		return !this.values.containsValue(null);
	}

	/** Takes the preferences' entries. */
	public ShareValues loadFrom(SharedPreferences preferences) {
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			if (entry.getValue() instanceof Serializable) {
				this.values.put(entry.getKey(), (Serializable) entry.getValue());
			}
		}
		return this;
	}

	/** Copies in the other's values; keys that this lacks are added only when addNew. */
	public ShareValues merge(ShareValues other, boolean addNew) {
		for (Map.Entry<String, Serializable> entry : other.values.entrySet()) {
			// With addNew false, only keys already here take the other's values, nulls included;
			// e.g. {a} merged with {a:1, b:2} gives {a:1}.
			if (addNew || this.values.containsKey(entry.getKey())) {
				this.values.put(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	/** Writes the values to the preferences (commit, else apply); false where that failed or a value can't be kept there. */
	public boolean writeTo(SharedPreferences preferences, boolean commit) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, Serializable> entry : this.values.entrySet()) {
			String key = entry.getKey();
			Serializable value = entry.getValue();
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Long) {
				editor.putLong(key, (Long) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Float) {
				editor.putFloat(key, (Float) value);
			} else {
				// Returning here leaves the editor neither committed nor applied, so nothing of
				// the set is written; a key with no value (null) also ends here.
				return false;
			}
		}
		if (commit) {
			return editor.commit();
		}
		editor.apply();
		return true;
	}

	@Override
	public String toString() {
		return this.values.toString();
	}
}
