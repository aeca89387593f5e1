/*
 * Holds values in four separate maps: one instance per class, keyed instances per class, named
 * values, and one list per class. Each getter falls back through the prototype chain when the
 * local map has no value. Setters change only this object, never its prototype, and a null value
 * removes the local entry so the prototype's value shows through again. fold copies another
 * object's own entries without overwriting existing ones.
 */
package mirevel.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动态对象:按类型、类型+键、名称保存实例,找不到时查找原型
 */
public class DynObject {
    /**
     * ConcurrentHashMap rejects null keys and values, so every setter turns a null value into a
     * remove.
     */
    protected final Map<Class, Object> instances = new ConcurrentHashMap<>();
    protected final Map<Class, Map<Object, Object>> keyed = new ConcurrentHashMap<>();
    protected final Map<String, Object> named = new ConcurrentHashMap<>();
    protected final Map<Class, List> lists = new ConcurrentHashMap<>();
    /**
     * Null marks the end of the chain; the chain must not loop, or a lookup for a missing value
     * recurses until the stack overflows.
     */
    protected DynObject prototype;

    public DynObject() {
    }

    public DynObject(DynObject prototype) {
        this.prototype = prototype;
    }

    public DynObject getPrototype() {
        return prototype;
    }

    public void setPrototype(DynObject prototype) {
        this.prototype = prototype;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> c) {
        Object v = instances.get(c);
        // A value never set and one removed look the same: both fall through to the prototype.
        if (v == null && prototype != null)
            return prototype.getInstance(c);
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> c, Object key) {
        Map<Object, Object> m = keyed.get(c);
        // A class with no keyed map counts as a missing key and also falls through.
        Object v = m == null ? null : m.get(key);
        if (v == null && prototype != null)
            return prototype.getInstance(c, key);
        return (T) v;
    }

    public Object getInstance(String name) {
        Object v = named.get(name);
        if (v == null && prototype != null)
            return prototype.getInstance(name);
        return v;
    }

    /** 设置实例,返回原来的值;null表示删除 */
    @SuppressWarnings("unchecked")
    public <T> T setInstance(Class<T> c, T obj) {
        return (T) (obj == null ? instances.remove(c) : instances.put(c, obj));
    }

    public <T> T removeInstance(Class<T> c) {
        return setInstance(c, null);
    }

    public void putInstance(Class c, Object key, Object obj) {
        // putIfAbsent followed by get makes concurrent callers share one inner map; the map is
        // created even when obj is null.
        keyed.putIfAbsent(c, new ConcurrentHashMap<Object, Object>());
        Map<Object, Object> m = keyed.get(c);
        if (obj == null)
            m.remove(key);
        else
            m.put(key, obj);
    }

    public void putInstance(String name, Object obj) {
        if (obj == null)
            named.remove(name);
        else
            named.put(name, obj);
    }

    public <T> void setListInstance(Class<T> c, List<T> list) {
        if (list == null)
            lists.remove(c);
        else
            lists.put(c, list);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getListInstance(Class<T> c) {
        List l = lists.get(c);
        if (l == null && prototype != null)
            return prototype.getListInstance(c);
        return l;
    }

    public void removeListInstance(Class c) {
        lists.remove(c);
    }

    /** 把other自身的值复制到本对象中(已有的值不覆盖) */
    protected void fold(DynObject other) {
        // Only other's own entries are read, not its prototype's. Instances, named values and
        // lists are shared by reference, while keyed entries are merged one by one into this
        // object's own inner maps.
        for (Map.Entry<Class, Object> e : other.instances.entrySet())
            instances.putIfAbsent(e.getKey(), e.getValue());
        for (Map.Entry<String, Object> e : other.named.entrySet())
            named.putIfAbsent(e.getKey(), e.getValue());
        for (Map.Entry<Class, List> e : other.lists.entrySet())
            lists.putIfAbsent(e.getKey(), e.getValue());
        for (Map.Entry<Class, Map<Object, Object>> e : other.keyed.entrySet()) {
            keyed.putIfAbsent(e.getKey(), new ConcurrentHashMap<Object, Object>());
            Map<Object, Object> mine = keyed.get(e.getKey());
            for (Map.Entry<Object, Object> v : e.getValue().entrySet())
                mine.putIfAbsent(v.getKey(), v.getValue());
        }
    }
}
