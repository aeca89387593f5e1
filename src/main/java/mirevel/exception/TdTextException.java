/*
 * Unchecked exception that formats its message only when arguments are given.
 */
package mirevel.exception;

public class TdTextException extends RuntimeException {
    public TdTextException(String fmt, Object... args) {
        super(args.length == 0 ? fmt : String.format(fmt, args));
    }
}
