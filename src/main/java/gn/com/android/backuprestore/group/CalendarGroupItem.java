/*
 * Describes the calendar module as a selectable item with its icon and count. The reader-less
 * overload of setDefaultInitStrategy installs a strategy that counts calendar events not flagged
 * deleted as the backup count. The overload taking a GBKHeaderReader installs one that takes the
 * calendar module's restore count from the backup file header. Both strategies load the calendar
 * package's icon into the item.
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
import gn.com.android.backuprestore.util.Utils;

public class CalendarGroupItem extends SystemGroupItem {
    private static final String CALENDAR_CONTENT_URI = "content://com.android.calendar/events";
    private static final String CALENDAR_PKG_NAME = "com.android.calendar";
    private Drawable icon;
	
    public CalendarGroupItem(Context applicationContext) {
		super(applicationContext);
	}

	public CalendarGroupItem(Context context, GBKHeaderReader reader){
	    super(context, reader);
	}

    @Override
    public long getId() {
        return ModuleName.MODULE_CALENDAR;
    }

    @Override
    public String getName() {
		return context.getString(R.string.calendar);
    }

    @Override
    public Drawable getIcon() {
    	return this.icon;
    }

    @Override
    protected void setDefaultInitStrategy() {
        // Installs the strategy that reads the count from the device.
        changeItemInitStrategy(new CalenderReadFromSystemStrategy(this));
    }

    public static class CalenderReadFromSystemStrategy extends SystemGroupItemInitStrategy{

        protected CalenderReadFromSystemStrategy(SystemGroupItem groupItem) {
            super(groupItem);
        }

        @Override
        public void initData(Context ctx) {
        	//设置图标
			CalendarGroupItem item = (CalendarGroupItem)this.systemGroupItem;
			// The icon comes from the installed calendar package rather than from app resources.
			item.setIcon(Utils.fetchApplicationIcon(ctx, CALENDAR_PKG_NAME));
			
            ContentResolver cr = ctx.getContentResolver();
            Cursor cur=null;
        	try{
                // Only _id is projected, and only rows with deleted = 0 are counted, so events
                // flagged deleted but still stored stay out of the backup count.
                cur=cr.query(Uri.parse(CALENDAR_CONTENT_URI), new String[]{"_id"}, "deleted = ?", new String[]{"0"}, null);
                if(cur!=null){
                	item.setBackupCount(cur.getCount());
                }
            }catch (Exception e){
                // Query errors are only logged, and the backup count keeps its previous value.
                LogUtil.e(e);
            }finally {
                if(cur!=null){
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
        // Installs the strategy that reads the count from the backup file header.
        changeItemInitStrategy(new CalenderReadFromGbkStrategy(this,reader));

    }

    public static class CalenderReadFromGbkStrategy extends SystemGroupItemInitStrategy{
        private GBKHeaderReader reader;
        protected CalenderReadFromGbkStrategy(SystemGroupItem groupItem,GBKHeaderReader reader) {
            super(groupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
        	//设置图标
			CalendarGroupItem item = (CalendarGroupItem)this.systemGroupItem;
			item.setIcon(Utils.fetchApplicationIcon(ctx, CALENDAR_PKG_NAME));
			
			long id = ModuleName.MODULE_CALENDAR;
            // The count comes from the file header for MODULE_CALENDAR, not from the device.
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
