/*
 * Unchecked parse error with message, message-and-cause, and cause-only constructors.
 */
package mirevel.exception;

public class TdParseException extends RuntimeException {
    public TdParseException(String message) {
        super(message);
    }

    public TdParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public TdParseException(Throwable cause) {
        super(cause);
    }
}
