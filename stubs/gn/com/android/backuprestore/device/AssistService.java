/*
 * Keeps the account list in memory: readEmailData copies it, and getEmailAccountCount and
 * getEmailNextAccount walk that copy until destroyEmailData drops it. Accounts written in between
 * therefore show up only after the next readEmailData.
 */
package gn.com.android.backuprestore.device;

import android.content.ContentResolver;
import android.provider.Settings;

import gn.com.android.backuprestore.assist.aidl.IAssistService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the assist service, the other app that the code binds with the action
 * "gn.com.android.backuprestore.ASSIST". It keeps the phone's e-mail accounts, each as the JSON of
 * an Account, and hands them out between readEmailData and destroyEmailData; its other calls do
 * their file and settings work on this machine.
 */
public class AssistService extends IAssistService.Stub {
    /**
     * The e-mail accounts of the phone, in the order they were added.
     */
    public final List<String> accounts = new ArrayList<String>();
    private List<String> reading;
    private Iterator<String> next;

    @Override
    public void readEmailData() {
        reading = new ArrayList<String>(accounts);
        next = reading.iterator();
    }

    @Override
    public int getEmailAccountCount() {
        return reading == null ? 0 : reading.size();
    }

    @Override
    public String getEmailNextAccount() {
        return next != null && next.hasNext() ? next.next() : null;
    }

    @Override
    public void destroyEmailData() {
        reading = null;
        next = null;
    }

    @Override
    public void writeEmailAccount(String json) {
        accounts.add(json);
    }

    @Override
    public void FileCopy(String src, String dst, int uid) {
        try {
            Files.copy(new File(src).toPath(), new File(dst).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Files on this machine have no Android owners to change.
     */
    @Override
    public void changeOwnerAndGroupOfOneFile(String path, String owner, String group) {
    }

    @Override
    public void writeSetting(String table, String name, String value) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if ("Secure".equals(table)) {
            Settings.Secure.putString(resolver, name, value);
        } else {
            Settings.System.putString(resolver, name, value);
        }
    }

    /**
     * There is no package installer on this machine.
     */
    @Override
    public void initInstaller(String packages) {
    }

    @Override
    public void installAPK(String apk, String dir) {
    }

    @Override
    public int backupAPK(String pkg, String sourceDir, String destDir, int uid) {
        File source = new File(sourceDir);
        new File(destDir).mkdirs();
        FileCopy(sourceDir, new File(destDir, source.getName()).getPath(), uid);
        return new File(destDir, source.getName()).exists() ? 0 : -1;
    }

    @Override
    public int getApkFileSize(String path) {
        return (int) new File(path).length();
    }

    @Override
    public int getTotelFileSystemSize(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children == null) {
            return (int) file.length();
        }
        int size = 0;
        for (File child : children) {
            size += getTotelFileSystemSize(child.getPath());
        }
        return size;
    }
}
