/*
 * Runs one object behind a MessagePack RPC server in its own JVM. main reads a port, an
 * implementation class name, an interface name and constructor arguments, builds the instance
 * through TdStart, publishes that interface's methods on the default event loop and blocks until
 * the loop ends. createProcess is the parent side: it packs the same argument order into a command
 * line whose main class is mirevel.MsgPackRunner, so both methods must agree on that order.
 */
package mirevel;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.msgpack.rpc.Server;
import org.msgpack.rpc.dispatcher.MethodDispatcher;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;

import mirevel.start.Classpath;
import mirevel.start.Runner;
import mirevel.start.TdStart;

/**
 * 基于MessagePack RPC Server的classpath runner
 * 
 * <pre>
 * MsgPackRunner 端口 实现类名 接口名 实现类构造方法参数[...]
 * </pre>
 */
public class MsgPackRunner {

	public static void main(String[] args) {
		// 处理参数
		int port = Integer.parseInt(args[0]);
		// Everything after the first three arguments goes to the constructor, e.g.
		// {"9000","Impl","Iface","a","b"} gives {"a","b"}, and exactly three arguments give an
		// empty array.
		String[] realArgs = new String[args.length - 3];
		System.arraycopy(args, 3, realArgs, 0, realArgs.length);
		Object obj = null;
		try {
			// 调用构造器
			obj = TdStart.invokeCreateInstance(
					MsgPackRunner.class.getClassLoader(), args[1], realArgs);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("调用 方法createInstance失败!");

			return;
		}
		EventLoop loop = EventLoop.defaultEventLoop();
		Server svr = new Server(loop);
		try {
			Class interfaceC = Class.forName(args[2]);// 获取接口
			svr.serve(new MethodDispatcher(new Reflect(svr.getEventLoop()
					.getMessagePack()), obj, interfaceC));// 按接口发布实例的方法
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.out.println("没有找到发布的接口：" + args[2]);

			return;

		}
		try {
			svr.listen(port);
			System.out.println("开始监听：" + port);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.format("RPC监听端口%d打开失败!", port);
			return;
		}
		try {
			// Blocks the main thread until the event loop ends; the finally closes the server
			// whether join returns or is interrupted.
			loop.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} finally {
			svr.close();
		}
	}

	/**
	 * 启动一个运行MsgPackRunner的进程
	 * 
	 * @param classpath
	 *            进程的classpath
	 * @param port
	 *            端口
	 * @param usr_dir
	 *            工作目录
	 * @param clazz
	 *            实现类名
	 * @param exposedInterface
	 *            要暴露给客户端的接口
	 * @param args
	 *            实现类构造方法参数
	 */
	public static Process createProcess(Classpath classpath, int port,
			File usr_dir, String clazz, String exposedInterface,
			String... args) throws IOException {

		// The order must match the positions main reads: port, class, interface, then constructor
		// arguments.
		List<String> realArgs = Lists.newArrayList();
		realArgs.add(Integer.toString(port));
		realArgs.add(clazz);
		realArgs.add(exposedInterface);
		for (String arg : args)
			realArgs.add(arg);
		String cmd = Runner.buildCommandLine(null, null, classpath,
				"mirevel.MsgPackRunner", realArgs);
		return Runner.runCmd(cmd, usr_dir, System.out, System.err,
				null);
	}
}
