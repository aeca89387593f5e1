/*
 * Keeps a per-thread stack of StackedDynObject frames. enter pushes a new frame whose prototype is
 * the given object, and exit pops it, so the two calls must be paired. Lookups go to the top frame
 * and fall back along its prototype chain. The read methods return null when no frame has been
 * entered, while writes and stack operations dereference the frame directly.
 */
package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import mirevel.core.DynObject;
import mirevel.core.StackedDynObject;

/**
 * 线程上下文:每个线程一个帧栈,帧的原型是enter时传入的对象
 */
public class Context {
    private static final ThreadLocal<Deque<StackedDynObject>> frames = new ThreadLocal<Deque<StackedDynObject>>() {
        @Override
        protected Deque<StackedDynObject> initialValue() {
            // push and peek work at the head of the deque, so the head is always the newest frame.
            return new ArrayDeque<StackedDynObject>();
        }
    };

    public static void enter(DynObject obj) {
        frames.get().push(new StackedDynObject(obj));
    }

    public static void exit() {
        // exit with no entered frame throws NoSuchElementException from ArrayDeque.pop.
        frames.get().pop();
    }

    private static StackedDynObject frame() {
        // peek returns null on an empty deque, which the read methods check for.
        return frames.get().peek();
    }

    public static DynObject getPrototype() {
        StackedDynObject f = frame();
        return f == null ? null : f.getPrototype();
    }

    public static <T> T getInstance(Class<T> c) {
        StackedDynObject f = frame();
        return f == null ? null : f.getInstance(c);
    }

    public static <T> T getInstance(Class<T> c, Object key) {
        StackedDynObject f = frame();
        return f == null ? null : f.getInstance(c, key);
    }

    public static Object getInstance(String name) {
        StackedDynObject f = frame();
        return f == null ? null : f.getInstance(name);
    }

    public static <T> T setInstance(Class<T> c, T obj) {
        // The writers from here on need an entered frame; without one they throw
        // NullPointerException.
        return frame().setInstance(c, obj);
    }

    /**
     * Same as setInstance, but the previous value is dropped.
     */
    public static <T> void seed(Class<T> c, T obj) {
        frame().setInstance(c, obj);
    }

    public static <T> T removeInstance(Class<T> c) {
        return frame().removeInstance(c);
    }

    public static <T> void pushInstance(Class<T> c, T obj) {
        frame().getStack(c).push(obj);
    }

    public static <T> T popInstance(Class<T> c) {
        return frame().getStack(c).pop();
    }

    public static <T> T peekInstance(Class<T> c) {
        StackedDynObject f = frame();
        if (f == null)
            return null;
        Stack<T> s = f.getStack(c);
        // An empty stack gives null here, where popInstance would throw EmptyStackException.
        return s.isEmpty() ? null : s.peek();
    }

    public static <T> Stack<T> getStack(Class<T> c) {
        return frame().getStack(c);
    }

    public static <T> List<T> getListInstance(Class<T> c) {
        StackedDynObject f = frame();
        return f == null ? null : f.getListInstance(c);
    }

    /** 把外层帧的值合并到当前帧 */
    public static void flush() {
        // Iteration runs from the newest frame outward. The current frame keeps its own values and
        // takes only keys it lacks, nearer outer frames winning over farther ones; with no frame,
        // it.next throws NoSuchElementException.
        Iterator<StackedDynObject> it = frames.get().iterator();
        StackedDynObject current = it.next();
        while (it.hasNext())
            current.foldFrom(it.next());
    }

    public static DynObject createCopy() {
        return frame().createCopy();
    }

    /** 返回一个在给定帧中执行r的Runnable,可以在任意线程执行 */
    public static Runnable withContext(final DynObject ctx, final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                // ctx must be a StackedDynObject, e.g. one from createCopy; it is pushed as is,
                // not wrapped, so writes land in that object, and the finally pop restores this
                // thread's stack even if r throws.
                frames.get().push((StackedDynObject) ctx);
                try {
                    r.run();
                } finally {
                    frames.get().pop();
                }
            }
        };
    }
}
