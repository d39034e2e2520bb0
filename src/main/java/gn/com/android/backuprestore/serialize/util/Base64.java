/*
 * Turns a String into Base64 text by way of Base64Android and the platform codec.
 */
package gn.com.android.backuprestore.serialize.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 text of a String, used to turn the key literal into the DES key.
 */
public class Base64 {

    /**
     * Encodes the UTF-8 bytes of data as one line of Base64 text with '=' padding. Null gives
     * null.
     */
    public static String encode(String data) {
        if (data == null) {
            return null;
        }
        try {
            // NO_WRAP keeps the result on one line, with no trailing newline, so the text can be
            // used as a key as is.
            return new String(Base64Android.encode(data.getBytes("UTF-8"), android.util.Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            e.printStackTrace();
            // A null return here looks the same as a null input to callers.
            return null;
        }
    }

}
