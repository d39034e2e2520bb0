/*
 * Runs the same check on every broadcast it receives: if the current storage still exists it is
 * kept, otherwise the first existing storage in the manager's list becomes current.
 */
package gn.com.android.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gn.com.android.backuprestore.storage.GBKStorageManager;
import gn.com.android.backuprestore.storage.Storage;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

/**
 * Follows media mount and unmount: when the current storage can no longer be used, the storage
 * manager is pointed at one that can.
 */
public class StorageChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "StorageChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(TAG, Utils.getFunctionName() + " " + intent.getAction());
        GBKStorageManager manager = GBKStorageManager.getInstance(context);
        Storage current = manager.getCurrentStorage();
        // A null current storage counts as unusable, so it is replaced as well.
        if (current != null && current.exist()) {
            return;
        }
        // When no storage exists, nothing is changed and the current one stays as it was.
        for (Storage storage : manager.getStorages()) {
            if (storage.exist()) {
                manager.changeStorage(storage);
                return;
            }
        }
    }
}
