/*
 * Checks CrashHandler under Robolectric. register must install it as the default handler, and a
 * crash must go to the previous handler and be rethrown wrapped. enable and disable must flip both
 * its flag and DeviceInfo's switch, and reportCrash must refuse bad tags without storing anything.
 * tearDown restores the default handler and re-enables logging, because the handler is a singleton
 * shared across tests.
 */
package cn.jiguang.analytics.core.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Log;

import cn.jiguang.base.config.DeviceInfo;
import cn.jiguang.component.LocalStore;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before any test replaces it, so tearDown can put it
	 * back.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(original);
		CrashHandler.getInstance().enable(context);
	}

	@Test
	public void registeredHandlerHandsTheCrashToThePreviousOneAndThrows() throws Exception {
		AtomicReference<Throwable> handedOn = new AtomicReference<>();
		// Installs a recording handler first, so register has a previous one to chain to and the
		// test can see what it received.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
		CrashHandler handler = CrashHandler.getInstance();
		handler.register(context);
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

		IllegalStateException crash = new IllegalStateException("crash");
		try {
			// Expected to throw a RuntimeException whose cause is the crash; reaching fail means
			// it returned normally.
			handler.uncaughtException(Thread.currentThread(), crash);
			fail("uncaughtException returned");
		} catch (RuntimeException e) {
			assertSame(crash, e.getCause());
		}
		assertSame(crash, handedOn.get());

		// the worker could not take the file lock (its file name is hidden, so blank) and leaves the handler free
		Field lock = CrashHandler.class.getDeclaredField("lock");
		lock.setAccessible(true);
		assertFalse(((ReentrantLock) lock.get(handler)).isLocked());
	}

	@Test
	public void enableAndDisableSwitchCrashLogging() {
		CrashHandler handler = CrashHandler.getInstance();
		handler.disable(context);
		assertFalse(handler.enabled);
		assertFalse(DeviceInfo.isCrashLogEnabled());
		handler.enable(context);
		assertTrue(handler.enabled);
		assertTrue(DeviceInfo.isCrashLogEnabled());
	}

	@Test
	public void reportCrashRefusesEmptyAndForeignTags() {
		ShadowLog.clear();
		CrashHandler.reportCrash(context, "", null);
		CrashHandler.reportCrash(context, "other", null);

		// each call logs its start, then its refusal: debug for an empty tag, warn for a foreign one
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(""); // the handler's tag is hidden, so blank
		// Indices 1 and 3 are the second line logged by each call.
		assertEquals(4, logs.size());
		assertEquals(Log.DEBUG, logs.get(1).type);
		assertEquals(Log.WARN, logs.get(3).type);
		// No pending-report file means neither call reached LocalStore.
		assertNull(LocalStore.readJson(context, LocalStore.PENDING_FILE));
	}
}
