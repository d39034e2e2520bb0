/*
 * Base for single entries of the system data group: it holds the application context and the
 * backup and restore counts, and hands loading to a strategy object. Each constructor calls an
 * abstract setDefaultInitStrategy that a subclass implements, normally by passing a
 * SystemGroupItemInitStrategy to changeItemInitStrategy. initData then runs that strategy with the
 * stored context.
 */
package gn.com.android.backuprestore.group;

import android.content.Context;

import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;

public abstract class SystemGroupItem implements GroupItem {
    protected Context context;
    protected int backupCount;
    private int restoreCount;
    private SystemGroupItemInitStrategy strategy;

    protected abstract void setDefaultInitStrategy();

    protected abstract void setDefaultInitStrategy(GBKHeaderReader reader);
    /**
     * setDefaultInitStrategy runs inside this constructor, before the subclass's own field
     * initializers, so it cannot rely on fields the subclass sets itself.
     */
    protected SystemGroupItem(Context context) {
        this.context = context.getApplicationContext();
        setDefaultInitStrategy();
    }

    protected SystemGroupItem(Context context, GBKHeaderReader reader) {
        this.context = context.getApplicationContext();
        setDefaultInitStrategy(reader);
    }

    public void changeItemInitStrategy(SystemGroupItemInitStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public void initData() {
        this.strategy.initData(context);
    }

    @Override
    public int hashCode() {
        // Items with the same id get the same hash, which matches equals; the long id is narrowed
        // to int.
        return (int) getId();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SystemGroupItem)) {
            return false;
        }
        SystemGroupItem you = (SystemGroupItem) o;
        return you.getId() == this.getId();
    }

    @Override
    public int getRestoreCount() {
        return this.restoreCount;
    }
    public void setRestoreCount(int restoreCount){
        this.restoreCount=restoreCount;
    }
    @Override
    public int getBackupCount() {
        return this.backupCount;
    }

    @Override
    public void setBackupCount(int backupCount) {
        this.backupCount = backupCount;
    }

    @Override
    public String getBackupSummary() {
        // Summaries are the plain counts; for example, 12 backed-up entries gives "12".
        return getBackupCount() + "";
    }
    @Override
    public String getRestoreSummary() {
        return getRestoreCount() + "";
    }
    public static abstract class SystemGroupItemInitStrategy {
        protected SystemGroupItem systemGroupItem;

        protected SystemGroupItemInitStrategy(SystemGroupItem groupItem) {
            this.systemGroupItem = groupItem;
        }

        public abstract void initData(Context context);
    }
}
