package gn.com.android.backuprestore.group;

import android.graphics.drawable.Drawable;

/**
 * An entry shown in backup and restore lists. The ids used in this package are distinct single-bit
 * values: 0x01, 0x02, 0x04, 0x20, 0x40 and 0x80.
 */
public interface GroupItem {

    /**
     * return Id for this GroupItem
     */
    public long getId();

    /**
     * name for display
     */
    public String getName();

    /**
     * icon for display
     */
    public Drawable getIcon();

    /**
     * initialize this item's data
     */
    public void initData();

    /**
     * for display when backup
     */
    public int getBackupCount();

    /**
     * for display when backup
     */
    void setBackupCount(int backupCount);

    /**
     * for display when backup
     */
    public String getBackupSummary();

    /**
     * for display when restore
     */
    public int getRestoreCount();

    /**
     * for display when restore
     */
    public String getRestoreSummary();

    void setIcon(Drawable icon);

}
