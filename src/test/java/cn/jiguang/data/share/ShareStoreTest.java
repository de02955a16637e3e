/*
 * Exercises ShareStore through a minimal subclass, each test on its own store name so one test's
 * preferences don't leak into another. The tests cover a registered store round-tripping values
 * through the share service and into SharedPreferences, and how the flag bits choose memory or
 * preferences. They also check that an unregistered store still saves and loads.
 */
package cn.jiguang.data.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jiguang.android.ShareValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static final class TestStore extends ShareStore {
		TestStore(Context context, String name) {
			super(context, name);
		}
	}

	@Test
	public void registeredStoreSavesAndLoadsThroughTheServiceAndKeepsPreferences() {
		TestStore store = new TestStore(context, "shared");
		ShareStore.register(store);

		// Flags 3 is memory (1) and preferences (2) together, the same pair KeyValueCache uses.
		assertTrue(store.saveValue("name", "alice", 3));
		assertTrue(store.saveValue("count", 7L, 3));
		assertEquals("alice", store.loadValue("name", "none", 3));
		assertEquals(Long.valueOf(7L), store.loadValue("count", 0L, 3));

		// A second, unregistered store of the same name is asked directly; finding both values
		// shows the first save outlived the first object.
		TestStore fresh = new TestStore(context, "shared");
		fresh.initPreferences(context);
		ShareValues loaded = fresh.load(new ShareValues().put("name", "none").put("count", 0L), 1);
		assertEquals("alice", loaded.get("name", "none"));
		assertEquals(Long.valueOf(7L), loaded.get("count", 0L));
	}

	@Test
	public void storageFlagsDecideWhereValuesGo() {
		TestStore store = new TestStore(context, "flags");
		ShareStore.register(store);

		// With flags 0 or 4 a save is expected to fail and a load to give the default.
		assertFalse(store.saveValue("key", "value", 0));
		assertFalse(store.save(new ShareValues().put("key", "value"), 4));
		assertEquals("default", store.loadValue("key", "default", 0));

		assertTrue(store.saveValue("memory", "only", 1));
		assertEquals("only", store.loadValue("memory", "default", 1));
		// Flag 1 alone keeps the value out of the preferences file.
		assertFalse(context.getSharedPreferences("flags", 0).contains("memory"));

		// a value of another type than the default's gives the default
		assertEquals(Long.valueOf(5L), store.loadValue("memory", 5L, 1));
	}

	@Test
	public void unregisteredStoreFallsBackToItsOwnStore() {
		TestStore store = new TestStore(context, "unregistered");

		assertTrue(store.saveValue("key", "value", 3));
		assertEquals("value", store.loadValue("key", "default", 3));
		assertEquals("value", context.getSharedPreferences("unregistered", 0).getString("key", null));
	}
}
