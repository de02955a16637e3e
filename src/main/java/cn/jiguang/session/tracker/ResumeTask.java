/*
 * Adds nothing to BeginPageTask; only its type marks it an onResume start.
 */
package cn.jiguang.session.tracker;

import android.content.Context;

/** The start of a session at an Activity's onResume. */
final class ResumeTask extends BeginPageTask {
	ResumeTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}
}
