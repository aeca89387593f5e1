/*
 * Contract for building a named message logger from an error handler and a level string.
 */
package mirevel.engine.module;

import mirevel.log.ILog;
import mirevel.log.ILogHandler;

/**
 * 创建Logger实例的工厂
 */
public interface IMsgLogFactory {
    ILog createMsgLogger(ILogHandler errLog, String logName, String logLevel);

}
