/*
 * Holds one shared set of backup groups: a SystemDataGroup and an ApkGroup built from the first
 * Context passed to getInstance.
 */
package gn.com.android.backuprestore;

import android.content.Context;

import gn.com.android.backuprestore.group.ApkGroup;
import gn.com.android.backuprestore.group.Group;
import gn.com.android.backuprestore.group.SystemDataGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * BackupList需要使用的group信息.
 */
public class BackupListGroups {

    public static BackupListGroups instance = null;

    private final SystemDataGroup systemDataGroup;
    private final ApkGroup apkGroup;
    private List<Group> groups = new ArrayList<Group>(2);

    private BackupListGroups(Context context) {
        systemDataGroup = new SystemDataGroup(context);
        apkGroup = new ApkGroup(context);
        // Only the system data group is listed; the app group is reached through getApkGroup.
        groups.add(systemDataGroup);
    }

    /**
     * Creates the instance lazily without locking, and later calls ignore their Context.
     */
    public static BackupListGroups getInstance(Context context) {
        if (instance == null) {
            instance = new BackupListGroups(context);
        }
        return instance;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public SystemDataGroup getSystemDataGroup() {
        return systemDataGroup;
    }

    public ApkGroup getApkGroup() {
        return apkGroup;
    }
}
