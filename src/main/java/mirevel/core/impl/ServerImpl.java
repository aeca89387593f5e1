/*
 * Builds the server-level container, registering shared services, built-in atom functions and an
 * AppEngine while it is constructed. Built-in atoms are keyed IAtomFunction entries: pub.pack and
 * pub.unpack from classes, and pub.<name> for each public static @Named method of CallService. It
 * also registers objects with the platform MBeanServer through ReflectMBean, which exposes the
 * public methods of a given type as JMX operations and has no attributes.
 */
package mirevel.core.impl;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import javax.inject.Named;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import mirevel.atom.AtomFactory;
import mirevel.core.IMBeanContainer;
import mirevel.core.Stage;
import mirevel.core.module.Plugins;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.engine.AppEngine;
import mirevel.engine.CallService;
import mirevel.engine.Pack;
import mirevel.engine.Unpack;
import mirevel.engine.context.IAtomFunction;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.Loggers;
import mirevel.service.SqnService;
import mirevel.util.ResourceLocator;

/**
 * 服务器:应用的原型,持有公共的服务、原子函数和应用引擎
 */
public class ServerImpl extends ServiceContainer implements IMBeanContainer {

    public ServerImpl(String home) {
        super("server");
        // Set before the ThreadGroup below, whose handler uses the logger field.
        setLogger(Loggers.consoleLogger("server", "INFO"));
        setInstance(ResourceLocator.class, new ResourceLocator(home));
        setInstance(Stage.class, Stage.PRODUCTION);
        // Threads created in this group log any uncaught throwable; a VirtualMachineError such as
        // OutOfMemoryError is also fired as an event to the registered @Observes methods.
        setInstance(ThreadGroup.class, new ThreadGroup("server") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error(e, "线程%s出错!", t.getName());
                if (e instanceof VirtualMachineError)
                    fireEvent(e);
            }
        });
        setInstance(Plugins.class, new Plugins());
        setInstance(SqnService.class, new SqnService());
        setInstance(InterceptorFactory.class, new InterceptorFactory());
        // Registered under its own class and under the interface, so a lookup by either type finds
        // this server.
        setInstance(ServerImpl.class, this);
        setInstance(IMBeanContainer.class, this);
        putInstance(IAtomFunction.class, "pub.pack", AtomFactory.classToAtom(Pack.class, null));
        putInstance(IAtomFunction.class, "pub.unpack", AtomFactory.classToAtom(Unpack.class, null));
        // getMethods returns only public methods, and non-static ones are skipped; @Named("x")
        // gives the key pub.x.
        for (Method m : CallService.class.getMethods())
            if (m.isAnnotationPresent(Named.class) && Modifier.isStatic(m.getModifiers()))
                putInstance(IAtomFunction.class, "pub." + m.getAnnotation(Named.class).value(), AtomFactory.methodToAtom(m));
        AppEngine engine = new AppEngine();
        // The engine is injected from this container, and then its lifecycle and @Observes methods
        // are registered with this container's events.
        new DynObjectInjector(this).inject(engine);
        configEvent(engine);
        setInstance(AppEngine.class, engine);
    }

    @Override
    public void registerMBean(Class type, Object obj, ObjectName name) throws Exception {
        // Unregistering first lets a repeated registration under one name replace the old bean
        // instead of failing with InstanceAlreadyExistsException.
        unregisterMBean(name);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new ReflectMBean(type, obj), name);
    }

    @Override
    public void unregisterMBean(ObjectName name) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        if (server.isRegistered(name))
            server.unregisterMBean(name);
    }

    /** 把类型的公共方法作为操作公开(类不能用StandardMBean) */
    static class ReflectMBean implements DynamicMBean {
        /**
         * Operations come from type, not from obj's runtime class, so only type's public methods
         * are exposed.
         */
        private final Class type;
        private final Object obj;

        ReflectMBean(Class type, Object obj) {
            this.type = type;
            this.obj = obj;
        }

        /**
         * Parameter class names in order: (int, String) gives {"int", "java.lang.String"}, the
         * same form MBeanOperationInfo publishes and clients send back.
         */
        private static String[] signature(Method m) {
            Class<?>[] types = m.getParameterTypes();
            String[] names = new String[types.length];
            for (int i = 0; i < types.length; i++)
                names[i] = types[i].getName();
            return names;
        }

        @Override
        public Object invoke(String op, Object[] params, String[] sig) throws MBeanException, ReflectionException {
            // Overloads are told apart by exact signature; a null signature matches only
            // no-argument methods.
            for (Method m : type.getMethods())
                if (m.getName().equals(op) && Arrays.equals(signature(m), sig == null ? new String[0] : sig))
                    try {
                        return m.invoke(obj, params);
                    } catch (InvocationTargetException e) { // 方法本身的异常原样交给JMX客户端
                        // Runtime exceptions and Errors are rethrown as is; whatever remains is a
                        // checked exception and is wrapped in MBeanException.
                        Throwables.throwIfUnchecked(e.getCause());
                        throw new MBeanException((Exception) e.getCause(), String.format("调用%s出错!", op));
                    } catch (Exception e) {
                        throw new ReflectionException(e, String.format("调用%s出错!", op));
                    }
            // No public method matched the name and signature.
            throw new ReflectionException(new NoSuchMethodException(op));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            List<MBeanOperationInfo> ops = Lists.newArrayList();
            // Methods declared by Object are left out, but overrides such as toString declared in
            // type still appear.
            for (Method m : type.getMethods())
                if (m.getDeclaringClass() != Object.class)
                    ops.add(new MBeanOperationInfo(m.getName(), m));
            // No attributes, constructors or notifications are described; JMX treats the null
            // arrays as empty.
            return new MBeanInfo(type.getName(), type.getName(), null, null,
                    ops.toArray(new MBeanOperationInfo[0]), null);
        }

        @Override
        public Object getAttribute(String attr) throws AttributeNotFoundException {
            // Attributes are never supported: single access throws, while the bulk methods below
            // return empty lists.
            throw new AttributeNotFoundException(attr);
        }

        @Override
        public void setAttribute(Attribute attr) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attr.getName());
        }

        @Override
        public AttributeList getAttributes(String[] attrs) {
            return new AttributeList();
        }

        @Override
        public AttributeList setAttributes(AttributeList attrs) {
            return new AttributeList();
        }
    }
}
