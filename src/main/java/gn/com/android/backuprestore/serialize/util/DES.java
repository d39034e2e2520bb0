/*
 * Offers three entry points that share doFinal: encrypt returns null on failure, decrypt throws,
 * and decryptDES decodes Base64 text and then decrypts. Each call builds its own key and Cipher,
 * so no state is shared between calls or threads. PKCS5 padding always adds 1 to 8 bytes: 5 plain
 * bytes become 8, and 8 become 16.
 */
package gn.com.android.backuprestore.serialize.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES in ECB mode with PKCS5 padding. Only the first 8 bytes of the key's UTF-8 bytes are used, so
 * a key shorter than 8 bytes fails. Text is converted with UTF-8 both ways.
 */
public class DES {

    private static final String ALGORITHM = "DES";

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private static final String CHARSET = "UTF-8";

    /**
     * Encrypts the UTF-8 bytes of data. Any failure, a null argument included, is logged and gives
     * null.
     */
    public static byte[] encrypt(String data, String key) {
        try {
            // A null data or key throws NullPointerException inside the try and so also gives
            // null.
            return doFinal(Cipher.ENCRYPT_MODE, data.getBytes(CHARSET), key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encrypt and returns the plain bytes. Exceptions are passed on unchanged: a wrong key
     * or damaged data usually ends in BadPaddingException.
     */
    public static byte[] decrypt(byte[] data, String key) throws Exception {
        // Data whose length is not a multiple of 8 fails in cipher.doFinal with
        // IllegalBlockSizeException.
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * For version 1 files: base64 is the Base64 text of DES-encrypted bytes. Returns the decrypted
     * UTF-8 text, or null on any failure.
     */
    public static String decryptDES(String base64, String key) {
        if (base64 == null) {
            return null;
        }
        try {
            // Flag 0 is DEFAULT, so Base64 text wrapped at 76 characters with line breaks still
            // decodes.
            byte[] data = Base64Android.decode(base64.getBytes(CHARSET), 0);
            // A null key or a failed decrypt throws before new String runs, so it is caught below
            // and gives null.
            return new String(decrypt(data, key), CHARSET);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] doFinal(int mode, byte[] data, String key) throws Exception {
        // DESKeySpec reads bytes 0 to 7 and throws InvalidKeyException when there are fewer than
        // 8.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes(CHARSET));
        SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, secretKey);
        return cipher.doFinal(data);
    }

}
