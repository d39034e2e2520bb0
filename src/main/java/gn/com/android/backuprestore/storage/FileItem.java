/*
 * Describes one .gbk backup file and its folder, and reads the GBK header on demand to count
 * modules. parse must run before getApkCount and getSystemCount return anything but 0. It opens
 * the file, reads the header with GBKHeaderReader, and splits the modules into the APK module's
 * entry count and the number of all other modules. rename changes only the .gbk file inside its
 * folder and then updates path and name, while deleteWholeDir hands the parent folder to
 * CommonUtil. Equality and hash go by canonical path, as in BackupPath.
 */
package gn.com.android.backuprestore.storage;

import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TreeSet;

public class FileItem {
    private String path;
    private String fileName;
    private long fileLength;
    private long lastModified;
    /**
     * Entry count that the header reports for the APK module, not a count of modules.
     */
    private long apkCount;
    /**
     * Number of header modules other than the APK module.
     */
    private long systemCount;
    /**
     * Set only after a parse that threw nothing, so a failed parse can be retried by calling parse
     * again.
     */
    private boolean isParsed = false;

    public FileItem() {

    }

    public FileItem(String path, String name, long length) {
        this.path = path;
        this.fileName = name;
        this.fileLength = length;
    }

    public FileItem(String path, String name, long length, long lastModified) {
        this.path = path;
        this.fileName = name;
        this.fileLength = length;
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void parse () {
        // After one successful parse, later calls return at once and the header is not read again.
        if (isParsed) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(path));
            GBKHeaderReader eReader = new GBKHeaderReader();

            eReader.read(fis);

            // Split the apk module (16) from the system modules
            TreeSet<Long> modules = eReader.getModules();
            // Starts from the total and subtracts one if the APK module is present; e.g. modules
            // A, B and the APK module give systemCount 2, and apkCount becomes the count stored
            // for the APK module.
            systemCount = modules.size();
            for (long module : modules) {
                if (module == ModuleName.MODULE_APK) {
                    apkCount = eReader.getCount(module);
                    systemCount -= 1;
                }
            }
            // Reached only when reading and counting threw nothing; after an exception, the counts
            // keep whatever values were assigned before it.
            isParsed = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including after exceptions.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public long getApkCount() {
        return apkCount;
    }

    public long getSystemCount() {
        return systemCount;
    }

    public boolean isParsed() {
        return isParsed;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public String getWorkedFileName() {
        /* File name without its last extension */
        int index = fileName.lastIndexOf(".");
        // Requires a dot in fileName, because lastIndexOf returns -1 otherwise and substring then
        // throws; e.g. backup.gbk yields backup.
        return fileName.substring(0, index);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    /**
     * This long overload sets fileLength, not the name; the argument type chooses between the two
     * setFileName methods.
     */
    public void setFileName(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean deleteWholeDir() {
        File gbkFile = new File(getPath());
        String folder = gbkFile.getParent();
        // Passes the parent folder of the .gbk file, not the file itself, to
        // CommonUtil.deleteDirectory.
        return CommonUtil.deleteDirectory(folder);
    }

    public boolean rename(String newFileName) {
        File gbkFile = new File(getPath());

        String folder = gbkFile.getParent();
        // getParent normally has no trailing separator, so one is added before file names are
        // appended.
        if (!folder.endsWith(File.separator)) {
            folder = folder + File.separator;
        }
        boolean flag;
        // A refused rename, for example when either name lacks the .gbk suffix, returns false and
        // leaves this item unchanged.
        flag = renameGBKFile(folder, getFileName(), newFileName);
        if (!flag) {
            return false;
        }
        // Path and name are updated only after the on-disk rename succeeded, keeping them in step
        // with the file system.
        setPath(folder+newFileName);
        setFileName(newFileName);
        return true;
    }

    /*
     * dir + oldName -> dir + newName
     */
    private boolean renameFolder(String originalFile, String newFileName) {
        // Renames the given path within its own parent directory, e.g. /x/old to /x/new, returning
        // the result of File.renameTo.
        File oldName = new File(originalFile);

        String folder = oldName.getParent();
        if (!folder.endsWith(File.separator)) {
            folder = folder + File.separator;
        }

        File newName = new File(folder + newFileName);
        return oldName.renameTo(newName);
    }

    private boolean renameGBKFile(String currentpath, String originalFileName, String newFileName) {
        boolean isSucc = false;
        if (!currentpath.endsWith(File.separator)) {
            currentpath = currentpath + File.separator;
        }
        File dirFile = new File(currentpath);
        File originalFile = new File(currentpath + originalFileName);
        // Both the directory and the source file must exist; otherwise the method returns false
        // without trying.
        if (dirFile.exists() && originalFile.exists()) {
            // Both names must end in .gbk, so a rename can never change the extension.
            if (originalFileName.endsWith(".gbk") && newFileName.endsWith(".gbk")) {
                File newFile = new File(currentpath + newFileName);
                isSucc = originalFile.renameTo(newFile);
            }
        }
        return isSucc;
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

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (!(o instanceof FileItem)) {
            return false;
        }

        FileItem anotherFile = (FileItem) o;
        String myPath;
        try {
          myPath = new File(getPath()).getCanonicalPath();
        } catch (IOException ioe) {
          myPath = getPath();
          ioe.printStackTrace();
        }

        String anotherPathStr;
        try {
          anotherPathStr = new File(anotherFile.getPath()).getCanonicalPath();
        } catch (IOException ioe) {
          anotherPathStr = anotherFile.getPath();
          ioe.printStackTrace();
        }
        ret = myPath.equals(anotherPathStr);
        return ret;
    }
}
