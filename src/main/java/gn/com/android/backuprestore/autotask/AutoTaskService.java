/*
 * Runs one scheduled backup check each time it is started and then stops itself. It reads the
 * backup mode and the selected modules from default shared preferences and picks a storage,
 * preferring the SD card over internal storage. It then compares the current time with
 * AutoTaskUtil's next check time. Manual mode does nothing, remind mode may post a notification,
 * and auto mode confirms that a selected module holds data before handing the module mask to
 * BackupService. When the email module is selected and GlobalServices has no assist service, it
 * instead asks TaskManager to bind that service and leaves itself running.
 */
package gn.com.android.backuprestore.autotask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import gn.com.android.backuprestore.BackupService;
import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.business.TaskManager;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.group.SystemDataGroup;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.storage.InternalStorage;
import gn.com.android.backuprestore.storage.SDCardStorage;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoTaskService extends Service {
    /**
     * Preference key whose value is manual_mode, remind_mode or auto_mode, mapped to the codes
     * below by getBackupMode.
     */
    private static final String ACTIVEKEY_STRING = "activekey_string";
    private static final int BACKUP_AUTO_MODE = 3;
    private static final int BACKUP_MANUAL_MODE = 1;
    private static final int BACKUP_REMIND_MODE = 2;
    private static final String TAG = "AutoTaskService";
    /**
     * Overwritten from preferences in onStart before any mode check reads it.
     */
    private int backupMode = BACKUP_MANUAL_MODE;
    private SystemDataGroup systemDataGroup;
    /**
     * Set only on the path that binds the assist service; the backup path never uses it.
     */
    private TaskManager taskManager = null;

    public void onCreate() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onCreate();
    }

    public void onDestroy() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        LogUtils.log(TAG, Utils.getFunctionName());
        return null;
    }

    public void onStart(Intent intent, int startId) {
        long nowTime = 0;
        LogUtils.log(TAG, Utils.getFunctionName() + ":" + Utils.getThreadName());
        // Work goes ahead when MODULE_EMAIL is not among the selected tasks, or when the assist
        // service already exists. Otherwise the assist service is bound and this run ends without
        // stopSelf.
        if (!Utils.hasThisModule(getAutoBackupTask(), ModuleName.MODULE_EMAIL) || GlobalServices.getInstance().getAssistService() != null) {
            // This test only chooses the log message; both branches continue the same way.
            if (!Utils.hasThisModule(getAutoBackupTask(), ModuleName.MODULE_EMAIL)) {
                LogUtils.log(TAG, Utils.getFunctionName() + ":tasks do not has MODULE_EMAIL");
            } else {
                LogUtils.log(TAG, Utils.getFunctionName() + ":Assist is not null");
            }
            // The mode is read only once work can go ahead, so the bind path never reads it.
            this.backupMode = getBackupMode();
            // When no storage is usable, control skips this block and ends with the no-storage
            // notification below.
            if (GBKStorageManager.getInstance(getApplication()).isAnyStorageCanUse()) {
                InternalStorage internalStorage = new InternalStorage();
                SDCardStorage sdCardStorage = new SDCardStorage();
                // The SD card wins whenever it exists and isFull(2097152) is false. Internal
                // storage is used only under the same test, and if both fail the run ends with a
                // notification.
                if (sdCardStorage.exist() && !sdCardStorage.isFull(2097152)) {
                    LogUtils.log(TAG, "autoBackup We selected SDCARD Storage to use");
                    // Storage is switched before the mode is known, so manual and remind runs
                    // change it too.
                    GBKStorageManager.getInstance(this).changeStorage(sdCardStorage);
                } else if (!internalStorage.exist() || internalStorage.isFull(2097152)) {
                    LogUtils.log(TAG, "autoBackup  Internal Storage is full");
                    Utils.notifyUser(getString(R.string.auto_backup_fail), getString(R.string.auto_backup_fail), getString(R.string.sd_not_enough_message), this);
                    stopSelf();
                    return;
                } else {
                    LogUtils.log(TAG, "autoBackup We selected Internal Storage to use");
                    GBKStorageManager.getInstance(this).changeStorage(internalStorage);
                }
                // The current time is taken only after storage is chosen, and needBackupNow
                // compares it with the stored next check time.
                nowTime = System.currentTimeMillis();
                long checkTime = AutoTaskUtil.getNextCheckTime(this);
                // Manual mode stops without calling needBackupNow, so the schedule is left
                // untouched.
                if (this.backupMode == BACKUP_MANUAL_MODE) {
                    LogUtils.log(TAG, Utils.getFunctionName() + " manual mode stop!");
                    stopSelf();
                } else if (this.backupMode == BACKUP_REMIND_MODE) {
                    LogUtils.log(TAG, Utils.getFunctionName() + " remind mode!");
                    // needBackupNow either advances the schedule or calls checkNextTime whatever
                    // it returns, so remind mode moves the schedule even when it posts nothing.
                    if (needBackupNow(nowTime, checkTime)) {
                        Utils.notifyUser(getString(R.string.notify_backup), getString(R.string.notify_backup_title), getString(R.string.notify_backup), this);
                    }
                    stopSelf();
                } else if (this.backupMode == BACKUP_AUTO_MODE) {
                    LogUtils.log(TAG, Utils.getFunctionName() + " auto mode!");
                    if (!needBackupNow(nowTime, checkTime)) {
                        LogUtils.logd(TAG, Utils.getFunctionName() + "Time validation failed, need't backup!");
                        stopSelf();
                    } else {
                        // A mask of 0 is treated as no module selected and ends in a failure
                        // notification.
                        long tasks = getAutoBackupTask();
                        if (tasks == 0) {
                            LogUtils.log(TAG, Utils.getFunctionName() + " no set task!");
                            Utils.notifyUser(getString(R.string.auto_backup_fail), getString(R.string.auto_backup_fail), getString(R.string.auto_backup_fail_no_options), this);
                            stopSelf();
                        } else {
                            try {
                                // The data group is built here only to count data. Any exception
                                // in this check postpones the backup by one day through
                                // delayOneDay instead of starting it.
                                this.systemDataGroup = new SystemDataGroup(getApplication());
                                this.systemDataGroup.initData();
                                List<GroupItem> allSystemItems = this.systemDataGroup.getItems();
                                // Stays true unless a selected item reports a positive backup
                                // count. For example, with two selected items whose counts are 0
                                // and 5, the second clears it and the backup goes ahead.
                                boolean isShowMessage = true;
                                if (allSystemItems != null) {
                                    for (GroupItem gi : allSystemItems) {
                                        // The item's id is tested against the mask, so unselected
                                        // items are ignored even when they hold data.
                                        if (Utils.hasThisModule(tasks, gi.getId())) {
                                            int count = gi.getBackupCount();
                                            if (count > 0) {
                                                isShowMessage = false;
                                            }
                                        }
                                    }
                                    if (isShowMessage) {
                                        Utils.notifyUser(getString(R.string.auto_backup_fail), getString(R.string.auto_backup_fail), getString(R.string.select_item_no_data), this);
                                        stopSelf();
                                        return;
                                    }
                                } else {
                                    // A null item list skips the data check, and the backup still
                                    // goes ahead.
                                    LogUtils.logd(TAG, Utils.getFunctionName() + "allSystemItems is null...");
                                }
                            } catch (Exception e) {
                                LogUtils.loge(TAG, Utils.getFunctionName() + "Exception", e);
                                AutoTaskUtil.delayOneDay(getApplication());
                                stopSelf();
                                return;
                            }
                            // A task already running in ProgressCenter postpones the auto backup
                            // by one day; it is not queued.
                            if (ProgressCenter.getInstance().isRunning()) {
                                Toast.makeText(this, getString(R.string.task_is_running_cancel_auto), Toast.LENGTH_SHORT).show();
                                AutoTaskUtil.delayOneDay(getApplication());
                                stopSelf();
                            } else {
                                // stopSelf follows at once; the backup itself is left to
                                // BackupService.
                                startAutoBackup(tasks);
                                stopSelf();
                            }
                        }
                    }
                }
                return;
            }
            // Reached only when isAnyStorageCanUse reported no usable storage.
            LogUtils.logv(TAG, Utils.getFunctionName() + " No SD card available  ");
            Utils.notifyUser(getString(R.string.auto_backup_fail), getString(R.string.auto_backup_fail), getString(R.string.no_storage), this);
            LogUtils.logv(TAG, Utils.getFunctionName() + " stopSelf  return .");
            stopSelf();
            return;
        }
        // This path has no stopSelf, so the service stays started after the bind request.
        LogUtils.log(TAG, Utils.getFunctionName() + ":Assist is null,start bindAssist Task");
        this.taskManager = new TaskManager(this);
        this.taskManager.startBindAssistTask();
    }

    private int getBackupMode() {
        // A missing key defaults to manual_mode, and the chain below also maps any unrecognised
        // string to manual.
        String modeValue = PreferenceManager.getDefaultSharedPreferences(this).getString(ACTIVEKEY_STRING, "manual_mode");
        int mode = BACKUP_MANUAL_MODE;
        if (modeValue.equals("manual_mode")) {
            mode = BACKUP_MANUAL_MODE;
        } else if (modeValue.equals("remind_mode")) {
            mode = BACKUP_REMIND_MODE;
        } else if (modeValue.equals("auto_mode")) {
            mode = BACKUP_AUTO_MODE;
        }
        LogUtils.log(TAG, Utils.getFunctionName() + " modeValue = " + modeValue);
        return mode;
    }

    /**
     * Builds the module mask from the auto_backup_option string set by parsing each entry as a
     * long and combining the list with Utils.taskListToLong. A non-numeric entry makes parseLong
     * throw NumberFormatException. The first call in onStart is outside any try, so that exception
     * leaves onStart.
     */
    private long getAutoBackupTask() {
        List<Long> list = new ArrayList<Long>();
        // The empty default makes a missing preference behave like an empty selection.
        Set<String> emptySet = new HashSet<String>();
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("auto_backup_option", emptySet);
        if (set.isEmpty()) {
            LogUtils.log(TAG, Utils.getFunctionName() + " set is empty");
        } else {
            for (String option : set) {
                list.add(Long.parseLong(option));
            }
        }
        long tasks = Utils.taskListToLong(list);
        LogUtils.log(TAG, Utils.getFunctionName() + " tasks = " + tasks);
        return tasks;
    }

    private void startAutoBackup(long tasks) {
        LogUtils.log(TAG, Utils.getFunctionName() + " >>> ");
        Intent it = new Intent(this, BackupService.class);
        // The mask, AUTO_BACKUP mode and a notification flag of true travel as extras to
        // BackupService.
        it.putExtra("tasks", tasks);
        it.putExtra("mode", BackupOperationType.AUTO_BACKUP);
        it.putExtra("notification", true);
        startService(it);
        LogUtils.log(TAG, Utils.getFunctionName() + " <<< ");
    }

    /**
     * Returns true when nowTime and checkTime are at most 30000 ms apart in either direction and
     * share the same Calendar.MINUTE. A true result advances the schedule with
     * recomputeNextTime; a false one calls checkNextTime.
     */
    private boolean needBackupNow(long nowTime, long checkTime) {
        LogUtils.logd(TAG, Utils.getFunctionName() + "nowTime   = " + AutoTaskUtil.printTime(nowTime) + " nowTime = " + nowTime);
        LogUtils.logd(TAG, Utils.getFunctionName() + "checkTime = " + AutoTaskUtil.printTime(checkTime) + " checkTime = " + checkTime);
        boolean needBackup = false;
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(nowTime);
        int nowMinute = nowCalendar.get(Calendar.MINUTE);
        Calendar checkCalendar = Calendar.getInstance();
        checkCalendar.setTimeInMillis(checkTime);
        int checkMinute = checkCalendar.get(Calendar.MINUTE);
        LogUtils.logd(TAG, "(nowTime-checkTime) = " + (nowTime - checkTime));
        // Back up only when the check time lies in the same minute and within 30 seconds of now
        if (nowTime >= checkTime) {
            // Example of a late check: with the check at 10:00:00, a run at 10:00:20 passes (20000
            // ms, same minute). A run at 10:00:40 is in the same minute but 40000 ms late, so it
            // fails.
            if (nowMinute != checkMinute || nowTime - checkTime > 30000) {
                LogUtils.logd(TAG, Utils.getFunctionName() + "Time validation failed!");
                AutoTaskUtil.showAutoBackupToast(this, checkTime, "needBackupNow = false");
                LogUtils.logd(TAG, Utils.getFunctionName() + "needBackupNow = false");
                AutoTaskUtil.checkNextTime(this);
                needBackup = false;
            } else {
                AutoTaskUtil.showAutoBackupToast(this, checkTime, "needBackupNow = true");
                LogUtils.logd(TAG, Utils.getFunctionName() + "needBackupNow = true, ok..........");
                AutoTaskUtil.recomputeNextTime(this);
                needBackup = true;
            }
        } else if (nowMinute == checkMinute && checkTime - nowTime <= 30000) {
            AutoTaskUtil.showAutoBackupToast(this, checkTime, "needBackupNow = true");
            LogUtils.logd(TAG, Utils.getFunctionName() + "needBackupNow = true, ok 2..........");
            AutoTaskUtil.recomputeNextTime(this);
            needBackup = true;
        } else {
            LogUtils.logd(TAG, Utils.getFunctionName() + "Time validation failed!");
            AutoTaskUtil.showAutoBackupToast(this, checkTime, "needBackupNow = false");
            LogUtils.logd(TAG, Utils.getFunctionName() + "needBackupNow = false");
            AutoTaskUtil.checkNextTime(this);
            needBackup = false;
        }
        return needBackup;
    }
}
