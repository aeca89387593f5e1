/*
 * Builds and runs a message channel from an XML declaration. config() reads the descriptor root
 * for description, stage and log level and sets up the channel logger. init() then parses the same
 * file into a ChannelDeclare, and load(ChannelDeclare) turns its listener, connector and
 * call-connector declarations into wired Listener and Connector objects. Listener endpoints hand
 * each incoming task to a lazily built thread pool, and createRunner wraps the task so it runs
 * inside a fresh MsgContext with its own message logger. The runWithMsg overloads seed the
 * Context, Attr, Var, Exp, Log and Etf state before running a command and return the Etf top
 * element.
 */
package mirevel.engine;

import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import org.dom4j.Element;

import mirevel.IParser;
import mirevel.Injector;
import mirevel.app.IChannel;
import mirevel.atom.AtomFactory;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.DynObjectConfig;
import mirevel.core.Stage;
import mirevel.core.impl.ServerImpl;
import mirevel.core.impl.ServiceContainer;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.engine.context.Attr;
import mirevel.engine.context.BS;
import mirevel.engine.context.Err;
import mirevel.engine.context.Etf;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.IFileParser;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.context.MsgContext;
import mirevel.engine.context.Var;
import mirevel.engine.endpoint.IEndPoint;
import mirevel.engine.exception.TdMessageException;
import mirevel.engine.module.IMsgLogFactory;
import mirevel.engine.module.MsgLoggerFactoryModule;
import mirevel.engine.tags.container.CallConnector;
import mirevel.engine.tags.container.ChannelDeclare;
import mirevel.engine.tags.container.ListenerConnectorDeclare;
import mirevel.engine.tags.container.ObjectDeclare;
import mirevel.exception.ErrorsException;
import mirevel.expr.Exp;
import mirevel.interceptor.Interceptor;
import mirevel.interceptor.InterceptorFactory;
import mirevel.log.ILog;
import mirevel.log.ILogHandler;
import mirevel.log.LogSource;
import mirevel.log.Loggers;
import mirevel.log.MixedLogHandler;
import mirevel.log.TdFileHandler;
import mirevel.log.TdLogger;
import mirevel.service.SqnService;
import mirevel.util.MethodUtils;
import mirevel.util.ResourceLocator;
import mirevel.util.TdThreadPool;

public class StandardChannel extends ServiceContainer implements IChannel {
	private final String configFile;
	/**
	 * Zero leaves the pool's own default in place; see getThreadPool.
	 */
	private int minThreads;
	private int maxThreads;
	/**
	 * Stays null until the first addListener call.
	 */
	private List<Listener> listeners;
	private Map<String, Connector> connectors;
	/**
	 * The channel's main process. run, runWithContext and both process methods use it, and
	 * listeners that declare no process name fall back to it.
	 */
	private Runnable process;
	/**
	 * Named processes from the declaration, looked up by listeners and connectors.
	 */
	private Map<String, Runnable> processes;
	/**
	 * Created on first use by getThreadPool.
	 */
	private TdThreadPool pool;
	private Injector injector = new DynObjectInjector(this);

	/**
	 * The prototype is used later by createMsg to look up the application's ServiceContainer name.
	 */
	public StandardChannel(DynObject prototype, String name, String configFile) {
		super(name);
		this.setPrototype(prototype);
		this.configFile = configFile;
	}

	/**
	 * The handler's file comes from a supplier. Each get() formats the current date with dirFmt to
	 * pick a dated directory, so "trc/", "channel-A" and ".trc" resolve to
	 * trc/<dateDir>/channel-A.trc, made absolute through the resource locator.
	 */
	private static ILogHandler dynHandler(final String path,
			final ResourceLocator resLoc, final String logName,
			final String suffix) {
		return new TdFileHandler(new Supplier<File>() {

			@Override
			public File get() {
				Date startDate = new Date();
				String dateDir = MsgLoggerFactoryModule.dirFmt.format(startDate);
				String trcpath = resLoc.getFile(
						path + dateDir + File.separator + logName + suffix
						).getAbsolutePath();
				return new File(trcpath);
			}
		});
	}
	public void addListener(Listener listener){
		if(this.listeners==null)
			this.listeners = Lists.newArrayList();
		this.listeners.add(listener);
	}
	/**
	 * A second connector with the same name replaces the first in the map.
	 */
	public void addConnector(String connectorName, Connector connector){
		if(this.connectors==null)
			this.connectors = Maps.newHashMap();
		this.connectors.put(connectorName, connector);
	}
	/**
	 * Requires load to have set process first; any throwable is rethrown in the form
	 * TdMessageException.toException gives.
	 */
	@Override
	public void run() {
		try {
			process.run();
		} catch (Throwable e1) {
			throw TdMessageException.toException(e1);
		}

	}

	/**
	 * IMsgLogFactory is looked up on each getLogger call, not at creation, so it only has to be
	 * registered before the first message logger is requested. Every message logger shares the
	 * given error handler.
	 */
	private LogSource createLogSource(final ILogHandler errLogHandler) {
		return new LogSource() {

			@Override
			public ILog getLogger(String loggerName, String level) {

				IMsgLogFactory logFactory = StandardChannel.this
						.getInstance(IMsgLogFactory.class);
				return logFactory.createMsgLogger(errLogHandler, loggerName,
						level);
			}
		};
	}

	public void run(InputStream in, OutputStream out) {
		BS.withInputOutput(in, out, process);
	}

	/**
	 * The order matters. process and processes are set first because listener and connector
	 * loading reads them, and connectors are built before call connectors because those resolve
	 * connectors by name.
	 */
	public void load(ChannelDeclare channel) {
		process = channel.getProcess();
		processes = channel.getProcesses();
		this.minThreads = channel.getMinThreads();
		this.maxThreads = channel.getMaxThreads();
		if (channel.getListenerDecls() != null) {
			for (ListenerConnectorDeclare decl : channel.getListenerDecls()) {
				Listener listener = loadListenerDeclare(decl);
				this.addListener(listener);
			}
		}

		if (channel.getConnectorDecls() != null) {
			for (ListenerConnectorDeclare decl : channel.getConnectorDecls()) {
				Connector connector = loadConnectorDeclare(decl);
				this.addConnector(decl.getName(),connector);
			}
		}
		if (channel.getCallConnectors() != null) {
			for (CallConnector callConnector : channel.getCallConnectors()) {
				// An unknown connector name gives null from the map, and that null is what
				// setRunnable receives.
				Connector connector = this.getConnector(callConnector
						.getConnector());
				callConnector.setRunnable(connector);
			}
		}
	}

	/**
	 * Loads the class through the registered ClassLoader instance and calls its no-argument
	 * constructor. It then sets each parameter as a string property through MethodUtils. Checked
	 * failures are rethrown unchecked by Throwables.propagate.
	 */
	private Object createObject(String className, Map<String, String> paras) {
        try {
			ClassLoader appLoader = getInstance(ClassLoader.class);
			Object ref = appLoader.loadClass(className).newInstance();
			if (paras == null) {
				return ref;
			}
			for (Map.Entry<String, String> entry : paras.entrySet()) {
				MethodUtils.setProperty(ref, entry.getKey(), entry.getValue());
			}
			return ref;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	private Listener loadListenerDeclare(ListenerConnectorDeclare decl) {
		Listener listener = new Listener();
		listener.setName(decl.getName());
		IEndPoint ref = (IEndPoint) createObject(decl.getClassName(),
				decl.getParas());
		configEvent(ref);
		// Each command the endpoint submits is wrapped by createRunner and queued on the channel
		// pool, so every incoming task gets its own MsgContext and logger.
		ref.setExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				Runnable task = StandardChannel.this.createRunner(command);
				StandardChannel.this.execute(task);
			}
		});
		createInterceptors(listener, decl.getInterceptors());

		// Without a process attribute the listener uses the main process; a name missing from
		// processes yields null.
		Runnable proc = decl.getProcess()==null?this.process:this.processes.get(decl.getProcess());
		listener.setProcess(proc);
		// Injection happens before the endpoint is attached and before init, so init sees injected
		// properties.
		injector.inject(ref);
		listener.setListener(ref);
		listener.setLogger(this.logger);
		listener.init();
		return listener;
	}
	private Connector loadConnectorDeclare(ListenerConnectorDeclare decl) {
		Connector connector = new Connector();
		connector.setName(decl.getName());
		Interceptor ref = (Interceptor) createObject(decl.getClassName(),
				decl.getParas());
		configEvent(ref);
		createInterceptors(connector, decl.getInterceptors());
		injector.inject(ref); // 属性inject interceptor
		connector.setConnector(ref);
		//Process Runner
		Runnable proc = decl.getProcess()==null?this.processes.get(decl.getName()):this.processes.get(decl.getProcess());
		connector.setProcess(proc);
		connector.setLogger(this.logger);
		connector.init();
		return connector;
	}

	/**
	 * Builds interceptors in declaration order. Each one is created, injected, given loadAfter if
	 * it is an IFileParser, and then passed to configEvent. A null or empty list leaves the
	 * endpoint's interceptors untouched.
	 */
	private void createInterceptors(EndPoint endpoint, List<ObjectDeclare> decls) {
		if (decls == null || decls.isEmpty())
			return;
		Object[] interceptors = new Object[decls.size()];
		int size = decls.size();
		for (int i = 0; i < size; i++) {
			ObjectDeclare decl = decls.get(i);
			interceptors[i] = createObject(decl.getClassName(), decl.getParas());
			injector.inject(interceptors[i]); // 属性inject interceptor
			// loadAfter runs after injection so it can use injected properties.
			if (interceptors[i] instanceof IFileParser) {
				((IFileParser) interceptors[i]).loadAfter();
			}
			configEvent(interceptors[i]);
		}
		InterceptorFactory interceptorFactory = getInstance(InterceptorFactory.class);
		endpoint.setInterceptors(interceptorFactory, interceptors);
	}

	/**
	 * Only execute calls this, and execute is synchronized, so at most one pool is built. Threads
	 * are named like Channel-<name>-thread-pool:0 and placed in the registered ThreadGroup.
	 */
	private TdThreadPool getThreadPool() {
		if (pool != null) {
			return pool;
		}
		pool = new TdThreadPool();
		final ThreadGroup threadGroup = getInstance(ThreadGroup.class);
		ThreadFactory factory = new ThreadFactoryBuilder()
				.setNameFormat("Channel-" + name + "-thread-pool:%d")
				.setThreadFactory(new ThreadFactory() {

					@Override
					public Thread newThread(Runnable r) {
						return new Thread(threadGroup,r);
					}
				}).build();
		pool.setThreadFactory(factory);
		// A zero min or max from the declaration keeps TdThreadPool's default for that size.
		if (minThreads != 0) {
			pool.setCorePoolSize(minThreads);
		}
		if (maxThreads != 0) {
			pool.setMaximumPoolSize(maxThreads);
		}
		return pool;
	}

	public synchronized void execute(Runnable r) {
		TdThreadPool tpool = getThreadPool();
        try {
			tpool.execute(r);
		} catch (RejectedExecutionException e) {
			logger.error("渠道线程池已满!当前活动线程为%d!",tpool.getActiveCount());
			throw e;
		}
    }
	public Connector getConnector(String name) {
		return connectors.get(name);
	}

	/**
	 * The finally block removes the app.channel temp value and pops the pushed output buffer even
	 * when the process throws.
	 */
	public void runWithContext() {
		Log.info("进入Channel :" + name);
		Msg.setTmp("app.channel", name);
		BS.pushOutput(new ByteArrayOutputStream());
		try {
			process.run();
		} finally {
			Msg.removeTmp("app.channel");
			BS.popOutput();
			Log.info("从Channel返回：" + name);
		}

	}

	/**
	 * The sequence number comes from SqnService for this channel name and is zero-padded to 13
	 * digits: channel "ch1" with sequence 42 gives "ch10000000000042". The log level is always
	 * DEBUG.
	 */
	MsgContext createMsg() {
		SqnService sqn = this.getInstance(SqnService.class);
		long msgid = sqn.getSqn(name);
		String logName = String.format("%s%013d", name, msgid);
		String appName = getPrototype().getInstance(ServiceContainer.class).getName();
		MsgContext ctx = new MsgContext(logName, appName, name,
				System.currentTimeMillis());
		ctx.setLog_level("DEBUG");
		return ctx;
	}

	/**
	 * Failures are logged with the message id and not rethrown, so the pool worker never receives
	 * them; only Exception is caught.
	 */
	public Runnable createRunner(final Runnable command) {
		return new Runnable() {

			@Override
			public void run() {
				MsgContext ctx = createMsg();
				try {
					runWithMsg(ctx, "<ROOT/>", command);
				} catch (Exception e) {
					logger.error(e,"交易"+ctx.getMessageId()+"出错!");
				}
			}
		};
	}

	/**
	 * Must run before load, which logs parse errors through the logger set up here. A stage
	 * attribute replaces any Stage set earlier, and Stage.valueOf throws on an unknown name. The
	 * log level defaults to INFO.
	 */
	public void config() {
		ResourceLocator res = getInstance(ResourceLocator.class);
		Element descRoot = res.getXML(configFile);
		this.setDesc(descRoot.attributeValue("desc"));
		String stage = descRoot.attributeValue("stage");
		if (stage != null)
			this.setInstance(Stage.class, Stage.valueOf(stage));
		String log_level = descRoot.attributeValue("log_level");
		if (log_level == null)
			log_level = "INFO";
		createLogger(getInstance(Stage.class), res, log_level);
	}
	@Override
	public void init() throws Exception{
		// The declaration is loaded before the container's own init runs.
		load();
		super.init();
	}
	public void load() throws Exception {
		ResourceLocator res = getInstance(ResourceLocator.class);
		IParser<ChannelDeclare> parser = getInstance(IParser.class,
				ChannelDeclare.class);
		// Context.enter makes this channel the current context while the parser runs, and
		// Context.exit in the finally block leaves it. Errors that Err collects during parsing
		// become one exception before anything is loaded.
		Context.enter(this);
		Err.enter();
		try {
			ChannelDeclare channelDecl = parser.parse(res.getResource(
					this.configFile).openStream());
			if (Err.hasErrors()) {
				throw Err.toException();
			}
			this.load(channelDecl);
		} catch (Exception e) {
			logger.error(e, "装载配置%s文件出错!", this.configFile);
			throw e;
		} finally {
			Context.exit();
		}
	}

	public void createLogger(Stage stage, ResourceLocator res,
			final String log_level) {
		String logName = "channel-" + name;
		// In the TOOL stage, both the channel logger and the message loggers go to the console.
		// Otherwise the channel writes to dated .trc and .log files, and message loggers share the
		// .log handler.
		if (stage == Stage.TOOL) {
			setLogger(Loggers.consoleLogger(logName, log_level));
			setInstance(LogSource.class, new LogSource() {

				@Override
				public ILog getLogger(String name, String level) {
					return Loggers.consoleLogger(name, level);
				}
			});
		} else {
			ILogHandler trcHandler = dynHandler("trc/", res, logName, ".trc");
			ILogHandler errLogHandler = dynHandler("log/", res, logName,
					".log");
			setLogger(new TdLogger(logName, Loggers.toLevel(log_level),
					new MixedLogHandler(trcHandler, errLogHandler)));
			LogSource logSource = createLogSource(errLogHandler);

			setInstance(LogSource.class, logSource);
		}

	}

	/**
	 * The message logger is requested from the registered LogSource by message id and the
	 * context's log level.
	 */
	public Element runWithMsg(MsgContext ctx, String etf, Runnable command) {
		LogSource logSource = getInstance(LogSource.class);
		ILog msgLogger = logSource.getLogger(ctx.getMessageId(),
				ctx.getLog_level());
		return runWithMsg(msgLogger, ctx, etf, command);
	}

	public Element runWithMsg(ILog msgLogger, MsgContext ctx, String etf,
			Runnable command) {
		// Order matters. The context is entered and seeded with the MsgContext, Attr, Var and Exp
		// are reset, and the logger is seeded. Only then is the starting element pushed and the
		// command run. The return value is whatever sits on top of the Etf stack after the
		// command. Only Context is exited afterwards.
		Context.enter(this);
		Context.seed(MsgContext.class, ctx);
		try {
			Attr.BEGIN();
			Var.BEGIN();
			Exp.BEGIN();
			Log.seed(msgLogger);
			Etf.push(etf);
			command.run();
			return Etf.peek();
		} finally {
			Context.exit();
		}
	}

	/**
	 * env must hold at least four entries: message id, application, channel and log level. A
	 * failure is returned as "error:" plus the exception message instead of being thrown.
	 */
	@Override
	public String process(String[] env, String etf) {
		logger.info("receive messageId[%s] app[%s] channel[%s]", env[0],
				env[1], env[2]);

		logger.info(etf);
		try {
			MsgContext ctx = new MsgContext(env[0], env[1], env[2],
					System.currentTimeMillis());
			ctx.setLog_level(env[3]);
			return runWithMsg(ctx, etf, process).asXML();
		} catch (Exception e) {
			logger.error(e, "process出错!");
			return "error:" + e.getMessage();
		}
	}
	/**
	 * While the main process runs, the input bytes are available as the context's InputStream and
	 * a buffer as its OutputStream. The bytes written there are returned, or on failure "error:"
	 * plus the message encoded in the platform default charset.
	 */
	public byte[] process(final ILog logger, String messageId, String log_level, final byte[] input) {
		logger.info("receive messageId[%s], log_level[%s]", messageId, log_level);
		try {
			MsgContext ctx = new MsgContext(messageId, getInstance(String.class, "appName"), this.getName(), System.currentTimeMillis());
			ctx.setLog_level(log_level);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			runWithMsg(logger, ctx,"<root/>", new Runnable(){
				@Override
				public void run(){
					Context.pushInstance(InputStream.class, new ByteArrayInputStream(input));
					Context.pushInstance(OutputStream.class, out);
					process.run();
				}
			});
			return out.toByteArray();
		} catch (Exception e) {
			logger.error(e, "process出错!");
			return ("error:"+e.getMessage()).getBytes();
		}
	}

	public static void main(String[] args) throws Exception {
		StandardChannel channel = createInstance(args);
		channel.init();
		channel.start();
	}

	/**
	 * args[0] is the channel name and args[1] the config file. An optional args[2] names a Stage,
	 * and an optional args[3] lists module classes separated by commas. The working directory
	 * serves as both the server root and the resource base. config runs before the modules are
	 * configured, so the logger exists for their errors.
	 */
	public static StandardChannel createInstance(String[] args)
			throws ErrorsException {
		StandardChannel channel = new StandardChannel(new ServerImpl(System.getProperty("user.dir")), args[0], args[1]);
		channel.setInstance(ClassLoader.class, channel.getClass()
				.getClassLoader());
		channel.setInstance(ResourceLocator.class, new ResourceLocator(System
				.getProperty("user.dir")));
		if (args.length > 2)
			channel.setInstance(Stage.class, Stage.valueOf(args[2]));

		channel.config();
		if (args.length > 3) {
			List<Class> moduleClasses = Lists.newArrayList();
			for (String className : args[3].split(",")) {
				try {
					moduleClasses.add(Class.forName(className));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					throw Throwables.propagate(e);
				}
			}
			try {
				DynObjectConfig.configure(moduleClasses.toArray()).config(
						channel.logger, channel);
			} catch (ErrorsException e) {
				channel.logger.error(e, "配置StandardChannel出错!");
				throw e;
			}
		}
		// Registers the pack and unpack tag classes as atom functions under pub.pack and
		// pub.unpack.
		channel.putInstance(IAtomFunction.class, "pub.pack", AtomFactory.classToAtom(Pack.class, null));
		channel.putInstance(IAtomFunction.class, "pub.unpack", AtomFactory.classToAtom(Unpack.class, null));
		return channel;
	}

}
