/*
 * Shows the shared backup groups in an expandable list, lets the user tick items, and starts a
 * manual backup. Selections are saved to the default SharedPreferences in onPause as a bitwise OR
 * of system item ids plus a colon-joined package list. They are read back into the adapter in
 * onResume and updateGroupItemViews. onResume also starts InitGroupDataTask, which builds a fresh
 * SystemDataGroup off the main thread and copies its counts and icons onto the shared items. The
 * backup button checks storage and running tasks, picks the SD card before internal storage by
 * size, then starts BackupService and BackupProgressActivity, while a storage broadcast receiver
 * swaps the main layout for a no-storage layout.
 */
package gn.com.android.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.group.ApkGroup;
import gn.com.android.backuprestore.group.ApkGroupItem;
import gn.com.android.backuprestore.group.Group;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.group.SystemDataGroup;
import gn.com.android.backuprestore.group.SystemGroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.storage.InternalStorage;
import gn.com.android.backuprestore.storage.SDCardStorage;
import gn.com.android.backuprestore.storage.Storage;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 备份列表界面，通过expandablelistview来展现可备份的数据
 */
public class BackupListActivity extends Fragment implements View.OnClickListener {

    /**
     * Custom broadcast action that the storage receiver listens for alongside the media mount and
     * unmount actions.
     */
    private static final String UPDATE_LISTVIEW_STRING = "gn.com.android.backuprestore.updateListview";
    private static final String TAG = "BackupListActivity2";
    /**
     * Written by onPause and read by onResume and updateGroupItemViews; holds the bitwise OR of
     * the selected system item ids.
     */
    public static final String PREF_GROUP_ALL_TASK = "group_all_task";
    /**
     * Selected app package names joined with ":", using the same writer and readers as the key
     * above.
     */
    public static final String PREF_GROUP_ALL_PACKAGES = "group_all_packages";
    private BackupExpandableListAdapter adapter;
    private ExpandableListView listView;
    private Button btnBackupSelect;
    private SystemDataGroup systemDataGroup;
    private List<Group> groups;
    private ApkGroup apkGroup;
    /**
     * Rebuilt on each backup click with the id of every selected item, then packed into the
     * "tasks" extra for the service.
     */
    private ArrayList<Long> mTaskList = new ArrayList<Long>();
    /**
     * Package names of the selected apps, sent as the "packages" extra only when at least one app
     * is selected.
     */
    private ArrayList<String> mPackageNameOfApkBackup = new ArrayList<String>();
    private Activity mActivity;
    /**
     * Static, so it spans all instances of this fragment; onPreExecute sets it and finishing or
     * cancelling clears it, which keeps onResume from starting a second InitGroupDataTask while
     * one is running.
     */
    private static boolean mInitGroupDataTaskisRunning = false;
    private View mRootView;
    private RelativeLayout noFileOrSdcardLayout;
    private RelativeLayout mainLayout;
    private StorageChangeReceiver storageChangeReceiver;
    /**
     * Used only for the button's starting state; after that the adapter's select listener drives
     * the button.
     */
    private boolean selectedNone;
    private LinearLayout dividerLayout;

    public void onCreate(Bundle savedInstanceState) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        // Captured before super.onCreate and used as the Context by the other methods, so the
        // fragment must already be attached when this runs.
        mActivity = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        // All three come from the one BackupListGroups instance, so the adapter draws the same
        // group objects that InitGroupDataTask and updateGroupItemViews later change in place.
        systemDataGroup = BackupListGroups.getInstance(mActivity).getSystemDataGroup();
        apkGroup = BackupListGroups.getInstance(mActivity).getApkGroup();
        groups = BackupListGroups.getInstance(mActivity).getGroups();

        mRootView = inflater.inflate(R.layout.layout_main_backup, container, false);
        // initViews finds its controls through mRootView rather than its parameter, so the field
        // has to be assigned first.
        initViews(mRootView);
        if (dividerLayout != null) {
            dividerLayout.setVisibility(View.GONE);
        }

        adapter = new BackupExpandableListAdapter(mActivity, groups);
        listView.setAdapter(adapter);
        // 将系统数据展开
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getGroupName().equals(getString(R.string.system_data))) {
                listView.expandGroup(i);
            }
        }

        // Keeps the backup button enabled only while the adapter reports that at least one item is
        // selected.
        adapter.setSelectChangeListener(new BackupExpandableListAdapter.ISelectChangeListener() {
            @Override
            public void onSelectChanged(boolean isSelectNone) {
                btnBackupSelect.setEnabled(!isSelectNone);
            }
        });

        selectedNone = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("selectNoItem",
                false);
        if (btnBackupSelect != null) {
            btnBackupSelect.setEnabled(!selectedNone);
        }

        // Needs getActivity(); paired with unregisterReceiver in onDestroyView, so each created
        // view registers one receiver.
        registerStorageChangeReceiver();
        return mRootView;
    }

    public void onResume() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onResume();
        try {
            // Refreshes only after WelcomeActivity reports that initialisation is finished and no
            // refresh is already running; the task works in the background and updates items when
            // it completes.
            if (WelcomeActivity.getInitFinished() && !mInitGroupDataTaskisRunning && groups != null) {
                InitGroupDataTask mInitGroupDataTask = new InitGroupDataTask();
                mInitGroupDataTask.execute(new Integer[] { 0 });
            }

            // 获取上次记录的选中情况，使用SharedPreferences保存选中的情况
            SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // When nothing has been saved yet, a fixed default mask decides which system items
            // start selected.
            long allTask = prefer.getLong(PREF_GROUP_ALL_TASK, 79L);
            String allPackages = prefer.getString(PREF_GROUP_ALL_PACKAGES, null);
            String[] packages = null;
            if (allPackages != null) {
                // onPause joined the package names with ":", and splitting here reverses that.
                packages = allPackages.split(":");
            }

            {
                // 存放需要恢复的数据
                Map<Group, HashSet<GroupItem>> items = new HashMap<Group, HashSet<GroupItem>>(2);
                // 系统数据
                HashSet<GroupItem> systemItems = new HashSet<GroupItem>(8);
                // 已安装应用
                HashSet<GroupItem> apkItems = new HashSet<GroupItem>();

                items.put(systemDataGroup, systemItems);
                items.put(apkGroup, apkItems);

                // 将存储的系统数据值恢复到需要恢复的数据中
                {
                    List<GroupItem> allSystemItems = systemDataGroup.getItems();
                    if (allSystemItems != null) {
                        for (GroupItem item : allSystemItems) {
                            // A system item is restored when Utils.hasThisModule finds its id in
                            // the saved mask; the mask was built by OR-ing ids in
                            // systemGroupItemsToLong.
                            if (Utils.hasThisModule(allTask, item.getId())) {
                                systemItems.add(item);
                            }
                        }
                    }
                }

                // 将存储的已安装应用值恢复到需要恢复的数据中
                {
                    List<GroupItem> allApkItems = apkGroup.getItems();
                    if (packages != null && allApkItems != null) {
                        for (GroupItem item : allApkItems) {
                            ApkGroupItem apkItem = (ApkGroupItem) item;
                            // Each app is compared against every saved name after trimming, so a
                            // saved name with no matching app is skipped.
                            for (String s : packages) {
                                if (s.trim().equals(apkItem.getPackageName().trim())) {
                                    apkItems.add(item);
                                }
                            }
                        }
                    }
                }
                // Replaces the adapter's selection with the restored one.
                adapter.updateSelectedItems(items);
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume", e);
        }
        updateNoSdcardViews();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        LogUtils.log(TAG, Utils.getFunctionName());
        switch (v.getId()) {
        case R.id.btnBackupAllSelect: {
            // Without any usable storage, the user gets a toast and nothing else is checked.
            if (!GBKStorageManager.getInstance(mActivity).isAnyStorageCanUse()) {
                Toast.makeText(mActivity, R.string.no_storage, Toast.LENGTH_SHORT).show();
                return;
            }

            // No new backup starts while ProgressCenter reports a task. Any mode other than the
            // three named ones keeps the auto backup message.
            if (ProgressCenter.getInstance().isRunning()) {
                int taskMode = ProgressCenter.getInstance().getCurrentMode();
                String msg = this.getString(R.string.auto_backup_is_running);
                if (taskMode == BackupOperationType.MANUAL_BACKUP) {
                    msg = this.getString(R.string.backup_is_running);
                } else if (taskMode == BackupOperationType.MANUAL_RESTORE) {
                    msg = this.getString(R.string.restore_is_running);
                } else if (taskMode == BackupOperationType.AUTO_BACKUP) {
                    msg = this.getString(R.string.auto_backup_is_running);
                }
                Toast.makeText(this.getActivity(), msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // 判断备份数据大小是否小于空闲空间大小
            int systemGroupCount = 0;// 备份系统数据的条目数
            int apkGroupCount = 0;// 备份应用的条目数
            // Both this sum and apkAndDataSum add each app's apk size and data size, so the figure
            // checked against storage is twice that total plus deltaSize.
            int allApkAndDataSizeSum = 0;
            boolean noBackupData = true;
            // 2097152 bytes is 2 MiB of headroom added to each space check.
            long deltaSize = 2097152L;
            Map<Group, HashSet<GroupItem>> selectedItems = adapter.getSelectedItems();
            mTaskList.clear();
            mPackageNameOfApkBackup.clear();
            int apkAndDataSum = 0;
            // Only groups in the groups list are walked; the selection is looked up per group in
            // the adapter's map.
            for (Group group : groups) {
                HashSet<GroupItem> groupItems = selectedItems.get(group);
                if (groupItems != null) {
                    for (GroupItem item : groupItems) {
                        mTaskList.add(item.getId());
                        if (item instanceof ApkGroupItem) {
                            mPackageNameOfApkBackup.add(((ApkGroupItem) item).getPackageName());
                            int apkSize = ((ApkGroupItem) item).getApkSize();
                            // Example: one app with a 10 MB apk and 5 MB of data adds 15 MB here
                            // and 15 MB to apkAndDataSum, so the storage check below asks for 30
                            // MB plus 2 MiB.
                            allApkAndDataSizeSum += (apkSize + ((ApkGroupItem) item).getDataSize());
                            apkGroupCount++;
                            noBackupData = false;
                            apkAndDataSum += ((ApkGroupItem) item).getApkSize();
                            apkAndDataSum += ((ApkGroupItem) item).getDataSize();
                        } else if (item instanceof SystemGroupItem) {
                            systemGroupCount++;
                            int count = item.getBackupCount();
                            if (count > 0) {
                                noBackupData = false;
                            }
                        }
                    }
                }
            }
            // 1.检测是否选择了任何备份项
            if (mTaskList.isEmpty()) {
                Toast.makeText(mActivity, getString(R.string.backup_select_none), Toast.LENGTH_SHORT).show();
                return;
            }

            // 2.空间大小检测
            // 获取当前选择的Storage类型
            Storage storage = GBKStorageManager.getInstance(mActivity).getCurrentStorage();
            InternalStorage internalStorage = new InternalStorage();
            SDCardStorage sdStorage = new SDCardStorage();

            // 优先选择SD卡
            if (sdStorage.exist() && !sdStorage.isFull(allApkAndDataSizeSum + deltaSize + apkAndDataSum)) {
                LogUtils.log(TAG, "We selected SDCARD Storage to use");
                GBKStorageManager.getInstance(mActivity).changeStorage(sdStorage);
                if (!sdStorage.equals(storage)) {
                    Toast.makeText(mActivity, R.string.change_storage_to_sdcard, Toast.LENGTH_SHORT)
                            .show();
                }
            } else if (internalStorage.exist()
                    && !internalStorage.isFull(allApkAndDataSizeSum + deltaSize + apkAndDataSum)) {
                LogUtils.log(TAG, "We selected Internal Storage to use");
                GBKStorageManager.getInstance(mActivity).changeStorage(internalStorage);
                if (!internalStorage.equals(storage)) {
                    if (!sdStorage.exist()) {

                        Toast.makeText(mActivity, R.string.change_storage_to_internal_umounted,
                                Toast.LENGTH_SHORT).show();

                    } else if (sdStorage.isFull(allApkAndDataSizeSum + deltaSize)) {

                        Toast.makeText(mActivity, R.string.change_storage_to_internal_no_space,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Neither storage fits: the dialog offers to open a file manager, and no backup
                // starts.
                showSpaceNotEnoughDialog();
                return;
            }

            // Runs after the storage switch, so the chosen storage stays selected even when no
            // backup starts; this happens when no app is selected and every selected system item
            // has a backup count of zero.
            if (noBackupData) {
                showNoDataToast();
                return;
            }

            // 3.启动备份服务
            LogUtils.log(TAG, Utils.getFunctionName() + " startTask()");
            Intent intent = new Intent(mActivity, BackupService.class);
            // Utils.taskListToLong packs the id list into one long for the service's "tasks"
            // extra.
            long tasks = Utils.taskListToLong(mTaskList);
            intent.putExtra("mode", BackupOperationType.MANUAL_BACKUP);
            intent.putExtra("tasks", tasks);
            if (!mPackageNameOfApkBackup.isEmpty()) {
                intent.putStringArrayListExtra("packages", mPackageNameOfApkBackup);
            }
            // The stop flag is cleared and ProgressCenter is reset and started before the service
            // runs, so a second click hits the isRunning check above.
            StopFlag.clear();
            ProgressCenter.getInstance().reset();
            ProgressCenter.getInstance().start();
            mActivity.startService(intent);

            // 4.启动备份进度页面
            BackupProgressActivity.currentSystemCount = 0;
            BackupProgressActivity.lastBackupModule = 0;
            BackupProgressActivity.systemGroupCount = systemGroupCount;
            Intent progressIntent = new Intent(mActivity, BackupProgressActivity.class);
            progressIntent.putExtra("systemGroupCount", systemGroupCount);
            progressIntent.putExtra("apkGroupCount", apkGroupCount);
            // Started through the host activity with request code 100, so the result goes to the
            // activity's onActivityResult, not this fragment's.
            mActivity.startActivityForResult(progressIntent, 100);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        // 保存勾选情况
        if (adapter != null) {
            // Saves even an empty selection; with no system item ticked the stored mask is 0, not
            // missing, so onResume will not fall back to its default mask.
            Map<Group, HashSet<GroupItem>> selectedItems = adapter.getSelectedItems();
            HashSet<GroupItem> systemItems = selectedItems.get(systemDataGroup);
            HashSet<GroupItem> apkItems = selectedItems.get(apkGroup);
            long allTask = 0L;
            String allPackages = "";
            if (systemItems != null) {
                allTask = systemGroupItemsToLong(systemItems);
            }
            StringBuilder sb = new StringBuilder();
            if (apkItems != null) {
                // Names are joined with ":" and have no trailing separator; for example, two
                // packages a and b become "a:b".
                Iterator<GroupItem> it = apkItems.iterator();
                while (it.hasNext()) {
                    ApkGroupItem item = (ApkGroupItem) it.next();
                    sb.append(item.getPackageName());
                    if (it.hasNext()) {
                        sb.append(":");
                    }
                }
                allPackages = sb.toString();
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong(PREF_GROUP_ALL_TASK, allTask);
            edit.putString(PREF_GROUP_ALL_PACKAGES, allPackages);
            // commit writes synchronously, so a later onResume reads the saved selection.
            edit.commit();
        }
        super.onPause();
    }

    public void onDestroy() {
        LogUtils.log(TAG, Utils.getFunctionName());
        super.onDestroy();
    }

    /* Inner classes */
    class InitGroupDataTask extends AsyncTask<Integer, Integer, List<Group>> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Both cancel callbacks clear the flag, so a later onResume can start a new refresh.
            mInitGroupDataTaskisRunning = false;
        }

        @Override
        protected void onCancelled(List<Group> result) {
            super.onCancelled(result);
            mInitGroupDataTaskisRunning = false;
        }

        @Override
        protected void onPostExecute(List<Group> result) {
            // Re-read from the singleton so the copy targets the group the adapter shows.
            systemDataGroup = BackupListGroups.getInstance(mActivity).getSystemDataGroup();
            List<GroupItem> systemDataGroupChiled = systemDataGroup.getItems();

            // With no shared items, there is nothing to copy onto, so the flag is cleared and the
            // method returns.
            if (systemDataGroupChiled.size() == 0) {
                mInitGroupDataTaskisRunning = false;
                return;
            }
            for (GroupItem child : systemDataGroupChiled) {
                // The result's first group is the fresh SystemDataGroup; items are matched by name
                // and the first match wins.
                for (GroupItem resultChiled : result.get(0).getItems()) {
                    if (child.getName().equals(resultChiled.getName())) {
                        child.setBackupCount(resultChiled.getBackupCount());
                        child.setIcon(resultChiled.getIcon());
                        break;
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            mInitGroupDataTaskisRunning = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInitGroupDataTaskisRunning = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected List<Group> doInBackground(Integer... params) {
            // Runs on AsyncTask's worker thread, so group.initData does not block the UI.
            return updateGroupInfo();
        }

        private List<Group> updateGroupInfo() {
            List<Group> groupForClone = new ArrayList<Group>();

            try {
                // systemDataGroup initData
                SystemDataGroup systemDataGroup = new SystemDataGroup(mActivity);
                groupForClone.add(systemDataGroup);
                if (groupForClone != null) {
                    LogUtils.logd(TAG, "# doInBackground() group.initData()");
                    for (Group group : groupForClone) {
                        // 遍历并初始化所有group以及其子项的数据
                        group.initData();
                    }
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                // Errors are only logged, and whatever list was built so far is returned.
                LogUtils.loge(TAG, Utils.getFunctionName(), e);
            }
            return groupForClone;
        }

    }

    public void print() {
        LogUtils.log(TAG, Utils.getFunctionName());
    }

    /**
     * 初始化views和控件，初始化时前期工作
     * 
     * @param view
     */
    private void initViews(View view) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        btnBackupSelect = (Button) mRootView.findViewById(R.id.btnBackupAllSelect);
        btnBackupSelect.setOnClickListener(this);
        listView = (ExpandableListView) mRootView.findViewById(R.id.group_list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                    long id) {
                // Tapping a row flips its checkbox; returning false lets the list handle the click
                // as well.
                CheckBox cb = (CheckBox) v.findViewById(R.id.chbitem);
                if (cb != null) {
                    cb.setChecked(!cb.isChecked());
                }
                return false;
            }
        });
        // These two layouts are swapped by updateNoSdcardViews.
        noFileOrSdcardLayout = (RelativeLayout) view.findViewById(R.id.no_file_or_sdcard_layout);
        mainLayout = (RelativeLayout) view.findViewById(R.id.main_layout);
        dividerLayout = (LinearLayout) view.findViewById(R.id.divider);
    }

    public void showSpaceNotEnoughDialog() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.create();
        builder.setTitle(R.string.sd_not_enough_title);
        builder.setMessage(R.string.sd_not_enough_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Fixed file manager package opened from the dialog so the user can free space.
                String packageName = "com.gionee.filemanager";
                Context context = BackupListActivity.this.mActivity;
                try {
                    PackageManager pm = context.getPackageManager();

                    // When the package is not installed this throws NameNotFoundException, which
                    // the catch below turns into the not-installed toast.
                    ApplicationInfo app = pm.getApplicationInfo(packageName,
                            PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (app == null) {
                        Toast.makeText(mActivity, getString(R.string.file_manager_not_install), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Intent intent = pm.getLaunchIntentForPackage(packageName);
                        startActivity(intent);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 文件管理器未安装
                    Toast.makeText(mActivity, getString(R.string.file_manager_not_install), Toast.LENGTH_SHORT)
                            .show();
                } catch (Exception e) {
                    // Any other failure while starting the file manager is only printed.
                    e.printStackTrace();
                }
            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * 转换备份类型为长整型
     * 
     * @param items
     * @return
     */
    private long systemGroupItemsToLong(Set<GroupItem> items) {
        // ORs every item id together, and a null or empty set gives 0; for example, ids 1 and 4
        // give 5.
        long tasks = 0L;
        if (items == null) {
            tasks = 0L;
        } else {
            for (GroupItem item : items) {
                tasks = tasks | item.getId();
            }
        }
        return tasks;
    }

    public void onAttach(Activity activity) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onAttach(activity);
    }

    public void onDetach() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onDetach();
    }

    public void onDestroyView() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        // Removes the receiver registered in onCreateView.
        getActivity().unregisterReceiver(storageChangeReceiver);
        super.onDestroyView();
    }

    public void onLowMemory() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onLowMemory();
    }

    public void onStart() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onStart();
    }

    public void onStop() {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onStop();
    }

    public void onTrimMemory(int level) {
        LogUtils.logd(TAG, Utils.getFunctionName());
        super.onTrimMemory(level);
    }

    /**
     * 根据有无可用存储来设置界面显示，如果没有可用存储，则将main页面的内容隐藏，显示说明界面。反之隐藏说明界面，显示main界面。
     */
    private void updateNoSdcardViews() {
        // Shows the main layout when any storage is usable and the explanation layout otherwise.
        boolean isStorageUserful = GBKStorageManager.getInstance(getActivity().getApplication())
                .isAnyStorageCanUse();
        if (!isStorageUserful) {
            mainLayout.setVisibility(View.GONE);
            noFileOrSdcardLayout.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            noFileOrSdcardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新GroupItem选中状态
     * 
     * @param context
     */
    public void updateGroupItemViews(Context context) {
        LogUtils.log("MSH", "BackupListActivity " + Utils.getFunctionName());
        // 存放需要恢复的数据
        Map<Group, HashSet<GroupItem>> items = new HashMap<Group, HashSet<GroupItem>>(2);
        // 系统数据
        HashSet<GroupItem> systemItems = new HashSet<GroupItem>(8);
        // 已安装应用
        HashSet<GroupItem> apkItems = new HashSet<GroupItem>();
        try {
            // 获取上次存储的勾选情况
            SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
            long allTask = prefer.getLong(PREF_GROUP_ALL_TASK, 79L);
            String allPackages = prefer.getString(PREF_GROUP_ALL_PACKAGES, null);
            String[] packages = null;
            if (allPackages != null) {
                packages = allPackages.split(":");
            }

            SystemDataGroup systemDataGroups = BackupListGroups.getInstance(context).getSystemDataGroup();
            ApkGroup apkGroups = BackupListGroups.getInstance(context).getApkGroup();

            // 取出系统数据中上次保存的选择项
            if (systemDataGroups != null) {
                items.put(systemDataGroups, systemItems);

                // systemGroups
                {
                    List<GroupItem> allSystemItems = systemDataGroups.getItems();
                    if (allSystemItems != null) {
                        for (GroupItem item : allSystemItems) {
                            if (Utils.hasThisModule(allTask, item.getId())) {
                                systemItems.add(item);
                            }
                        }
                    }
                }
            }

            // 取出已安装应用中上次保存的选择项
            if (apkGroups != null) {
                items.put(apkGroups, apkItems);

                // apkGroups
                {
                    List<GroupItem> allApkItems = apkGroups.getItems();
                    if (packages != null && allApkItems != null) {
                        for (GroupItem item : allApkItems) {
                            ApkGroupItem apkItem = (ApkGroupItem) item;
                            for (String s : packages) {
                                if (s.trim().equals(apkItem.getPackageName().trim())) {
                                    apkItems.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.loge(TAG, Utils.getFunctionName(), e);
        } finally {
            // Runs even after an exception, so the adapter gets whatever selections were gathered
            // before the failure.
            if (adapter != null) {
                adapter.updateSelectedItems(items);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Listens for media state changes and the custom update action, then re-checks which layout to
     * show.
     */
    public void registerStorageChangeReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(UPDATE_LISTVIEW_STRING);
        // Media broadcasts carry a file-scheme mount path, and the filter only matches intents
        // whose data uses this scheme.
        filter.addDataScheme("file");
        storageChangeReceiver = new StorageChangeReceiver();
        getActivity().registerReceiver(storageChangeReceiver, filter);

    }

    public class StorageChangeReceiver extends BroadcastReceiver {
        /**
         * Each matching broadcast re-evaluates storage availability; the selection is left
         * unchanged.
         */
        public void onReceive(Context context, Intent intent) {
            LogUtils.log(TAG, Utils.getFunctionName());
            updateNoSdcardViews();
        }
    }

    /**
     * Static, so the no-data toast is throttled across all instances.
     */
    private static boolean toastShowing = false;

    // 是否需要提示，没有备份的数据无法Backup
    private void showNoDataToast() {
        // Shows at most one no-data toast per 3 seconds; a background thread clears the flag after
        // 3000 ms, even when interrupted.
        if (!toastShowing) {
            LogUtils.log(TAG, Utils.getFunctionName() + " >>> ");
            toastShowing = true;
            Toast.makeText(getActivity(), getActivity().getString(R.string.select_item_no_data),
                    Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        toastShowing = false;
                    }
                }
            }).start();
        }
    }
}
