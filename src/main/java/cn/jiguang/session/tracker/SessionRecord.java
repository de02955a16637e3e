/*
 * Immutable pair of a page name and the seconds that page was shown.
 */
package cn.jiguang.session.tracker;

/** One page of a session and how long it was shown, in seconds. */
final class SessionRecord {
	final String pageName;
	final long duration;

	SessionRecord(String pageName, long duration) {
		this.pageName = pageName;
		this.duration = duration;
	}
}
