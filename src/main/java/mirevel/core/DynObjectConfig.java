/*
 * Runs a fixed series of annotated phases over a set of modules to configure a target DynObject.
 * config enters a Context frame on the target, seeds itself, the logger and a PluginLoader there,
 * and creates instances of class modules. It then runs each phase, filling module method
 * parameters by type lookup in that frame. Failures are recorded through Err instead of stopping
 * the run, and are raised once at the end if any exist; the frame is exited even when an exception
 * escapes.
 */
package mirevel.core;

import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import mirevel.annotations.AfterConfig;
import mirevel.annotations.BeforeConfig;
import mirevel.annotations.Config;
import mirevel.context.Context;
import mirevel.core.module.Plugin;
import mirevel.core.module.PluginLoader;
import mirevel.core.module.Plugins;
import mirevel.engine.context.Err;
import mirevel.engine.context.Log;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.log.ILog;

/**
 * 用模块配置动态对象:依次调用模块的@BeforeConfig、@DefineExtentionPoint、@Config、
 * @AfterConfigExtentionPoint、@AfterConfig方法,参数按类型从Context中取
 */
public class DynObjectConfig {
    private final Object[] modules;
    /**
     * Modules in the order given; a class whose construction failed is left out, so none of its
     * methods run.
     */
    private final List<Object> instances = Lists.newArrayList();

    private DynObjectConfig(Object[] modules) {
        this.modules = modules;
    }

    /** 模块可以是类或对象 */
    public static DynObjectConfig configure(Object... modules) {
        return new DynObjectConfig(modules);
    }

    /** 在正在进行的配置中调用模块中标注了给定注解的方法 */
    public static void CallAnnotatedMethod(Class<? extends Annotation> annotation) {
        // Works only while config runs on the same thread, because it reads the instance seeded
        // into the Context frame; otherwise getInstance returns null and this throws
        // NullPointerException.
        Context.getInstance(DynObjectConfig.class).call(annotation);
    }

    public void config(ILog logger, DynObject target) throws ErrorsException {
        Context.enter(target);
        try {
            // Seeds go into the new frame, not the target, so they disappear at exit and the
            // target itself is unchanged.
            Context.seed(DynObjectConfig.class, this);
            Context.seed(ILog.class, logger);
            List<Plugin> plugins = Lists.newArrayList();
            // Plugins come first from the list reachable through the target's prototype chain,
            // then from any Plugins instance the frame resolves, such as the one ServerImpl
            // registers.
            if (target.getListInstance(Plugin.class) != null)
                plugins.addAll(target.getListInstance(Plugin.class));
            Plugins ps = Context.getInstance(Plugins.class);
            if (ps != null)
                plugins.addAll(ps.getPlugins());
            PluginLoader loader = new PluginLoader(plugins);
            Context.seed(PluginLoader.class, loader);
            Err.enter();
            for (Object m : modules)
                try {
                    instances.add(m instanceof Class ? ((Class) m).getDeclaredConstructor().newInstance() : m);
                } catch (Exception e) {
                    // The cast holds because only the Class branch can throw.
                    error(e, (Class) m, "<init>");
                }
            call(BeforeConfig.class);
            call(ExtentionPoints.DefineExtentionPoint.class);
            // ExtentionPoints is seeded only after the DefineExtentionPoint phase, so earlier
            // phases that take it as a parameter get whatever the prototype chain holds, possibly
            // null.
            Context.seed(ExtentionPoints.class, loader.getExtentionPoints());
            call(Config.class);
            call(ExtentionPoints.AfterConfigExtentionPoint.class);
            call(AfterConfig.class);
            // A failure in one phase does not stop later phases; errors are checked only here.
            if (Err.hasErrors())
                throw Err.toException("配置模块出错!");
        } finally {
            Context.exit();
        }
    }

    private void call(Class<? extends Annotation> annotation) {
        // Public methods of each module, inherited ones included, in getMethods order; a parameter
        // type with no value in the frame gets null.
        for (Object m : instances)
            for (Method method : m.getClass().getMethods()) {
                if (!method.isAnnotationPresent(annotation))
                    continue;
                Class[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++)
                    args[i] = Context.getInstance(types[i]);
                try {
                    method.invoke(m, args);
                } catch (Exception e) {
                    error(e, m.getClass(), method.getName());
                }
            }
    }

    private static void error(Exception e, Class module, String method) {
        // Unwraps the reflection wrapper so the module's own exception is reported; a nested
        // ErrorsException contributes its full formatted list.
        Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
        String msg = t instanceof ErrorsException ? ((ErrorsException) t).formatErrors() : String.valueOf(t);
        Log.error(t, "模块%s的方法%s出错!", module.getName(), method);
        Err.addError("模块%s的方法%s出错:%s", module.getName(), method, msg);
    }
}
