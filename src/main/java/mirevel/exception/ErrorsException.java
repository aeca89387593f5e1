/*
 * Checked exception holding a copy of error strings; getMessage appends them, numbered, after the
 * head message.
 */
package mirevel.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 收集的多个错误
 */
public class ErrorsException extends Exception {
    private final List<String> errors;

    public ErrorsException(String message, List<String> errors) {
        super(message);
        // The copy keeps later changes to the source list out of this exception.
        this.errors = new ArrayList<>(errors);
    }

    /** 消息带上收集的错误,记日志时都能看到原因 */
    @Override
    public String getMessage() {
        return formatErrors(super.getMessage());
    }

    public String formatErrors() {
        // Same text as getMessage.
        return getMessage();
    }

    public String formatErrors(String head) {
        StringBuilder sb = new StringBuilder(head == null ? "" : head);
        // For example, head "bad" with errors a and b gives "bad", then "1. a", then "2. b", each
        // on a new line via %n.
        int i = 1;
        for (String e : errors)
            sb.append(String.format("%n%d. %s", i++, e));
        return sb.toString();
    }
}
