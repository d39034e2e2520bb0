/*
 * Runs a backup as a started service and reports its progress. onStartCommand reads the module
 * bitmask, the optional APK package list and the mode from the intent extras, then hands them to a
 * new TaskManager. A ProgressCenter observer mirrors each progress update in a notification and
 * updates the static module counters on BackupProgressActivity and RestoreProgressActivity.
 * Clients bind through INotificationEnable to switch the notification on or off during a run. The
 * service stops itself when the run finishes or is stopped.
 */
package gn.com.android.backuprestore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import gn.com.android.backuprestore.aidl.INotificationEnable;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.business.TaskManager;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.progress.ProgressItem;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackupService extends Service {

    private static final String TAG = "BackupService";
    private NotificationProgressManager notificationProgressManager;
    private TaskManager taskManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The assist service is bound on creation and unbound in onDestroy, so the two calls stay
        // paired.
        GlobalServices.getInstance().bindAssistService(this);
        if (GlobalServices.getInstance().getAssistService() == null) {
            LogUtils.loge(TAG, Utils.getFunctionName() + " getAssistService null");
        } else {
            LogUtils.logd(TAG, Utils.getFunctionName() + " getAssistService is ok ...");
        }
        LogUtils.logd(TAG, Utils.getFunctionName() + " bindLauncherServiceSync(this)");

        Intent intent = new Intent(getApplication(), BackupProgressActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the notification starts the progress screen
        // from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mBacakupPendingIntent = PendingIntent.getActivity(getApplication(),
                0, intent, 0);
        notificationProgressManager = new NotificationProgressManager(getApplication(), mBacakupPendingIntent);
    }

    @Override
    public void onDestroy() {
        GlobalServices.getInstance().unbindAssistService(this);
        ProgressCenter.getInstance().unRegisterProgressObserver(progressObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new stub, but all stubs share this service's notification state.
        return new NotificationEnableImp();
    }

    private boolean enableNotification = false;

    public class NotificationEnableImp extends INotificationEnable.Stub {
        @Override
        public void enableNotification(boolean enable) throws RemoteException {
            // No start command has arrived yet, so any leftover notification is removed.
            if(null == taskManager){
                notificationProgressManager.cancel();
            }
            enableNotification = enable;
            // Once the run has ended, enabling does nothing except clear the foreground state and
            // the notification.
            if (ProgressCenter.getInstance().isFinished() || ProgressCenter.getInstance().isStopped()) {
                stopForeground(true);
                notificationProgressManager.cancel();
                return;
            }
            ProgressItem currentItem = ProgressCenter.getInstance().getCurrentItem();
            if (!enable || currentItem == null) {
                stopForeground(true);
                notificationProgressManager.cancel();
                return;
            }
            // should create a foreground Notification
            startForeground(R.id.notification_id, new Notification());
            // The current item's module type selects the progress text; the first notification
            // uses 0 as its module and the current item's progress.
            long module = currentItem.getType();
            String contents = Utils.getProgressString(BackupService.this, module, true);
            int progress = ProgressCenter.getInstance().getCurrentItemProgress();
            // notify notification that has been displayed
            notificationProgressManager.notifyProgress(0L, progress, contents, true);
        }
    }

    private ProgressCenter.UpdateProgressObserver progressObserver = new ProgressCenter.UpdateProgressObserver() {
        @Override
        public void update(long module, int progress, String contents, int numberOfMedia, int numberOfTotal) {
            // update the item notification with progress
            if (module != ModuleName.MODULE_APK) {
                // A new non-APK module bumps both activities' counters. For example, the updates
                // contact, contact, SMS move currentSystemCount 0 → 1 → 1 → 2.
                if(module != BackupProgressActivity.lastBackupModule || module!=RestoreProgressActivity.lastBackupModule){
                    BackupProgressActivity.lastBackupModule = module;
                    RestoreProgressActivity.lastBackupModule = module;
                    BackupProgressActivity.currentSystemCount += 1;
                    RestoreProgressActivity.currentSystemCount += 1;
                }
            }
            if (enableNotification) {
                notificationProgressManager.notifyProgress(module, progress,
                        Utils.getProgressString(BackupService.this, module, true), true);
            }
        }

        @Override
        public void finished() {
            if (enableNotification) {
                stopForeground(true);
                notificationProgressManager.finish(true);
                // AUTO_BACKUP gets the auto-backup toast; every other mode gets the plain backup
                // toast.
                if (ProgressCenter.getInstance().getCurrentMode() == BackupOperationType.AUTO_BACKUP) {
                    Toast.makeText(BackupService.this, R.string.auto_backup_is_complete, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BackupService.this, R.string.backup_is_complete, Toast.LENGTH_SHORT).show();
                }
            }
            // The service stops itself in both the finished and the stopped case, whether or not
            // the notification is enabled.
            stopSelf();
        }

        @Override
        public void stopped() {
            if (enableNotification) {
                stopForeground(true);
                notificationProgressManager.stop(true);
            }
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        taskManager = new TaskManager(this);
        ProgressCenter.getInstance().registerProgressObserver(progressObserver);
        LogUtils.log(TAG, Utils.getFunctionName());
        // construct tasks and start backup
        Map<Long, Object> objects = new HashMap<Long, Object>();
        // The tasks extra is a module bitmask; a missing extra gives 0.
        long tasks = intent.getLongExtra("tasks", 0);
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_APK)) {
            // The package list is passed only when the APK bit is set, keyed by MODULE_APK.
            ArrayList<String> arrayList = intent.getStringArrayListExtra("packages");
            objects.put(ModuleName.MODULE_APK, arrayList);
        }
        boolean notification = intent.getBooleanExtra("notification", false);
        // This extra can only turn the notification on; a false value keeps whatever a bound
        // client set.
        if (notification) {
            // Activity is foreground
            enableNotification = true;
        }
        int mode = intent.getIntExtra("mode", BackupOperationType.MANUAL_BACKUP);
        // Only AUTO_BACKUP makes the service reset and start ProgressCenter, go foreground and reset
        // the progress counters itself.
        if (mode == BackupOperationType.AUTO_BACKUP) {
            StopFlag.clear();
            ProgressCenter.getInstance().reset();
            ProgressCenter.getInstance().start();
            startForeground(R.id.notification_id, new Notification());
            // Sets the total the progress screen counts system modules against, and restarts its
            // counters at zero.
            BackupProgressActivity.systemGroupCount = getTasksCount(tasks);
            BackupProgressActivity.lastBackupModule = 0L;
            BackupProgressActivity.currentSystemCount = 0;
        }
        taskManager.setBackupMode(mode);
        taskManager.startBackupTask(tasks, objects);
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts the five system modules set in the bitmask; the APK module is not counted. For
     * example, contact plus SMS plus APK gives 2.
     */
    private int getTasksCount(long tasks) {
        int count = 0;
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_CONTACT)) {
            count++;
        }
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_SMS)) {
            count++;
        }
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_CALLLOG)) {
            count++;
        }
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_EMAIL)) {
            count++;
        }
        if (Utils.hasThisModule(tasks, ModuleName.MODULE_CALENDAR)) {
            count++;
        }
        return count;
    }
}
