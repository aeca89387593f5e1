/*
 * Removes stack frames of reflection and commons-digester classes from a throwable and from each
 * cause, in place.
 */
package mirevel.exception;

import java.util.ArrayList;
import java.util.List;

public class StackTraceElements {
    /**
     * Matched as class-name prefixes.
     */
    private static final String[] FILTERED = {"java.lang.reflect.", "jdk.internal.reflect.", "sun.reflect.",
            "org.apache.commons.digester."};

    /** 去掉反射和digester的堆栈 */
    public static void filterStackTrace(Throwable t) {
        // Follows getCause down the chain; suppressed exceptions are left unchanged.
        for (; t != null; t = t.getCause()) {
            List<StackTraceElement> kept = new ArrayList<>();
            for (StackTraceElement e : t.getStackTrace())
                if (!filtered(e.getClassName()))
                    kept.add(e);
            t.setStackTrace(kept.toArray(new StackTraceElement[0]));
        }
    }

    private static boolean filtered(String className) {
        // For example, sun.reflect.NativeMethodAccessorImpl matches the third prefix.
        for (String p : FILTERED)
            if (className.startsWith(p))
                return true;
        return false;
    }
}
