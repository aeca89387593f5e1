/*
 * Per-frame stacks of input and output streams kept in Context; reads use the top input stream and
 * writes the top output stream. withInputOutput binds a pair around a Runnable and pops both in
 * reverse order even when it throws. IOExceptions are rethrown unchecked through
 * Throwables.propagate.
 */
package mirevel.engine.context;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mirevel.context.Context;

/**
 * 报文的字节流:当前帧的InputStream/OutputStream栈
 */
public class BS {
    public static void pushInput(InputStream in) {
        Context.pushInstance(InputStream.class, in);
    }

    public static InputStream popInput() {
        return Context.popInstance(InputStream.class);
    }

    public static void pushOutput(OutputStream out) {
        Context.pushInstance(OutputStream.class, out);
    }

    public static OutputStream popOutput() {
        return Context.popInstance(OutputStream.class);
    }

    public static OutputStream peekOutput() {
        return Context.peekInstance(OutputStream.class);
    }

    private static InputStream input() {
        InputStream in = Context.peekInstance(InputStream.class);
        // With no pushed input, this fails at once with IllegalStateException.
        Preconditions.checkState(in != null, "没有输入流!");
        return in;
    }

    /** 读取len个字节,不足时抛出EOFException */
    public static byte[] read(int len) {
        // A negative len throws NegativeArraySizeException.
        byte[] b = new byte[len];
        try {
            // readFully throws EOFException when the stream ends early, for example read(4) with 3
            // bytes left; it is rethrown wrapped in a RuntimeException.
            ByteStreams.readFully(input(), b);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
        return b;
    }

    /** 读取剩余的全部字节 */
    public static byte[] readAll() {
        try {
            // Reads until end of stream, so on a socket this blocks until the peer closes its
            // side.
            return ByteStreams.toByteArray(input());
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public static void write(byte[] b) {
        OutputStream out = peekOutput();
        Preconditions.checkState(out != null, "没有输出流!");
        try {
            // Writes go to the top output stream; this method does not flush it.
            out.write(b);
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }

    public static void withInputOutput(InputStream in, OutputStream out, Runnable r) {
        pushInput(in);
        pushOutput(out);
        // Pops mirror the pushes (output first, then input), so an outer frame's streams are back
        // on top afterwards.
        try {
            r.run();
        } finally {
            popOutput();
            popInput();
        }
    }
}
