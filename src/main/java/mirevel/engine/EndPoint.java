/*
 * Base endpoint holding a name, a logger, an interceptor built from a set of objects and an
 * optional process runnable. setInterceptors keeps those objects so init can call each one's
 * public no-argument init method by reflection, and call just runs the process if one is set.
 */
package mirevel.engine;

import com.google.common.base.Throwables;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import mirevel.interceptor.Interceptor;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.ILog;

public class EndPoint implements Callable {

	protected String name;
	protected ILog logger;
	protected Interceptor interceptor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param logger
	 */
	public void setLogger(ILog logger) {
		this.logger = logger;

	}

	protected Object[] objects;

	public void setInterceptors(InterceptorFactory interceptorFactory,
			Object... objects) {
		this.objects = objects;
		this.interceptor = interceptorFactory.createInterceptor(objects);
	}

	public void init() {
		if (objects == null)
			return;
		for (Object obj : objects)
			callMethod(obj, "init");
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * A missing or inaccessible method is only logged as a warning. An exception thrown by the
	 * method is logged and rethrown unwrapped, so a failing init stops the objects after it. Every
	 * path uses logger, so setLogger must come first.
	 */
	protected void callMethod(Object obj, String name) {

		Method m;
		try {
			m = obj.getClass().getMethod(name);
		} catch (SecurityException e) {
			logger.warn("没有权限%s的方法%s,忽略!", obj, name);
			return;
		} catch (NoSuchMethodException e) {
			logger.warn("没有找到%s的方法%s,忽略!", obj, name);
			return;
		}
		try {
			m.invoke(obj);
			logger.info("成功调用%s的方法%s!", obj, name);
		} catch (InvocationTargetException e) {
			logger.error(e.getCause(), "调用%s的方法%s失败!", obj, name);
			throw Throwables.propagate(e.getCause());
		} catch (IllegalArgumentException e) {
			logger.ignore(e);
		} catch (IllegalAccessException e) {
			logger.error(e, "调用%s的方法%s失败!", obj, name);
			throw Throwables.propagate(e);
		}
	}

	public Interceptor getInterceptor() {
		return interceptor;
	}

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

	protected Runnable process;

	public void setProcess(Runnable process) {
		this.process = process;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call() throws Exception {
		if (process != null)
			process.run();
		return null;
	}

}
