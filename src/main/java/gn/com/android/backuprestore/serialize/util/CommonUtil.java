package gn.com.android.backuprestore.serialize.util;

import gn.com.android.backuprestore.serialize.ParserManager;
import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.header.GBKHeaderParams;
import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class CommonUtil {

    private static final String TAG = "CommonUtil";

    /**
     * Format version values; VERSION_V1 to VERSION_V3 name the known ones.
     */
    public static int VERSION = 3;
    public static final int VERSION_V1 = 1;
    public static final int VERSION_V2 = 2;
    public static final int VERSION_V3 = 3;

    public static final boolean GZIP = true;
    public static final boolean MD5 = true;

    private static ObjectMapper mapper;

    /**
     * get ObjectMapper instance
     * 
     * @param isSingle
     *            true to create a new, unconfigured mapper; false to use the
     *            shared, configured one
     * @return {@link ObjectMapper}
     */

    public static synchronized ObjectMapper getMapperInstance(boolean isSingle) {
        // A new mapper has Jackson defaults: it writes empty fields and fails on unknown
        // properties.
        if (isSingle) {
            return new ObjectMapper();
        } else {
            if (mapper == null) {
                mapper = new ObjectMapper();
            }
            // The shared mapper is reconfigured on every call. Both settings are idempotent, so
            // repeating them is harmless.
            mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_EMPTY);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper;
        }
    }

    /**
     * create a file name using date
     * 
     * @return {@link String}
     */

    public synchronized static String createtFileName() {
        // Fields run from year down to milliseconds with zero padding, so the names sort by time.
        // Two calls in the same millisecond give the same name.
        Date dt = new Date(System.currentTimeMillis());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
        String fileName = fmt.format(dt);
        return fileName;
    }

    /**
     * A InputStream to byte[] converter; closes the stream
     * 
     * @param in
     *            the stream to read
     * @return {@link #byte[]}
     */

    public static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(4000);
        final byte[] buffer = new byte[4000];

        try {
            while (true) {
                final int count = in.read(buffer);
                // read() returns -1 only at end of stream; a count of 0 just writes nothing.
                if (count < 0) {
                    break;
                }
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return bytes.toByteArray();
    }

    /**
     * combine two ByteBuffer
     * 
     * @param {@link #ByteBuffer}
     *            b1, {@link #ByteBuffer} b2
     * @return {@link #ByteBuffer}
     */

    public static ByteBuffer mergeByteBuffer(ByteBuffer b1, ByteBuffer b2) {
        // This copies the whole backing arrays, ignoring position and limit. Both buffers must be
        // array-backed. The result is left positioned at its end.
        ByteBuffer b3 = ByteBuffer.allocate(b1.array().length + b2.array().length);
        b3.put(b1.array());
        b3.put(b2.array());
        return b3;
    }

    /**
     * combine a set of module flags into one bit mask
     * 
     * @param modules
     *            the module flags
     * @return {@link #long}
     */

    public static long modulesSetToLong(Set<Long> modules) {
        long allTask = 0L;
        // A null set gives 0, the same as no modules. Duplicate flags are harmless because of the
        // OR.
        if (modules != null) {
            for (long l : modules) {
                allTask |= l;
            }
        }
        return allTask;
    }

    /**
     * split a bit mask into a set of module flags
     * 
     * @param modules
     *            the bit mask
     * @return {@link TreeSet}
     */

    public static TreeSet<Long> longToModuleSet(long modules) {
        TreeSet<Long> modulesSet = new TreeSet<Long>();
        long index = 1;
        // index walks all 64 bits; shifting past bit 63 makes it 0, which ends the loop. Example:
        // 0b1011 gives {1, 2, 8}.
        while (index != 0) {
            long managerId = index & modules;
            if (managerId != 0) {
                modulesSet.add(managerId);
            }
            index = index << 1;
        }
        return modulesSet;
    }

    /**
     * get module count
     * 
     * @param modules
     *            the bit mask
     * @return {@link #int}
     */

    public static int getModuleCount(long modules) {
        // Counts set bits; 0b1011 gives 3.
        int count = 0;
        long index = 1;
        while (index != 0) {
            long managerId = index & modules;
            if (managerId != 0) {
                count++;
            }
            index = index << 1;
        }

        return count;
    }

    /**
     * call run for each module flag set in modules, in ascending bit order
     * 
     * @param modules
     *            the bit mask
     * @param run
     *            the callback
     */

    public static void traverseModules(long modules, TraverseRun run) {
        long index = 1;
        int i = 0;
        // i counts only set bits, so it is the module's rank, not its bit number. Example: 0b1010
        // calls (0, 2) then (1, 8).
        while (index != 0) {
            long managerId = index & modules;
            if (managerId != 0) {
                run.handleModule(i, managerId);
                i++;
            }
            index = index << 1;
        }
    }

    public static interface TraverseRun {
        void handleModule(int index, long manager);
    }

    /**
     * delete file
     * 
     * @param filePath
     *            the file path
     * @return {@link #boolean}
     */

    public static boolean deleteFile(String filePath) {
        // Returns false for a directory or a missing path.
        boolean flag = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * DeleteFolder
     * 
     * @param dir
     *            the directory path
     * @return {@link #boolean}
     */

    public static boolean deleteDirectory(String dir) {
        boolean flag = false;
        // The separator is added before the File is built; a path without it behaves the same.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            flag = true;
            // Children go first, depth-first, because File.delete() fails on a non-empty
            // directory. The first failure stops the loop and leaves the rest in place.
            File[] files = dirFile.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    flag = deleteFile(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } else {
                    flag = deleteDirectory(file.getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
            if (!flag) {
                return false;
            }

            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Copy subFile.
     * 
     * @param source
     *            The source file.
     * @param target
     *            The target file.
     * @throws Exception
     *             on any error.
     */
    public static void copyFile(File source, File target) throws Exception {
        FileInputStream fis = new FileInputStream(source);
        FileOutputStream fos = null;
        try {
            // The target is overwritten if it exists.
            fos = new FileOutputStream(target);

            byte[] buffer = new byte[512];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fos.flush();
        } finally {
            fis.close();
            if (fos != null) {
                fos.close();
            }
        }

    }

    /**
     * Compress the byte array
     * 
     * @param data
     *            The byte array to be compressed
     * @return Compressed byte array
     */
    public static byte[] compressToByte(byte[] data) {
        // Empty input gives null, not an empty gzip stream.
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close() writes the gzip trailer and must run before toByteArray().
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * decompression of byte array
     * 
     * @param data
     *            The byte array to be decompression
     * @return decompression byte array
     */
    public static byte[] uncompressToByte(byte[] data) {

        if (data == null || data.length == 0) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GZIPInputStream ginzip = null;
        try {
            ginzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int offset = -1;
            while ((offset = ginzip.read(buffer)) >= 0) {
                out.write(buffer, 0, offset);
            }
        } catch (IOException e) {
            // On corrupt or truncated input, the bytes inflated so far are returned, possibly
            // none. No exception is thrown.
            e.printStackTrace();
        } finally {
            try {
                if(ginzip != null){
                    ginzip.close();
                }
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        return out.toByteArray();
    }

    /**
     * compute MD5 of byte[], skipping the first 24 bytes
     * @param {@link #byte[]} data
     * @return {@link #byte[]}
     */
    public static byte[] computeMD5(byte[] data) {
        long startTime = System.currentTimeMillis();
        // The first 24 bytes hold the header and the stored digest, so they are excluded. Input of
        // 24 bytes or less gives null.
        if (data == null || data.length <= 24) {
            return null;
        }

        byte[] temp = new byte[data.length - 24];
        System.arraycopy(data, 24, temp, 0, data.length - 24);
        MessageDigest messageDigest;
        byte[] md5 = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(temp);
            md5 = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
        System.out.println("startTime = " + startTime + " endTime = " + endTime);
        return md5;
    }

    /**
     * Check the MD5 value of the file data consistent
     * 
     * @param path
     *            The full path of the file, i.e. d:/test.txt
     * @return <code>true</code> if consistent, else return <code>false</code>.
     */
    public static boolean checkMD5(String path) {
        File file = new File(path);
        boolean isOk = false;
        byte[] checkMD5 = null;
        byte[] computeMD5 = null;
        // File layout: 8 bytes, then the 16-byte MD5 at offset 8, then the data it covers, from
        // offset 24.
        if (file.exists() && file.isFile()) {
            checkMD5 = new byte[GBKHeaderParams.MD5_LENGTH];
            try {
                RandomAccessFile randomFile = new RandomAccessFile(file, "r");
                try {
                    long offset = GBKHeaderParams.MD5_START_INDEX;
                    randomFile.seek(offset);
                    randomFile.read(checkMD5);
                } finally {
                    randomFile.close();
                }

                long prepareSkip = GBKHeaderParams.MD5_START_INDEX + GBKHeaderParams.MD5_LENGTH;
                // This uses the shared digest in MD5Util, so no other update may be pending.
                // getMd5() also resets it.
                MD5Util.prepareMd5(file, prepareSkip);
                computeMD5 = MD5Util.getMd5();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            printBytes("computeMD5", computeMD5);
            printBytes("readMD5", checkMD5);
            // If reading failed, computeMD5 stays null and the result is false.
            isOk = Arrays.equals(computeMD5, checkMD5);
        } else {
            isOk = false;
        }

        return isOk;
    }

    /**
     * get backup file header file modules set
     * 
     * @param {@link #String}
     *            filePath
     * @return {@link #Long}
     */

    public static long checkFileDate(String filePath) {
        // Any failure returns 0, the same value as a header with no modules.
        long allTask = 0L;
        try {
            ParserManager manager = new ParserManager(filePath, SerializerType.JACKSON,
                    null);
            manager.setPath(filePath);
            manager.parseHeaderIgnoreStop();
            Set<Long> modules = manager.getHeader().getModules();
            allTask = CommonUtil.modulesSetToLong(modules);
            LogUtils.log(TAG, Utils.getFunctionName() + "allTaskLong = " + allTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allTask;
    }

    public static void printBytes(String tag, byte[] data) {

        if (data == null) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for (int i = 0; i < data.length; i++) {
            buffer.append(data[i]);
            buffer.append(",");
        }
        buffer.append("]");

    }

    public static String getString(Object value) {
        return value == null ? null : value.toString();
    }
}
