/*
 * Formats bytes as uppercase hexadecimal, two characters per byte.
 */
package mirevel.util;

import com.google.common.io.BaseEncoding;

public class TdByteUtil {
    public static String toHex(byte[] bytes) {
        return BaseEncoding.base16().encode(bytes);
    }
}
