/*
 * Adds a lazily created Stack per class to DynObject, forming the frame type that Context pushes.
 * createCopy gives a separate frame with the same prototype, and fold also carries stacks over, so
 * Context.flush merges them as well.
 */
package mirevel.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带有按类型划分的栈的动态对象,用作Context的帧
 */
public class StackedDynObject extends DynObject {
    protected final Map<Class, Stack> stacks = new ConcurrentHashMap<>();

    public StackedDynObject(DynObject prototype) {
        super(prototype);
    }

    @SuppressWarnings("unchecked")
    public <T> Stack<T> getStack(Class<T> c) {
        Stack s = stacks.get(c);
        if (s == null) {
            // putIfAbsent followed by get makes two threads racing here end up with the same
            // Stack.
            stacks.putIfAbsent(c, new Stack());
            s = stacks.get(c);
        }
        return s;
    }

    public void removeStack(Class c) {
        stacks.remove(c);
    }

    /** 复制一个新的帧,Map和栈都是新的 */
    @SuppressWarnings("unchecked")
    public StackedDynObject createCopy() {
        StackedDynObject copy = new StackedDynObject(prototype);
        // fold copies entries by reference; the loops below then swap in fresh keyed maps, lists
        // and cloned stacks, so changes to the copy's containers leave this frame alone, though
        // the elements stay shared.
        copy.fold(this);
        for (Map.Entry<Class, Map<Object, Object>> e : keyed.entrySet())
            copy.keyed.put(e.getKey(), new ConcurrentHashMap<Object, Object>(e.getValue()));
        for (Map.Entry<Class, List> e : lists.entrySet())
            copy.lists.put(e.getKey(), new ArrayList(e.getValue()));
        for (Map.Entry<Class, Stack> e : stacks.entrySet())
            copy.stacks.put(e.getKey(), (Stack) e.getValue().clone());
        return copy;
    }

    /** 把另一个帧自身的值合并进来(已有的不覆盖) */
    public void foldFrom(StackedDynObject other) {
        fold(other);
    }

    @Override
    protected void fold(DynObject other) {
        super.fold(other);
        // Stacks are taken only for classes this frame lacks, and are shared by reference.
        if (other instanceof StackedDynObject)
            for (Map.Entry<Class, Stack> e : ((StackedDynObject) other).stacks.entrySet())
                stacks.putIfAbsent(e.getKey(), e.getValue());
    }
}
