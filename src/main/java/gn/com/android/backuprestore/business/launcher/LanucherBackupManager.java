/*
 * Backs up and restores a launcher's layout through its content provider, using the favorites
 * table and the main_menus table. Backup queries both tables and hands out one Launcher entity per
 * row, all favorites first and then all main-menu rows. It then closes the cursors, copies package
 * and class names from an XML-resolved list by matching appWidgetId, and attaches the
 * desktop-setting string the launcher sent back by broadcast. Restore clears favorites, inserts
 * each entity, reads back the new _id and moves child rows from the old id to the new one. It then
 * broadcasts a recreate intent; fields such as cur, curmenu, screen, needDelDB and data carry
 * state from earlier calls to later ones.
 */
package gn.com.android.backuprestore.business.launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import gn.com.android.backuprestore.business.AbstractLauncherManager;
import gn.com.android.backuprestore.business.ResloveXmlFile;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.launcher.Launcher;
import gn.com.android.backuprestore.serialize.entity.launcher.LauncherList;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class LanucherBackupManager extends AbstractLauncherManager {

	@Override
	public long getModule() {
		return ModuleName.MODULE_LAUNCHER;
	}

	private final String TAG = "LanucherBackupManager";
	private final String AUTHORITY = "com.gionee.launcher.settings";
	private ContentResolver cr;

	/**
	 * Open over the favorites table from readDataForBackup until afterReadDataForBackup closes and
	 * nulls it; nextEntity advances it one row per call, and a null cursor counts as empty
	 * everywhere.
	 */
	private Cursor cur;
	/**
	 * Same life cycle as cur, but over main_menus; it is read only after favorites are used up.
	 */
	private Cursor curmenu;

	private Uri CONTENT_APPWIDGET_RESET_URI = Uri
			.parse("content://com.gionee.launcher.settings/favorites");
	private Uri CONTENT_MAIN_MENU_URI = Uri
			.parse("content://com.gionee.launcher.settings/main_menus");

	/**
	 * Kept as a field so afterReadDataForBackup can unregister the same instance that
	 * readDataForBackup registered.
	 */
	private DesktopSettingDataReceiver receiver = new DesktopSettingDataReceiver();
	/**
	 * Set the first time the favorites cursor is null or exhausted and never cleared, so from then
	 * on nextEntity reads only main_menus rows.
	 */
	private boolean LAUNCHER_FAVORITE = false;

	/**
	 * Table tags stored in each entity and in slot 2 of the id triple; they choose the URI for
	 * inserts and updates and keep updateList from mixing ids of the two tables.
	 */
	private final int FAVORITES = 1;
	private final int MIANMENU = 2;

	/**
	 * Filled asynchronously by the receiver after the request broadcast; afterReadDataForBackup
	 * polls it.
	 */
	private String desktopSetting = null;
	private final static String ACTION_SEND_DESKTOP_SETTING_DATA = "com.gionee.launcher.sendDesktopSettingData";

	public class DesktopSettingDataReceiver extends BroadcastReceiver {

		/**
		 * Only the sendDesktopSettingData action updates desktopSetting; any other action is
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.log(TAG, "DesktopSettingDataReceiver_onReceive");
			LogUtils.log(TAG, Utils.getThreadName());
			String action = intent.getAction();
			if (ACTION_SEND_DESKTOP_SETTING_DATA.equals(action)) {
				desktopSetting = intent.getExtras().getString(
						"com.gionee.launcher.desktopSettingData");
				Log.d(TAG, "DesktopSettingDataReceiver data=" + desktopSetting);
			}
		}
	}

	@Override
	protected void readDataForBackup(Context context) {
		LogUtils.log(TAG, "readDataForBackup");

		IntentFilter mFilter = new IntentFilter();

		mFilter.addAction(ACTION_SEND_DESKTOP_SETTING_DATA);
		// Registered before the request broadcast so a reply cannot arrive while no receiver
		// exists.
		context.registerReceiver(receiver, mFilter);
		LogUtils.log(TAG, "registerReceiver");

		Intent i = new Intent("com.gionee.launcher.getDesktopSettingData");
		context.sendBroadcast(i);
		LogUtils.log(TAG, "sendBroadcast");

		cr = context.getContentResolver();

		// Both queries run with no projection or selection, so every column and row is backed up;
		// a query may return null.
		cur = cr.query(CONTENT_APPWIDGET_RESET_URI, null, null, null, null);
		curmenu = cr.query(CONTENT_MAIN_MENU_URI, null, null, null, null);
	}

	/**
	 * Ends the stream by returning null, either when both cursors are null or when favorites and
	 * main_menus are both used up. Example: with 3 favorites and 2 menu rows, calls 1 to 3 give
	 * favorites, 4 and 5 give menu rows, and call 6 gives null.
	 */
	@Override
	protected Entity nextEntity() {
		Launcher launcher = null;
		if (!(null == cur && null == curmenu)) {
			if (null == cur || !cur.moveToNext()) {
				LAUNCHER_FAVORITE = true;
				LogUtils.log(TAG, "LAUNCHER_FAVORITE : " + LAUNCHER_FAVORITE);
				LogUtils.log(TAG, "main_menu_count = "
						+ (null == curmenu ? 0 : curmenu.getCount()));
			}
			launcher = new Launcher();
			if (LAUNCHER_FAVORITE) {
				if (null == curmenu || !curmenu.moveToNext()) {
					return null;
				} else {
					String pakname = curmenu.getString(curmenu
							.getColumnIndex("packageName"));
					LogUtils.log(TAG, "Main_Menu Packagename : " + pakname);
					launcher.setId(curmenu.getInt(curmenu
							.getColumnIndex("_id")));
					launcher.setTitle(curmenu.getString(curmenu
							.getColumnIndex("title")));
					launcher.setPkgname(curmenu.getString(curmenu
							.getColumnIndex("packageName")));
					launcher.setClname(curmenu.getString(curmenu
							.getColumnIndex("className")));
					launcher.setContainer(curmenu.getInt(curmenu
							.getColumnIndex("container")));
					launcher.setScreen(curmenu.getInt(curmenu
							.getColumnIndex("screen")));
					launcher.setCellx(curmenu.getInt(curmenu
							.getColumnIndex("cellX")));
					launcher.setCelly(curmenu.getInt(curmenu
							.getColumnIndex("cellY")));
					launcher.setSpanx(curmenu.getInt(curmenu
							.getColumnIndex("spanX")));
					launcher.setSpany(curmenu.getInt(curmenu
							.getColumnIndex("spanY")));
					launcher.setItemtype(curmenu.getInt(curmenu
							.getColumnIndex("itemType")));
					launcher.setIcon(curmenu.getBlob(curmenu
							.getColumnIndex("icon")));
					launcher.setIshide(curmenu.getInt(curmenu
							.getColumnIndex("isHide")));
					launcher.setRate(curmenu.getInt(curmenu
							.getColumnIndex("rate")));
					launcher.setTablename(MIANMENU);
					LogUtils.log(TAG, "table name :" + MIANMENU);
				}
			} else {
				LogUtils.log(TAG, "nextEntity");

				// cur is on a valid row here because moveToNext just returned true and the flag is
				// still false.
				launcher.setAppwidgetid(cur.getInt(cur
						.getColumnIndex("appWidgetId")));
				launcher.setCellx(cur.getInt(cur
						.getColumnIndex("cellX")));
				launcher.setCelly(cur.getInt(cur
						.getColumnIndex("cellY")));
				launcher.setContainer(cur.getInt(cur
						.getColumnIndex("container")));
				launcher.setIconpackage(cur.getString(cur
						.getColumnIndex("iconPackage")));
				launcher.setIconresource(cur.getString(cur
						.getColumnIndex("iconResource")));
				launcher.setIcontype(cur.getInt(cur
						.getColumnIndex("iconType")));
				launcher.setIntent(cur.getString(cur
						.getColumnIndex("intent")));
				launcher.setItemtype(cur.getInt(cur
						.getColumnIndex("itemType")));
				launcher.setScreen(cur.getInt(cur
						.getColumnIndex("screen")));
				launcher.setSpanx(cur.getInt(cur
						.getColumnIndex("spanX")));
				launcher.setSpany(cur.getInt(cur
						.getColumnIndex("spanY")));
				launcher.setTitle(cur.getString(cur
						.getColumnIndex("title")));
				launcher.setIcon(cur.getBlob(cur
						.getColumnIndex("icon")));
				launcher.setId(cur.getInt(cur
						.getColumnIndex("_id")));
				launcher.setTablename(FAVORITES);
				LogUtils.log(TAG, "table name :" + FAVORITES);
			}

		}
		return launcher;
	}

	/**
	 * Closes and nulls both cursors first, so getDataCount returns 0 after this point.
	 */
	@Override
	protected void afterReadDataForBackup(EntityList list, Context context) {
		LogUtils.log(TAG, Utils.getThreadName());
		if (null != cur) {
			cur.close();
			cur = null;
		}
		if (null != curmenu) {
			curmenu.close();
			curmenu = null;
		}

		LauncherList listLauncher = new LauncherList();
		ResloveXmlFile resloveXmlFile = new ResloveXmlFile();
		try {
			// If reslove throws, listLauncher keeps the new LauncherList created above.
			listLauncher = resloveXmlFile.reslove(context);
		} catch (Exception e) {
			LogUtils.loge(TAG, e.getMessage());
		}

		// Waits at most 5 × 100 ms for the launcher's reply; if none came, entities carry no
		// desktop setting and restore falls back to the default string.
		int tryTimes = 5;
		while (null == desktopSetting && tryTimes > 0) {
			tryTimes--;
			try {
				Thread.sleep(100);
				LogUtils.log(TAG, Utils.getThreadName() + " I am sleeping...");
			} catch (InterruptedException e) {
				e.printStackTrace();
				LogUtils.loge(TAG, e.getMessage(), e);
			}
		}

		// The desktop setting is stamped and names are merged only when the XML list is non-null.
		if (null != listLauncher) {

			ArrayList<Entity> lists = (ArrayList<Entity>) list.getList();
			ArrayList<Entity> launchers = (ArrayList<Entity>) listLauncher
					.getList();
			for (int j = 0; j < lists.size(); j++) {
				Launcher launcher = (Launcher) lists.get(j);
				if (null != desktopSetting) {
					launcher.setDesktopsetting(desktopSetting);
				}
				// Every XML entry with the same appWidgetId overwrites the names, so the last
				// match wins.
				for (int k = 0; k < launchers.size(); k++) {
					Launcher myLauncher = (Launcher) launchers.get(k);
					int appwidget = myLauncher.getAppwidgetid();
					if (appwidget == launcher.getAppwidgetid()) {
						launcher.setPkgname(myLauncher.getPkgname());
						launcher.setClname(myLauncher.getClname());
					}
				}
			}
		}

		// Wrapped so that an exception from unregistering is only logged and does not end the
		// backup.
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			LogUtils.loge(TAG, e.getMessage());
		}
		LogUtils.log(TAG, "unregisterReceiver  +desktopsetting"
				+ desktopSetting);
	}

	/**
	 * Row total of both tables; it is only meaningful while the cursors are open.
	 */
	@Override
	protected int getDataCount() {
		return (null == cur ? 0 : cur.getCount())
				+ (null == curmenu ? 0 : curmenu.getCount());
	}

	/**
	 * Removes every favorites row whose itemType is not 2000; rows of type 2000 stay, and
	 * writeEntity never inserts that type, so they are not duplicated.
	 */
	@Override
	protected void beforeWriteDataToSystem(Context context) {
		LogUtils.log(TAG, "beforeWriteDataToSystem");
		cr = context.getContentResolver();
		String[] selerelate = { String.valueOf(2000) };
		cr.delete(CONTENT_APPWIDGET_RESET_URI,
				"itemType" + " !=?", selerelate);
		LogUtils.log(TAG, "delete db");
	}

	/**
	 * Last non-null desktop setting seen during restore, sent by afterWriteAllToSystem.
	 */
	private String data = null;

	/**
	 * Inserts one entity and returns {old id, new id, table tag}; flag decides whether a favorites
	 * row is inserted and whether a new id is looked up.
	 */
	@Override
	protected int[] writeEntity(Context context, Entity entity)
			throws Exception {
		boolean flag = true;
		Launcher launcher = (Launcher) entity;
		ContentValues event = new ContentValues();
		int[] tmp = new int[3]; // 0->old,1->new;2->tablename
		ContentResolver cr = context.getContentResolver();
		LogUtils.log(TAG, "pkname : " + launcher.getPkgname());
		if (launcher.getTablename() == MIANMENU) {
			// Only the first main-menu entity of this instance clears the whole main_menus table;
			// later ones only insert.
			if (needDelDB) {
				cr.delete(CONTENT_MAIN_MENU_URI, null, null);
				LogUtils.log(TAG, "delete main menu db!" + needDelDB);
				needDelDB = false;
			}
			event.put("title", launcher.getTitle());
			event.put("packageName", launcher.getPkgname());
			event.put("className", launcher.getClname());
			event.put("container", launcher.getContainer());
			event.put("cellX", launcher.getCellx());
			event.put("cellY", launcher.getCelly());
			event.put("spanX", launcher.getSpanx());
			event.put("spanY", launcher.getSpany());
			event.put("screen", launcher.getScreen());
			event.put("itemType", launcher.getItemtype());
			event.put("icon", launcher.getIcon());
			event.put("isHide", launcher.getIshide());
			event.put("rate", launcher.getRate());
			cr.insert(CONTENT_MAIN_MENU_URI, event);
			LogUtils.log(TAG, "insert main_menu");
		} else {
			event.put("title", launcher.getTitle());
			event.put("cellX", launcher.getCellx());
			LogUtils.log(TAG, Utils.getThreadName());
			event.put("cellY", launcher.getCelly());
			event.put("container", launcher.getContainer());
			event.put("iconType", launcher.getIcontype());
			event.put("screen", launcher.getScreen());
			event.put("itemType", launcher.getItemtype());
			event.put("spanX", launcher.getSpanx());
			event.put("spanY", launcher.getSpany());
			event.put("icon", launcher.getIcon());
			event.put("iconPackage",
					launcher.getIconpackage());
			event.put("iconResource",
					launcher.getIconresource());
			event.put("appWidgetId",
					launcher.getAppwidgetid());

			// For itemType 4 with both names set, the stored intent is replaced by one built from
			// package and class, but only when the package is installed and the class is not one
			// of the two listed providers. A missing package makes flag false and skips the row.
			if (launcher.getItemtype() == 4
					&& (null != launcher.getClname())
					&& (null != launcher.getPkgname())) {
				flag = checkApkExistPkname(context, launcher.getPkgname());
				if (flag) {
					if (launcher
							.getClname()
							.equals("com.android.gallery3d.gadget.PhotoAppWidgetProvider")
							|| launcher
									.getClname()
									.equals("com.android.contacts.socialwidget.SocialWidgetProvider")) {
						LogUtils.log(TAG, "spec");
					} else {
						Intent intent = new Intent();
						intent.setClassName(launcher.getPkgname(),
								launcher.getClname());
						intent.setPackage(launcher.getPkgname());
						String mIntent = intent.toUri(0);
						event.put("intent", mIntent);
					}
				}

			} else {
				String pkname = null;
				// Empty and literal "null" intent strings count as no intent; flag stays true, so
				// such rows are still inserted.
				if (null != launcher.getIntent()
						&& !("".equals(launcher.getIntent()))
						&& !("null".equals(launcher.getIntent()))) {
					pkname = getPackgeName(launcher.getIntent());
					// An intent that names no package belongs to no app that could be missing.
					flag = null == pkname || checkApkExistPkname(context, pkname);

				} else {
					LogUtils.log(TAG,
							"intent is null! this is folder or nothing!");
				}
				event.put("intent", launcher.getIntent());
			}

			// itemType 2000 rows are never inserted, because beforeWriteDataToSystem kept the
			// existing ones; flag false makes the new id equal the old one.
			if (launcher.getItemtype() != 2000) {
				LogUtils.log(TAG, "flag = " + flag);
				if (flag) {
					cr.insert(CONTENT_APPWIDGET_RESET_URI, event);
				}
			} else {
				flag = false;
			}
			// Tracks the highest screen below 10 among favorites entities, counting skipped rows
			// too. Example: screens 0, 3 and 12 leave screen at 3.
			if (launcher.getScreen() > screen) {
				if (launcher.getScreen() < 10) {
					screen = launcher.getScreen();
				}
			}
		}
		// Main-menu entities always keep flag true, so they always get an id from generateNewId.
		tmp[0] = launcher.getId();

		// A row that was not inserted maps its id to itself, so no other row's children move.
		tmp[1] = flag ? generateNewId(cr, launcher.getTablename()) : tmp[0];
		tmp[2] = launcher.getTablename();
		// A failure while moving children is only logged; the triple is still returned.
		try {
			updeteDB(cr, tmp);
		} catch (Exception e) {
			LogUtils.log(TAG, "" + e);
		}
		if (null != launcher.getDesktopsetting()) {
			data = launcher.getDesktopsetting();
		}
		return tmp;
	}

	/**
	 * Re-points pending entities whose container is the old id. Example: a favorites folder with
	 * old id 12 and new id 57 makes favorites entities with container 12 become 57, while menu
	 * entities with container 12 stay. A container of 0 or less is never changed, and a tag other
	 * than 1 or 2 matches both tables.
	 */
	@Override
	protected void updateList(List<Entity> list, int[] Id) {
		for (int j = 0; j < list.size(); j++) {
			Launcher launcher = (Launcher) list.get(j);
			if (launcher.getContainer() > 0
					&& launcher.getContainer() == Id[0]) {
				if (Id[2] == MIANMENU || Id[2] == FAVORITES) {
					if (Id[2] == launcher.getTablename()) {
						launcher.setContainer(Id[1]);
						LogUtils.log(TAG, "updateList id = " + Id[1]);
					}
				} else {
					launcher.setContainer(Id[1]);
				}
			}
		}
	}

	/**
	 * -1 means no favorites entity was written; the default setting then begins "0-false-0".
	 */
	private int screen = -1;
	private boolean needDelDB = true;

	/**
	 * Sends the recreate broadcast to the launcher; without restored desktop
	 * settings a default setting string is built from the highest screen.
	 */
	@Override
	protected void afterWriteAllToSystem(Context context) {
		Intent intent = new Intent("com.gionee.launcher.recreate");
		Bundle bundle = new Bundle();
		if (data == null) {
			// Example: screen 4 gives start_p (4+1)/2 = 2 and the string
			// "5-false-2-1-false-false-false-false-0.0-1".
			int start_p = (screen + 1) / 2;
			String defsetting = String.valueOf(screen + 1) + "-false-"
					+ String.valueOf(start_p) + "-1-false-false-false-false-"
					+ "0.0-" + "1";
			bundle.putString("com.gionee.launcher.desktopSettingData",
					defsetting);
			LogUtils.log(TAG, "default settings : " + defsetting);
		} else {
			bundle.putString("com.gionee.launcher.desktopSettingData", data);
			LogUtils.log(TAG, "restart:" + data);
		}
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * Rewrites the container column of rows already inserted in the same table from Id[0] to
	 * Id[1]. It is skipped when either id is 0 or less, such as the -1 from generateNewId on an
	 * empty table.
	 */
	private void updeteDB(ContentResolver cr, int[] Id) {
		ContentValues values = new ContentValues();

		values.put("container", Id[1]);
		if (Id[0] > 0 && Id[1] > 0) {
			if (Id[2] == MIANMENU) {
				cr.update(CONTENT_MAIN_MENU_URI, values, "container = ?",
						new String[] { String.valueOf(Id[0]) });
			} else {
				cr.update(CONTENT_APPWIDGET_RESET_URI, values, "container = ?",
						new String[] { String.valueOf(Id[0]) });
			}
		}

	}

	/**
	 * Takes the _id of the last row of an unordered query as the newest id. It returns -1 on no
	 * rows, a null cursor or an exception. The local cur shadows the field, so backup cursors are
	 * untouched.
	 */
	public int generateNewId(ContentResolver cr, int tablename) {
		int mMaxId = -1;
		Cursor cur = null;
		try {
			if (tablename == MIANMENU) {
				cur = cr.query(CONTENT_MAIN_MENU_URI,
						new String[] { "_id" }, null,
						null, null);
			} else {
				cur = cr.query(CONTENT_APPWIDGET_RESET_URI,
						new String[] { "_id" }, null,
						null, null);
			}
			if (cur != null && cur.getCount() > 0) {
				cur.moveToLast();
				mMaxId = cur.getInt(cur.getColumnIndex("_id"));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (cur != null) {
				try {
					cur.close();
				} catch (Exception e) {
					LogUtil.e("游标关闭失败");
					LogUtil.e(e);
				}
			}
		}
		return mMaxId;
	}

	/**
	 * False for a null or empty name and for any name the package manager cannot resolve with
	 * GET_UNINSTALLED_PACKAGES; true otherwise.
	 */
	private boolean checkApkExistPkname(Context context, String pkname) {
		if (pkname == null || "".equals(pkname))
			return false;
		try {
			context
					.getPackageManager()
					.getApplicationInfo(
							pkname,
							PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Prefers the explicit component's package and falls back to the intent's package; returns
	 * null when parsing fails or neither is set, which writeEntity treats as no package to check.
	 */
	private String getPackgeName(String intent) {
		Intent newintent;
		String pkn = null;
		try {
			newintent = Intent.parseUri(intent, 0);

			ComponentName getcop = newintent.getComponent();
			pkn = null != getcop ? getcop.getPackageName() : newintent.getPackage();
			LogUtils.log(TAG, "pkname: " + pkn);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return pkn;

	}
}
