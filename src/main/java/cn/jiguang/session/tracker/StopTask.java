/*
 * Adds nothing to EndPageTask; only its type marks it an onStop end.
 */
package cn.jiguang.session.tracker;

import android.content.Context;

/** The end of a page at an Activity's onStop. */
final class StopTask extends EndPageTask {
	StopTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}
