/*
 * Runnable for the tracker's executor: it reads the device ids through SystemInfo.init on that
 * thread, then hands the tracker and context to SessionTracker.handleSessionStart.
 */
package cn.jiguang.session.tracker;

import android.content.Context;

import cn.jiguang.base.system.SystemInfo;

/** Runs the start of a session on the tracker's executor, once the device's ids are read. */
class BeginPageTask implements Runnable {
	final SessionTracker tracker;
	final Context context;

	BeginPageTask(SessionTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void run() {
		SystemInfo.init(context);
		SessionTracker.handleSessionStart(tracker, context);
	}
}
