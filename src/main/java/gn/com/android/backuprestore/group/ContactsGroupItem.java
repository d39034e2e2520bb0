/*
 * Represents the contacts store as one backup and restore entry, giving its name, icon and item
 * counts. The header strategy sets the restore count from the count a GBKHeaderReader records for
 * the contact module. The system strategy counts rows in the contacts table and sets the backup
 * count. Both strategies load the icon from the contacts application package before they set any
 * count.
 */
package gn.com.android.backuprestore.group;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Utils;

public class ContactsGroupItem extends SystemGroupItem {

    private Drawable icon;
    public ContactsGroupItem(Context applicationContext) {
        super(applicationContext);
    }

    public ContactsGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_CONTACT;
    }

    @Override
    public String getName() {
        return context.getString(R.string.contacts);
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
        changeItemInitStrategy(new ContactsReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        // Installs the strategy that reads the count from a backup file header rather than from
        // the device.
        changeItemInitStrategy(new ContactsReadFromGbkSystemStrategy(this, reader));
    }

    public static class ContactsReadFromGbkSystemStrategy extends SystemGroupItemInitStrategy {

        private GBKHeaderReader reader;
        protected ContactsReadFromGbkSystemStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
            Log.d("MSH", "ContactsReadFromGbkSystemStrategy initData...");
            // The cast relies on the strategy having been built with a ContactsGroupItem; any
            // other item type would throw ClassCastException.
            ContactsGroupItem item = (ContactsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.contacts");
            item.setIcon(icon);
            // Only the restore count is written here.
            item.setRestoreCount(reader.getCount(ModuleName.MODULE_CONTACT));
        }

    }

    public static class ContactsReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected ContactsReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }
        
        @Override
        public void initData(Context ctx) {
            Log.d("MSH", "ContactsReadFromSystemStrategy initData...");
            ContactsGroupItem item = (ContactsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.contacts");
            item.setIcon(icon);
            // Holds the number of contacts despite its name; stays 0 if the query returns null or
            // throws.
            int phone = 0;
            Uri contactsUri= ContactsContract.Contacts.CONTENT_URI;
            
            Cursor cursor = null;
	    	ContentResolver resolver = ctx.getContentResolver();
	    	try {
	    		// Rows of ContactsContract.Contacts are aggregated contacts, so one person merged
	    		// from two accounts counts once; only _ID is projected because only the row count
	    		// is used.
	    		cursor = resolver.query(contactsUri, new String[]{ContactsContract.Contacts._ID}, null, null,null);
	    		if(cursor != null){
	    			phone = cursor.getCount();
	    		}
	    	} catch (Exception e) {
	    		LogUtil.e(e);
	    	} finally{
	    		// Close failures are caught and logged so they cannot escape initData.
	    		if(cursor != null){
	    			try {
	    				cursor.close();
	    			} catch (Exception e2) {
	    				LogUtil.e("游标关闭失败");
	    				LogUtil.e(e2);
	    			}
	    		}
	    	}
            
            // Written even after a failed query, so the entry then shows 0.
            item.setBackupCount(phone);
        }
        
    }
}
