/*
 * Process-wide holder of the known storages and of the one that backups currently go to. The first
 * getInstance builds it: it registers an internal and an SD card storage, prefers the SD card when
 * that exists, caches the chosen storage's save path, and registers a StorageChangeReceiver for
 * media mount and removal broadcasts. changeStorage and changeNextStorage switch the current
 * storage and recompute the cached path. getFilesList gathers FileItems from the save path of
 * every storage that currently exists, optionally sorted.
 */
package gn.com.android.backuprestore.storage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import gn.com.android.backuprestore.StorageChangeReceiver;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GBKStorageManager {
    private static GBKStorageManager instance;

    /**
     * A HashSet that goes through AbstractStorage.equals, so it holds one storage per ID, and its
     * iteration order follows hashing, not insertion.
     */
    private Set<Storage> storages = new HashSet<>(2);

    /**
     * Within this class it is set only in the constructor and in changeStorage, so media changes
     * do not refresh it on their own.
     */
    private String currentSavePath = null;
    private Storage currentStorage;

    private Context applicationContext;

    private GBKStorageManager(Context applicationContext) {
        Storage storage = new InternalStorage();
        storages.add(storage);
        // Internal storage is the fallback current storage; the SD card replaces it below when it
        // exists.
        currentStorage = storage;

        Storage storage1 = new SDCardStorage();
        storages.add(storage1);
        if (storage1.exist()) {
            currentStorage = storage1;
        }

        // The application context is kept, not the one passed in, so the singleton does not hold
        // on to a shorter-lived context.
        this.applicationContext = applicationContext.getApplicationContext();

        if (currentStorage != null) {
            // Null when the chosen storage has no canonical path, e.g. internal storage when
            // neither card directory is usable.
            currentSavePath = currentStorage.getSavePathString(applicationContext);
        }

        /* Add any media storage changed listener here */
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_NOFS);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry file: URIs, so without a data scheme the filter would match none
        // of them.
        filter.addDataScheme("file");

        StorageChangeReceiver receiver = new StorageChangeReceiver();
        this.applicationContext.registerReceiver(receiver, filter);

    }

    public static GBKStorageManager getInstance(Context applicationContext) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new GBKStorageManager(applicationContext);
        }
        return instance;
    }

    public Storage getCurrentStorage() {
        return currentStorage;
    }

    public String getCurrentSavePath() {
        return currentSavePath;
    }

    /**
     * getCurrentSavePath or getCurrentSavePathForRead should call where the path readable just like file browser
     * @return forRead path
     */
    public String getCurrentSavePathForRead() {
        String ret = "";
        if (currentStorage == null) {
            ret = "";
        } else {
            String storageName = currentStorage.getStorageName(applicationContext);
            String path = currentSavePath;
            // The storage has no canonical path once it is unmounted after its save path was set.
            String canonicalPath = currentStorage.getCanonicalPath();
            if (path == null || canonicalPath == null) {
                // Without a usable path, the display name plus the backup folder is shown instead.
                ret = storageName + File.separator + Utils.getBackupPath(applicationContext);
            } else {
                // A trailing separator on the canonical path is carried over to the name, so the
                // replace below does not drop it.
                if (canonicalPath.endsWith(File.separator)) {
                    storageName = storageName + File.separator;
                }
                // Swaps the device prefix for the display name; e.g. save path
                // /storage/sdcard1/Backup with canonical path /storage/sdcard1 and name SD card
                // becomes SD card/Backup.
                ret = path.replace(canonicalPath, storageName);
            }
        }
        return ret;
    }

    public Set<Storage> getStorages() {
        // The live set is returned, so changes made by callers change this manager's storages.
        return storages;
    }

    public boolean isAnyStorageCanUse() {
        boolean isAnyStorageCanUse = false;
        for (Storage storage : storages) {
            if (storage.exist()) {
                isAnyStorageCanUse = true;
                break;
            }
        }
        return isAnyStorageCanUse;
    }

    public void changeStorage (Storage storage) {
        if (storage != null) {
            currentStorage = storage;
            // If the set already holds a storage with this ID, the existing object stays in the
            // set, while currentStorage becomes the object passed in.
            storages.add(storage);
            currentSavePath = currentStorage.getSavePathString(applicationContext);
        }
    }

    public boolean changeNextStorage () {
        boolean ret = false;
        if (storages.size() == 0) {
            return false;
        }

        // Cycles through the set in iteration order, wrapping from the last element to the first.
        Storage firstStorage = storages.iterator().next();
        Storage nextStorage = null;

        Iterator<Storage> storagesIterator = storages.iterator();
        while (storagesIterator.hasNext()) {
            nextStorage = storagesIterator.next();
            // This is an identity comparison: if currentStorage is not the same object as one in
            // the set, nothing matches and nextStorage ends as the last element.
            if (nextStorage == currentStorage) {
                if (storagesIterator.hasNext()) {
                    nextStorage = storagesIterator.next();
                } else {
                    nextStorage = firstStorage;
                }
                break;
            }
        }

        // With a single storage the wrap lands on the current one, so the result is false, yet the
        // storage is still reassigned and its path recomputed.
        if (nextStorage == currentStorage) {
            ret = false;
        } else {
            ret = true;
        }
        changeStorage(nextStorage);
        return ret;
    }

    public List<FileItem> getFilesList() {
        ArrayList<FileItem> list = new ArrayList<>();
        for (Storage storage : storages) {
            // An existing storage has a canonical path, so its save path below is not null; when
            // both card directories are usable the two storages use different roots, so no file is
            // listed twice.
            if (!storage.exist()) {
                continue;
            }
            BackupPath gbkSavePath = storage.getSavePath(applicationContext);
            List<FileItem> tempList = gbkSavePath.getFilesList();
            for (FileItem item : tempList) {
                list.add(item);
            }
        }
        return list;
    }

    public List<FileItem> getFilesList(Comparator<FileItem> comparator) {
        List<FileItem> list = getFilesList();
        if (!list.isEmpty()) {
            try {
                // Sort errors, such as a comparator breaking its contract, are printed and the
                // list is returned, possibly only partly sorted.
                Collections.sort(list, comparator);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

}
