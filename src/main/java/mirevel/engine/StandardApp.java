/*
 * Concrete application rooted at a directory. The constructor wires its resource locator,
 * prototype, name, and transaction and channel containers, and config then reads app.xml to finish
 * setup. Config sets the stage, expands parameters, creates the logger, thread group and class
 * loader, and applies the optional app-env.xml inside the app context. It finally gathers module
 * classes from the app descriptor and its declared natures and configures them. Callers construct
 * the app, call config, then init and start it, as AppEngine and main both do.
 */
package mirevel.engine;

import com.google.common.base.Function;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Visitor;

import mirevel.app.IApp;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.core.module.Plugin;
import mirevel.core.module.PluginLoader;
import mirevel.core.module.Plugins;
import mirevel.engine.context.Err;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.engine.tpel.TdTransContainer;
import mirevel.exception.ErrorsException;
import mirevel.util.ResourceLocator;
import mirevel.util.Utils;
import mirevel.xml.XmlConfiguration;

public class StandardApp extends AbstractApp {

    /**
     * The ResourceLocator is set first because the loaders and config read it. The name is also
     * registered as the String instance "appName", which the parameter expander in config can look
     * up.
     */
    public StandardApp(String name, String root,DynObject prototype) {
        super(name);
        ResourceLocator rloc = new ResourceLocator(root);
        setResourceLocator(rloc);
        setPrototype(prototype);
        putInstance(String.class,"appName",name);
        setInstance(IApp.class,this);
        loadTransContainer();
        loadChannelContainer();

    }

    private void loadTransContainer() {
        TdTransContainer transContainer = new TdTransContainer(this);
        setInstance(ITransContainer.class, transContainer);
    }

    private void loadChannelContainer() {
        TdChannelContainer container = new TdChannelContainer();
        setInstance(TdChannelContainer.class,container);
    }

    public void config() throws Exception {
        ResourceLocator rloc = getInstance(ResourceLocator.class);
        Element descRoot = rloc.getXML("app.xml");
        setDesc(descRoot.attributeValue("desc"));
        String stage = descRoot.attributeValue("stage");
        // A missing stage attribute leaves the current Stage instance in place. An unknown value
        // makes Stage.valueOf throw IllegalArgumentException, which aborts config.
        if (stage != null) {
            setInstance(Stage.class, Stage.valueOf(stage));
        }

        // The expander maps each parameter name to this app's String instance of that name, so
        // "appName" resolves to the name given to the constructor.
        Visitor visitor = Utils.expandParams(new Function<String, String>() {
            @Override
            public String apply(String from) {
                return StandardApp.this.getInstance(String.class,from);
            }
        });
        descRoot.accept(visitor);

        // Read after the visitor has run, and defaults to INFO when the attribute is absent.
        String log_level = descRoot.attributeValue("log_level", "INFO");

        // The logger must exist before prepareThreadGroup captures it. The parent thread group
        // comes from the prototype.
        setLogger(createAppLogger(name,rloc.getRoot(),log_level));
        prepareThreadGroup(prototype.getInstance(ThreadGroup.class));

        // Builds and caches the app loader from lib and classes, or reuses a preset one, and
        // exposes it as the ClassLoader instance.
        setInstance(ClassLoader.class, appClassLoader());
        // Paired with Context.exit in the finally block below, so the app context is left even
        // when app-env.xml fails.
        Context.enter(this);
        eventCenter.configEvent(getInstance(TdChannelContainer.class));
        try {
            // load app env config
            String file = "app-env.xml";
            File f;
            // app-env.xml is optional. When it is absent, only an info line is logged.
            if ((f=getInstance(ResourceLocator.class).getFile(file)).exists()) {
                logger.info("装载应用配置文件%s",file);
                XmlConfiguration config = new XmlConfiguration(getInstance(ResourceLocator.class).getResource(file));
                config.setLogger(logger);
                config.configure(this);
            } else {
                logger.info("没有找到文件%s, 忽略之!", f.getAbsolutePath());
            }
        } catch (InvocationTargetException e) {
            logger.error(e.getCause(),"装载app-env.xml出错!");
            throw e;
        } catch(Exception e) {
            logger.error(e,"装载app-env.xml出错!");
            throw e;
        } finally {
            Context.exit();
        }
        // The descriptor element is exposed only while modules are configured. The finally block
        // after DynObjectConfig removes it together with the Plugin list.
        setInstance(Element.class,descRoot);
        // The app's own app.xml becomes the only Plugin in appPlugins, built with null as its
        // first argument.
        Plugin pluginDesc = new Plugin(null,descRoot);
        List<Plugin> appPlugins = Collections.singletonList(pluginDesc);
        logger.info("loading app [%s] config modules...", name);
        Set moduleClasses = Sets.newHashSet();
        Context.enter(this);
        // Errors are collected here so that all unknown natures are reported together before the
        // block throws.
        Err.enter();
        try {
            PluginLoader.loadModules(moduleClasses, appPlugins, logger);
            // With natures="base,foo" and only base and default defined, removeAll leaves {foo}.
            // One error is recorded, and no nature modules are loaded.
            String natures = descRoot.attributeValue("natures", "base,default");
            Set<String> s = Sets.newHashSet(natures.split(","));
            logger.info("natures : %s", s);
            Plugins plugins = Context.getInstance(Plugins.class);
            if (!plugins.getDefinedNatures().containsAll(s)) {
                s.removeAll(plugins.getDefinedNatures());
                for (String n : s) {
                    Err.addError("不能识别的nature:%s", n);
                }
            } else
                moduleClasses.addAll(plugins.loadModulesWithNature(logger, s));
            if (Err.hasErrors()) {
                throw Err.toException("装载模块类失败!");
            }
            // Reached only when no errors were recorded.
            setListInstance(Plugin.class,appPlugins);
        } finally {
            Context.exit();
        }

        try {
            // Configures every collected module class against this app. Collected errors are
            // logged in full and replaced by a plain RuntimeException.
            DynObjectConfig.configure(moduleClasses.toArray()).config(logger, this);
        } catch (ErrorsException e) {
            logger.error(e.formatErrors());
            throw new RuntimeException("配置应用出错!");
        } finally {
            removeListInstance(Plugin.class);
            removeInstance(Element.class);
        }
    }


    /**
     * Standalone entry point where args[0] is the app root. The server root is the parent of its
     * parent, so /opt/s/app/x gives /opt/s.
     */
    public static void main(String[] args) {
        ServerImpl server = new ServerImpl(new File(args[0]).getAbsoluteFile().getParentFile().getParent());
        StandardApp app = new StandardApp("tds_app",args[0],server);
        // Put straight into the engine map, which skips loadApp and MBean registration.
        server.getInstance(AppEngine.class).getApps().put(app.getName(), app);
        // Presetting the loader field makes appClassLoader return the context class loader instead
        // of building one from lib and classes.
        app.loader = Thread.currentThread().getContextClassLoader();
        try {
            app.config();
            app.init();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        app.start();

    }
}
