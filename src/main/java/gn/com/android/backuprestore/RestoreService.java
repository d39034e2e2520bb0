/*
 * Runs a restore in the background. Each start command builds a TaskManager and starts a restore
 * from the intent's path, module mask, optional APK package list and mode. Bound clients get a
 * binder whose enableNotification moves the service between the foreground with a progress
 * notification and the background with none. A ProgressCenter observer advances the static module
 * counters of both progress screens, forwards progress to the notification while it is enabled,
 * and stops the service when the restore finishes or is stopped.
 */
package gn.com.android.backuprestore;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import gn.com.android.backuprestore.aidl.INotificationEnable;
import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.business.TaskManager;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.progress.ProgressItem;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RestoreService extends Service {

    private static final String TAG = "RestoreService";
    private TaskManager taskManager = null;
    private NotificationProgressManager notificationProgressManager;
    private boolean enableNotification = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // 绑定辅助服务
        GlobalServices.getInstance().bindAssistService(this);
        Intent intent = new Intent(getApplication(), RestoreProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The pending intent opens RestoreProgressActivity in a new task and is given to the
        // notification helper.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), 0, intent, 0);
        notificationProgressManager = new NotificationProgressManager(getApplication(), pendingIntent);

    }

    @Override
    public void onDestroy() {
        GlobalServices.getInstance().unbindAssistService(this);
        ProgressCenter.getInstance().unRegisterProgressObserver(progressObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them act on this service's fields.
        return new NotificationEnableImp();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command creates a new TaskManager and registers the observer again before
        // starting the restore.
        taskManager = new TaskManager(this);

        ProgressCenter.getInstance().registerProgressObserver(progressObserver);
        LogUtils.log(TAG, Utils.getFunctionName());
         String path = intent.getStringExtra("path");
         long allTask = intent.getLongExtra("allTask", 0);
        Map<Long, Object> params = new HashMap<Long, Object>();
        // An absent or empty package list leaves params without an APK entry.
        if (Utils.hasThisModule(allTask, ModuleName.MODULE_APK)) {
            ArrayList<String> packages = intent.getStringArrayListExtra("packages");
            // 当不是restoreall时，执行下列语句
            if (packages != null && !packages.isEmpty()) {
                params.put(ModuleName.MODULE_APK, packages);
            }
        }
        // 通过Intent获取到mode
        int mode = intent.getIntExtra("mode", BackupOperationType.MANUAL_RESTORE);
        taskManager.setBackupMode(mode);
        taskManager.startRestoreTask(path, allTask, params);
        // With START_NOT_STICKY the system does not restart the service with a null intent, so the
        // intent reads above see the caller's intent.
        return START_NOT_STICKY;
    }

    public class NotificationEnableImp extends INotificationEnable.Stub {

        @Override
        public void enableNotification(boolean enable) throws RemoteException {
            // Before any start command there is no task, so any notification is cleared; the flag
            // is still stored below.
            if (taskManager == null) {
            	notificationProgressManager.cancel();
            }
            // Stored before the checks so later progress updates follow the latest setting even
            // when no notification is shown now.
            enableNotification = enable;
            if (!ProgressCenter.getInstance().isFinished() && !ProgressCenter.getInstance().isStopped()) {
                ProgressItem item = ProgressCenter.getInstance().getCurrentItem();
                if (enable && item != null) {
                    // 当前获取进度方式为拉取方式(是为正在进行但未开始时可能item为空)
                    startForeground(R.id.notification_id, new Notification()); // 设置当前service可以为前台优先级，即免被杀
                    long module = item.getType();
                    String message = Utils.getProgressString(RestoreService.this, module, false);
                    int progress = ProgressCenter.getInstance().getCurrentItemProgress();
                    // This first notification passes module 0 rather than the item type; its
                    // message already names the module.
                    notificationProgressManager.notifyProgress(0l, progress, message, false);
                } else {
                    stopForeground(true); // 如果存在通知就清除了禁止被杀死的特性
                    notificationProgressManager.cancel();
                }
            // 恢复已经结束或中止，清空通知，且停止禁止被杀死的特性
            } else {
                stopForeground(true); // 如果存在通知就清除了禁止被杀死的特性
                notificationProgressManager.cancel();
            }
        }
    }

    private ProgressCenter.UpdateProgressObserver progressObserver = new ProgressCenter.UpdateProgressObserver() {

        @Override
        public void update(long moule, int progress, String currentPackageName, int appRestored, int appTotal) {
            // A non-APK update whose module differs from either screen's stored last module
            // records it in both and increments both counters. With modules A, A, B after a run
            // whose last module was neither, the counters rise by 2.
            if (moule != ModuleName.MODULE_APK && (moule != BackupProgressActivity.lastBackupModule || moule != RestoreProgressActivity.lastBackupModule)) {
                BackupProgressActivity.lastBackupModule = moule;
                RestoreProgressActivity.lastBackupModule = moule;
                BackupProgressActivity.currentSystemCount++;
                RestoreProgressActivity.currentSystemCount++;
            }
            LogUtils.log(TAG, Utils.getFunctionName());
            if (enableNotification) {
                notificationProgressManager.notifyProgress(moule, progress, Utils.getProgressString(RestoreService.this, moule, false), false);
            }
        }

        @Override
        public void finished() {

            // Foreground mode is left only if the notification was on, but the service stops
            // itself in every case.
            if (enableNotification) {
                // 移除通知(强制移除，即使正在执行中)
                stopForeground(true);
                notificationProgressManager.finish(false);
            }
            stopSelf();
        }

        @Override
        public void stopped() {
            if (enableNotification) {
                stopForeground(true);
                notificationProgressManager.stop(false);
            }
            stopSelf();

        }
    };
}
