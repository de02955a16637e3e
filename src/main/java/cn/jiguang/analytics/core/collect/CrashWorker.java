/*
 * Reports one recorded crash off the calling thread. When reporting is on and the handler's file
 * lock is taken, the crash is appended to LocalStore's pending reports and its crash file is
 * deleted. The lock is then freed.
 */
package cn.jiguang.analytics.core.collect;

import cn.jiguang.base.config.DeviceInfo;
import cn.jiguang.component.LocalStore;

import org.json.JSONObject;

/** Reports the crash just recorded, as CrashHandler.reportCrash does, on a thread of its own. */
final class CrashWorker extends Thread {

    private final CrashHandler handler;

    CrashWorker(CrashHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // unlockFile is reached only after a successful tryLockFile, so a failed try leaves
        // nothing to release.
        if (DeviceInfo.isCrashReportEnabled() && handler.tryLockFile(handler.appContext)) {
            JSONObject crash = CrashHandler.getCrashReport(handler.appContext);
            if (crash != null) {
                LocalStore.store(handler.appContext, crash);
                CrashHandler.deleteCrashFile(handler.appContext);
            }
            handler.unlockFile();
        }
    }
}
