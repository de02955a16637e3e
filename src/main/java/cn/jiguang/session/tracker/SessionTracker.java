/*
 * Measures how long each screen stays open and groups those visits into sessions that are cached
 * and reported as JSON. Lifecycle callbacks (onResume, onPause, onStop) or the manual beginPage
 * and endPage calls flip the shared started flag and stamp startTime and endTime. Each closed
 * visit is appended as a SessionRecord with a duration in whole seconds, and a task is queued on a
 * single-thread executor. handleSessionStart uses a 30-second gap rule to choose between
 * continuing the session and sending a new start report along with the cached previous session.
 * handleSessionEnd merges the visits into a persisted report under a shared lock, and starts and
 * ends must alternate.
 */
package cn.jiguang.session.tracker;

import android.app.Application;
import android.content.Context;

import cn.jiguang.base.info.CommonInfo;
import cn.jiguang.base.info.DeviceInfo;
import cn.jiguang.component.LocalStore;
import cn.jiguang.util.StringUtil;
import cn.jiguang.base.system.SystemInfo;
import cn.jiguang.util.DeviceIdentity;
import cn.jiguang.core.cache.KeyValueCache;
import cn.jiguang.log.JLogger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionTracker {
	/**
	 * Declared volatile so the double-checked locking in getInstance never hands another thread a
	 * partly constructed tracker.
	 */
	private static volatile SessionTracker INSTANCE;
	/**
	 * One worker thread runs the queued tasks one at a time, in the order they were submitted.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Set to true once onResume passes its context checks, and fromPause likewise for onPause;
	 * nothing shown here sets either back to false.
	 */
	public static boolean fromResume = false;
	public static boolean fromPause = false;
	/**
	 * Filled once by the static block before any method can read it; index 0 serves as the log tag
	 * in every log call.
	 */
	static final String[] strings;

	static {
		String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	// Reverses the XOR masking of the string constants; an empty string stays empty.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			// The key cycles with period five, so character 6 is masked with keyAt(1), which is
			// 39.
			chars[index] = (char) (chars[index] ^ keyAt(index % 5));
			index++;
		}
		// Interning returns the pooled instance, so equal constants share one String.
		return new String(chars).intern();
	}

	/**
	 * Positions 0 to 3 map to fixed values, and position 4 falls through to the default.
	 */
	private static int keyAt(int position) {
		switch (position) {
			case 0:
				return 55;
			case 1:
				return 39;
			case 2:
				return 47;
			case 3:
				return 31;
			default:
				return 100;
		}
	}

	private SessionTracker(){
		
	}
	
	public static SessionTracker getInstance() {
    if (INSTANCE == null) {
      synchronized (SessionTracker.class){
        if (INSTANCE == null) {
          INSTANCE = new SessionTracker();
        }
      }
    }
		
		return INSTANCE;
	}
	
	/**
	 * True from a begin or resume until the matching end or pause; it blocks nested starts.
	 */
	private boolean started = false;

	private String currentPageName = null;

	/**
	 * Manually tracks the start of a page.
	 * @param context activity context
	 * @param pageName page name
	 */
	public final void beginPage(Context context, String pageName) {
		 // A second start without an end is logged and ignored, and the first start time is kept.
		 if (started) {
	            JLogger.debug(strings[0], strings[15]);
	            return;
	        }
	        this.started = true;
	        currentPageName = pageName;
	        // The time is taken on the caller's thread, so any executor delay does not stretch the
	        // measured duration.
	        startTime = System.currentTimeMillis();
	        try {
	            // A rejected submission is swallowed, and the started state set above stays in
	            // place.
	            executor.execute(new BeginPageTask(this, context));
	        } catch (Exception e) {
	        }

	}

	/**
	 * Manually tracks the end of a page.
	 * @param context activity context
	 * @param pageName page name
	 */
	public final void endPage(Context context, String pageName) {
		 if (!started) {
	            JLogger.debug(strings[0], strings[28]);
	            return;
	        }
	        // The flag is cleared before the name check, so a mismatched end closes the page
	        // without recording it.
	        started = false;
	        if (currentPageName == null || !currentPageName.equals(pageName)) {
	            JLogger.warn(strings[0], strings[29]);
	            return;
	        }
	        endTime = System.currentTimeMillis();
	        // Integer division truncates, so 2999 ms becomes 2 seconds.
	        long currentDuration = (endTime - startTime) / 1000;
	        SessionRecord currentSessionRecord = new SessionRecord(currentPageName, currentDuration);
	        sessionRecords.add(currentSessionRecord);

	        try {
	            executor.execute(new EndPageTask(this, context));
	        } catch (Exception e) {
	            return;
	        }
	}
	
	/**
	 * Set to a fresh hash by buildReport when a session starts, and otherwise restored from the
	 * key-value cache in handleSessionStart.
	 */
	String sessionId = null;
	
	public final void onResume(Context context) {
		
		if(!isValidContext(context, strings[2])) return;
	    fromResume = true;
	
	    if (started) {
	              JLogger.debug(strings[0], strings[1]);
	              return;
	     }
	        started = true;
	        startTime = System.currentTimeMillis();
	        // The page is identified by the context's class name, so the matching onPause must
	        // receive a context of the same class.
	        currentPageName = context.getClass().getName();
	        try {
	            executor.execute(new ResumeTask(this, context));
	        } catch (Exception ignored) {
	        }

	}
	
	public final void onPause(Context context) {
		if(!isValidContext(context, strings[5])) return;
        fromPause = true;
      
        if (!started) {
                JLogger.debug(strings[0], strings[4]);
                return;
         }
        started = false;
        // A pause from a different class than the one resumed is logged, and nothing is recorded.
        if (currentPageName == null || !currentPageName.equals(context.getClass().getName())) {
        	 JLogger.error(strings[0], strings[3]);
        	 return;
        }
        endTime = System.currentTimeMillis();
        long currentDuration = (endTime - startTime) / 1000;
        SessionRecord currentSessionRecord = new SessionRecord(currentPageName, currentDuration);
        sessionRecords.add(currentSessionRecord);
        // Kept for handleSessionEnd, which falls back to it when no session start time is stored.
        lastStartTime = startTime;

        try {
        	executor.execute(new PauseTask(this, context));
        } catch (Exception e) {
            return;
        }
	}
	
	 /**
	  * Records a last visit only when a page is still open, meaning it is named and started;
	  * otherwise it does nothing.
	  */
	 public final void onStop(Context context) {
        try {
            if (currentPageName != null) {
                if (started) {
                    endTime = System.currentTimeMillis();
                    long currentDuration = (endTime - startTime) / 1000;
                    SessionRecord currentSessionRecord = new SessionRecord(currentPageName, currentDuration);
                    sessionRecords.add(currentSessionRecord);

                    try {
                        executor.execute(new StopTask(this, context));
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        } catch (Exception e1) {
        }
    }
	
	/**
	 * The checks run in this order: tracking disabled, null context, then Application context,
	 * which is rejected because visits are keyed by the context's class; the warning appends the
	 * calling method's name.
	 */
	private boolean isValidContext(Context context, String method) {
        if (!enabled) {
      	   JLogger.error(strings[0], strings[26]);
             return false;
        }
        if (context == null) {
      	  JLogger.error(strings[0], strings[25]);
            return false;
        }
        if (context instanceof Application) {
      	  JLogger.warn(strings[0], strings[27] + method);
            return false;
        }
        return true;
    }
	 
	/**
	 * A gap of up to 30 s (30000 ms) between an end and the next start continues the same session.
	 */
	long sessionTimeoutSeconds = 30L;
	long startTime = 0L;
	long endTime = 0L;
	
	/**
	 * Visits of the current session; handleSessionStart replaces the list once the cached report
	 * has been sent.
	 */
	ArrayList<SessionRecord> sessionRecords = new ArrayList<>();
	boolean shouldUpload = false;

	/**
	 * On the first start endTime is still 0, so the previous end time is read from the key-value
	 * cache instead.
	 */
	boolean firstLaunch = true;
    private static void putDeviceIds(JSONObject report) throws JSONException {
        // A limit of -1 keeps trailing empty fields, so an empty second id still produces an array
        // entry.
        String[] ids = SystemInfo.getDeviceIds().split(SystemInfo.SEPARATOR, -1);
        String imei = ids[0];
        String androidId = ids[1];
        report.put(strings[21], imei);
        report.put(strings[22], androidId);
    }

	/**
	 * Stays true until the first handleSessionEnd, so stored pages are merged in at most once per
	 * tracker.
	 */
	boolean loadedFromCache = true;
    private boolean enabled = true;
    private JSONObject buildReport(Context context, long startTime) {
		 // These cache writes happen before the readiness check, so they take effect even when
		 // null is returned.
		 KeyValueCache.getInstance().putLong(context, strings[13], this.startTime);
		 StringBuilder sb = new StringBuilder();
		 String oaid = DeviceIdentity.getOaid(context);
		 if (!StringUtil.isEmpty(oaid)) {
		     sb.append(oaid);
		 }
		 String androidId = DeviceIdentity.getAndroidId(context);
		 if (!StringUtil.isEmpty(androidId)) {
		     sb.append(androidId);
		 }
		 sb.append(startTime);
		 // Empty ids are skipped, so with oaid "A", no Android id and a start of 1000 the hashed
		 // input is "A1000".
		 this.sessionId = DeviceIdentity.hash(sb.toString());
		 KeyValueCache.getInstance().putString(context, strings[9], this.sessionId);
		 JSONObject report = new JSONObject();
		 try {
		     if (!DeviceInfo.isReady()) {
		         JLogger.verbose(strings[0], strings[23]);
		         return null;
		     } else {
		         putDeviceIds(report);
		         report.put(strings[8], CommonInfo.getTimestamp());
		         report.put(strings[9], this.sessionId);
		         report.put(strings[16], strings[24]);
		         return report;
		     }
		 } catch (JSONException e) {
		     return null;
		 }
		}
    long lastStartTime = 0L;
    private WeakReference<JSONObject> cachedReportRef = null;
    /**
     * In-memory copy of the persisted report; null makes getReportCache read it from LocalStore
     * again.
     */
    JSONObject reportCache = null;

    final JSONObject getReportCache(Context context) {
        // If nothing is stored, the field stays null and every later call tries the read again.
        if(reportCache == null){
            reportCache = LocalStore.readJson(context, strings[7]);
        }
        return reportCache;
    }

    // Decides whether a new session starts and, if so, reports it together with the cached previous session.
    static void handleSessionStart(SessionTracker tracker, Context context) {
        // Returning before firstLaunch is touched means the next start repeats the first-launch
        // check.
        if (!DeviceInfo.isReady()) {
            JLogger.verbose(strings[0], strings[19]);
            return;
        }
        boolean newSession = true;
        if (tracker.firstLaunch) {
            tracker.firstLaunch = false;
            JLogger.debug(strings[0], strings[17]);
            // A value of -1 means no end was ever stored. With an end at 100000 and a start at
            // 125000, the gap of 25000 is at most 30000, so the session continues.
            long lastEndTime = KeyValueCache.getInstance().getLong(context, strings[12], -1L);
            long elapsed = tracker.startTime - lastEndTime;
            if (lastEndTime != -1L && elapsed <= tracker.sessionTimeoutSeconds * 1000L) {
                newSession = false;
            }
        } else if (tracker.startTime - tracker.endTime <= tracker.sessionTimeoutSeconds * 1000L) {
            newSession = false;
        }
        tracker.shouldUpload = newSession;
        if (tracker.shouldUpload) {
            JLogger.debug(strings[0], strings[20]);
            JSONArray reports = new JSONArray();
            JSONObject startReport = tracker.buildReport(context, tracker.startTime);
            if (startReport != null) {
                reports.put(startReport);
            }
            JSONObject cached;
            // The lock keeps handleSessionEnd from writing a report between reading the cache and
            // clearing it.
            synchronized (tracker.lock) {
                cached = tracker.getReportCache(context);
                if (cached != null && cached.length() > 0) {
                    try {
                        cached.put(strings[16], strings[18]);
                        cached.put(strings[8], CommonInfo.getTimestamp());
                    } catch (Exception ignored) {
                    }
                    // Clearing the stored report, the in-memory copy and the visit list together
                    // stops the previous session from being sent twice.
                    LocalStore.writeJson(context, strings[7], null);
                    tracker.reportCache = null;
                    tracker.sessionRecords = new ArrayList<>();
                }
            }
            if (cached != null && cached.length() > 0) {
                reports.put(cached);
            }
            LocalStore.report(context, reports);
            return;
        }
        // A continuing session reuses the stored id, so later pages join the same session.
        tracker.sessionId = KeyValueCache.getInstance().getString(context, strings[9], null);
    }

    // Stores the end time and caches the pages of the current session for the next report.
    static void handleSessionEnd(SessionTracker tracker, Context context) {
        if (context != null) {
            synchronized (tracker.lock) {
                // Both keys receive the same end time, and the first is what handleSessionStart
                // reads on first launch.
                KeyValueCache.getInstance().putLong(context, strings[12], tracker.endTime);
                KeyValueCache.getInstance().putLong(context, strings[11], tracker.endTime);
                if (tracker.loadedFromCache) {
                    tracker.loadedFromCache = false;
                    JSONArray cachedPages;
                    // Only when this session is not being uploaded does it merge the stored pages,
                    // placing them ahead of the new visits.
                    if (!tracker.shouldUpload && tracker.getReportCache(context) != null
                            && (cachedPages = tracker.getReportCache(context).optJSONArray(strings[14])) != null) {
                        ArrayList<SessionRecord> merged = new ArrayList<>();
                        for (int i = 0; i < cachedPages.length(); i++) {
                            try {
                                JSONObject page = cachedPages.optJSONObject(i);
                                Iterator<String> keys;
                                // Each page entry is a one-key object mapping a name to a
                                // duration, and any further keys are ignored.
                                if (page != null && (keys = page.keys()).hasNext()) {
                                    String name = keys.next();
                                    long duration = page.getLong(name);
                                    merged.add(new SessionRecord(name, duration));
                                }
                            } catch (Exception e) {
                                JLogger.info(strings[0], e.getMessage());
                            }
                        }
                        merged.addAll(tracker.sessionRecords);
                        tracker.sessionRecords = new ArrayList<>();
                        tracker.sessionRecords.addAll(merged);
                    }
                }
                // The report is rebuilt on top of the cached one, and the page array is replaced
                // with the full visit list, so repeated ends rewrite it instead of appending.
                JSONObject report = tracker.getReportCache(context);
                if (report == null) {
                    report = new JSONObject();
                }
                JSONArray pages = new JSONArray();
                for (int i = 0; i < tracker.sessionRecords.size(); i++) {
                    SessionRecord record = tracker.sessionRecords.get(i);
                    JSONObject page = new JSONObject();
                    try {
                        page.put(record.pageName, record.duration);
                        pages.put(page);
                    } catch (JSONException ignored) {
                    }
                }
                if (pages.length() > 0) {
                    try {
                        report.put(strings[14], pages);
                    } catch (JSONException ignored) {
                    }
                }
                if (report.length() > 0) {
                    try {
                        long sessionStart = KeyValueCache.getInstance().getLong(context, strings[13], 0L);
                        // The 10-second default is used only when no session start is stored and
                        // the elapsed time is not positive.
                        long duration = 10L;
                        if (sessionStart == 0L) {
                            long elapsed = tracker.endTime - tracker.lastStartTime;
                            if (elapsed > 0L) {
                                duration = elapsed / 1000L;
                            }
                            KeyValueCache.getInstance().putLong(context, strings[13], tracker.lastStartTime);
                        } else {
                            // With a stored start of 10000 and an end of 70000, the duration is 60
                            // seconds.
                            duration = (tracker.endTime - sessionStart) / 1000L;
                        }
                        report.put(strings[6], duration);
                        report.put(strings[8], CommonInfo.getTimestamp());
                        report.put(strings[9], tracker.sessionId);
                        putDeviceIds(report);
                    } catch (Exception ignored) {
                    }
                    tracker.reportCache = report;
                    if (tracker.reportCache != null) {
                        try {
                            // Adds the report's byte length, using the charset named by
                            // strings[10], to the size tracked by LocalStore.
                            LocalStore.addReportSize(context, tracker.reportCache.toString().getBytes(strings[10]).length);
                        } catch (UnsupportedEncodingException ignored) {
                        } catch (Exception e) {
                            JLogger.info(strings[0], e.getMessage());
                        }
                    }
                    // Persisted here so the next new session can send it.
                    LocalStore.writeJson(context, strings[7], report);
                }
            }
        }
    }
    
    /**
     * Shared by both handlers to guard the cached report and the swaps of the visit list.
     */
    final Object lock = new Object();
}
