/*
 * Supplies console loggers, plus the level parsing and line formatting that the logger and file
 * handler share.
 */
package mirevel.log;

import com.google.common.base.Throwables;

public class Loggers {
    private static final ILogHandler console = new ILogHandler() {
        @Override
        public void publish(long time, String name, TdLoggerLevel level, String msg, Throwable t) {
            System.out.print(format(time, name, level, msg, t));
        }
    };

    public static TdLogger consoleLogger(String name, String level) {
        return new TdLogger(name, toLevel(level), console);
    }

    /** 级别名转为级别, 不认识的为INFO */
    public static TdLoggerLevel toLevel(String level) {
        if (level != null) {
            try {
                // Names are trimmed and upper-cased, so " warn " maps to WARN; null or unknown
                // names fall back to INFO.
                return TdLoggerLevel.valueOf(level.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
            }
        }
        return TdLoggerLevel.INFO;
    }

    static String format(long time, String name, TdLoggerLevel level, String msg, Throwable t) {
        // One line: date, time with milliseconds, level padded to five characters, logger name in
        // brackets, message and a line separator, followed by the full stack trace when t is
        // given.
        String line = String.format("%tF %<tT.%<tL %-5s [%s] %s%n", time, level, name, msg);
        return t == null ? line : line + Throwables.getStackTraceAsString(t);
    }
}
