/*
 * Two-level attribute lookup kept in Context: message attributes live in MsgAttrs and application
 * attributes in AppAttrs. getAttribute falls back to the application map when the message map
 * lacks the name or maps it to null. BEGIN starts a fresh message map, and seed stores the
 * application map on the app DynObject.
 */
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

import mirevel.context.Context;
import mirevel.core.DynObject;

/**
 * 属性:报文自己的属性,没有时取应用的属性
 */
public class Attr {
    /** 报文的属性 */
    static class MsgAttrs extends HashMap<String, Object> {
    }

    /** 应用的属性(app.xml的attributes) */
    static class AppAttrs extends HashMap<String, Object> {
    }

    public static void BEGIN() {
        Context.seed(MsgAttrs.class, new MsgAttrs());
    }

    public static void setAttribute(String name, Object value) {
        MsgAttrs m = Context.getInstance(MsgAttrs.class);
        // Creates the message map on first use when BEGIN was not called.
        if (m == null)
            Context.seed(MsgAttrs.class, m = new MsgAttrs());
        m.put(name, value);
    }

    public static Object getAttribute(String name) {
        MsgAttrs m = Context.getInstance(MsgAttrs.class);
        Object v = m == null ? null : m.get(name);
        // A null message value counts as absent, so setting an attribute to null exposes the
        // application value again.
        if (v == null) {
            AppAttrs a = Context.getInstance(AppAttrs.class);
            v = a == null ? null : a.get(name);
        }
        return v;
    }

    public static void seed(DynObject app, Map<String, ?> attrs) {
        AppAttrs a = new AppAttrs();
        // putAll copies the entries, so later changes to the caller's map are not seen.
        a.putAll(attrs);
        app.setInstance(AppAttrs.class, a);
    }
}
