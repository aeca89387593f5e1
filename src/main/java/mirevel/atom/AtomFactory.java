/*
 * Builds IAtomFunction adapters that turn a list of Para name/value pairs into a
 * Callable<Integer>. classToAtom creates a new instance on each get call, runs the optional
 * injector, then calls one matching setter per Para; that instance is itself the Callable.
 * methodToAtom binds the @Named parameters of a static method to Para values through Suppliers
 * that are evaluated only when call runs. Setup problems go to Err.addError instead of being
 * thrown, and both paths share supplier and convert for value handling.
 */
package mirevel.atom;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import mirevel.Injector;
import mirevel.annotations.Optional;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Msg;
import mirevel.engine.tags.action.Para;

/**
 * 把类或@Named静态方法做成原子函数
 */
public class AtomFactory {

    /** 每个do新建一个实例,para按名称(不区分大小写)调用setter,再由injector注入 */
    public static IAtomFunction classToAtom(final Class type, final Injector injector) {
        return new IAtomFunction() {
            @SuppressWarnings("unchecked")
            @Override
            public Callable<Integer> get(List<Para> paras) {
                Object atom;
                try {
                    // Needs a no-argument constructor; if creation fails, the error is recorded
                    // and get returns null instead of a Callable.
                    atom = type.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    Err.addError("创建原子函数%s失败:%s", type.getName(), e);
                    return null;
                }
                // Injection runs before the setters, so a Para value overrides whatever injection
                // put in the same property.
                if (injector != null)
                    injector.inject(atom);
                for (Para p : paras)
                    setPara(atom, p);
                // The cast erases to Callable, so a class that does not implement Callable fails
                // here with ClassCastException.
                return (Callable<Integer>) atom;
            }
        };
    }

    private static void setPara(Object atom, Para p) {
        for (Method m : atom.getClass().getMethods()) {
            // The name is matched ignoring case, so Para "count" finds setCount; the first
            // one-argument match in getMethods order is used, and the method returns after it even
            // if the call failed.
            if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + p.getName())) {
                Class<?> t = m.getParameterTypes()[0];
                try {
                    Type g = m.getGenericParameterTypes()[0];
                    // A Supplier-typed setter gets a lazy supplier, which yields String only when
                    // declared Supplier<String>; any other setter gets the raw text converted now,
                    // so a "$(" expression passes to it as literal text.
                    m.invoke(atom, Supplier.class.isAssignableFrom(t) ? supplier(p.getValue(),
                            g instanceof ParameterizedType
                                    && ((ParameterizedType) g).getActualTypeArguments()[0] == String.class)
                            : convert(p.getValue(), t));
                } catch (InvocationTargetException e) {
                    // Reports the setter's own exception, unwrapped from the reflection wrapper.
                    Err.addError("原子函数%s设置参数%s=[%s]出错:%s", atom.getClass().getName(), p.getName(),
                            p.getValue(), e.getCause());
                } catch (Exception e) {
                    Err.addError("原子函数%s设置参数%s=[%s]出错:%s", atom.getClass().getName(), p.getName(),
                            p.getValue(), e);
                }
                return;
            }
        }
        // Reached only when no one-argument setter matched the name.
        Err.addError("原子函数%s没有参数%s", atom.getClass().getName(), p.getName());
    }

    /** 参数值:含有$(时在调用时按表达式求值(text时转为String),否则为文本本身 */
    private static Supplier<Object> supplier(final String value, final boolean text) {
        // Null or plain text gives a constant supplier: "abc" yields "abc" on every get.
        if (value == null || !value.contains("$("))
            return Suppliers.<Object>ofInstance(value);
        // The expression is parsed once here and evaluated again on each get call.
        final Object exp = Msg.parseExp(value);
        return new Supplier<Object>() {
            @Override
            public Object get() {
                return text ? Msg.getExpValue(exp, String.class) : Msg.getExpValue(exp);
            }
        };
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null || t.isInstance(v))
            return v;
        // The text is trimmed, so " 42 " becomes 42 for int; non-numeric text throws
        // NumberFormatException, and Boolean.valueOf gives false for anything but "true" in any
        // case.
        String s = String.valueOf(v).trim();
        if (t == int.class || t == Integer.class)
            return Integer.valueOf(s);
        if (t == long.class || t == Long.class)
            return Long.valueOf(s);
        if (t == boolean.class || t == Boolean.class)
            return Boolean.valueOf(s);
        // Any other target type gets the value unchanged, which fits String and Object parameters.
        return v;
    }

    /** @Named静态方法:@Named参数取同名para(调用时求值),@Optional的可以没有,返回值为返回码 */
    public static IAtomFunction methodToAtom(final Method method) {
        final Annotation[][] anns = method.getParameterAnnotations();
        final Class<?>[] types = method.getParameterTypes();
        return new IAtomFunction() {
            @Override
            public Callable<Integer> get(List<Para> paras) {
                // Suppliers are bound once per get, in parameter order; an absent @Optional
                // parameter leaves its slot null, and call passes null for it.
                final Supplier[] args = new Supplier[types.length];
                for (int i = 0; i < types.length; i++) {
                    String name = null;
                    boolean optional = false;
                    for (Annotation a : anns[i]) {
                        // A parameter without @Named keeps name null, so find returns null and it
                        // is reported missing unless it is @Optional.
                        if (a instanceof Named)
                            name = ((Named) a).value();
                        optional |= a instanceof Optional;
                    }
                    Para p = find(paras, name);
                    // A matched value is read as text when the parameter type is String.
                    if (p != null)
                        args[i] = supplier(p.getValue(), types[i] == String.class);
                    else if (!optional)
                        Err.addError("原子函数%s缺少参数%s", method.getName(), name);
                }
                return new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Object[] values = new Object[args.length];
                        // Suppliers are read and converted again on every call, so each run
                        // evaluates expressions afresh.
                        for (int i = 0; i < args.length; i++)
                            values[i] = args[i] == null ? null : convert(args[i].get(), types[i]);
                        try {
                            Object r = method.invoke(null, values);
                            // A Number result becomes the return code through intValue, so Long 7
                            // gives 7; void (null) or any other result gives 0.
                            return r instanceof Number ? ((Number) r).intValue() : 0;
                        } catch (InvocationTargetException e) {
                            // The method's checked and runtime exceptions are rethrown unwrapped;
                            // an Error goes through propagate.
                            Throwable t = e.getCause();
                            if (t instanceof Exception)
                                throw (Exception) t;
                            throw Throwables.propagate(t);
                        }
                    }

                    @Override
                    public String toString() {
                        // Shows the bound method as its class's simple name and the method name,
                        // e.g. CallService.x for a method x.
                        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
                    }
                };
            }
        };
    }

    /**
     * Returns the first Para whose name equals name ignoring case; a null name or null list gives
     * null.
     */
    private static Para find(List<Para> paras, String name) {
        if (name != null && paras != null)
            for (Para p : paras)
                if (name.equalsIgnoreCase(p.getName()))
                    return p;
        return null;
    }
}
