/*
 * Describes the alarm module as a selectable item with its icon and count. The reader-less
 * overload of setDefaultInitStrategy installs a strategy that counts the rows of the clock app's
 * alarm provider as the backup count. The overload taking a GBKHeaderReader installs one that
 * takes the alarm module's restore count from the backup file header. Both strategies load the
 * clock package's icon into the item.
 */
package gn.com.android.backuprestore.group;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

public class AlarmGroupItem extends SystemGroupItem {

	private static String TAG = "AlarmGroupItem123";
	private static final String ALARM_CONTENT_URI = "content://com.android.deskclock/alarm";
	private static final String ALARM_PKG_NAME = "com.android.deskclock";
	private Drawable icon;

	protected AlarmGroupItem(Context context) {
		super(context);
	}

	public AlarmGroupItem(Context context, GBKHeaderReader reader) {
		super(context, reader);
	}

	@Override
	public long getId() {
		return ModuleName.MODULE_ALARM;
	}

	@Override
	public String getName() {
		return context.getString(R.string.alarm);
	}

	@Override
	public Drawable getIcon() {
		return this.icon;
	}

	@Override
	protected void setDefaultInitStrategy() {
		// Installs the strategy that reads the count from the device.
		changeItemInitStrategy(new AlarmReadFromSystemStrategy(
				this));
	}

	public static class AlarmReadFromSystemStrategy extends
			SystemGroupItemInitStrategy {

		protected AlarmReadFromSystemStrategy(
				SystemGroupItem groupItem) {
			super(groupItem);
		}

		@Override
		public void initData(Context ctx) {
			//设置图标
			AlarmGroupItem item = (AlarmGroupItem)this.systemGroupItem;
			// The icon comes from the installed clock package rather than from app resources.
			item.setIcon(Utils.fetchApplicationIcon(ctx, ALARM_PKG_NAME));
			
			ContentResolver cr = ctx.getContentResolver();
			Cursor cur = null;
			try {
				// Only the row count is used, so all columns are requested but none read; a null
				// cursor leaves the backup count unchanged.
				cur = cr.query(Uri.parse(ALARM_CONTENT_URI), null, null,
						null, null);
				if (cur != null) {
					LogUtils.logd(TAG, "count " + cur.getCount());
					item.setBackupCount(cur.getCount());
				}
			} catch (Exception e) {
				// Query errors are only logged, and the backup count keeps its previous value.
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
		}

	}

	@Override
	protected void setDefaultInitStrategy(GBKHeaderReader reader) {
		changeItemInitStrategy(new AlarmReadFromGbkStrategy(this, reader));
	}

	public static class AlarmReadFromGbkStrategy extends
			SystemGroupItemInitStrategy {
		private GBKHeaderReader reader;

		protected AlarmReadFromGbkStrategy(SystemGroupItem groupItem,
				GBKHeaderReader reader) {
			super(groupItem);
			this.reader = reader;
		}

		@Override
		public void initData(Context ctx) {
			//设置图标
			AlarmGroupItem item = (AlarmGroupItem)this.systemGroupItem;
			item.setIcon(Utils.fetchApplicationIcon(ctx, ALARM_PKG_NAME));
			
			long id = ModuleName.MODULE_ALARM;
			// The count comes from the file header for MODULE_ALARM, not from the device.
			int count = reader.getCount(id);
			item.setRestoreCount(count);
		}

	}
	
	@Override
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	@Override
	public void setBackupCount(int backupCount) {
		// Writes the inherited backupCount field directly.
		this.backupCount = backupCount;
	}

}
