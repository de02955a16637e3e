/*
 * Like BeginPageTask, but after reading the ids it calls handleSessionEnd; it reuses the parent's
 * fields and overrides only run.
 */
package cn.jiguang.session.tracker;

import android.content.Context;

import cn.jiguang.base.system.SystemInfo;

/** Runs the end of a page on the tracker's executor, once the device's ids are read. */
class EndPageTask extends BeginPageTask {
	EndPageTask(SessionTracker tracker, Context context) {
		super(tracker, context);
	}

	@Override
	public void run() {
		SystemInfo.init(context);
		SessionTracker.handleSessionEnd(tracker, context);
	}
}
