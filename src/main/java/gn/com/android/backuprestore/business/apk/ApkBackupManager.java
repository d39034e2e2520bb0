/*
 * Backs up installed applications by package name and reinstalls them on restore, with the file
 * work done by the IAssistService from GlobalServices. readDataForBackup resolves the requested
 * packages to ApplicationInfo entries and loads the APK group items. nextEntity then asks the
 * service to back up one package per call and builds an Apk entity with its icon, label, storage
 * path and size summary. On restore, beforeWriteDataToSystem gives the installer the package list,
 * writeEntity copies each stored APK into the app's files directory and asks the service to
 * install it, and afterWriteAllToSystem clears leftover placeholder files and drops all state.
 */
package gn.com.android.backuprestore.business.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import gn.com.android.backuprestore.BackupListGroups;
import gn.com.android.backuprestore.GlobalServices;
import gn.com.android.backuprestore.assist.aidl.IAssistService;
import gn.com.android.backuprestore.business.AbstractBackupManager;
import gn.com.android.backuprestore.group.ApkGroup;
import gn.com.android.backuprestore.group.ApkGroupItem;
import gn.com.android.backuprestore.group.GroupItem;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.apk.Apk;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.FileService;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApkBackupManager extends AbstractBackupManager {
    public static final String TAG = "apkBackupManager";
    /**
     * The requested packages. During restore it also filters which entities get installed; when it
     * is null, every entity is accepted.
     */
    private ArrayList<String> packageNames;
    private PackageManager packageManager;
    private List<ApplicationInfo> listApplicationInfos;
    private Iterator<ApplicationInfo> iterator;
    private Context context;
    private String backupPath;
    private List<GroupItem> groupItems;

    public ApkBackupManager(Context context, ArrayList<String> packages, String backupPath) {
        this.context = context;
        this.packageNames = packages;
        // A trailing separator is always added, so nextEntity can append subdirectories directly.
        // Example: "/sd/bk" becomes "/sd/bk/".
        this.backupPath = backupPath + File.separatorChar;
        packageManager = context.getPackageManager();
    }

    @Override
    protected void destroyDataForBackup() {
        // Also clears context and packageNames, so after this the instance cannot back up or
        // restore again. afterWriteAllToSystem calls it at the end of a restore.
        iterator = null;
        listApplicationInfos = null;
        packageManager = null;
        packageNames = null;
        context = null;
        groupItems = null;
    }

    @Override
    protected int getDataCount() {
        // Needs readDataForBackup to have run first; before that the list is null.
        return listApplicationInfos.size();
    }

    @Override
    public long getModule() {
        return ModuleName.MODULE_APK;
    }

    @Override
    protected Entity nextEntity() {
        Apk apk = null;
        if (iterator.hasNext()) {
            ApplicationInfo applicationInfo = iterator.next();
            // Example: backupPath "/sd/bk/" and package "com.x" give "/sd/bk/application/com.x/".
            // The same path is stored in the Apk and read back by writeEntity on restore.
            String storagePath = backupPath + "application" + File.separator
                    + applicationInfo.packageName + File.separator;
            // 返回值没用
            performBackupApkFiles(applicationInfo.packageName, applicationInfo.sourceDir,
                    storagePath, applicationInfo.uid);

            apk = new Apk();
            apk.setPackageName(applicationInfo.packageName);
            apk.setStoragePath(storagePath);

            byte[] icon = Utils.drawable2Bytes(applicationInfo.loadIcon(packageManager));
            apk.setIcon(icon);
            apk.setAppLabel(applicationInfo.loadLabel(packageManager).toString());

            String capacity = null;
            // The loop does not stop at a match, so if several group items share the package name,
            // the last one's summary is used.
            for (GroupItem groupItem : groupItems) {
                if (applicationInfo.packageName.equals(((ApkGroupItem) groupItem).getPackageName())) {
                    capacity = ((ApkGroupItem) groupItem).getBackupSummary();
                }
            }
            if (capacity == null) {
                // When no group item matches, or its summary is null, the package name is stored
                // as the capacity.
                capacity = applicationInfo.packageName;
            }
            apk.setCapacity(capacity);

        } else {
            apk = null;
        }

        return apk;
    }

    @Override
    protected void readDataForBackup(Context context) {
        listApplicationInfos = new ArrayList<ApplicationInfo>();

        // Packages that are not installed throw NameNotFoundException and are skipped, so
        // getDataCount can be smaller than the number of requested packages.
        for (String packageName : packageNames) {
            try {
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                listApplicationInfos.add(applicationInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The iterator is created here, so nextEntity must not be called before readDataForBackup.
        iterator = listApplicationInfos.iterator();
        ApkGroup apkGroup = BackupListGroups.getInstance(context).getApkGroup();
        groupItems = apkGroup.getItems();
    }

    @Override
    protected void beforeWriteDataToSystem(Context context) {
        // delete all the invalid apk in app's files dir
        deleteAllInvalidApk(context);

        IAssistService assist = GlobalServices.getInstance().getAssistService();
        try {
            // Each name is prepended with a trailing colon. Example: packages ["a", "b"] give
            // "b:a:".
            String allpackages="";
            for (String pkgName:packageNames ) {
                allpackages=pkgName+":"+allpackages;
            }

            assist.initInstaller(allpackages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void writeEntity(Context context, Entity entity) {
        Apk apk = (Apk) entity;
        String storagePath = apk.getStoragePath();
        // Adds a separator when the path lacks one, so the APK file name can be appended directly
        // in copyApkToDataDir.
        if (!storagePath.endsWith(File.separator)) {
            storagePath = storagePath + File.separator;
        }
        String pkg = apk.getPackageName();
        if (packageNames == null || packageNames.contains(pkg)) {
            File file = new File(storagePath);
            if (!file.exists()) {

                // The "/mnt/sdcard2" check has to come first because "/mnt/sdcard" is a prefix of
                // it. Only the first occurrence is swapped, and there is a single retry. Example:
                // "/mnt/sdcard2/bk/application/com.x/" is retried as
                // "/mnt/sdcard/bk/application/com.x/". If that is also missing, the package is
                // skipped silently.
                if(storagePath.startsWith("/mnt/sdcard2"))
                    storagePath= storagePath.replaceFirst("/mnt/sdcard2","/mnt/sdcard");
                else
                    storagePath= storagePath.replaceFirst("/mnt/sdcard","/mnt/sdcard2");

                file = new File(storagePath);
                if(!file.exists())
                    return;
            }

            // Takes the first ".apk" file that the directory listing returns. With no such file,
            // the name is null and copyApkToDataDir returns null.
            String apkName = getApkFileName(storagePath);
            String apkPath = copyApkToDataDir(storagePath, apkName);

            IAssistService assist = GlobalServices.getInstance().getAssistService();
            try {
                assist.installAPK(apkPath, storagePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void afterWriteAllToSystem(Context context) {
        // delete all the invalid apk in app's files dir
        deleteAllInvalidApk(context);
        destroyDataForBackup();
    }

    /**
     * copy apk file to app's files dir
     *
     * @param path    apk's storage path
     * @param apkName apk's name
     * @return path of the copied apk, or null when there is no apk name
     */
    private String copyApkToDataDir(String path, String apkName) {
        // Built before the null check, so with a null apkName it would read "…null"; that value is
        // never used because of the early return below.
        String oldPath = path + apkName;
        String newPath = null;
        if (apkName == null) {
            return newPath;
        }

        // create an empty file in the app's writable files dir first
        FileService fs = new FileService(context);
        try {
            fs.saveRW(apkName, "");
        } catch (Exception e) {
            LogUtils.loge(TAG, "Create empty apk files in files dir!", e);
        }
        String dataPath = context.getFilesDir().getPath();
        if (!dataPath.endsWith(File.separator)) {
            dataPath = dataPath + File.separator;
        }
        // This path is returned even when the copy below fails. In that case the file left behind
        // is the empty placeholder, which deleteAllInvalidApk later removes.
        newPath = dataPath + apkName;
        try {
            CommonUtil.copyFile(new File(oldPath), new File(newPath));
        } catch (Exception e) {
            LogUtils.loge(TAG, "Copy file failed!", e);
        }

        return newPath;
    }

    /**
     * delete all the invalid apk in app's files dir
     *
     * @param context application's Context
     */
    private void deleteAllInvalidApk(Context context) {
        File dir = context.getFilesDir();
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Files under 10 bytes are treated as placeholders from copyApkToDataDir that were
                // never filled by a copy. Only files directly in the files directory are checked.
                if (pathname.getName().endsWith(".apk") && pathname.length() < 10) {
                    return true;
                }
                return false;
            }
        });
        for (File file : files) {
            file.delete();
        }
    }

    private String getApkFileName(String apkDirPath) {
        String apkFileName = null;
        File apkDir = new File(apkDirPath);
        if (apkDir.exists()) {
            File[] files = apkDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().endsWith(".apk")) {
                        return true;
                    }
                    return false;
                }
            });
            if (files != null && files.length > 0) {
                apkFileName = files[0].getName();
            }
        }

        return apkFileName;
    }

    private int performBackupApkFiles(String packageName, String packagePath, String backupPath,
                                      int uid) {
        // Stays -1 when the service call throws. nextEntity ignores the value in either case.
        int result = -1;
        IAssistService assist = GlobalServices.getInstance().getAssistService();
        try {
            result = assist.backupAPK(packageName, packagePath, backupPath, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
