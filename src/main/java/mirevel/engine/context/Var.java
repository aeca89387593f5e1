/*
 * Per-message temporary variables held in a HashMap kept in Context. BEGIN replaces the map with a
 * fresh one, and setVariable creates one on first use. get and remove return null when no map
 * exists or the name is absent.
 */
package mirevel.engine.context;

import java.util.HashMap;

import mirevel.context.Context;

/**
 * 报文的临时变量(Msg中以#开头的键)
 */
public class Var {
    static class Vars extends HashMap<String, Object> {
    }

    public static void BEGIN() {
        Context.seed(Vars.class, new Vars());
    }

    public static void setVariable(String name, Object value) {
        Vars m = Context.getInstance(Vars.class);
        // Lets setVariable work even if BEGIN was never called.
        if (m == null)
            Context.seed(Vars.class, m = new Vars());
        m.put(name, value);
    }

    public static Object getVariable(String name) {
        Vars m = Context.getInstance(Vars.class);
        return m == null ? null : m.get(name);
    }

    public static Object removeVariable(String name) {
        Vars m = Context.getInstance(Vars.class);
        return m == null ? null : m.remove(name);
    }
}
