/*
 * Reflection helpers that apply text values to Java objects. setProperty finds a one-argument
 * setter by case-insensitive name and passes the text through convert, which parses it into the
 * setter's parameter type.
 */
package mirevel.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Method;

import mirevel.context.Context;

public class MethodUtils {
    /** 用setter设置属性, 文本转为参数的类型 */
    public static void setProperty(Object bean, String name, String value) throws Exception {
        // The first matching public method wins, and getMethods order is unspecified, so among
        // overloaded setters of one name either may be chosen.
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + name)) {
                m.invoke(bean, convert(value, m.getParameterTypes()[0]));
                return;
            }
        }
        throw new NoSuchMethodException(String.format("类%s没有属性%s的set方法!", bean.getClass().getName(), name));
    }

    /** 文本转为type: 数字, boolean, Class, Supplier, 其余为文本 */
    public static Object convert(String value, Class<?> type) throws Exception {
        // Wrapping lets int and Integer share one path, e.g. " 42 " for an int parameter becomes
        // Integer.valueOf("42").
        Class<?> w = Primitives.wrap(type);
        if (Number.class.isAssignableFrom(w) || w == Boolean.class)
            return w.getMethod("valueOf", String.class).invoke(null, value.trim());
        if (w == Class.class) {
            // Classes load through the ClassLoader registered in Context when there is one,
            // otherwise through this class's loader, and they are initialized.
            ClassLoader cl = Context.getInstance(ClassLoader.class);
            return Class.forName(value.trim(), true, cl == null ? MethodUtils.class.getClassLoader() : cl);
        }
        if (w == Supplier.class || w == java.util.function.Supplier.class)
            return Suppliers.ofInstance(value);
        return value;
    }
}
