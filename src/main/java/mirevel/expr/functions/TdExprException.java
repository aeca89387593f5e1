/*
 * Unchecked exception raised by expression parsing and evaluation, with an optional cause.
 */
package mirevel.expr.functions;

/**
 * 表达式解析或取值出错
 */
public class TdExprException extends RuntimeException {
    public TdExprException(String message) {
        super(message);
    }

    public TdExprException(String message, Throwable cause) {
        super(message, cause);
    }
}
