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
        this.errors = new ArrayList<>(errors);
    }

    public String formatErrors() {
        return formatErrors(getMessage());
    }

    public String formatErrors(String head) {
        StringBuilder sb = new StringBuilder(head == null ? "" : head);
        int i = 1;
        for (String e : errors)
            sb.append(String.format("%n%d. %s", i++, e));
        return sb.toString();
    }
}
