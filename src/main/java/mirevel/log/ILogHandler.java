/*
 * Receives a finished record with its time, logger name, level and optional throwable.
 */
package mirevel.log;

/**
 * 日志记录的输出
 */
public interface ILogHandler {
    void publish(long time, String loggerName, TdLoggerLevel level, String message, Throwable t);
}
