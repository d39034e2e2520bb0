/*
 * Represents the call log as one entry in backup and restore, giving its display name, icon and an
 * item count. Two nested strategies fill the entry. One reads the count from a GBKHeaderReader and
 * stores it as the restore count. The other counts rows in the system call log and stores that as
 * the backup count. Both strategies resolve the icon through fetchIcon and store it on the item
 * first, so getIcon returns null until one of them has run.
 */
package gn.com.android.backuprestore.group;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.util.Log;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Utils;

public class CallLogGroupItem extends SystemGroupItem {
    
    /**
     * Icon set through setIcon by an init strategy; null before initialization.
     */
    private Drawable icon;
    public CallLogGroupItem(Context applicationContext) {
        super(applicationContext);
    }
    
    public CallLogGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_CALLLOG;
    }

    @Override
    public String getName() {
        return context.getString(R.string.calllog);
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    
    /**
     * The icon comes from the activity that matches a view intent on the call log URI, not from a
     * fixed package name as the other items use.
     */
    Drawable fetchIcon(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(CallLog.Calls.CONTENT_URI);
        return Utils.fetchActivityIcon(ctx, intent);
    }

    @Override
    protected void setDefaultInitStrategy() {
        changeItemInitStrategy(new CallLogReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        changeItemInitStrategy(new CallLogReadFromGbkStrategy(this, reader));
    }
    
    public static class CallLogReadFromGbkStrategy extends SystemGroupItemInitStrategy {

        private GBKHeaderReader reader;
        
        protected CallLogReadFromGbkStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
            Log.d("MSH", "CallLogReadFromGbkStrategy initData...");
            // The cast relies on the strategy having been built with a CallLogGroupItem, as
            // setDefaultInitStrategy does; any other SystemGroupItem would throw
            // ClassCastException here.
            CallLogGroupItem item = (CallLogGroupItem)systemGroupItem;
            Drawable icon = item.fetchIcon(ctx);
            item.setIcon(icon);
            // Only the restore count is set; the backup count is left as it was.
            item.setRestoreCount(reader.getCount(ModuleName.MODULE_CALLLOG));
        }
        
    }
        
    public static class CallLogReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected CallLogReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }

        @Override
        public void initData(Context ctx) {
            Log.d("MSH", "CallLogReadFromSystemStrategy initData...");
            CallLogGroupItem item = (CallLogGroupItem)systemGroupItem;
            Drawable icon = item.fetchIcon(ctx);
            item.setIcon(icon);
            
            // Stays 0 when the query returns null or throws, so a failed lookup reports an empty
            // call log instead of aborting initData.
            int count = 0;

	    	Cursor cursor = null;
	    	ContentResolver resolver = ctx.getContentResolver();
	    	try {
	    		// Projects only _ID because just the row count is needed; with no selection every
	    		// call log row is counted.
	    		cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID}, null, null,null);
	    		if(cursor != null){
	    			count = cursor.getCount();
	    		}
	    	} catch (Exception e) {
	    		LogUtil.e(e);
	    	} finally{
	    		// A failure while closing is caught and logged, so it never leaves initData, and
	    		// the count already read is kept.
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

}
