/*
 * Drives the SessionTracker singleton through Activity lifecycle calls under Robolectric. It
 * checks what reaches LocalStore's pending reports and the tracker's page records. Work runs on
 * the tracker's single-thread executor, so each call is followed by awaitTasks before asserting.
 * Because the tracker is shared, setUp closes any page left open, and tests set the fields they
 * rely on (firstLaunch, endTime, sessionRecords) directly.
 */
package cn.jiguang.session.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import cn.jiguang.component.LocalStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {

	private final SessionTracker tracker = SessionTracker.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// A fixed Android ID, so SystemInfo.init yields known ids and the cached report can be
		// checked for it.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		activity = Robolectric.buildActivity(Activity.class).get();
		tracker.endPage(activity, null); // closes a page that an earlier test left open
		awaitTasks();
	}

	// Waits until the tasks queued on the tracker's single-thread executor have run.
	private void awaitTasks() throws Exception {
		// An empty task queued last completes only after every earlier one, since the executor
		// runs them in order; the timeout keeps a stuck task from hanging the test.
		Field field = SessionTracker.class.getDeclaredField("executor");
		field.setAccessible(true);
		((ExecutorService) field.get(tracker)).submit(() -> { }).get(10, TimeUnit.SECONDS);
	}

	private int pendingReports() {
		JSONObject pending = LocalStore.readJson(context, LocalStore.PENDING_FILE);
		// No pending file counts as zero reports.
		return pending == null ? 0 : pending.optJSONArray("reports").length();
	}

	private SessionRecord lastRecord() {
		return tracker.sessionRecords.get(tracker.sessionRecords.size() - 1);
	}

	@Test
	public void resumeReportsNewSessionsAndPauseCachesPages() throws Exception {
		// With firstLaunch false and endTime 0, this resume is expected to start a new session and
		// add one pending report.
		tracker.firstLaunch = false;
		tracker.endTime = 0L;
		tracker.onResume(activity);
		awaitTasks();
		assertEquals(1, pendingReports());

		// Moving the start back 5000 ms makes the paused page's duration 5 seconds.
		tracker.startTime -= 5000L;
		tracker.onPause(activity);
		awaitTasks();
		assertEquals(Activity.class.getName(), lastRecord().pageName);
		assertEquals(5L, lastRecord().duration);
		// the report's keys are hidden, so blank: the last value put, the Android ID, stands under ""
		assertEquals("9774d56d682e549c", tracker.reportCache.optString(""));

		// back within the session timeout: the same session
		tracker.onResume(activity);
		awaitTasks();
		assertEquals(1, pendingReports());

		tracker.onPause(activity);
		awaitTasks();
		// Pushing the last end back one second past the timeout makes the next resume start a new
		// session, so the count goes from 1 to 3.
		tracker.endTime -= (tracker.sessionTimeoutSeconds + 1) * 1000L;
		// back after it: a new session, reported with the cached previous one
		tracker.onResume(activity);
		awaitTasks();
		assertEquals(3, pendingReports());
	}

	@Test
	public void refusesBadContextsAndMismatchedPages() throws Exception {
		SessionTracker.fromResume = false;
		tracker.onResume(context);
		tracker.onResume(null);
		// Neither an application Context nor null counts as a resume.
		assertFalse(SessionTracker.fromResume);

		tracker.sessionRecords = new ArrayList<>();
		tracker.beginPage(activity, "first");
		tracker.beginPage(activity, "second"); // refused: "first" is still open
		awaitTasks();
		tracker.endPage(activity, "first");
		awaitTasks();
		assertEquals("first", lastRecord().pageName);
		int recorded = tracker.sessionRecords.size();

		tracker.beginPage(activity, "third");
		awaitTasks();
		tracker.endPage(activity, "other"); // refused: not the open page
		awaitTasks();
		assertEquals(recorded, tracker.sessionRecords.size());
	}
}
