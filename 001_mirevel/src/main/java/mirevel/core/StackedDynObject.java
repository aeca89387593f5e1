package mirevel.core;

import java.util.ArrayList;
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
        return stacks.computeIfAbsent(c, k -> new Stack());
    }

    public void removeStack(Class c) {
        stacks.remove(c);
    }

    /** 复制一个新的帧,Map和栈都是新的 */
    @SuppressWarnings("unchecked")
    public StackedDynObject createCopy() {
        StackedDynObject copy = new StackedDynObject(prototype);
        copy.fold(this);
        keyed.forEach((c, m) -> copy.keyed.put(c, new ConcurrentHashMap<>(m)));
        lists.forEach((c, l) -> copy.lists.put(c, new ArrayList(l)));
        stacks.forEach((c, s) -> copy.stacks.put(c, (Stack) s.clone()));
        return copy;
    }

    /** 把另一个帧自身的值合并进来(已有的不覆盖) */
    public void foldFrom(StackedDynObject other) {
        fold(other);
    }

    @Override
    protected void fold(DynObject other) {
        super.fold(other);
        if (other instanceof StackedDynObject)
            ((StackedDynObject) other).stacks.forEach(stacks::putIfAbsent);
    }
}
