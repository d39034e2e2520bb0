/*
 * Builds an MD5 digest in one static MessageDigest that every caller shares. Bytes from a file,
 * from a stream after a skipped prefix, or from an array accumulate until getMd5 returns the
 * digest and resets it. CommonUtil.checkMD5 uses this order: prepareMd5(file, skip) and then
 * getMd5.
 */
package gn.com.android.backuprestore.serialize.util;

import gn.com.android.backuprestore.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Stays null if the MD5 algorithm is unavailable, because the static block only logs that
     * failure.
     */
    private static MessageDigest md = null;
    
    static{
        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            LogUtil.e(e); 
        }
    }
    
    
    public static void prepareMd5(File f, long skip) {
        try {
            FileInputStream is = new FileInputStream(f);
            // The overload closes this stream, so it is not closed here.
            prepareMd5(is, skip);
            
        }
        catch (FileNotFoundException e) {
            LogUtil.e(e); 
        }
    }
    
    public static void prepareMd5(InputStream is, long skip) {
        try {
            
            // Bytes before skip are left out of the digest; with a skip of 40, hashing starts at
            // byte 40.
            if(skip > 0){
                is.skip(skip);    
            }
            
            byte[] bytes = new byte[8192];
            int length = 0;
            // Each 8192-byte read feeds only the count actually filled, until read returns -1 at
            // end of stream.
            while ((length = is.read(bytes)) != -1) {
                md.update(bytes, 0, length);
            }
            
            
        }
        catch (FileNotFoundException e) {
            LogUtil.e(e); 
        }
        catch (IOException e) {
            LogUtil.e(e); 
        }finally{
            // The stream is closed on every path, including after a read error, so callers must
            // not reuse it.
            if(is != null){
                try {
                    is.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void prepareMd5(byte[] bytes){
        md.update(bytes);
    }
    
    public static byte[] getMd5(){
        // digest() finishes the hash, returns 16 bytes and resets the shared state for the next
        // prepare calls.
        return md.digest();
    }

}
