/*
 * Re-arms the automatic backup schedule through AutoTaskUtil in response to system broadcasts.
 * After boot it calls checkNextTime and then resetAutoTask. A manual clock change calls only
 * resetAutoTask. A time-zone change is only logged, and any other action is ignored.
 */
package gn.com.android.backuprestore.autotask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class AutoTaskReceiver extends BroadcastReceiver {
    private static final String TAG = "AutoTaskReceiver";

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.log(TAG, Utils.getFunctionName() + "action = " + action);
        // On boot the next time is checked before the task is reset; later broadcasts skip the
        // check.
        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            AutoTaskUtil.checkNextTime(context);
            AutoTaskUtil.resetAutoTask(context);
        } else if (action.equals("android.intent.action.TIME_SET")) {
            LogUtils.log(TAG, Utils.getFunctionName() + "action_time_changed");
            AutoTaskUtil.resetAutoTask(context);
            return;
        } else if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
            LogUtils.log(TAG, Utils.getFunctionName() + "action_timezone_changed");
            return;
        } else {
            return;
        }
    }
}
