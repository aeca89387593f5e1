// Stand-in for the unserved `org.msgpack:msgpack-rpc`, written for this project.
package org.msgpack.rpc.dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.rpc.reflect.Reflect;
import org.msgpack.type.Value;

/** 按方法名和参数个数, 在接口上找方法并调用目标对象 */
public class MethodDispatcher {
	private final Reflect reflect;
	private final Object target;
	private final Map<String, Method> methods = new HashMap<String, Method>();

	public MethodDispatcher(Reflect reflect, Object target, Class iface) {
		this.reflect = reflect;
		this.target = target;
		for (Method m : iface.getMethods())
			methods.put(m.getName() + "/" + m.getParameterCount(), m);
	}

	public Object dispatch(String name, Value[] params) throws Throwable {
		Method m = methods.get(name + "/" + params.length);
		if (m == null)
			throw new NoSuchMethodException(String.format("没有找到方法%s(%d个参数)!", name, params.length));
		try {
			return m.invoke(target, reflect.toArgs(m.getParameterTypes(), params));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
