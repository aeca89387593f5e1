/*
 * Sends every record to one handler, and the more severe ones to a second handler as well.
 */
package mirevel.log;

/**
 * 所有记录给trace, WARN和ERROR也给errors
 */
public class MixedLogHandler implements ILogHandler {
    private final ILogHandler trace;
    private final ILogHandler errors;

    public MixedLogHandler(ILogHandler trace, ILogHandler errors) {
        this.trace = trace;
        this.errors = errors;
    }

    public void publish(long time, String loggerName, TdLoggerLevel level, String message, Throwable t) {
        trace.publish(time, loggerName, level, message, t);
        // Enum order makes this true only for WARN and ERROR, so those reach both handlers.
        if (level.compareTo(TdLoggerLevel.WARN) >= 0)
            errors.publish(time, loggerName, level, message, t);
    }
}
