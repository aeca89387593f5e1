/*
 * Static logging facade that sends each call to the ILog seeded in the current Context. When none
 * is seeded, calls go to a shared console logger at INFO level. closeQuietly closes a Closeable
 * and passes any IOException to ignore.
 */
package mirevel.engine.context;

import java.io.Closeable;
import java.io.IOException;

import mirevel.context.Context;
import mirevel.log.ILog;
import mirevel.log.Loggers;

/**
 * 当前帧的日志
 */
public class Log {
    /**
     * Created once and shared by every thread that has no seeded logger.
     */
    private static final ILog console = Loggers.consoleLogger("console", "INFO");

    private static ILog log() {
        // The lookup runs on every call, so a logger seeded later takes effect at once for that
        // frame.
        ILog l = Context.getInstance(ILog.class);
        return l == null ? console : l;
    }

    public static void seed(ILog logger) {
        Context.seed(ILog.class, logger);
    }

    public static void debug(String fmt, Object... args) {
        log().debug(fmt, args);
    }

    public static void info(String fmt, Object... args) {
        log().info(fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        log().warn(fmt, args);
    }

    public static void error(String fmt, Object... args) {
        log().error(fmt, args);
    }

    public static void error(Throwable t, String fmt, Object... args) {
        log().error(t, fmt, args);
    }

    public static void ignore(Throwable t) {
        log().ignore(t);
    }

    public static boolean isDebugEnabled() {
        return log().isDebugEnabled();
    }

    public static boolean isInfoEnabled() {
        return log().isInfoEnabled();
    }

    public static void closeQuietly(Closeable c) {
        try {
            // A null Closeable is skipped.
            if (c != null)
                c.close();
        } catch (IOException e) {
            ignore(e);
        }
    }
}
