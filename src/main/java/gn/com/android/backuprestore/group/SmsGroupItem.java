/*
 * Represents text messages as one backup and restore entry with a name, icon and counts. The
 * header strategy sets the restore count from a GBKHeaderReader. The system strategy counts the
 * rows returned by the SMS content provider and sets that as the backup count. Both strategies
 * first set the icon from the messaging application package. setBackupCount is overridden to write
 * the inherited field directly.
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

public class SmsGroupItem extends SystemGroupItem {

    private Drawable icon;
    
    public SmsGroupItem(Context applicationContext) {
        super(applicationContext);
    }
    
    public SmsGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_SMS;
    }

    @Override
    public String getName() {
        return context.getString(R.string.sms);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    protected void setDefaultInitStrategy() {
        changeItemInitStrategy(new SmsReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        // Installs the strategy that takes the message count from a backup file header.
        changeItemInitStrategy(new SmsReadFromGbkStrategy(this, reader));
    }
    
    public static class SmsReadFromGbkStrategy extends SystemGroupItemInitStrategy {

        private GBKHeaderReader reader;
        
        protected SmsReadFromGbkStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
            SmsGroupItem item = (SmsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.mms");
            item.setIcon(icon);
            // Only the restore count is set; no provider is queried on this path.
            item.setRestoreCount(reader.getCount(ModuleName.MODULE_SMS));
        }
        
    }
    
    public static class SmsReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected SmsReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }

        @Override
        public void initData(Context ctx) {
            SmsGroupItem item = (SmsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.mms");
            item.setIcon(icon);
            
            // Stays 0 when the query returns null or throws, and that 0 is still written as the
            // backup count.
            int count = 0;

            // With no selection, every message row the provider returns at this URI is counted.
            Uri uriSms = Uri.parse("content://sms/");
	    	Cursor cursor = null;
	    	ContentResolver resolver = ctx.getContentResolver();
	    	try {
	    		// Only _id is projected because the row count is all that is used.
	    		cursor = resolver.query(uriSms, new String[]{"_id"}, null, null,null);
	    		if(cursor != null){
	    			count = cursor.getCount();
	    		}
	    	} catch (Exception e) {
	    		LogUtil.e(e);
	    	} finally{
	    		// Close failures are caught and logged so they never escape initData, and the
	    		// count already read is kept.
	    		if(cursor != null){
	    			try {
	    				cursor.close();
	    			} catch (Exception e2) {
	    				LogUtil.e("游标关闭失败");
	    				LogUtil.e(e2);
	    			}
	    		}
	    	}

            item.setBackupCount(count);
        }
    }

    /**
     * Assigns the inherited backupCount field directly, bypassing the superclass setter.
     */
    @Override
    public void setBackupCount(int backupCount) {
        this.backupCount = backupCount;
    }
}
