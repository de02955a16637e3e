/*
 * Builds a JSON list of the installed applications that currently have a running process and hands
 * it to LocalStore. collect gets the system services and calls buildAppList. That method takes the
 * package names from getRunningPackageNames and walks the installed applications sorted by display
 * name. For each running one it records a label shortened by trimLabel, the package name, and that
 * package's running services with how many seconds each has been active. The static block fills
 * the strings table once at class load, and every key, pattern, charset and message used here is
 * read from it by index.
 */
package cn.jiguang.analytics.core.collect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import cn.jiguang.component.LocalStore;
import cn.jiguang.log.JLogger;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoCollector {

    /**
     * Read by index for JSON keys, the label-cleaning regex, a charset name, a log message and the
     * service name. decode fills it in place at class load, so it is ready before any method runs.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        decode(encoded);
        strings = encoded;
    }

    private static final String TAG = AppInfoCollector.class.getSimpleName();

    /**
     * Merges the pkgList of every running process into one set, so a package shared by several
     * processes is counted once.
     */
    private static Set<String> getRunningPackageNames(ActivityManager am) {
        Set<String> runningPackageNames = new HashSet<String>();

        for (RunningAppProcessInfo runningAppProcessInfo : am.getRunningAppProcesses()) {
            for (String pkg : runningAppProcessInfo.pkgList) {
                runningPackageNames.add(pkg);
            }
        }

        return runningPackageNames;
    }

    private static JSONArray buildAppList(ActivityManager am, PackageManager pm) {
        JSONArray appInfosJson = new JSONArray();
        Set<String> runningPackageNames = getRunningPackageNames(am);
        // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept their data.
        List<ApplicationInfo> applicationInfos = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        // Services are fetched once, capped at 200, and matched against each application below.
        List<RunningServiceInfo> runningServices = am.getRunningServices(200);
        // Sorting by display name sets the order of the output array.
        Collections.sort(applicationInfos, new ApplicationInfo.DisplayNameComparator(pm));
        // activeSince is on the elapsedRealtime clock, so the same clock is read here, once for
        // all services.
        long currentTime = SystemClock.elapsedRealtime();

        for (ApplicationInfo applicationInfo : applicationInfos) {
            String label = trimLabel(applicationInfo.loadLabel(pm).toString(), 30);

            // Installed applications with no running process are skipped entirely.
            if (runningPackageNames.contains(applicationInfo.packageName)) {
                JSONObject appInfoJson = new JSONObject();
                JSONArray serviceJsons = new JSONArray();

                for (RunningServiceInfo service : runningServices) {
                    if (service.service.getPackageName().equals(applicationInfo.packageName)) {
                        JSONObject serviceJson = new JSONObject();
                        long activeSince = currentTime - service.activeSince;
                        // The division is integer division, so 65432 ms becomes 65 before
                        // Math.round sees it.
                        long activeSeconds = Math.round(activeSince / 1000L);
                        try {
                            serviceJson.put(strings[6], service.service.getShortClassName());
                            serviceJson.put(strings[3], activeSeconds);
                            serviceJsons.put(serviceJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    appInfoJson.put(strings[4], label);
                    appInfoJson.put(strings[2], applicationInfo.packageName);
                    appInfoJson.put(strings[5], serviceJsons);
                    appInfosJson.put(appInfoJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return appInfosJson;
    }

    /**
     * Removes every match of the stored regex, then caps the label by byte length under the
     * platform default charset. A null label is returned as is.
     */
    private static String trimLabel(String label, int limit) {
        if (label != null) {
            label = Pattern.compile(strings[0]).matcher(label).replaceAll("");
            try {
                byte[] labelBytes = label.getBytes();
                if (labelBytes.length > limit) {
                    // Decodes the first limit bytes with the stored charset and keeps that many
                    // leading characters. For example, if those 30 bytes decode to 10 characters,
                    // the label keeps its first 10.
                    label = label.substring(0, (new String(labelBytes, 0, limit, strings[1])).length());
                }
            } catch (UnsupportedEncodingException e) {
                // On an unknown charset the label is returned with the regex matches removed but
                // not shortened.
                JLogger.error(TAG, e.getMessage());
            }
        }

        return label;
    }

    public static void collect(Context context) {
        JLogger.info(TAG, strings[8]);
        ActivityManager am = (ActivityManager) context.getSystemService(strings[7]);
        PackageManager pm = context.getPackageManager();

        JSONArray appInfosJson = buildAppList(am, pm);
        // When no installed application is running, nothing is stored.
        if (appInfosJson == null || 0 == appInfosJson.length()) {
            return;
        }
        LocalStore.store(context, appInfosJson);
    }

    // Each character is XORed with a key that repeats every five characters.
    private static void decode(String[] values) {
        for (int n = 0; n < values.length; n++) {
            char[] chars = values[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            // Interning makes equal results share one String instance. The XOR is its own inverse,
            // so applying decode twice would restore the input. For example, position 7 uses key
            // 4, because 7 % 5 is 2.
            values[n] = new String(chars).intern();
        }
    }
}
