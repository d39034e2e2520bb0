/*
 * Converts ints and longs to and from little-endian byte arrays, with the lowest byte at the
 * lowest index, and copies slices of byte arrays. intToByte pairs with bytesToInt, and each
 * longToByte pairs with the byteToLong of the same shape.
 */
package gn.com.android.backuprestore.serialize.util;

public class ByteUtil {

    public static byte[] intToByte(int res) {
        byte[] targets = new byte[4];

        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res & 0xff00) >> 8);
        targets[2] = (byte) ((res & 0xff0000) >> 16);
        // The shift is arithmetic, but the cast keeps only the low 8 bits, so 0x12345678 becomes
        // {0x78, 0x56, 0x34, 0x12}.
        targets[3] = (byte) ((res & 0xff000000) >> 24);

        return targets;

    }

    public static byte[] longToByte(long number, int offset) {
        // The array is offset + 8 long; indexes below offset stay zero, so the result round-trips
        // with byteToLong(b, offset).
        byte[] b = new byte[offset + 8];
        b[offset + 7] = (byte) (number >> 56);
        b[offset + 6] = (byte) (number >> 48);
        b[offset + 5] = (byte) (number >> 40);
        b[offset + 4] = (byte) (number >> 32);
        b[offset + 3] = (byte) (number >> 24);
        b[offset + 2] = (byte) (number >> 16);
        b[offset + 1] = (byte) (number >> 8);
        b[offset] = (byte) (number >> 0);
        return b;
    }

    public  static byte[] longToByte(long number) {
        byte[] b = new byte[8];
        b[7] = (byte) (number >> 56);
        b[6] = (byte) (number >> 48);
        b[5] = (byte) (number >> 40);
        b[4] = (byte) (number >> 32);
        b[3] = (byte) (number >> 24);
        b[2] = (byte) (number >> 16);
        b[1] = (byte) (number >> 8);
        b[0] = (byte) (number >> 0);
        return b;
    }

    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked because Java bytes sign-extend: without the mask, (byte) 0xFF would
        // become -1 and set every high bit. Only the first four bytes are read.
        int addr = bytes[0] & 0xFF;
        addr |= ((bytes[1] << 8) & 0xFF00);
        addr |= ((bytes[2] << 16) & 0xFF0000);
        addr |= ((bytes[3] << 24) & 0xFF000000);
        return addr;
    }

    public static long byteToLong(byte[] bb, int offset) {
        // Needs bb.length >= offset + 8; a shorter array throws ArrayIndexOutOfBoundsException.
        return ((((long) bb[offset + 7] & 0xffL) << 56) |
                (((long) bb[offset + 6] & 0xffL) << 48) |
                (((long) bb[offset + 5] & 0xffL) << 40) |
                (((long) bb[offset + 4] & 0xffL) << 32) |
                (((long) bb[offset + 3] & 0xffL) << 24) |
                (((long) bb[offset + 2] & 0xffL) << 16) |
                (((long) bb[offset + 1] & 0xffL) << 8) |
                (((long) bb[offset + 0] & 0xffL) << 0));
    }

    public static long byteToLong(byte[] bb) {
        return ((((long) bb[7] & 0xffL) << 56) |
                (((long) bb[6] & 0xffL) << 48) |
                (((long) bb[5] & 0xffL) << 40) |
                (((long) bb[4] & 0xffL) << 32) |
                (((long) bb[3] & 0xffL) << 24) |
                (((long) bb[2] & 0xffL) << 16) |
                (((long) bb[1] & 0xffL) << 8) |
                (((long) bb[0] & 0xffL) << 0));
    }

    public static byte[] getSubByteArray(byte[] array, int from, int to) {
        if (array == null) {
            return null;
        }
        // from is inclusive and to is exclusive, so (from 2, to 5) copies 3 bytes. If to is less
        // than from, a NegativeArraySizeException is thrown.
        byte[] sub = new byte[to - from];
        System.arraycopy(array, from, sub, 0, to - from);
        return sub;
    }
}
