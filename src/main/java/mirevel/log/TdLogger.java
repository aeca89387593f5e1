/*
 * Filters records by a minimum level and formats the message before handing it, with the logger
 * name, to an ILogHandler. Each public logging method stamps the current time except log, which
 * takes the caller's time.
 */
package mirevel.log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * 按级别过滤, 交给handler输出的日志
 */
public class TdLogger implements ILog {
    private final String name;
    /**
     * Volatile so that a level set through setLogLevel is seen by other threads; an unknown name
     * sets INFO.
     */
    private volatile TdLoggerLevel level;
    /**
     * Not final, so subclasses can replace the handler.
     */
    protected ILogHandler handler;

    public TdLogger(String name, TdLoggerLevel level, ILogHandler handler) {
        this.name = name;
        this.level = level;
        this.handler = handler;
    }

    public void setLogLevel(String level) {
        this.level = Loggers.toLevel(level);
    }

    public TdLoggerLevel getLevel() {
        return level;
    }

    public void debug(String fmt, Object... args) {
        publish(System.currentTimeMillis(), TdLoggerLevel.DEBUG, null, fmt, args);
    }

    public void info(String fmt, Object... args) {
        publish(System.currentTimeMillis(), TdLoggerLevel.INFO, null, fmt, args);
    }

    public void warn(String fmt, Object... args) {
        publish(System.currentTimeMillis(), TdLoggerLevel.WARN, null, fmt, args);
    }

    public void error(String fmt, Object... args) {
        publish(System.currentTimeMillis(), TdLoggerLevel.ERROR, null, fmt, args);
    }

    public void error(Throwable t, String fmt, Object... args) {
        publish(System.currentTimeMillis(), TdLoggerLevel.ERROR, t, fmt, args);
    }

    public void ignore(Throwable t) {
        // Passes no arguments, so the fixed message is used without formatting, at DEBUG.
        publish(System.currentTimeMillis(), TdLoggerLevel.DEBUG, t, "忽略异常", null);
    }

    public void log(long time, TdLoggerLevel level, String fmt, Object... args) {
        publish(time, level, null, fmt, args);
    }

    public boolean isDebugEnabled() {
        // Debug counts as enabled only when the level is exactly DEBUG.
        return level == TdLoggerLevel.DEBUG;
    }

    public boolean isInfoEnabled() {
        return level.compareTo(TdLoggerLevel.INFO) <= 0;
    }

    private void publish(long time, TdLoggerLevel l, Throwable t, String fmt, Object[] args) {
        // Records below the minimum are dropped before any formatting, so at WARN the debug and
        // info calls do nothing.
        if (l.compareTo(level) < 0)
            return;
        String msg = fmt;
        // Formatting happens only when there are arguments, so a message without them passes as it
        // is, % signs included; a mismatch such as %d with a text argument falls back to the
        // template followed by the argument list.
        if (args != null && args.length > 0) {
            try {
                msg = String.format(fmt, args);
            } catch (IllegalFormatException e) {
                msg = fmt + " " + Arrays.toString(args);
            }
        }
        handler.publish(time, name, l, msg, t);
    }
}
