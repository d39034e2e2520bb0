/*
 * Represents device settings as one backup and restore entry with a name, icon and counts. The
 * header strategy sets the restore count from a GBKHeaderReader. The system strategy does not
 * query the device. Instead it derives the backup count from the sizes of key and id arrays held
 * by SettingsBackupManager, plus a fixed amount. Both strategies set the icon from the settings
 * application package first.
 */
package gn.com.android.backuprestore.group;

import android.content.Context;
import android.graphics.drawable.Drawable;

import gn.com.android.backuprestore.R;
import gn.com.android.backuprestore.business.settings.SettingsBackupManager;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.Utils;

public class SettingsGroupItem extends SystemGroupItem {

    private Drawable icon;
    
    public SettingsGroupItem(Context applicationContext) {
        super(applicationContext);
    }

    public SettingsGroupItem(Context context, GBKHeaderReader reader) {
        super(context, reader);
    }

    @Override
    public long getId() {
        return ModuleName.MODULE_SETTINGS;
    }

    @Override
    public String getName() {
        return context.getString(R.string.settings);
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
        changeItemInitStrategy(new SettingsReadFromSystemStrategy(this));
    }

    @Override
    protected void setDefaultInitStrategy(GBKHeaderReader reader) {
        // Installs the strategy that reads the settings count from a backup file header.
        changeItemInitStrategy(new SettingsReadFromGbkStrategy(this, reader));
    }
    
    public static class SettingsReadFromGbkStrategy extends SystemGroupItemInitStrategy {

        private GBKHeaderReader reader;
        
        protected SettingsReadFromGbkStrategy(SystemGroupItem systemGroupItem, GBKHeaderReader reader) {
            super(systemGroupItem);
            this.reader = reader;
        }

        @Override
        public void initData(Context ctx) {
            SettingsGroupItem item = (SettingsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.settings");
            item.setIcon(icon);
            // Only the restore count is written from the header.
            item.setRestoreCount(reader.getCount(ModuleName.MODULE_SETTINGS));
        }
        
    }
    
    public static class SettingsReadFromSystemStrategy extends SystemGroupItemInitStrategy {

        protected SettingsReadFromSystemStrategy(SystemGroupItem systemGroupItem) {
            super(systemGroupItem);
        }

        @Override
        public void initData(Context ctx) {
            SettingsGroupItem item = (SettingsGroupItem)systemGroupItem;
            Drawable icon = Utils.fetchApplicationIcon(ctx, "com.android.settings");
            item.setIcon(icon);
            
            // The total is the four array lengths plus 4; for example, arrays of 10, 20, 3 and 3
            // entries give 40. It changes only when those arrays change, not with the device's
            // current settings.
            int count =  SettingsBackupManager.secureKeys.length + SettingsBackupManager.systemKeys.length
                    + SettingsBackupManager.schpwrsIds.length + SettingsBackupManager.schairplanesIds.length
                    + 2 + 1 + 1;

            item.setBackupCount(count);
        }
    }

    /**
     * Writes the inherited backupCount field directly instead of going through the superclass
     * method.
     */
    @Override
    public void setBackupCount(int backupCount) {
        this.backupCount = backupCount;
    }
}
