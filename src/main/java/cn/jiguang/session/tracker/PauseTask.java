/*
 * Adds nothing to EndPageTask; only its type marks it an onPause end.
 */
package cn.jiguang.session.tracker;

import android.content.Context;

/** The end of a page at an Activity's onPause. */
final class PauseTask extends EndPageTask {
	PauseTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}
