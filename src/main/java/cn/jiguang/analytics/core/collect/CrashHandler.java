/*
 * Keeps one process-wide handler that replaces the default uncaught-exception handler and keeps a
 * deduplicated list of crashes in a private file. On a crash, when enabled, uncaughtException
 * reads the list, merges in the new stack trace with buildCrashRecord, and rewrites the file. It
 * then starts a CrashWorker, waits up to two seconds, and passes the exception on to the handler
 * that was installed before. Later, reportCrash takes both an in-process lock and a file lock
 * through tryLockFile. It wraps the list in a report with SDK, platform and device fields, stores
 * it through LocalStore, deletes the file, and calls unlockFile. The enabled flag is kept in step
 * with DeviceInfo so the setting lasts.
 */
package cn.jiguang.analytics.core.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.base.config.CommonInfo;
import cn.jiguang.base.config.DeviceInfo;
import cn.jiguang.component.LocalStore;
import cn.jiguang.log.JLogger;
import cn.jiguang.util.DeviceIdentity;
import cn.jiguang.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds every file name, JSON key and log message used below, filled in place by decode. This
     * static block runs before the STR_ fields and TAG at the end of the class read from the
     * array.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        decode(encoded);
        strings = encoded;
    }

    /**
     * Set by register, enable and disable, and used as the context when a crash arrives. It is
     * null until one of them runs.
     */
    Context appContext;

    /**
     * Captured only on the first register that finds it null, so a later register does not replace
     * the original handler with this one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    /**
     * Held between a successful tryLockFile and unlockFile, so the crash file has one reader at a
     * time across processes.
     */
    private FileLock fileLock;
    private Lock lock = new ReentrantLock();
    /**
     * Created eagerly during class initialization, before TAG and the STR_ fields further down are
     * assigned. The constructor must therefore not use them.
     */
    private static CrashHandler instance = new CrashHandler();

    public boolean enabled = true;

    private CrashHandler() {
        // The initial state comes from the stored crash-log setting, not from a default.
        enabled = DeviceInfo.isCrashLogEnabled();
        
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public final void register(Context context) {
        appContext = context;

        if (defaultHandler == null) {
            // Remembered so that uncaughtException can still pass each crash on to the previous
            // handler.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public final void enable(Context context) {
        appContext = context;

        if (!enabled) {
            // The stored setting is written only when the state actually changes; disable below
            // follows the same rule.
            enabled = true;
            DeviceInfo.setCrashLogEnabled(true);
        }
    }

    public final void disable(Context context) {
        appContext = context;

        if (enabled) {
            enabled = false;
            DeviceInfo.setCrashLogEnabled(false);
        }
    }

    @Override
    public final void uncaughtException(Thread t, Throwable ex) {
        if (enabled) {
            JLogger.debug(TAG, strings[3]);
            final Context context = appContext;
            final String jarVersion = "";
            // Null when there is no file or it cannot be parsed; buildCrashRecord then starts a
            // new list.
            final JSONArray oldCrash = readCrashFile(context);


            final JSONArray crash = buildCrashRecord(context, oldCrash, ex, jarVersion);

            // The file is deleted and then written again from the merged array, which holds the
            // old entries plus this crash.
            deleteCrashFile(appContext);

            saveCrashFile(appContext, crash);

            CrashWorker worker = new CrashWorker(this);

            worker.start();
            try {
                // Waits at most 2000 ms for the worker so the crashing thread is not held
                // indefinitely; an interrupt just ends the wait.
                worker.join(2000);
            } catch (InterruptedException e) {
                // ignore
            }
        } else {
            JLogger.debug(TAG, strings[2]);
        }

        // Guards against calling this handler again when the captured previous handler is this
        // instance.
        if (defaultHandler != this) {
            defaultHandler.uncaughtException(t, ex);
        }

        throw new RuntimeException(ex);
    }

    private static void saveCrashFile(Context context, JSONArray content) {
        String string = content.toString();
        // Nothing is written for an empty array or a null context. Write errors are swallowed, and
        // the caller has already deleted the old file.
        if ((string == null) || (string.length() <= 0) || context == null) {
            return;
        }
        try {
            FileOutputStream outputStream = context.openFileOutput(STR_CRASH_FILE, Context.MODE_PRIVATE);
            outputStream.write(string.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    // crash buffer
    private static JSONArray readCrashFile(Context context) {
        // Returns null when the file is missing or empty, or when reading or JSON parsing throws,
        // since every exception is caught.
        JSONArray dataArray = null;
        FileInputStream inputStream = null;

        File crashFile = new File(context.getFilesDir(), STR_CRASH_FILE);
        if (!crashFile.exists()) {
            return null;
        }

        try {
            inputStream = context.openFileInput(STR_CRASH_FILE);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readLength = -1;
            while ((readLength = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, readLength);
            }
            String data = bytes.toString();

            if (data.length() > 0) {
                dataArray = new JSONArray(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return dataArray;
    }

    public static void deleteCrashFile(Context context) {
        // Without a context the file cannot be located, so this only logs and returns.
        if (context == null) {
            JLogger.warn(TAG, strings[4]);
            return;
        }
        File crashFile = new File(context.getFilesDir(), STR_CRASH_FILE);
        if (crashFile.exists()) {
            crashFile.delete();
        }
    }

    /**
     * Prefixes the version to the throwable's text, splits the result by separator and scans the
     * pieces from last to first. It returns the first piece that ends with either of two stored
     * suffixes, or the whole text when there is only one piece or none match. A failing split
     * falls back to the whole text.
     */
    private static String getSummary(Throwable fault, String version) {
        String summary = version + fault.toString();
        String separator = "";

        try {
            String[] lines = summary.split(separator);

            if (lines.length > 1) {
                for (int i = lines.length - 1; i >= 0; i--) {
                    if (lines[i].endsWith(strings[23]) || lines[i].endsWith(strings[22])) {
                        return lines[i];
                    }
                }
            }
        } catch (NullPointerException e) {
            // ignore
        } catch (PatternSyntaxException e) {
            // ignore
        }

        return summary;
    }

    /**
     * Crashes are treated as the same when their full printed stack traces are equal. Timestamps
     * are wall-clock milliseconds plus the offset from CommonInfo.
     */
    private JSONArray buildCrashRecord(Context context, JSONArray oldCrash, Throwable fault, String version) {
        long totalOffset = 0l;
        int crashIndex = -1;
        JSONObject oldItem = null;
        JSONObject newItem = null;

        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        fault.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        if (oldCrash == null) {
            oldCrash = new JSONArray();
        }

        try {
            totalOffset = CommonInfo.getTimeOffset();

            for (int i = 0; i < oldCrash.length(); i++) {
                oldItem = oldCrash.optJSONObject(i);

                // getString throws when an older entry lacks the stack key. That jumps to the
                // catch, so the array comes back without this crash.
                if ((oldItem != null) && stackTrace.equals(oldItem.getString(STR_CRASH_STACK))) {
                    crashIndex = i;
                    break;
                } else {
                    oldItem = null;
                }
            }

            if (oldItem != null) {
                newItem = oldItem;
                newItem.put(STR_CRASH_REPORT_COUNT, newItem.getInt(STR_CRASH_REPORT_COUNT) + 1);
                newItem.put(STR_CRASH_HAPPEN_TIME, System.currentTimeMillis() + totalOffset);
                // A repeated crash is moved to the end of the list. For example, if [A, B, C]
                // matches B with count 2, the result is [A, C, B] with count 3 and a new time.
                oldCrash = removeAt(oldCrash, crashIndex);
                oldCrash.put(newItem);
            } else {
                newItem = new JSONObject();

                newItem.put(STR_CRASH_HAPPEN_TIME, (System.currentTimeMillis() + totalOffset));
                newItem.put(STR_CRASH_STACK, stackTrace);
                newItem.put(STR_CRASH_TRACE, getSummary(fault, version));
                newItem.put(STR_CRASH_REPORT_COUNT, 1);

                if ((appContext != null) || (context != null)) {
                    newItem.put(STR_CRASH_DEV_ID, DeviceIdentity.getDeviceId(context));
                }

                // 崩溃应用的包信息
                if (appContext != null) {
                    PackageInfo info = null;
                    PackageManager manager = appContext.getPackageManager();

                    if ((info = manager.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES)) != null) {
                        // versionName, or STR_UNKNOWN when it is null, is stored under
                        // STR_CRASH_PKG, and versionCode as text under STR_CRASH_PKG_VER.
                        String versionName = info.versionName == null ? STR_UNKNOWN : info.versionName;
                        String versionCode = info.versionCode + "";

                        newItem.put(STR_CRASH_PKG, versionName);
                        newItem.put(STR_CRASH_PKG_VER, versionCode);
                    }
                }

                // An exception thrown earlier in this branch skips this line, leaving the new
                // crash out of the returned array.
                oldCrash.put(newItem);
            }
        } catch (JSONException e) {
            // ignore
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return oldCrash;
    }

    /**
     * Returns a copy without the given index; an index outside the array copies every element, and
     * a null array gives null.
     */
    private static JSONArray removeAt(JSONArray sourceArray, int position) {
        if (sourceArray == null) {
            return null;
        }

        JSONArray targetArray = new JSONArray();

        for (int i = 0; i < sourceArray.length(); i++) {
            if (i != position) {
                try {
                    targetArray.put(sourceArray.get(i));
                } catch (JSONException e) {
                    // ignore
                }
            }
        }

        return targetArray;
    }

    /**
     * Returns null only when no crash list is stored. Any exception while filling the report is
     * swallowed, so the object may lack the later fields.
     */
    public static JSONObject getCrashReport(Context context) {
        JSONArray crashArray = readCrashFile(context);

        if (crashArray == null) {
            return null;
        }

        JSONObject report = new JSONObject();

        try {
            report.put(STR_CRASH_CRASH, crashArray);

            report.put(STR_CRASH_SDK_VER, CommonInfo.getSdkVersion());
            report.put(STR_PLATFORM, STR_JC);
            report.put(strings[27], DeviceIdentity.getDeviceId(context));
            JSONObject deviceInfo = new JSONObject(DeviceInfoCollector.collect(context));
            // Device details are attached only when at least one field was collected.
            if (deviceInfo.length() > 0) {
                report.put(STR_DEVICE_INFO, deviceInfo);
            }
        } catch (JSONException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        }

        return report;
    }

    /**
     * Takes the in-process ReentrantLock first and then an exclusive lock on a separate private
     * file. If the file lock fails, the first lock is released again, so true means both are held
     * and the caller must call unlockFile.
     */
    final boolean tryLockFile(Context context) {
        if (context == null) {
            JLogger.warn(TAG, strings[21]);
            return false;
        }

        boolean getLock = false;
        boolean getFile = false;

        if (lock.tryLock()) {
            getLock = true;

            try {
                // The stream stays open through fileLock's channel until unlockFile closes it; it
                // is closed here only when no file lock was obtained.
                FileOutputStream fos = context.openFileOutput(STR_CRASHHANDLER_FILE, Context.MODE_PRIVATE);

                fileLock = fos.getChannel().tryLock();

                if (fileLock != null) {
                    getFile = true;
                } else {
                    fos.close();
                }
            } catch (IOException e) {
                // ignore
            }

            if (!getFile) {
                lock.unlock();
            }
        }

        return getLock && getFile;
    }

    /**
     * Call only after tryLockFile returned true; unlocking a ReentrantLock the thread does not
     * hold throws IllegalMonitorStateException.
     */
    final void unlockFile() {
        if (fileLock != null) {
            try {
                fileLock.release();
                fileLock.channel().close();
            } catch (IOException e) {
                // ignore
            }
        }

        lock.unlock();
    }

    /**
     * Proceeds only for the STR_JC tag, a non-null context, crash reporting enabled in DeviceInfo,
     * and both locks held. Otherwise it logs and returns without storing anything.
     */
    public static void reportCrash(Context context, String tag, String params) {
        JLogger.debug(TAG, strings[16] + tag + strings[19] + params);

        JSONObject crash = null;
        CrashHandler crashHandler = CrashHandler.getInstance();

        if (StringUtil.isEmpty(tag)) {
            JLogger.debug(TAG, strings[18]);
            return;
        }

        if (tag.equals(STR_JC)) {
            if (context != null) {
                if (DeviceInfo.isCrashReportEnabled()) {
                    if (crashHandler.tryLockFile(context)) {
                        crash = getCrashReport(context);

                        if (crash != null) {
                            // The file is deleted only after the report has been handed to
                            // LocalStore. A missing file gives a null report, so nothing is stored
                            // or deleted.
                            LocalStore.store(context, crash);
                            deleteCrashFile(context);
                        }

                        // Reached whenever the locks were taken, whether or not there was a report
                        // to store.
                        crashHandler.unlockFile();
                    } else {
                        JLogger.debug(TAG, strings[13]);
                    }
                }
            } else {
                JLogger.warn(TAG, strings[14]);
            }
        } else {
            JLogger.warn(TAG, strings[17]);
            return;
        }
    }

    // Each character is XORed with a key that repeats every five characters.
    private static void decode(String[] values) {
        // Same scheme as in the other collector but with a different five-key cycle; position 8
        // uses key 77, since 8 % 5 is 3.
        for (int n = 0; n < values.length; n++) {
            char[] chars = values[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 8;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            values[n] = new String(chars).intern();
        }
    }

    /**
     * These fields must stay below the static block that fills strings. Static initializers run in
     * textual order, so moving them above it would make them read a null array.
     */
    private final static String  STR_CRASH_FILE = strings[0];
    private static final String  STR_JC = strings[15];
    private final static String  STR_CRASH_TRACE = strings[8];
    private final static String  STR_CRASH_SDK_VER = strings[24];
    private final static String  STR_CRASH_CRASH = strings[28];
    private final static String  STR_CRASH_DEV_ID = strings[11];
    private final static String  STR_CRASH_PKG_VER = strings[6];
    private final static String  STR_CRASH_STACK = strings[9];
    private static final String  STR_PLATFORM = strings[25];
    private final static String  STR_CRASH_REPORT_COUNT = strings[10];
    private final static String  STR_CRASHHANDLER_FILE = strings[20];
    private final static String  STR_CRASH_PKG = strings[5];
    private final static String  STR_DEVICE_INFO = strings[26];
    private final static String  STR_CRASH_HAPPEN_TIME = strings[12];
    private final static String  STR_UNKNOWN = strings[7];



    private static final String TAG = strings[1];

}
