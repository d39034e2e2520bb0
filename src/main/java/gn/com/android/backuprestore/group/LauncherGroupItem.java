/*
 * Represents the home screen layout as one backup and restore entry with a name, icon and counts.
 * The header strategy sets the restore count from a GBKHeaderReader. The system strategy queries
 * two tables of the launcher settings provider, favorites and main_menus, and sets the backup
 * count to the sum of their row counts. Both strategies load the icon from the launcher package
 * before counting. If the provider authority is unknown on the device, the queries return null and
 * the count stays 0.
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

public class LauncherGroupItem extends SystemGroupItem {

    /**
     * Package whose application icon is shown for this entry.
     */
    private static final String LAUNCHER_PKGNAME = "com.gionee.launcher";
    /**
     * Content provider authority used by both count queries.
     */
    private static final String AUTHORITY = "com.gionee.launcher.settings";
    
    private Drawable icon;
    
    public LauncherGroupItem(Context applicationContext) {
        super(applicationContext);
    }
    
    public LauncherGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_LAUNCHER;
    }

    @Override
    public String getName() {
        return context.getString(R.string.launcher);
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
        changeItemInitStrategy(new LauncherReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        changeItemInitStrategy(new LauncherReadFromGbkStrategy(this, reader));
    }
    
    public static class LauncherReadFromGbkStrategy extends SystemGroupItemInitStrategy {

        private GBKHeaderReader reader;
        
        protected LauncherReadFromGbkStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
            LauncherGroupItem item = (LauncherGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, LAUNCHER_PKGNAME);
            item.setIcon(icon);
            // Restore count comes straight from the header entry for the launcher module.
            int count = reader.getCount(ModuleName.MODULE_LAUNCHER);
            item.setRestoreCount(count);
        }
        
    }
    
    public static class LauncherReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected LauncherReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }

        @Override
        public void initData(Context ctx) {
            LauncherGroupItem item = (LauncherGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, LAUNCHER_PKGNAME);
            item.setIcon(icon);
            
            ContentResolver cr = ctx.getContentResolver();
            
            // Both URIs are rebuilt on every call from AUTHORITY; the rows of these two tables
            // together make up the backup count.
            Uri CONTENT_APPWIDGET_RESET_URI = Uri.parse("content://" + AUTHORITY + "/favorites");  
            Uri CONTENT_MAIN_MENU_URI = Uri.parse("content://" + AUTHORITY + "/main_menus");
            
            Cursor cur = null;
            Cursor cursor = null;
            int count = 0;
            try{
            	// A null projection loads every column, although only the row count is used.
            	cur = cr.query(CONTENT_APPWIDGET_RESET_URI, null, null, null, null);
                cursor  = cr.query(CONTENT_MAIN_MENU_URI, null, null, null, null);
                
                // A null cursor adds nothing: for example, 12 favorites and a null main_menus
                // cursor give 12, while 12 favorites and 30 menu rows give 42.
                if(cur != null){
                	count = cur.getCount();
                }
                if(cursor != null){
                	count += cursor.getCount();
                }           
            }catch(Exception e){
            	// count is assigned only after both queries have returned, so if the second query
            	// throws, the favorites rows are not counted either and 0 is reported.
            	LogUtil.e(e);
            }finally{
                // Each cursor is closed in its own try, so a failure closing the first one still
                // lets the second be closed.
                if(cur != null){
    				try {
    					cur.close();
    				} catch (Exception e2) {
    					LogUtil.e("游标关闭失败");
    					LogUtil.e(e2);
    				}
    			}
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
