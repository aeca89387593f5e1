/*
 * Keeps the set of applications found as subdirectories of the server's app directory. Each is
 * built as a StandardApp, configured, linked to the engine's injector and exposed as an MBean
 * named tds.app:name=<name>. The engine's lifecycle annotations drive the apps: Init registers the
 * engine MBean, Start tears down and rebuilds every app before initializing and starting each, and
 * Stop and Destroy pass through to all of them. Single apps can be started, stopped or swapped
 * with reloadApp, and a VirtualMachineError event stops them all. The name-keyed map is the shared
 * state, and getApps hands it out live.
 */
package mirevel.engine;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.enterprise.event.Observes;
import javax.inject.Inject;
import javax.management.ObjectName;

import org.dom4j.Element;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.app.IApp;
import mirevel.core.IMBeanContainer;
import mirevel.core.impl.ServerImpl;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.log.ILog;
import mirevel.util.ResourceLocator;

public class AppEngine {

    /**
     * Keyed by app.getName(). getApps returns this same HashMap, so callers can add to it
     * directly, as StandardApp.main does.
     */
    private final Map<String,IApp> apps = Maps.newHashMap();

    @Inject ResourceLocator resLocator;
    @Inject IMBeanContainer server;
    @Inject
    InjectorProvider injector;
    @Inject ILog logger;
    @Inject ServerImpl tdsServer;

    /**
     * Looks up each subdirectory by its directory name and loads only the names not already in the
     * map. Apps already present are left untouched.
     */
    private void loadAppList() {
        File appDir = resLocator.getFile("app");
        File[] appfiles = appDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        for (File appf : appfiles) {
            String appname = appf.getName();
            IApp app = apps.get(appname );
            if (app == null)
            {
                loadApp(appname);
            }
        }
    }

    /**
     * An unknown name is simply loaded. A known app is destroyed and its MBean unregistered, with
     * failures only printed, and then loaded again. If that new load fails, the destroyed app
     * stays in the map.
     */
    private void loadAppList(String appName) {
        IApp app = apps.get(appName );
        if (app == null)
        {
            loadApp(appName);
            return;
        }
        app.destroy();
        try {
            ObjectName mbname = new ObjectName("tds.app:name="+ app.getName());
            server.unregisterMBean(mbname);
        } catch (Exception t) {
            t.printStackTrace();
        }
        loadApp(appName);


    }

    /**
     * Errors are logged and swallowed, so callers must check the map afterwards. Because put comes
     * before registerMBean, a registration failure still leaves the app in the map.
     */
    private void loadApp(String name) {
        logger.info("creating app name=%s",name);
        try {
            IApp app = createStandardApp(name);
            apps.put(app.getName(),app);
            server.registerMBean(IApp.class, app, new ObjectName("tds.app:name="+app.getName()));
        } catch (Exception e1) {
            logger.error(e1,"装载应用%s失败！", name);
        }
    }

    /**
     * The app root is <engine root>/app/<name>. The engine injector is set as parent only after
     * config returns.
     */
    private AbstractApp createStandardApp(String name) throws Exception {
        StandardApp app = new StandardApp(name,resLocator.getRoot()+"/app/"+name,tdsServer);
        app.config();
        app.getInstance(InjectorProvider.class).setParent(injector);
        return app;
    }

    /**
     * Returns properties layered over the defaults. Each para element adds a name/value pair, so
     * <para name="a" value="1"/> sets a=1 while other keys fall back to the defaults. A null paras
     * returns just the layered view, and a para with no name or value makes Properties.put throw
     * NullPointerException.
     */
    private Properties createAppProps(Properties defaults, Element paras) {
        Properties p = new Properties(defaults);
        if (paras == null) return p;
        for (Object para : paras.elements("para")) {
            Element node = (Element) para;
            p.put(node.attributeValue("name"), node.attributeValue("value"));
        }
        return p;
    }

    public IApp getApp(String appName) {
        return apps.get(appName);
    }

    /**
     * Picks up newly added app directories first. It then returns three strings per app, in map
     * order: the name, "started" or "stopped", and the description. Two apps give six entries.
     */
    public List<String> getAppList() {
        loadAppList();
        List<String> appNames = Lists.newArrayList();
        for (IApp app : apps.values()) {
            appNames.add(app.getName());
            appNames.add(app.isRunning()?"started":"stopped");
            appNames.add(app.getDesc());
        }
        return appNames;
    }

    @Start
    public void start() {
        startAllApp();
    }
    /**
     * This is a full rebuild. Every app is stopped if running, destroyed and unregistered, the map
     * is cleared, and the directory is rescanned. A failure in that phase is logged, and the
     * second loop still starts whatever was loaded. Each app is then initialized and started on
     * its own, so one failure does not block the others.
     */
    public void startAllApp() {
        try {
            for (IApp app : apps.values()) {
                if (app.isRunning()) {
                    app.stop();
                }
                app.destroy();
                try {
                    ObjectName mbname = new ObjectName("tds.app:name="+ app.getName());
                    server.unregisterMBean(mbname);
                } catch (Throwable e){
                    logger.error(e,"获取MBEAN失败!");
                }
            }
            apps.clear();
            loadAppList();
        } catch(Throwable t) {
            logger.error(t,"装载应用列表失败!");
        }
        for (IApp app : apps.values()) {
            try {
                app.init();
                app.start();
                logger.info("启动应用[%s]成功", app.getName());
            } catch (Throwable t) {
                logger.error(t,  "启动应用" + app.getName() + "失败!");
            }
        }
    }

    /**
     * A known app is stopped first and then destroyed and recreated through loadAppList(name). An
     * init failure is logged and rethrown unchecked, and start is then skipped.
     */
    public void start(String name) {
        if (apps.containsKey(name)) {
            stop(name);
        }
        loadAppList(name);
        IApp app = apps.get(name);
        try {
            app.init();
        } catch (Exception e) {
            logger.error(e,"初始化应用"+ name +"失败!");
            throw Throwables.propagate(e);
        }
        app.start();
    }

    @Stop
    public void stopAllApp() {
        for (IApp app : apps.values()) {
            try {
                if (app.isRunning()) {
                    app.stop();
                    logger.info("停止应用成功%s",  app.getName());
                } else {
                    logger.info("应用已停止%s",  app.getName());
                }
            } catch (Throwable e) {
                logger.error(e,"停止应用" + app.getName() + "失败!");
            }
        }
    }

    @Destroy
    public void destroyAllApp() {
        // Destroys every app whether or not it is running. The entries remain in the map
        // afterwards.
        for (IApp app : apps.values()) {
            try {
                app.destroy();
                logger.info("destroy应用成功%s",  app.getName());
            } catch (Throwable e) {
                logger.error(e,"destroy应用" + app.getName() + "失败!");
            }
        }
    }

    /**
     * Precondition: the name must already be in the map.
     */
    public void stop(String name) {
        IApp app = apps.get(name);
        if (app.isRunning()) {
            app.stop();
        }
    }

    /**
     * The replacement is built and configured before the old app is touched. Only after the new
     * app is in the map and re-registered under the same MBean name is the old app stopped and
     * destroyed. If creation fails, the old app keeps running unchanged and the error is logged.
     * An unknown name throws instead.
     */
    public void reloadApp(String name) {
        StandardApp oldapp = (StandardApp) apps.get(name);
        if (oldapp == null) {
            logger.error("应用不存在！"+name);
            throw new RuntimeException("应用不存在！"+name);
        } else {
            logger.info(
                    "reload app name=%s, desc=%s", name,oldapp.getDesc());

        }

        try {
            AbstractApp app = createStandardApp(name);
            apps.put(app.getName(),app);
            ObjectName mbname = new ObjectName("tds.app:name="+ app.getName());
            server.unregisterMBean(mbname);
            server.registerMBean(IApp.class,app,mbname);
            if (oldapp.isRunning()) {
                oldapp.stop();
            }
            oldapp.destroy();
        } catch (Exception e1) {
            logger.error(e1,"注册应用%s失败！", name);
        }

    }

    @Init
    public void init() throws Exception {
        server.registerMBean(AppEngine.class, this, new ObjectName(
                "tds.service:name=appengine"));
    }

    /**
     * Observer for a fired VirtualMachineError event. It calls stop on every app, running or not,
     * and ignores each failure so the remaining apps are still attempted.
     */
    public void sos(@Observes VirtualMachineError error) {
        for (IApp app : apps.values()) {
            try {
                app.stop();
            } catch (Throwable e) {
                //ignore
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String,IApp> getApps() {
        return apps;
    }
}
