/*
 * Describes one device task (its type, status, priority and last error), with predicates that test
 * type and status against fixed names. getErrorString turns a task error code into a localized
 * message from the application's resources, and getErrorMessage applies it to lastError. With its
 * default values, a new instance reads as finished, top priority and error-free.
 */
package com.jaltatia.wearablecamera.core.device;

import android.text.TextUtils;

import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.app.WearableCameraApplication;
import com.jaltatia.wearablecamera.core.Session2;

public class TaskInfo {
    public Session2 owner;

    public int sn = -1;
    public String uri = "";
    public String type = "";              // task type
    public int count = 0;
    public int duration = 0;
    public String status = "";            // task status
    public int priority = 0;
    public int lastError = 0;
    public boolean loopRecord;
    public boolean emergency;
    public boolean verbose;

    public TaskInfo() {
    }

    /**
     * Sets only type; status stays "", so the task reads as finished.
     */
    public TaskInfo(String type) {
        this.type = type;
    }

    /**
     * Only the seven listed codes map to a resource, for example -12 to R.string.task_error_space;
     * any other code, including 0, returns "" without touching resources.
     */
    public static String getErrorString(int mErrorCode) {
        int stringId = 0;
        switch (mErrorCode) {
            case -1:
                stringId = R.string.task_error_general;
                break;

            case -13:
                stringId = R.string.task_error_memory;
                break;

            case -12:
                stringId = R.string.task_error_space;
                break;

            case -409:
                stringId = R.string.task_error_sd_error;
                break;
            case -410:
                stringId = R.string.task_error_sd_absent;
                break;
            case -411:
                stringId = R.string.task_error_sd_class;
                break;
            case -412:
                stringId = R.string.task_error_file_system_type;
                break;
            default:
                break;
        }
        return stringId == 0 ? "" : WearableCameraApplication.getInstance()
                .getString(stringId);
    }

    public boolean isFinished() {
        // An empty or null status also counts as finished, so the default "" does.
        return "finished".equals(status) || TextUtils.isEmpty(status);
    }

    public boolean isRunning() {
        return "running".equals(status);
    }

    public boolean isSingle() {
        return "single".equals(type);
    }

    public boolean isBurst() {
        return "burst".equals(type);
    }

    public boolean isRecord() {
        return "record".equals(type);
    }

    public boolean isElapsed() {
        return "elapsed".equals(type);
    }

    public boolean isFormat() {
        return "format".equals(type);
    }

    public boolean isBackup() {
        return "backup".equals(type);
    }

    /**
     * Priority 0 is treated as the highest, and it is also the default.
     */
    public boolean isTopPriority() {
        return priority == 0;
    }

    public boolean isUpdate() {
        return "update".equals(type);
    }

    public boolean isConnectPc() {
        return "connect_pc".equals(type);
    }

    /**
     * Any nonzero code counts, even one getErrorString has no message for, so getErrorMessage may
     * return "" while this returns true.
     */
    public boolean hasError() {
        return lastError != 0;
    }

    public String getErrorMessage() {
        return getErrorString(lastError);
    }

    @Override
    public String toString() {
        return "TaskInfo [owner=" + owner + ", sn=" + sn + ", uri=" + uri
                + ", type=" + type + ", count=" + count + ", duration="
                + duration + ", status=" + status + ", priority=" + priority
                + ", lastError=" + lastError + ", loopRecord=" + loopRecord
                + ", emergency=" + emergency + ", verbose=" + verbose + "]";
    }
}
