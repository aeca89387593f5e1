/*
 * Proxy channel that runs a StandardChannel in a separate JVM and talks to it over MessagePack RPC
 * on localhost. The constructor builds the child's classpath, and config starts the child, so
 * config must run before init, start, run or stop. Each of those opens a short-lived client, calls
 * the same method on the remote channel and closes the client. run sends the message environment
 * with the dumped ETF and replaces the request ETF with the reply.
 */
package mirevel.engine;

import java.io.File;
import java.io.IOException;

import mirevel.MsgPackRunner;
import mirevel.app.IChannel;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.core.Stage;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.MsgContext;
import mirevel.rpc.Client;
import mirevel.rpc.ClientFactory;
import mirevel.rpc.msgpack.MsgPackClientFactory;
import mirevel.start.Classpath;
import mirevel.util.ResourceLocator;

public class RemoteChannel implements IChannel {

	private ClientFactory cf;
	final int port;

	final String name;
	final Classpath classpath;

	final String file;
	final String appRoot;
	final DynObject parent;

	private Process channelProcess;

	public RemoteChannel(DynObject parent, String name, String file, int port,
			String classpaths) throws IOException {
		this.parent = parent;
		this.port = port;
		this.name = name;
		this.file = file;

		ResourceLocator appRes = parent.getInstance(ResourceLocator.class);
		this.appRoot = appRes.getRoot();

		classpath = new Classpath();

		try {
			// Adds each level's lib jars and classes directory up the prototype chain. The loop
			// reassigns the parameter, not the field, so parent still holds the starting object
			// for config.
			while (parent != null) {
				ResourceLocator rloc = parent
						.getInstance(ResourceLocator.class);
				if (rloc != null) {
					classpath.addJars(new File(rloc.getRoot() + "/lib"), true);
					classpath.addComponent(rloc.getFile("classes"));
				}
				parent = parent.getPrototype();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		// Extra paths are split on semicolons and put under appRoot, e.g. "ext;conf" adds
		// appRoot/ext and appRoot/conf.
		if (classpaths != null)
			for (String path : classpaths.split(";")) {
				classpath.addComponent(appRoot + "/" + path);
			}
	}

	public void config() throws IOException {
		Stage stage = parent.getInstance(Stage.class);
		String modules = "mirevel.engine.module.MsgLoggerFactoryModule,mirevel.engine.tpel.TpelChannelModule,mirevel.engine.tpel.TpelITFModule";
		// These four strings follow the port, class and interface on MsgPackRunner's command line
		// and become the StandardChannel constructor arguments.
		String[] args = { name, file, stage.toString(), modules };
		this.channelProcess = MsgPackRunner.createProcess(classpath, port,
				new File(appRoot), "mirevel.engine.StandardChannel",
				"mirevel.app.IChannel", args);

		cf = new MsgPackClientFactory();

		try {
			// A fixed one-second pause gives the child time to start listening before clients
			// connect; an interrupt cuts it short.
			Thread.sleep(1000);
		} catch (InterruptedException e) {

		}
		System.out.println(cf);
	}

	@Override
	public void run() {
		Client client = null;
		try {
			client = cf.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			IChannel proxy = null;
			proxy = client.proxy(IChannel.class);
			String etf = Etf.dumpETF();

			MsgContext ctx = Context.getInstance(MsgContext.class);
			// Positional environment: message id, app name, channel name, log level.
			String[] env = { ctx.getMessageId(), ctx.getAppName(),
					ctx.getChannelName(), ctx.getLog_level() };

			Log.info("env:%s,%s,%s,%s", env);
			Log.info(etf);
			String out = proxy.process(env, etf);
			// A reply starting with "error" becomes an exception, and the request ETF then stays
			// on the stack.
			if (out.startsWith("error")) {
				throw new RuntimeException(out);
			}
			Etf.pop(); // 丢弃请求etf
			Etf.push(out);

		} finally {
			try {
				client.close();
			} catch (IOException e) {

			}
		}

	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return "RemoteChannel : " + name;
	}

	@Override
	public void init() throws Exception {
		Client client = cf.createClient("localhost", port);
		try {
			IChannel proxy = null;

			proxy = client.proxy(IChannel.class);
			proxy.init();

		} finally {
			client.close();
		}
	}

	@Override
	public void start() {
		Client client = null;
		try {
			client = cf.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			IChannel proxy = null;
			proxy = client.proxy(IChannel.class);
			proxy.start();
		} finally {
			try {
				client.close();
			} catch (IOException e) {

			}
		}

	}

	@Override
	public void stop() {
		Client client = null;
		try {
			client = cf.createClient("localhost", port);
		} catch (IOException e) {
			e.printStackTrace();
			channelProcess.destroy();
			return;
		}
		try {
			IChannel proxy = null;
			proxy = client.proxy(IChannel.class);
			proxy.stop();
		} finally {
			try {
				client.close();
			} catch (IOException e) {

			}
		}
		// The child is destroyed once the remote stop returns, or at once if no client can be
		// created.
		channelProcess.destroy();
	}

	@Override
	public String process(String[] env, String etf) {
		throw new UnsupportedOperationException("process");
	}

	public void destroy() {
	}

	public boolean isRunning() {
		return false;
	}
}
