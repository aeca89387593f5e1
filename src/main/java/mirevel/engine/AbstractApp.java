/*
 * Base application built on ServiceContainer that derives its class loaders, logger, thread group
 * and worker pool from instances registered in the container. The ResourceLocator root drives
 * everything file-based: lib and classes feed the cached app loader, trans feeds per-call
 * transaction loaders, and trc and log hold the log files. Class lookups go through a
 * ClassSupplierLoader registered in the constructor, which loads via the app loader and caches one
 * supplier per name. Work passed to execute runs on a lazily created pool whose threads join the
 * app's ThreadGroup, so the locator, logger and thread group must be set before first use.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ThreadFactory;

import org.dom4j.Element;

import mirevel.ClassSupplierLoader;
import mirevel.app.IApp;
import mirevel.core.Stage;
import mirevel.core.impl.ServiceContainer;
import mirevel.engine.context.MsgContext;
import mirevel.engine.exception.TdMessageException;
import mirevel.loader.ClassLoaderBuilder;
import mirevel.log.ILog;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

public abstract class AbstractApp extends ServiceContainer implements IApp {

	/**
	 * Filled lazily by appClassLoader or assigned directly. createTransClassLoader and csLoader
	 * read this field as it stands, so appClassLoader must run, or the field must be set, before
	 * either is used.
	 */
	protected ClassLoader loader;

	public AbstractApp(String name) {
        super(name);
        // csLoader is an instance field, so its initializer has already run after super(name) and
        // before this line. The registered cache is therefore never null here.
        setInstance(ClassSupplierLoader.class, csLoader);
	}

	/**
	 * Builds a new loader on every call over what ClassLoaderBuilder globs under the trans
	 * directory of the resource root, with the given parent. An IOException is rethrown unchecked.
	 */
	public ClassLoader getTransClassLoader(ClassLoader parent) {
		try {
			String prefix = getInstance(ResourceLocator.class).getRoot();
            return new ClassLoaderBuilder(logger)
                    .glob(prefix+"/trans/")
                    .build(parent);
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

    /**
     * Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked ones
     * in a RuntimeException, so init declares no checked exception.
     */
    public void init() {
        try {
            super.init();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }
    public void destory() {

    }
	public ClassLoader appClassLoader() {
		// The loader is built once and then cached. For root r it globs r/lib/, adds r/classes/ as
		// a directory, and uses the loader that loaded IApp as its parent.
		if (loader == null) {
			try {
				String prefix = getInstance(ResourceLocator.class).getRoot();
				loader =
						new ClassLoaderBuilder(logger)
                                .glob(prefix+"/lib/")
								.dir(prefix+"/classes/")
								.build(IApp.class.getClassLoader());
			} catch (IOException e) {
				throw Throwables.propagate(e);
			}
		}
		return loader;
	}

	public ClassLoader createTransClassLoader() {
		// The parent is whatever the loader field holds at this moment, not a freshly built app
		// loader.
		return getTransClassLoader(loader);
	}

	public File getResource(String path) {
		// Resolves the path against the registered ResourceLocator, which setResourceLocator must
		// have supplied.
		return getInstance(ResourceLocator.class).getFile(path);
	}

	/**
	 * These bounds are read only when getThreadPool first creates the pool. Changing them
	 * afterwards does not affect a pool that already exists.
	 */
	protected int minThreads = 10;
	protected int maxThreads = Integer.MAX_VALUE;
	private TdThreadPool pool;
    private ClassSupplierLoader csLoader = new ClassSupplierLoader() {
        // Holds one supplier per class name. A second lookup of the same name returns the stored
        // supplier without loading again.
        private final Map<String,Supplier<Class>> classsuppliers = new HashMap<>(101);
        public Supplier<Class> loadClassSupplier(String name) {
            if (classsuppliers.containsKey(name)) {
                return classsuppliers.get(name);
            }
            Stage stage = getInstance(Stage.class);
            Supplier<Class> s;
            // In every stage the class is loaded immediately through the loader field and wrapped
            // in a constant supplier. A ClassNotFoundException is rethrown unchecked, and nothing
            // is cached for that name.
            if (stage == Stage.PRODUCTION) {
                try {
                    Class c = loader.loadClass(name);
                    s = Suppliers.ofInstance(c);
                } catch (ClassNotFoundException e) {
                    throw Throwables.propagate(e);
                }
            } else {
                try {
                    Class c = loader.loadClass(name);
                    s = Suppliers.ofInstance(c);
                } catch (ClassNotFoundException e) {
                    throw Throwables.propagate(e);
                }
            }
            classsuppliers.put(name,s);
            return s;
        }
    };

	protected ILog createAppLogger(String name,String root,String level) {
        // In the TOOL stage the logger writes only to the console. In every other stage it writes
        // to a trace file and a log file combined in one MixedLogHandler, both under the logger
        // name "app:" plus the app name.
        if (getInstance(Stage.class) == Stage.TOOL) {
            return Loggers.consoleLogger("app:" + name, level);
        }
		// For root r the files are r/trc/app.trc and r/log/app.log.
		String trcpath = root + "/trc/app.trc";
		String logpath = root + "/log/app.log";
		TdFileHandler trcHandler = new TdFileHandler(trcpath);
		TdFileHandler logHandler = new TdFileHandler(logpath);
		return new TdLogger("app:" + name, Loggers.toLevel(level),
				new MixedLogHandler(trcHandler, logHandler));
	}


    /**
     * Reached only through the synchronized execute, so the null check and the creation cannot
     * interleave. The ThreadGroup instance is read when the pool is created, which means
     * prepareThreadGroup must run before the first execute.
     */
    private TdThreadPool getThreadPool() {
		if (pool != null) {
			return pool;
		}
		pool = TdThreadPool.createThreadPool(minThreads, maxThreads);
        final ThreadGroup threadGroup = getInstance(ThreadGroup.class);
		ThreadFactory f = new ThreadFactoryBuilder().setNameFormat(
				"App-" + name + "-thread-pool:%d")
                .setThreadFactory(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // The backing factory puts every pool thread in the app's thread group so
                        // that its uncaughtException override applies. ThreadFactoryBuilder then
                        // names each thread App-<name>-thread-pool:N.
                        return new Thread(threadGroup,r);
                    }
                })
				.build();
		pool.setThreadFactory(f);
		return pool;
	}

	@Override
	public synchronized void execute(Runnable r) {
		getThreadPool().execute(r);
	}

    /**
     * Captures getLogger() at call time, so setLogger must come first. The group created here
     * becomes the ThreadGroup instance that the pool reads.
     */
    protected void prepareThreadGroup(ThreadGroup parentGroup) {
        final ILog appLogger = getLogger();
        setInstance(ThreadGroup.class,new ThreadGroup(parentGroup, "app-" + name){
            public void uncaughtException(Thread t, Throwable e) {
                // For a message exception, logs the message id, then the XML of every element on
                // its stack concatenated into one entry, then the cause.
                if (e instanceof TdMessageException) {
                    MsgContext ctx = ((TdMessageException) e).getMsgContext();
                    appLogger.error("交易%s出错!", ctx.getMessageId());
                    Stack<Element> etfs = ((TdMessageException) e).getEtfs();
                    appLogger.error("出错时的交易数据栈为:");
                    StringBuffer sb = new StringBuffer();
                    for (Element etf : etfs) {
                        sb.append(etf.asXML());
                    }
                    appLogger.error(sb.toString());
                    Throwable cause = e.getCause();
                    // Only an Error cause is passed on to the default ThreadGroup handling. Any
                    // other cause, and any non-message throwable, is only logged.
                    if (cause instanceof Error) {
                        appLogger.error("Thread %s Error!!! %s", t.getName(),cause.getMessage());
                        super.uncaughtException(t,cause);
                    }else{

                        appLogger.error(cause,"Exception!!! Thread %s", t.getName());
                    }

                    return;
                }
                appLogger.error(e,"Exception!!! Thread %s", t.getName());
                return;
            }
        });

	}

    /**
     * Must be called before anything that reads the ResourceLocator instance, such as both class
     * loader builders and getResource.
     */
    public void setResourceLocator(ResourceLocator appRes) {
        setInstance(ResourceLocator.class, appRes);
    }
}
