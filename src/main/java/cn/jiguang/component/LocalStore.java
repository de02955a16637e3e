/*
 * Persists JSON objects as UTF-8 files in the app's private files dir. One of them, PENDING_FILE,
 * serves as a queue of reports plus a byte counter. store and report append to the queue's array,
 * and addReportSize bumps the counter; each reads the whole file, changes it and writes it back.
 * Every public file access is synchronized on the class, so these read-modify-write cycles don't
 * interleave within the process.
 */
package cn.jiguang.component;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's local store of what it reports: JSON objects in named files of the app's files dir.
 * Pending reports wait in the file PENDING_FILE; nothing here uploads them.
 */
public final class LocalStore {

	/** The file of pending reports: {"reports": [...], "size": bytes}. */
	public static final String PENDING_FILE = "jiguang_pending_reports.json";
	private static final String KEY_REPORTS = "reports";
	private static final String KEY_SIZE = "size";

	private LocalStore() {
	}

	/** The JSON object kept under name, or null where there is none or it can't be read. */
	public static synchronized JSONObject readJson(Context context, String name) {
		try (InputStream in = context.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			// Any failure (no file, an I/O error, text that isn't a JSON object) ends in the catch
			// and gives null.
			return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
		} catch (Exception e) {
			return null;
		}
	}

	/** Keeps json under name; null removes it. */
	public static synchronized void writeJson(Context context, String name, JSONObject json) {
		if (json == null) {
			context.deleteFile(name);
			return;
		}
		// MODE_PRIVATE replaces the whole file on each write.
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// the name can't be written: nothing is kept
		}
	}

	/** Adds one report, a JSONObject or a JSONArray, to the pending reports. */
	public static void store(Context context, Object json) {
		// Wraps the single report in an array and goes through report, which takes the class lock,
		// so store itself needs none.
		report(context, new JSONArray().put(json));
	}

	/** Adds each report of the array to the pending reports. */
	public static synchronized void report(Context context, JSONArray reports) {
		JSONObject pending = readPending(context);
		// readPending guarantees this array exists, so list is never null here.
		JSONArray list = pending.optJSONArray(KEY_REPORTS);
		for (int i = 0; i < reports.length(); i++) {
			list.put(reports.opt(i));
		}
		writeJson(context, PENDING_FILE, pending);
	}

	/** Adds to the running total of pending bytes. */
	public static synchronized void addReportSize(Context context, int bytes) {
		JSONObject pending = readPending(context);
		try {
			// A missing size counts as 0: e.g. no size plus 120 bytes gives 120, then 50 more
			// gives 170.
			pending.put(KEY_SIZE, pending.optLong(KEY_SIZE) + bytes);
		} catch (JSONException e) {
			// the name is non-null: never thrown
		}
		writeJson(context, PENDING_FILE, pending);
	}

	private static JSONObject readPending(Context context) {
		JSONObject pending = readJson(context, PENDING_FILE);
		if (pending == null) {
			pending = new JSONObject();
		}
		// A pending file with no reports array, or one that can't be read, starts an empty array;
		// a readable file keeps its size.
		if (pending.optJSONArray(KEY_REPORTS) == null) {
			try {
				pending.put(KEY_REPORTS, new JSONArray());
			} catch (JSONException e) {
				// the name is non-null: never thrown
			}
		}
		return pending;
	}
}
