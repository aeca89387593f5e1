/*
 * Severities in ascending order; level checks compare by this declaration order.
 */
package mirevel.log;

public enum TdLoggerLevel {
    DEBUG, INFO, WARN, ERROR
}
