/*
 * Wraps a backup directory path, canonicalized at construction, together with the storage it lies
 * on. getFilesList looks exactly one level down: it scans each subdirectory of the path for .gbk
 * files whose header passes GBKHeaderReader.checkFile, and each such file becomes a FileItem with
 * its path, name, length and modified time. Ordering, equality and hashing all canonicalize the
 * stored path again, falling back to the raw string when canonicalization throws.
 */
package gn.com.android.backuprestore.storage;

import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupPath implements Comparable<BackupPath>{

    /**
     * Canonical form when File.getCanonicalPath succeeded in the constructor, otherwise the string
     * as given.
     */
    private String path;
    private Storage storage;

    /**
     * This constructor leaves storage null until setStorage is called.
     */
    public BackupPath (String path) {
        this.path = correctPath(path);
    }

    public BackupPath (String path, Storage storage) {
        this.path = correctPath(path);
        this.storage = storage;
    }

    public Storage getStorage() {
        return storage;
    }

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public String getPath() {
        return this.path;
    }

    public List<FileItem> getFilesList() {
        ArrayList<FileItem> arrItem = new ArrayList<FileItem>();

        // The expected layout is path/<folder>/<name>.gbk; .gbk files lying directly in path are
        // not returned.
        File imagePath = new File(path);
        // listFiles returns null when the path is not a readable directory, which is why the
        // result is checked before use.
        File[] fList = imagePath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (fList != null && fList.length > 0) {
            for (File file : fList) {
                File[] listFile = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        boolean ret = false;
                        // The cheap suffix test comes first, so only candidate names get their
                        // header read.
                        if (filename.endsWith(".gbk")) {
                            File file = new File(Utils.addSeparatorToPath(dir.getPath()) + filename);
                            try {
                                /* We also check the file structure by read the gbk header */
                                GBKHeaderReader.checkFile(file);
                                // Any exception from the header check, not only IO errors, drops
                                // the file from the list without notice.
                                ret = true;
                            } catch (Exception e) {
                            }
                        }
                        return ret;
                    }
                });

                if (listFile != null && listFile.length > 0) {
                    for (int i = 0; i < listFile.length; i++) {
                        // Length and modified time are read now, so each FileItem holds a snapshot
                        // taken at listing time.
                        arrItem.add(new FileItem(listFile[i].getPath(), listFile[i].getName(), listFile[i].length(), listFile[i].lastModified()));
                    }
                }
            }
        }
        return arrItem;
    }

    @Override
    public int compareTo(BackupPath another) {
        String myPath;
        try {
            myPath = new File(getPath()).getCanonicalPath();
        } catch (IOException ioe) {
            myPath = getPath();
            ioe.printStackTrace();
        }

        String anotherPath;
        try {
            anotherPath = new File(another.getPath()).getCanonicalPath();
        } catch (IOException ioe) {
            anotherPath = another.getPath();
            ioe.printStackTrace();
        }
        // Plain string order of the canonical paths; e.g. /a/b sorts before /a/c.
        return myPath.compareTo(anotherPath);
    }


    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (!(o instanceof BackupPath)) {
            return false;
        }

        BackupPath anotherPath = (BackupPath) o;
        String myPath;
        try {
            myPath = new File(getPath()).getCanonicalPath();
        } catch (IOException ioe) {
            myPath = getPath();
            ioe.printStackTrace();
        }

        String anotherPathStr;
        try {
            anotherPathStr = new File(anotherPath.getPath()).getCanonicalPath();
        } catch (IOException ioe) {
            anotherPathStr = anotherPath.getPath();
            ioe.printStackTrace();
        }

        // Equal exactly when compareTo would return 0, since both compare the same canonical
        // strings.
        ret = myPath.equals(anotherPathStr);
        return ret;
    }

    @Override
    public int hashCode() {
        int ret = 1;
        try {
            String myPath = new File(getPath()).getCanonicalPath();
            ret = myPath.hashCode();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return ret;
    }

    /**
     * Used by both constructors; a null path makes the File constructor throw
     * NullPointerException.
     */
    private String correctPath(String path) {
        String ret = path;
        try {
            ret = new File(path).getCanonicalPath();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return ret;
    }
}
