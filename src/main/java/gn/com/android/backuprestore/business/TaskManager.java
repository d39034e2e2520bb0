/*
 * Runs backup and restore of selected data modules on worker threads, choosing them by a long
 * bitmask of module flags. For each selected module a manager is built; backup reads its entities
 * from the system and serializes them into a new directory, and restore parses a backup's header
 * and module data and writes the entities back through the same managers. Progress from the
 * serializer, parser and managers is posted as messages to one Handler, which forwards progress,
 * finish and stop to the ProgressCenter singleton. A finished backup records its time and file
 * path in the default SharedPreferences, rotating two auto-backup slots. Call setBackupMode before
 * starting a task, because the mode decides both what ProgressCenter is told and which preference
 * keys are written.
 */
package gn.com.android.backuprestore.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.autotask.AutoTaskService;
import gn.com.android.backuprestore.autotask.AutoTaskUtil;
import gn.com.android.backuprestore.business.alarm.AlarmBackupMananger;
import gn.com.android.backuprestore.business.apk.ApkBackupManager;
import gn.com.android.backuprestore.business.calendar.CalenderBackupManager;
import gn.com.android.backuprestore.business.calllog.CallLogBackupManager;
import gn.com.android.backuprestore.business.contacts.ContactsBackupManager;
import gn.com.android.backuprestore.business.email.EmailBackupManager;
import gn.com.android.backuprestore.business.launcher.LanucherBackupManager;
import gn.com.android.backuprestore.business.settings.SettingsBackupManager;
import gn.com.android.backuprestore.business.sms.SmsBackupManager;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.SerializerManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.apk.Apk;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;

public class TaskManager {

    private static final String TAG = "TaskManager";

    /**
     * Set only by createBackupDirectory; the settings and APK managers and savaBackupSuccessTime
     * read it. On an instance that has not started a backup it is still null when a restore builds
     * its managers.
     */
    private String backupPath;

    private Context context = null;
    /**
     * Holds whichever worker was started last, backup or restore; it is only assigned here, never
     * joined or checked.
     */
    private Thread backupTheThread = null;
    private SerializerManager serializerManager = null;
    private ParserManager parserManager = null;

    /**
     * Rebuilt by createAllManager at the start of every task and then walked by the worker, so its
     * order is the order modules are processed.
     */
    private List<ReadWriteSystemData> managers = new ArrayList<ReadWriteSystemData>(10);

    /**
     * Message codes for progressHandler; GET_PROGRESS carries a long[4] in obj, the other two
     * carry nothing.
     */
    private static final int GET_PROGRESS   = 1;
    private static final int FINISH_PROGRESS= 2;
    private static final int STOP_PROGRESS  = 3;

    /**
     * Defaults to manual backup; passed to ProgressCenter at task start and used after a backup to
     * pick which preference keys are written.
     */
    private int taskMode = BackupOperationType.MANUAL_BACKUP;

    /**
     * Given to the SerializerManager and ParserManager; runs on the worker thread and packs
     * module, major entity, major count and position into one long[] because a Message carries a
     * single obj.
     */
    private Feedback sFeedback = new Feedback() {

        @Override
        public void updatePosition(long module, int entityMajor,
                long majorCount, long currentPosition) {
            Message message = Message.obtain(progressHandler);
            message.what = GET_PROGRESS;
            long objs[] = new long[4];
            objs[0] = module;
            objs[1] = entityMajor;
            objs[2] = majorCount;
            objs[3] = currentPosition;
            message.obj = objs;
            message.sendToTarget();
        }

    };

    /**
     * Same packing as sFeedback, but for the per-module managers, which use their own Feedback
     * interface.
     */
    private ReadWriteSystemData.Feedback rFeedback = new ReadWriteSystemData.Feedback() {

        @Override
        public void updatePosition(long module, int entityMajor,
                long majorCount, long currentPosition) {
            Message message = Message.obtain(progressHandler);
            message.what = GET_PROGRESS;
            long objs[] = new long[4];
            objs[0] = module;
            objs[1] = entityMajor;
            objs[2] = majorCount;
            objs[3] = currentPosition;
            message.obj = objs;
            message.sendToTarget();
        }

    };

    /**
     * Created with the no-arg constructor, so it is bound to the Looper of the thread that
     * constructs TaskManager; every ProgressCenter call below runs there, never on a worker.
     */
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FINISH_PROGRESS:
                ProgressCenter.getInstance().finish();
                break;
            case STOP_PROGRESS:
                ProgressCenter.getInstance().stop();
                break;
            case GET_PROGRESS:
                // Count and position are narrowed to int here, so a value above the int range
                // would wrap before reaching ProgressCenter.
                long o[] = (long[]) (long[]) msg.obj;
                ProgressCenter.getInstance().updateProgress(o[0], (int)o[1], (int)o[2], (int)o[3]);
                break;
            }
            super.handleMessage(msg);
        }
    };

    public TaskManager(Context c) {
        LogUtils.log(TAG, Utils.getFunctionName());
        context = c;
    }

    /**
     * Any value other than the three known types is ignored, leaving the previous mode in place.
     */
    public void setBackupMode(int taskMode) {
        if (taskMode == BackupOperationType.AUTO_BACKUP) {
            this.taskMode = BackupOperationType.AUTO_BACKUP;

        } else if (taskMode == BackupOperationType.MANUAL_BACKUP) {
            this.taskMode = BackupOperationType.MANUAL_BACKUP;

        } else if (taskMode == BackupOperationType.MANUAL_RESTORE) {
            this.taskMode = BackupOperationType.MANUAL_RESTORE;

        }
    }

    /**
     * Posted through the handler rather than called directly, so finish arrives after any progress
     * messages already queued by the worker.
     */
    private void finishProgress() {
        Message message = Message.obtain(progressHandler);
        message.what = FINISH_PROGRESS;
        message.sendToTarget();
    }

    /**
     * Like finishProgress, queued behind pending progress updates so the stop is seen last.
     */
    private void stopProgress() {
        Message message = Message.obtain(progressHandler);
        message.what = STOP_PROGRESS;
        message.sendToTarget();
    }

    /**
     * Each flag tested with hasThisModule adds one manager, all wired to rFeedback; the if-blocks
     * fix the processing order, contacts first and APK last.
     */
    private void createAllManager(final long allTask, Map<Long, Object> objsMap) {
        managers.clear();

        // contacts
        if (hasThisModule(allTask, ModuleName.MODULE_CONTACT)) {
            AbstractBackupManager manager = new ContactsBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // sms
        if (hasThisModule(allTask, ModuleName.MODULE_SMS)) {
            AbstractBackupManager manager = new SmsBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // call log
        if (hasThisModule(allTask, ModuleName.MODULE_CALLLOG)) {
            AbstractBackupManager manager = new CallLogBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // settings
        if (hasThisModule(allTask, ModuleName.MODULE_SETTINGS)) {
            AbstractBackupManager manager = new SettingsBackupManager(context);
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
            ((SettingsBackupManager)manager).setBackupPath(backupPath);
        }

        // launcher
        if (hasThisModule(allTask, ModuleName.MODULE_LAUNCHER)) {
            AbstractLauncherManager manager = new LanucherBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // calendar
        if (hasThisModule(allTask, ModuleName.MODULE_CALENDAR)) {
            AbstractBackupManager manager = new CalenderBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // email
        if (hasThisModule(allTask, ModuleName.MODULE_EMAIL)) {
            AbstractBackupManager manager = new EmailBackupManager();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // alarm
        if (hasThisModule(allTask, ModuleName.MODULE_ALARM)) {
            AbstractBackupManager manager = new AlarmBackupMananger();
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }

        // apk
        if (hasThisModule(allTask, ModuleName.MODULE_APK)) {
            // A null objsMap, or no APK entry in it, passes a null list to ApkBackupManager; a
            // value that is not an ArrayList throws ClassCastException here.
            @SuppressWarnings("unchecked")
            ArrayList<String> apks = (objsMap == null) ? null : (ArrayList<String>) objsMap
                    .get(ModuleName.MODULE_APK);
            AbstractBackupManager manager = new ApkBackupManager(context, apks, backupPath);
            manager.addFeedbackListener(rFeedback);
            managers.add(manager);
        }
        LogUtils.log(TAG, Utils.getFunctionName() + ", manager size = " + managers.size());
    }

    /**
     * used for backup
     */
    public void startBackupTask(final long allTask, final Map<Long, Object> objsMap) {

        // Directory and serializer are set up on the calling thread before the worker starts, so
        // backupPath is fixed before createAllManager reads it.
        LogUtils.log(TAG, Utils.getThreadName() + " allTask = " + allTask);

        createBackupDirectory();
        serializerManager = new SerializerManager(backupPath, SerializerType.JACKSON, sFeedback);

        // set tasks information to Progresscenter
        ProgressCenter.getInstance().setCurrentMode(taskMode);
        ProgressCenter.getInstance().setTasks(true, allTask);

        Runnable run = new Runnable() {
            public void run() {

                createAllManager(allTask, objsMap);

                LogUtils.log(TAG, "allTask=" + allTask );
                // Counts modules that actually produced data; it starts at the number of managers
                // and drops once for each empty or unreadable module.
                int managerCount = managers.size();

                for (ReadWriteSystemData manager : managers) {
                    EntityList dataList;
                    try {
                        dataList = manager.readFromSystem(context);

                        // A module with no data, or one that could not be read, does not count
                        // toward managerCount. When no module is left, the commit step deletes the
                        // directory.
                        if (dataList == null || dataList.getList() == null || dataList.getList().size() == 0) {
                            managerCount--;
                            continue;
                        }
                        LogUtils.log(TAG, "backuping, list = " + dataList.getList().size());

                    } catch (StopFlag.StopException e) {
                        LogUtils.loge(TAG, e.toString(), e);
                        stopProgress();
                        CommonUtil.deleteDirectory(backupPath);
                        return;

                    } catch (Exception e) {
                        LogUtils.loge(TAG, e.toString(), e);
                        managerCount--;
                        continue;
                    }

                    try {
                        serializerManager.serialize(dataList);
                    }catch (StopFlag.StopException e) {
                        LogUtils.loge(TAG, e.toString(), e);
                        stopProgress();
                        CommonUtil.deleteDirectory(backupPath);
                        return;

                    }catch (Exception e) {
                        LogUtils.loge(TAG, e.toString(), e);
                        serializerManager.removeModules(manager.getModule());
                    }
                    try {
                        // Adds one second between modules, so a backup of n modules takes at least
                        // n seconds.
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        LogUtils.loge(TAG, e.toString(), e);
                    }
                }

                try {
                    // Commit runs even when every module was empty. Example: contacts and SMS
                    // selected, both empty, managerCount goes 2, 1, 0; progress finishes, a manual
                    // backup time is saved even in auto mode, then the directory is deleted.
                    serializerManager.commit();
                    if (managerCount < 1) { // delete the directory when managerCount < 1
                        LogUtils.log(TAG, "managerCount-- = " + managerCount);
                        finishProgress();
                        savaBackupSuccessTime(BackupOperationType.MANUAL_BACKUP);
                        CommonUtil.deleteDirectory(backupPath);

                    } else if (taskMode == BackupOperationType.AUTO_BACKUP) {
                        LogUtils.log(TAG, "auto backup mode ...");
                        savaBackupSuccessTime(BackupOperationType.AUTO_BACKUP);
                    } else {
                        LogUtils.log(TAG, "manual backup mode ...");
                        savaBackupSuccessTime(BackupOperationType.MANUAL_BACKUP);
                    }
                    // Finish was already posted in the empty case above, so this posts it only
                    // when at least one module counted, never twice.
                    if (managerCount >= 1) {
                        LogUtils.logv(TAG, "taskMode = " + ProgressCenter.getInstance()
                                .getCurrentMode());
                        finishProgress();
                    }
                } catch (Exception e) {
                    LogUtils.loge(TAG, e.toString());
                    stopProgress();
                    CommonUtil.deleteDirectory(backupPath);
                }
            }
        };

        backupTheThread = new Thread(run);
        backupTheThread.start();
    }

    /**
     * Folds the list of module flags into one mask, then behaves exactly like the mask overload.
     */
    public void startBackupTask(ArrayList<Long> tasks, Map<Long, Object> objsMap) {
        long allTask = Utils.taskListToLong(tasks);
        startBackupTask(allTask, objsMap);
    }

    /**
     * used for restore
     */
    public void startRestoreTask(final String path, final long allTask, final Map<Long, Object> objsMap) {

        // Unlike backup, no directory is created, and the parser reads from the given path.
        LogUtils.log(TAG, Utils.getThreadName() + " allTask = " + allTask);

        parserManager = new ParserManager(path, SerializerType.JACKSON, sFeedback);

        ProgressCenter.getInstance().setCurrentMode(taskMode);

        Runnable run = new Runnable() {
            @Override
            public void run() {

                // A header that cannot be parsed ends the restore before any manager is created.
                try {
                    parserManager.setPath(path);
                    parserManager.parseHeader();

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.loge(TAG, e.getMessage());
                    stopProgress();
                    return;
                }

                // no module given: take all modules listed in the backup header
                long longTask = allTask;
                if (allTask == 0) {
                    Set<Long> nameSet = parserManager.getHeader().getModules();
                    longTask = CommonUtil.modulesSetToLong(nameSet);
                    LogUtils.log(TAG, Utils.getThreadName() + " parse modules = " + longTask);
                }

                createAllManager(longTask, objsMap);

                // false marks a restore; the backup path passes true.
                ProgressCenter.getInstance().setTasks(false, longTask);

                for (ReadWriteSystemData manager : managers) {

                    EntityList dataList = null;

                    try {

                        // For APK the filter keeps only the chosen packages; for any other module
                        // it is null.
                        ParserManager.EntityFilter filter = generateEntityFilter(manager.getModule(), objsMap);
                        dataList = parserManager.readModuleData(manager.getModule(), filter);

                        // An empty module is only logged; writeToSystem is not called for it.
                        if (dataList == null || dataList.getList() == null
                                || dataList.getList().size() == 0) {
                            LogUtils.log(TAG, "obj is null in restoring " + manager.getModule());

                        } else {
                            manager.writeToSystem(context, dataList);
                        }

                    } catch (StopFlag.StopException e) {
                        e.printStackTrace();
                        LogUtils.loge(TAG, e.getMessage(), e);
                        stopProgress();
                        return;

                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                        stopProgress();
                        return;

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.loge(TAG, e.getMessage());

                    }
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtils.loge(TAG, e.toString(), e);

                    }
                }
                LogUtils.logv(TAG, "taskMode = "
                        + ProgressCenter.getInstance().getCurrentMode());
                // Reached whenever the loop completes, even if some modules failed with ordinary
                // exceptions.
                finishProgress();
            }
        };

        backupTheThread = new Thread(run);
        backupTheThread.start();
    }

    /**
     * for APK: only accept the packages selected in objMap
     */
    private ParserManager.EntityFilter generateEntityFilter(long module, final Map<Long, Object> objMap) {

        ParserManager.EntityFilter entityFilter = null;
        if (objMap != null && module == ModuleName.MODULE_APK) {
            Object obj = objMap.get(ModuleName.MODULE_APK);
            if (obj != null && obj instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                final
                ArrayList<String> apkParam = (ArrayList<String>) obj;
                entityFilter = new ParserManager.EntityFilter() {
                    @Override
                    public boolean accept(Entity entity) {
                        Apk apk = (Apk) entity;
                        if (apkParam.contains(apk.getPackageName())) {
                            return true;
                        }
                        return false;
                    }
                };
            }

        }
        return entityFilter;
    }

    /**
     * True only when every bit of module is set in allTask. Example: with allTask 6 (binary 110),
     * module 2 gives true and module 1 false; a module of 0 would always be true.
     */
    public boolean hasThisModule(long allTask, long module) {
        return ((allTask & module) == module);
    }

    /**
     * Only calls StopFlag.stop(); running workers react through the StopFlag.StopException catches
     * in their loops.
     */
    public void stop() {
        StopFlag.stop();
    }

    /**
     * Appends a separator when missing, then a name from CommonUtil.createtFileName; for example
     * base "dir" becomes "dir/" plus that name. The result of mkdirs is not checked.
     */
    private void createBackupDirectory() {

        String savePath = GBKStorageManager.getInstance(context).getCurrentSavePath();
        if (!savePath.endsWith(File.separator)) {
            savePath += File.separator;
        }
        backupPath = savePath + CommonUtil.createtFileName();
        File file = new File(backupPath);
        if (!file.exists()) {
            file.mkdirs();
        }

    }

    /**
     * Backup operation types and preference keys
     */
    public static class BackupOperationType {
        /**
         * The same values are used for taskMode and for the argument of savaBackupSuccessTime.
         */
        public static final int MANUAL_BACKUP   = 0x0101; // manual backup
        public static final int MANUAL_RESTORE  = 0x0102; // manual restore
        public static final int AUTO_BACKUP     = 0x0103; // auto backup

        public static final String AUTO_BACKUP_KEY          = "last_auto_backup_date";
        public static final String MANUAL_BACKUP_KEY        = "last_manual_backup_date";

        public static final String LAST_AUTO_BACKUP         = "last_auto_backup_filename";
        public static final String LAST_AUTO_BACKUP_PATH    = "last_auto_backup_filename_path";

        public static final String FINAL_AUTO_BACKUP        = "final_auto_backup_filename";
        public static final String FINAL_AUTO_BACKUP_PATH   = "final_auto_backup_filename_path";

        public static final String LAST_BACKUP_PATH         = "last_backup_path_full";
    }

    /**
     * Every call writes LAST_BACKUP_PATH. Example: backupPath "root/B" gives gbkPath
     * "root/B/B.gbk", the file inside the backup's own directory.
     */
    private void savaBackupSuccessTime(int taskType) {
        LogUtils.log(TAG, Utils.getFunctionName());
        long cTime = System.currentTimeMillis();
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            int f = backupPath.lastIndexOf(File.separator);
            String gbkPath = backupPath + File.separator + backupPath.substring(f + 1) + ".gbk";

            if (taskType == BackupOperationType.AUTO_BACKUP) {
                // The stored name is the backup file's modification time; File.lastModified
                // returns 0 if the file does not exist.
                editor.putLong(BackupOperationType.AUTO_BACKUP_KEY, cTime);

                File autoFile = new File(gbkPath);
                long lastModified = autoFile.lastModified();

                // The backup in the "last" slot is deleted from disk before the slots shift, so at
                // most two auto backups are tracked: the older in "last" and the newest in
                // "final".
                String oldAutoFileName = sp.getString(BackupOperationType.LAST_AUTO_BACKUP_PATH, null);
                if (oldAutoFileName != null) {
                    File file = new File(oldAutoFileName);
                    if (file.exists()) {
                        if (file.delete()) {
                            LogUtils.log(TAG, "delete old auto file name = " + oldAutoFileName);
                        }
                    }
                }

                // shift the previous final auto backup into the "last" slot
                String finalFileName = sp.getString(BackupOperationType.FINAL_AUTO_BACKUP, null);
                String finalFilePath = sp.getString(BackupOperationType.FINAL_AUTO_BACKUP_PATH, null);
                editor.putString(BackupOperationType.LAST_AUTO_BACKUP, finalFileName);
                editor.putString(BackupOperationType.LAST_AUTO_BACKUP_PATH, finalFilePath);

                editor.putString(BackupOperationType.FINAL_AUTO_BACKUP, String.valueOf(lastModified));
                editor.putString(BackupOperationType.FINAL_AUTO_BACKUP_PATH, gbkPath);

            } else if (taskType == BackupOperationType.MANUAL_BACKUP) {
                editor.putLong(BackupOperationType.MANUAL_BACKUP_KEY, cTime);
            }
            editor.putString(BackupOperationType.LAST_BACKUP_PATH, gbkPath);
            // commit writes synchronously on the worker thread, so the keys are saved before
            // progress is reported finished.
            editor.commit();
        }
    }

    /**
     * Binds the assist service, then checks for it up to 8 times with a 1.5 s sleep after each
     * check, about 12 s in all. On success AutoTaskService is started; otherwise the next
     * auto-backup check is scheduled.
     */
    public void startBindAssistTask() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Runnable bindAssistRunnable = new Runnable() {

            @Override
            public void run() {
                LogUtils.log(TAG, Utils.getFunctionName() + "bindAssistRunnable startRunning");

                GlobalServices.getInstance().bindAssistService(context);

                for (int i = 0; i < 8; i++) {
                    if (GlobalServices.getInstance().getAssistService() != null) {
                        LogUtils.log(TAG, Utils.getFunctionName() + "start AutoBackupService");
                        Intent intent2Service = new Intent(context, AutoTaskService.class);
                        context.startService(intent2Service);
                        return;
                    }
                    try {
                        Thread.sleep(1500);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                LogUtils.log(TAG, Utils.getFunctionName() + "bindAssist failed ,autoback checkNextTime one_day");
                // binding failed: schedule the next auto backup check
                AutoTaskUtil.checkNextTime(context);
            }
        };

        Thread bindAssistThread = new Thread(bindAssistRunnable);
        bindAssistThread.start();
    }

}
