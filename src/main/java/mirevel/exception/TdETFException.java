/*
 * Unchecked exception whose message puts a fixed label before the given ETF text; it keeps the
 * cause.
 */
package mirevel.exception;

public class TdETFException extends RuntimeException {
    public TdETFException(String etf, Throwable cause) {
        super(String.format("ETF格式错误:%s", etf), cause);
    }
}
