/*
 * Shows the contents of the backup file named by the "path" intent extra as a checkable,
 * expandable list, and starts a manual restore of the checked items. onCreate reads the file
 * header into a system-data group and hands the group list to the adapter. It then selects every
 * item through updateGroupItemViews, which turns the restore button on via the adapter's selection
 * callback. On click, setAllTask ORs the selected item ids into the allTask bitmask. If nothing is
 * selected or a progress task is already running, a toast is shown; otherwise the selection goes
 * to RestoreService and RestoreProgressActivity is opened.
 */
package gn.com.android.backuprestore;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import gn.com.android.backuprestore.business.TaskManager.BackupOperationType;
import gn.com.android.backuprestore.group.ApkGroup;
import gn.com.android.backuprestore.group.ApkGroupItem;
import gn.com.android.backuprestore.group.Group;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.group.SystemDataGroup;
import gn.com.android.backuprestore.group.SystemGroupItem;
import gn.com.android.backuprestore.progress.ProgressCenter;
import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.StopFlag;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FileDetailActivity extends Activity implements View.OnClickListener {
	private String TAG = "FileDetailActivity";
	private ExpandableListView listView;
	private ApkGroup apkGroup;
	private SystemDataGroup systemDataGroup;
	private List<Group> groups = new ArrayList<Group>(2);
	private FileDetailExpandableListAdapter adapter;
	private Button restoreButton;
	private long allTask;
	private LinearLayout dividerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.log(TAG, Utils.getFunctionName());
		setTheme(R.style.GnBackupLightTheme);
		super.onCreate(savedInstanceState);
		setTitle(R.string.file_detail_title);
		setUpActionBar();
		setContentView(R.layout.resore_file_details);
		initViews();

		if (dividerLayout != null) {
			dividerLayout.setVisibility(View.GONE);
		}

		Intent intent = getIntent();
		String path = null;
		// Without a path there is nothing to parse, so the activity closes before any group or
		// adapter is built.
		if (intent != null) {
			path = intent.getStringExtra("path");
		}
		if (path == null) {
			finish();
			return;
		}
		// A parse failure is only logged, so the activity still opens with whatever groups were
		// added, possibly none.
		try {
			initGroups(path);
		} catch (Exception e) {
			LogUtils.log(TAG, e.getMessage());
			e.printStackTrace();
		}
		adapter = new FileDetailExpandableListAdapter(this, groups);
		// The listener must be registered before updateGroupItemViews runs below, because that
		// preselection is what reports "something selected" and turns the button back on.
		adapter.setSelectChangeListener(new FileDetailExpandableListAdapter.ISelectChangeListener() {
			@Override
			public void onSelectChanged(boolean isSelectNone) {
				if (restoreButton != null) {
					restoreButton.setEnabled(!isSelectNone);
				}
			}
		});
		listView.setAdapter(adapter);
		// Expand default.
		for (int i = 0; i < groups.size(); i++) {
			// Groups are matched by display name against the system_data string, so only that
			// group starts expanded.
			if (groups.get(i).getGroupName().equals(getString(R.string.system_data))) {
				listView.expandGroup(i);
			}
		}
		// The button starts disabled; the callback fired by updateGroupItemViews enables it only
		// if at least one item exists.
		if (restoreButton != null) {
			restoreButton.setEnabled(false);
		}

		updateGroupItemViews(this);
	}

	/**
	 * Only the file header is parsed, and its reader is what SystemDataGroup builds its items from
	 * in initData. The group is added only when it has at least one item, so a backup with no
	 * system data shows an empty list.
	 */
	private void initGroups(String path) throws Exception {
		ParserManager parserManager = new ParserManager(path, SerializerType.JACKSON, null);
		parserManager.parseHeaderIgnoreStop();
		GBKHeaderReader reader = parserManager.getHeader();
		systemDataGroup = new SystemDataGroup(getApplication(), reader);
		systemDataGroup.initData();
		if (systemDataGroup.getItems() != null && systemDataGroup.getItems().size() > 0) {
			groups.add(systemDataGroup);
		}
	}

	/**
	 * Replaces the adapter's whole selection map with one that holds every system item, so all
	 * items start checked. The map is keyed by the same group instance the adapter renders, which
	 * its lookups rely on. If initGroups threw before creating systemDataGroup, the resulting
	 * exception is logged here, and the finally block still redraws the list.
	 */
	public void updateGroupItemViews(Context context) {
		LogUtils.log("MSH", "BackupListActivity " + Utils.getFunctionName());
		Map<Group, HashSet<GroupItem>> items = new HashMap<Group, HashSet<GroupItem>>(2);
		HashSet<GroupItem> systemItems = new HashSet<GroupItem>(8);
		try {
			List<GroupItem> listItems = systemDataGroup.getItems();
			if (listItems != null) {
				for (GroupItem item : listItems) {
					systemItems.add(item);
				}
			}
			items.put(systemDataGroup, systemItems);
			adapter.updateSelectedItems(items);
		} catch (Exception e) {
			LogUtils.loge(TAG, Utils.getFunctionName(), e);
		} finally {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void initViews() {
		restoreButton = (Button) findViewById(R.id.start_restore_button);
		restoreButton.setOnClickListener(this);

		listView = (ExpandableListView) findViewById(R.id.group_list);
		// Tapping a row toggles its checkbox, and setChecked fires the adapter's child listener,
		// which updates the selection. Returning false leaves normal click handling to the list.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.chbitem);
				if (checkBox != null) {
					checkBox.setChecked(!checkBox.isChecked());
				}
				return false;
			}
		});
		dividerLayout = (LinearLayout) findViewById(R.id.line);
	}

	private ArrayList<Long> mTaskList = new ArrayList<Long>();
	private ArrayList<String> mPackageNameOfApkBackup = new ArrayList<String>();

	@Override
	public void onClick(View view) {
		// setAllTask only ORs into allTask and never clears it, so each branch that follows leaves
		// it at zero for the next click.
		switch (view.getId()) {
		case R.id.start_restore_button:
			setAllTask();
			if (allTask == 0) {
				Toast.makeText(FileDetailActivity.this, getString(R.string.restore_select_none), Toast.LENGTH_SHORT).show();
			} else {
				String msg;
				// The toast names whichever operation is in progress; a mode matching none of the
				// three checks falls back to the auto-backup message.
				if (ProgressCenter.getInstance().isRunning()) {
					int taskMode = ProgressCenter.getInstance().getCurrentMode();
					msg = getString(R.string.auto_backup_is_running);
					if (taskMode == BackupOperationType.MANUAL_BACKUP) {
						msg = getString(R.string.backup_is_running);
					} else if (taskMode == BackupOperationType.MANUAL_RESTORE) {
						msg = getString(R.string.restore_is_running);
					} else if (taskMode == BackupOperationType.AUTO_BACKUP) {
						msg = getString(R.string.auto_backup_is_running);
					}
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					// Cleared as after a start, so the next click counts only its own selection.
					allTask = 0;
				} else {
					int systemGroupCount = 0;
					int apkGroupCount = 0;
					Map<Group, HashSet<GroupItem>> selectedItems = adapter.getSelectedItems();
					// The package list is cleared so repeated clicks do not carry over earlier
					// package names. Each selected item is counted as either an APK item, which
					// also contributes its package name, or a system item.
					mPackageNameOfApkBackup.clear();
					for (Group group : groups) {
						HashSet<GroupItem> groupItems = selectedItems.get(group);
						if (groupItems != null) {
							for (GroupItem groupItem : groupItems) {
								mTaskList.add(Long.valueOf(groupItem.getId()));
								if (groupItem instanceof ApkGroupItem) {
									ApkGroupItem apkGroupItem = ((ApkGroupItem) groupItem);
									mPackageNameOfApkBackup.add(apkGroupItem.getPackageName());
									apkGroupCount++;
								} else if (groupItem instanceof SystemGroupItem) {
									systemGroupCount++;
								}
							}
						}
					}
					// The path is read again from the launching intent; onCreate already finished
					// the activity if it was missing.
					String path = getIntent().getStringExtra("path");
					LogUtils.log(TAG, Utils.getFunctionName() + " startTask()");
					Intent intent = new Intent(FileDetailActivity.this, RestoreService.class);
					intent.putExtra("mode", BackupOperationType.MANUAL_RESTORE);
					intent.putExtra("path", path);
					intent.putExtra("allTask", allTask);
					if (!mPackageNameOfApkBackup.isEmpty()) {
						intent.putStringArrayListExtra("packages", mPackageNameOfApkBackup);
					}
					// The stop flag and the shared progress state are reset and started before the
					// service is launched.
					StopFlag.clear();
					ProgressCenter.getInstance().reset();
					ProgressCenter.getInstance().start();
					startService(intent);
					// The progress screen's static counters are reset and seeded before it starts,
					// and the same counts are also passed as extras.
					RestoreProgressActivity.currentSystemCount = 0;
					RestoreProgressActivity.lastBackupModule = 0;
					RestoreProgressActivity.systemGroupCount = systemGroupCount;
					Intent progressIntent = new Intent(FileDetailActivity.this, RestoreProgressActivity.class);
					progressIntent.putExtra("systemGroupCount", systemGroupCount);
					progressIntent.putExtra("apkGroupCount", apkGroupCount);
					startActivityForResult(progressIntent, 200);
					allTask = 0;
				}
			}
		default:
			break;
		}
	}

	/**
	 * Builds the restore bitmask from the adapter's live selection. A selected ApkGroup adds only
	 * MODULE_APK, while any other group adds each selected item's id. For example, starting from 0
	 * with selected system items of ids 0x1 and 0x4, allTask becomes 0x5. Empty or null item sets
	 * add nothing.
	 */
	public void setAllTask() {
		Map<Group, HashSet<GroupItem>> selectedItems = adapter.getSelectedItems();
		for (Map.Entry<Group, HashSet<GroupItem>> en : selectedItems.entrySet()) {
			HashSet<GroupItem> groupItems = en.getValue();
			Group group = en.getKey();
			if (group instanceof ApkGroup && groupItems != null && groupItems.size() > 0) {
				allTask |= ModuleName.MODULE_APK;
			} else {
				if (groupItems != null && groupItems.size() > 0) {
					for (GroupItem item : groupItems) {
						long itemID = item.getId();
						allTask |= itemID;
					}
				}
			}
		}
	}

	private void setUpActionBar() {
		ActionBar ab = getActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.gn_title_dark_bg));
		// The second argument is the mask. SHOW_HOME is inside the mask but left out of the
		// options, so the home icon is hidden while the up arrow and title are shown.
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_HOME);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the back key; every menu item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}
}
