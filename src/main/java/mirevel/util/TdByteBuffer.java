/*
 * ByteArrayOutputStream with builder-style names: append writes, length is size, and clear resets
 * the count while keeping the allocated buffer.
 */
package mirevel.util;

import java.io.ByteArrayOutputStream;

/**
 * 收集字节, toString()为默认字符集的文本
 */
public class TdByteBuffer extends ByteArrayOutputStream {
    public TdByteBuffer(int size) {
        super(size);
    }

    public void append(int b) {
        write(b);
    }

    public void append(byte[] b, int off, int len) {
        write(b, off, len);
    }

    public int length() {
        return size();
    }

    public void clear() {
        reset();
    }
}
