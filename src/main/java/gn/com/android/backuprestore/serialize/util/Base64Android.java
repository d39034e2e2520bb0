/*
 * Adds a null check around android.util.Base64; DES.decryptDES and Base64.encode go through it.
 */
package gn.com.android.backuprestore.serialize.util;

/**
 * Hands on to android.util.Base64, so the flags are its flags: 0 is DEFAULT (76-character lines
 * ending in '\n', with '=' padding). A null array gives null.
 */
public class Base64Android {

    public static byte[] encode(byte[] input, int flags) {
        // android.util.Base64 is not called for null, so a null array gives null instead of an
        // exception.
        if (input == null) {
            return null;
        }
        return android.util.Base64.encode(input, flags);
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped. Bad input throws
     * IllegalArgumentException.
     */
    public static byte[] decode(byte[] input, int flags) {
        // Same null guard as encode; the platform decoder throws only on input that really is bad.
        if (input == null) {
            return null;
        }
        return android.util.Base64.decode(input, flags);
    }

}
