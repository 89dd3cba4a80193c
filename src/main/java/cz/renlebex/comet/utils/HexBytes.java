package cz.renlebex.comet.utils;

/**
 * Provide conversion of byte arrays into String representations with hex
 * numbers and back from hex representation to bytes.
 *
 */
public class HexBytes {

    /**
     * All methods are static, so no instances are made.
     */
    private HexBytes() {
    }

    /**
     * <p> Converts (a subarray of) an array of bytes to a string of hex
     * numbers. When converting, each number is displayed as an unsigned value
     * in the range 0 .. 255. The numbers are concatenated. There is no
     * separator.</p>
     *
     * <p>If a null array is referenced, the null string is returned. If the
     * subarray is empty (that is, if the count is 0), then the empty string is
     * returned.</p>
     *
     * <p>The subarray is silently clamped to the array: a negative offset is
     * treated as 0, an offset beyond the array as its length, a negative count
     * as 0 and a count reaching past the end of the array as the number of
     * remaining elements.</p>
     *
     * @param bytes the array of bytes.
     * @param offset the offset to the first element.
     * @param count the number of elements to be converted.
     *
     * @return the string of hex numbers.
     */
    public static String toHexStr(final byte[] bytes, int offset, int count) {
        if (bytes == null) {
            return null;
        }

        if (offset < 0) {
            offset = 0;
        } else if (offset > bytes.length) {
            offset = bytes.length;
        }

        // The offset is clamped first, so bytes.length - offset is never negative here.
        if (count < 0) {
            count = 0;
        } else if (count > bytes.length - offset) {
            count = bytes.length - offset;
        }

        StringBuffer hs = new StringBuffer();

        while (count > 0) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff" instead
            // of "ffffffff".
            String ns = Integer.toHexString(bytes[offset] & 0xFF);

            // Single digits are padded, e.g. 0x0a gives "0a", so every byte takes exactly two
            // characters and toBytes can read the result back.
            if (ns.length() < 2) {
                hs.append('0');
            }

            hs.append(ns);
            count--;
            offset++;
        }
        return hs.toString();
    }

    /**
     * <p>Converts a string of hex numbers into an array of bytes.</p>
     *
     * <p>To be accepted, the string must have an even number of characters (two
     * for each byte). Every character must be a hex digit (case insensitive).
     * Otherwise, no conversion is made.</p>
     *
     * <p>In addition, the string is also accepted if it has length 0, in which
     * case the method returns an array with no elements.</p>
     *
     * <p>If for any reason a byte array cannot be returned, a <tt>null</tt>
     * reference is returned.</p>
     *
     * @param hexStr the string to be converted.
     *
     * @return the bytes
     */
    public static byte[] toBytes(final String hexStr) {
        if (hexStr == null) {
            return null;
        }
        final int len = hexStr.length();

        if ((len / 2) * 2 != len) {
            return null;
        }

        int lastBad = len;
        // Setting lastBad to i ends the loop, so scanning stops at the first non-hex character.
        for (int i = 0; lastBad > i; i++) {
            if (Character.digit(hexStr.charAt(i), 16) < 0) {
                lastBad = i;
            }
        }

        if (lastBad < len) {
            return null;
        }

        byte[] buffer;

        int i_h = 0;
        int i_b = 0;

        buffer = new byte[len / 2];

        while (i_h < len) {
            final int dh = Character.digit(hexStr.charAt(i_h++), 16); // high character
            final int dl = Character.digit(hexStr.charAt(i_h++), 16); // low character
            // The sum lies in 0..255 and the cast wraps values above 127, e.g. "ff" gives 255,
            // stored as -1.
            buffer[i_b++] = (byte) ((dh * 16) + dl);
        }

        return buffer;
    }
}
