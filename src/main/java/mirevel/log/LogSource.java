/*
 * Looks up an ILog by logger name and a level given as text.
 */
package mirevel.log;

/**
 * 按名称和级别提供日志
 */
public interface LogSource {
    ILog getLogger(String name, String level);
}
