/*
 * Builds a JSON object of four build facts (model, maker, release name and SDK level) and returns
 * its text; the Context passed in is never read.
 */
package cn.jiguang.analytics.core.collect;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's model, maker and Android version, as JSON text. */
public final class DeviceInfoCollector {

    private DeviceInfoCollector() {
    }

    public static String collect(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("os_version", Build.VERSION.RELEASE);
            // SDK_INT goes in as a number, the other three as strings.
            info.put("sdk_int", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // names are non-null: never thrown
        }
        return info.toString();
    }
}
