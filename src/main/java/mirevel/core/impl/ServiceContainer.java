/*
 * Gives a DynObject a name, a logger and a lifecycle driven by annotated methods. Objects passed
 * to configEvent have their @Init, @Start, @Stop, @Destroy and single-parameter @Observes methods
 * recorded in an EventCenter. Each lifecycle method fires its group, lets every method run, and
 * then fails with the first exception. An event goes only to observers whose parameter type
 * accepts it.
 */
package mirevel.core.impl;

import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.enterprise.event.Observes;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.core.DynObject;
import mirevel.core.Lifecycle;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.log.ILog;

/**
 * 有名称和生命周期的动态对象:应用、渠道和服务器的基类
 */
public class ServiceContainer extends DynObject implements Lifecycle {
    protected final String name;
    protected ILog logger;
    protected final EventCenter eventCenter = new EventCenter();
    private String desc;
    /**
     * Volatile, so isRunning called from other threads sees the latest start or stop.
     */
    private volatile boolean running;

    public ServiceContainer(String name) {
        this.name = name;
        // Code that resolves ServiceContainer through this object, or through an object using it
        // as prototype, gets this container.
        setInstance(ServiceContainer.class, this);
        setInstance(InjectorProvider.class, new InjectorProvider(this));
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** 本容器的日志,未设置时取原型的 */
    public ILog getLogger() {
        // Resolved through getInstance, so with no local ILog the prototype's logger is returned;
        // the logger field is set only by setLogger.
        return getInstance(ILog.class);
    }

    public void setLogger(ILog logger) {
        this.logger = logger;
        setInstance(ILog.class, logger);
    }

    public void configEvent(Object obj) {
        eventCenter.configEvent(obj);
    }

    /** 把事件发给参数标注了@Observes且类型相符的方法 */
    public void fireEvent(Object event) {
        eventCenter.fire(Observes.class, event);
    }

    @Override
    public void init() throws Exception {
        // init rethrows the first failure unchanged because it declares Exception; start, stop and
        // destroy wrap it through propagate.
        Exception e = eventCenter.fire(Init.class, null);
        if (e != null)
            throw e;
    }

    @Override
    public void start() {
        Exception e = eventCenter.fire(Start.class, null);
        if (e != null)
            throw Throwables.propagate(e);
        // Set only when every start method succeeded; after a failure the flag is left unchanged.
        running = true;
    }

    @Override
    public void stop() {
        Exception e = eventCenter.fire(Stop.class, null);
        if (e != null)
            throw Throwables.propagate(e);
        running = false;
    }

    @Override
    public void destroy() {
        Exception e = eventCenter.fire(Destroy.class, null);
        if (e != null)
            throw Throwables.propagate(e);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** 登记对象的生命周期方法和事件观察方法 */
    public class EventCenter {
        /**
         * Keeps registration order per key and allows duplicates, so configuring the same object
         * twice calls its methods twice.
         */
        private final ListMultimap<Class, Map.Entry<Object, Method>> methods = ArrayListMultimap.create();

        @SuppressWarnings("unchecked")
        public synchronized void configEvent(Object obj) {
            for (Method m : obj.getClass().getMethods()) {
                // A method carrying several lifecycle annotations is registered under each of
                // them.
                for (Class a : new Class[] { Init.class, Start.class, Stop.class, Destroy.class })
                    if (m.isAnnotationPresent(a))
                        methods.put(a, Maps.immutableEntry(obj, m));
                Annotation[][] pa = m.getParameterAnnotations();
                // Only one-parameter methods with @Observes on that parameter qualify.
                if (pa.length == 1)
                    for (Annotation a : pa[0])
                        if (a instanceof Observes)
                            methods.put(Observes.class, Maps.immutableEntry(obj, m));
            }
        }

        /** 调用登记的方法,出错时记日志并返回第一个异常 */
        Exception fire(Class key, Object event) {
            List<Map.Entry<Object, Method>> list;
            synchronized (this) {
                // A snapshot taken under the lock lets handlers register new objects during a fire
                // without ConcurrentModificationException, and the methods run without the lock
                // held.
                list = ImmutableList.copyOf(methods.get(key));
            }
            Exception first = null;
            for (Map.Entry<Object, Method> e : list) {
                Method m = e.getValue();
                // Lifecycle fires pass a null event and invoke with no arguments; an event reaches
                // only methods whose parameter accepts it, so an OutOfMemoryError reaches a
                // Throwable or Error parameter but not a String one.
                if (event != null && !m.getParameterTypes()[0].isInstance(event))
                    continue;
                try {
                    if (event == null)
                        m.invoke(e.getKey());
                    else
                        m.invoke(e.getKey(), event);
                } catch (Exception ex) {
                    Throwable t = ex instanceof InvocationTargetException ? ex.getCause() : ex;
                    // An Error ends the loop at once, and the remaining methods are not called.
                    if (t instanceof Error)
                        throw (Error) t;
                    // Logs through getLogger, which may be the prototype's logger.
                    getLogger().error(t, "容器%s调用%s.%s出错!", name, m.getDeclaringClass().getName(), m.getName());
                    if (first == null)
                        first = (Exception) t;
                }
            }
            return first;
        }
    }
}
