/*
 * Collects progress from every module of a backup or restore run and forwards it to registered
 * observers. setTasks builds one progress item per module bit in the task mask, choosing the
 * backup or restore variant. updateProgress routes each step report to its item and finishes the
 * previous item when the active module changes. It notifies observers only when the module or its
 * percentage changed. finish and stop notify observers, then pass the event to the current State,
 * which changeState swaps and the is* checks test by class.
 */
package gn.com.android.backuprestore.progress;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.progress.module.AlarmBackupProgress;
import gn.com.android.backuprestore.progress.module.AlarmRestoreProgress;
import gn.com.android.backuprestore.progress.module.ApkBackupProgress;
import gn.com.android.backuprestore.progress.module.ApkRestoreProgress;
import gn.com.android.backuprestore.progress.module.CalendarBackupProgress;
import gn.com.android.backuprestore.progress.module.CalendarRestoreProgress;
import gn.com.android.backuprestore.progress.module.CallLogBackupProgress;
import gn.com.android.backuprestore.progress.module.CallLogRestoreProgress;
import gn.com.android.backuprestore.progress.module.ContactsBackupProgress;
import gn.com.android.backuprestore.progress.module.ContactsRestoreProgress;
import gn.com.android.backuprestore.progress.module.EmailBackupProgress;
import gn.com.android.backuprestore.progress.module.EmailRestoreProgress;
import gn.com.android.backuprestore.progress.module.LauncherBackupProgress;
import gn.com.android.backuprestore.progress.module.LauncherRestoreProgress;
import gn.com.android.backuprestore.progress.module.SettingsBackupProgress;
import gn.com.android.backuprestore.progress.module.SettingsRestoreProgress;
import gn.com.android.backuprestore.progress.module.SmsBackupProgress;
import gn.com.android.backuprestore.progress.module.SmsRestoreProgress;
import gn.com.android.backuprestore.progress.state.FinishedState;
import gn.com.android.backuprestore.progress.state.RunningState;
import gn.com.android.backuprestore.progress.state.StartState;
import gn.com.android.backuprestore.progress.state.State;
import gn.com.android.backuprestore.progress.state.StoppedState;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 进度管理中心，负责收集各个项目的进度，并转发给进度监听接口。
 *
 */
public class ProgressCenter {

    private static final String TAG = "ProgressCenter";

    /**进度中心实例。*/
    private static ProgressCenter instance;

    /**进度项ID与进度项的映射表，包括所有进度项。*/
    private Map<Long, ProgressItem> itemMap = new HashMap<Long, ProgressItem>();

    /**当前进度项。*/
    private ProgressItem currentItem;

    /**当前进行的操作（备份/恢复）。*/
    private int currentMode = BackupOperationType.MANUAL_BACKUP;

    /**上一次记录的进度，初始为0。*/
    private int lastProgress = 0;

    /**当前状态。*/
    private State currentState = new StartState(this);

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    private ProgressCenter() {
    }

    /**
     * 进度更新监听接口。
     *
     */
    public interface UpdateProgressObserver {
        void update(long module, int progress, String state, int mPosition, int mTotalSize);
        void stopped();
        void finished();
    }

    /**
     * 获取实例。
     *
     * @return 进度中心实例
     */
    public static ProgressCenter getInstance() {
        // The instance is created on the first call and reused afterwards, so every caller shares
        // the same item map, observers and state.
        if (instance == null) {
            instance = new ProgressCenter();
        }
        return instance;
    }

    /**
     * 启动进度组件。
     */
    public void start() {
        currentState.start();
    }

    /**
     * 重置进度组件。
     */
    public void reset() {
        // A new map is assigned rather than cleared, and lastProgress returns to 0, so the first
        // update after a reset is treated as a change.
        currentItem = null;
        itemMap = new HashMap<Long, ProgressItem>();
        lastProgress = 0;
        currentState.reset();
    }

    /**
     * 设置当前备份或恢复的功能项，并准备生成相应的总进度数据。
     *
     * @param isBackup 是否为备份
     * @param task 要备份或恢复的功能项ID组合，每个功能项占一个二进制位
     */
    public void setTasks(boolean isBackup, long task) {
        // Items from any previous call are discarded and fresh ones start at zero. Modules whose
        // bit is absent get no item, so their later updates are ignored by updateProgress.
        itemMap.clear();
        if (Utils.hasThisModule(task, ModuleName.MODULE_CONTACT)) {
            itemMap.put(ModuleName.MODULE_CONTACT, isBackup ? new ContactsBackupProgress():
                new ContactsRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_SMS)) {
            itemMap.put(ModuleName.MODULE_SMS, isBackup ? new SmsBackupProgress():
                new SmsRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_CALLLOG)) {
            itemMap.put(ModuleName.MODULE_CALLLOG, isBackup ? new CallLogBackupProgress():
                new CallLogRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_APK)) {
            itemMap.put(ModuleName.MODULE_APK, isBackup ? new ApkBackupProgress() :
                    new ApkRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_SETTINGS)) {
            itemMap.put(ModuleName.MODULE_SETTINGS, isBackup ? new SettingsBackupProgress():
                new SettingsRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_EMAIL)) {
            itemMap.put(ModuleName.MODULE_EMAIL, isBackup ? new EmailBackupProgress() :
                new EmailRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_CALENDAR)) {
            itemMap.put(ModuleName.MODULE_CALENDAR, isBackup ? new CalendarBackupProgress():
                new CalendarRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_LAUNCHER)) {
            itemMap.put(ModuleName.MODULE_LAUNCHER, isBackup ? new LauncherBackupProgress():
                new LauncherRestoreProgress());
        }
        if (Utils.hasThisModule(task, ModuleName.MODULE_ALARM)) {
            itemMap.put(ModuleName.MODULE_ALARM, isBackup ? new AlarmBackupProgress() :
                new AlarmRestoreProgress());
        }
    }

    /**
     * 更新进度项信息。
     *
     * @param module 进度项ID
     * @param type 进度项描述的操作类型
     * @param progress 进度项当前进度值
     * @param total 进度项总进度值
     */
    public synchronized void updateProgress(long module, int type, int progress, int total) {
        // Synchronized with finish and stop, so an update cannot interleave with their observer
        // notifications.
        ProgressItem itemProgress = itemMap.get(module);

        if (itemProgress != null) {
            // The item is updated even when nothing is forwarded below, which keeps its step
            // timing current.
            itemProgress.updateStepProgress(type, progress, total);
            // Observers hear about an update only when the active module changed or its percentage
            // differs from the last forwarded one. For example, repeated reports that leave the
            // module at 40 produce a single notification.
            if (currentItem != itemProgress || lastProgress != currentItem.getProgress()) {
                if (currentItem != itemProgress) {
                    // The previous module is closed out when a different module reports, unless it
                    // already reached 100 on its own.
                    if (currentItem != null && !currentItem.isOver()) {
                        currentItem.finish();
                    }
                }
                currentItem = itemProgress;
                // This is recorded before the APK filter below, so a suppressed APK update still
                // counts as seen and is not resent.
                lastProgress = currentItem.getProgress();

                LogUtils.log(TAG, Utils.getFunctionName()+" update Progress to listener. "
                        + "progress = " + currentItem.getProgress() + " , module = "
                        + currentItem.getType());

                // 应用模块只在完成或进度未满时通知
                if (currentItem.getType() != ModuleName.MODULE_APK) {
                    for (UpdateProgressObserver observer : observers) {
                        // The raw position and total of this report are passed along with the
                        // module percentage; the state argument is always empty here.
                        observer.update(currentItem.getType(), currentItem.getProgress(), "",
                                progress, total);
                    }
                } else {
                    // A total of Integer.MAX_VALUE silences APK notifications for that report,
                    // although the item's progress was already updated above.
                    if (total != Integer.MAX_VALUE){
                        // Example: a report of 5 of 5 while the module is at 80 is held back,
                        // while 3 of 5, or any report once the module is at 100, is forwarded.
                        if (currentItem.getProgress() == 100 || progress != total) {
                            for (UpdateProgressObserver observer : observers) {
                                observer.update(currentItem.getType(), currentItem.getProgress(),
                                        "", progress, total);
                            }
                        }
                    }
                }
            }
        }
    }

    public ProgressItem getCurrentItem() {
        return currentItem;
    }

    /**
     * 完成进度。
     */
    public synchronized void finish() {
        // Only the active module is closed out here; earlier modules were finished when the next
        // one started reporting.
        if (currentItem != null) {
            currentItem.finish();
        }
        printAllAvgTime();
        LogUtils.log(TAG, Utils.getFunctionName()+" Total progress finished.");
        for (UpdateProgressObserver observer : observers) {
            observer.finished();
        }
        // Observers are told first, and the state then handles the finish.
        currentState.finish();
    }

    /**
     * 停止进度。
     */
    public synchronized void stop() {
        LogUtils.log(TAG, Utils.getFunctionName()+" Total progress stopped.");
        for (UpdateProgressObserver observer : observers) {
            observer.stopped();
        }
        // Unlike finish, the active item is left as it is; observers are told before the state
        // sees the stop.
        currentState.stop();
    }

    /**
     * 输出进度数据测试信息。
     */
    private void printAllAvgTime() {
        Collection<ProgressItem> collection = itemMap.values();
        Iterator<ProgressItem> iterator = collection.iterator();
        while (iterator.hasNext()) {
            ProgressItem progressItem = iterator.next();
            // Logs each module's measured per-step timing values, followed by one separator line
            // per module.
            HashMap<Integer, Long> sizeMap = progressItem.getAllAvgTimeForTest();

            Set<Entry<Integer, Long>> entrySet = sizeMap.entrySet();
            for (Entry<Integer, Long> entry : entrySet) {
                LogUtils.log("ProgressCenter.avgTimeForTest", "module = " + progressItem.getType()
                        + ", type = " + entry.getKey() + ", avgTimeForTest = " + entry.getValue());
            }
            LogUtils.log("ProgressCenter.avgTimeForTest", "---------------------------------------"
                    + "------------------------------");
        }
    }

    /**
     * 当前状态为已完成状态。
     *
     * @return true：是，false：否
     */
    public boolean isFinished() {
        // These checks go by the class of the current state object, so they reflect whatever
        // changeState last set.
        return currentState instanceof FinishedState;
    }

    /**
     * 当前状态为已停止状态。
     *
     * @return true：是，false：否
     */
    public boolean isStopped() {
        return currentState instanceof StoppedState;
    }

    /**
     * 当前状态为运行状态。
     *
     * @return true：是，false：否
     */
    public boolean isRunning() {
        return currentState instanceof RunningState;
    }

    /**
     * 获取整体进度。
     *
     * @return 整体进度值
     */
    private int getAllProgress() {
        return 0;
    }

    /**
     * 获取指定功能项的进度。
     *
     * @param module 进度中心是每个功能项的入口，它管理所有功能的进度，每个功能项以模块ID进行区分
     * @return 指定功能项的进度值
     */
    private int getItemProgress(long module) {
        // The module must have been added by setTasks; otherwise get returns null and this call
        // throws.
        return itemMap.get(module).getProgress();
    }

    public String getCurrentPosition() {
        LogUtils.log(TAG, "ProgressCenter Thread = " + Thread.currentThread().getName());
        return "1/3";
    }

    public int getCurrentItemProgress() {
        // Returns 0 before any update and after a reset.
        return currentItem != null ? currentItem.getProgress() : 0;
    }

    public Set<UpdateProgressObserver> observers
    = new HashSet<ProgressCenter.UpdateProgressObserver>();

    /**
     * 注册进度更新监听接口。
     *
     * @param observer 监听接口对象
     */
    public void registerProgressObserver(UpdateProgressObserver observer) {
        // Adding an already registered observer has no effect, so each observer is notified once
        // per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * 取消注册进度更新监听接口。
     *
     * @param observer 监听接口对象
     */
    public void unRegisterProgressObserver(UpdateProgressObserver observer) {
        observers.remove(observer);
    }

    /**
     * Replaces the state used by start, reset, finish and stop and by the is* checks; no
     * transition rules are enforced here.
     */
    public void changeState(State newState) {
        currentState = newState;
    }
}
