/*
 * Logging API with printf-style messages at four levels, logging with an explicit time, and level
 * queries.
 */
package mirevel.log;

public interface ILog {
    void debug(String fmt, Object... args);
    void info(String fmt, Object... args);
    void warn(String fmt, Object... args);
    void error(String fmt, Object... args);
    void error(Throwable t, String fmt, Object... args);
    void ignore(Throwable t);
    void log(long time, TdLoggerLevel level, String fmt, Object... args);
    boolean isDebugEnabled();
    boolean isInfoEnabled();
}
