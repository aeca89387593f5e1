/*
 * Writes an object tree into a dom4j Element by calling methods on a writer object. write picks
 * the writer method whose single parameter best fits the object and invokes it. While that method
 * runs, a thread-local pair of writer and current element lets the static ATTR and WRITEALL calls
 * inside it reach that element. WRITEALL recurses through @Tag methods and nests a child element
 * per item.
 */
package mirevel;

import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.annotations.Tag;

/**
 * 用写对象(writer)把对象写成XML: writer中参数类型与对象相符的方法负责写一个对象,
 * 在其中用ATTR写属性, 用WRITEALL经@Tag方法写子节点(节点名为@Tag的值).
 */
public class ToXML {
	/** 当前的 {writer, 正在写的节点} */
	private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<Object[]>();

	/** 创建根节点rootName, 以writer中与obj相符的方法写obj */
	public static Element write(Object writer, String rootName, Object obj) {
		Element root = DocumentHelper.createElement(rootName);
		Method m = find(writer, obj, false);
		// With no matching writer method the root comes back empty, with no error.
		if (m != null)
			write(writer, m, root, obj);
		return root;
	}

	public static void ATTR(String name, Object value) {
		if (value != null)
			((Element) current()[1]).addAttribute(name, value.toString());
	}

	public static void WRITEALL(Iterable<?> objs) {
		Object[] c = current();
		for (Object o : objs) {
			// Only @Tag methods qualify here, because the tag value names the child element; items
			// with no match are skipped silently.
			Method m = find(c[0], o, true);
			if (m != null)
				write(c[0], m, ((Element) c[1]).addElement(m.getAnnotation(Tag.class).value()), o);
		}
	}

	private static Object[] current() {
		Object[] c = CURRENT.get();
		// ATTR or WRITEALL called outside a write throws IllegalStateException.
		checkState(c != null, "不在ToXML.write过程中!");
		return c;
	}

	/** 参数类型与obj相符的方法, 取最具体的一个 */
	private static Method find(Object writer, Object obj, boolean tag) {
		Method found = null;
		for (Method m : writer.getClass().getMethods()) {
			Class<?>[] ps = m.getParameterTypes();
			// A candidate replaces the current one only when its parameter is the same type or a
			// subtype, so a String method beats an Object method; between unrelated types the one
			// met first in the unspecified getMethods order stays.
			if (ps.length == 1 && ps[0].isInstance(obj) && m.getDeclaringClass() != Object.class && (!tag || m.isAnnotationPresent(Tag.class))
					&& (found == null || found.getParameterTypes()[0].isAssignableFrom(ps[0])))
				found = m;
		}
		return found;
	}

	private static void write(Object writer, Method m, Element e, Object obj) {
		// The previous pair is saved and restored in finally, so after a nested WRITEALL item the
		// caller writes to its own element again.
		Object[] old = CURRENT.get();
		CURRENT.set(new Object[] { writer, e });
		try {
			m.setAccessible(true);
			m.invoke(writer, obj);
		} catch (InvocationTargetException ex) {
			// Rethrows the writer method's own exception, not the reflection wrapper.
			throw Throwables.propagate(ex.getCause());
		} catch (IllegalAccessException ex) {
			throw Throwables.propagate(ex);
		} finally {
			CURRENT.set(old);
		}
	}
}
