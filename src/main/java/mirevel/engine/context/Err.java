/*
 * Error-collection scopes stacked in Context. enter pushes a Scope, optionally labelled with a
 * file name, and exit pops it, so each enter needs a matching exit. addError appends a formatted
 * message to the innermost scope; outside any scope it goes to Log.error instead. hasErrors and
 * toException read only the innermost scope.
 */
package mirevel.engine.context;

import java.util.ArrayList;
import java.util.List;

import mirevel.context.Context;
import mirevel.exception.ErrorsException;

/**
 * 配置、解析时收集错误,作用域保存在当前帧中
 */
public class Err {
    static class Scope {
        final String file;
        final List<String> errors = new ArrayList<>();

        Scope(String file) {
            this.file = file;
        }
    }

    public static void enter() {
        enter(null);
    }

    public static void enter(String file) {
        Context.pushInstance(Scope.class, new Scope(file));
    }

    public static void exit() {
        Context.popInstance(Scope.class);
    }

    public static void addError(String fmt, Object... args) {
        // With no args the text is used as is, so a literal percent sign such as "100%" does not
        // break String.format.
        String msg = args.length == 0 ? fmt : String.format(fmt, args);
        Scope s = Context.peekInstance(Scope.class);
        if (s == null) {
            Log.error(msg);
            return;
        }
        // For example, file "app.xml" and message "x" give "[app.xml]x".
        s.errors.add(s.file == null ? msg : String.format("[%s]%s", s.file, msg));
    }

    public static boolean hasErrors() {
        Scope s = Context.peekInstance(Scope.class);
        return s != null && !s.errors.isEmpty();
    }

    public static ErrorsException toException() {
        Scope s = Context.peekInstance(Scope.class);
        return toException(s == null || s.file == null ? "配置出错!" : String.format("文件%s配置出错!", s.file));
    }

    public static ErrorsException toException(String msg) {
        Scope s = Context.peekInstance(Scope.class);
        // ErrorsException copies the list, so errors added after this call do not reach the
        // exception.
        return new ErrorsException(msg, s == null ? new ArrayList<String>() : s.errors);
    }
}
