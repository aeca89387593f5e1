/*
 * Drives the app engine of an in-process ServerImpl through the platform MBean server, as a JMX
 * client would. The server home is a copy of the example server with the demo app's TCP port
 * rewritten. The tests cover start refusal on a busy port and the appengine MBean's stop,
 * reloadApp, start, startAllApp and error paths.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.core.impl.ServerImpl;

/** 像JMX客户端那样管理运行中服务器的应用 */
public class AppEngineJmxTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every operation here takes String parameters, so the signature is one String type name per
	 * argument.
	 */
	static Object invoke(String bean, String op, String... args) throws Exception {
		String[] sig = new String[args.length];
		Arrays.fill(sig, String.class.getName());
		return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(bean), op, args, sig);
	}

	static Object engine(String op, String... args) throws Exception {
		return invoke("tds.service:name=appengine", op, args);
	}

	/**
	 * Returns the exception thrown inside the MBean operation; an operation that succeeds fails
	 * the test.
	 */
	static Throwable error(String op, String name) throws Exception {
		try {
			engine(op, name);
		} catch (RuntimeMBeanException e) {
			return e.getTargetException();
		}
		throw new AssertionError(op);
	}

	/** 示例服务器主目录,监听端口改为port */
	File demoHome(int port) throws Exception {
		File home = tmp.newFolder("server");
		ExampleServerTest.copy(new File("examples/server").toPath(), home.toPath());
		Path tcp = home.toPath().resolve("app/demo/channel/tcp.xml");
		// Replaces each 9100 in tcp.xml with the chosen port, so the demo listener binds there.
		Files.writeString(tcp, Files.readString(tcp).replace("9100", String.valueOf(port)));
		return home;
	}

	@Test
	public void appWithBusyPortIsNotStarted() throws Exception {
		// The occupied port makes the demo app fail to start while the server itself still starts.
		try (ServerSocket busy = new ServerSocket(0)) {
			ServerImpl server = new ServerImpl(demoHome(busy.getLocalPort()).getPath());
			server.init();
			server.start();
			try {
				// getAppList returns name, state and description in sequence, so index 1 is demo's
				// state.
				assertEquals("stopped", ((List) engine("getAppList")).get(1));
				assertEquals(false, invoke("tds.app:name=demo", "isRunning"));
				// A later start still fails while the port is held.
				error("start", "demo");
			} finally {
				server.stop();
			}
		}
	}

	@Test
	public void manageAppsOverJmx() throws Exception {
		int port;
		// A free port is found by binding an ephemeral socket and releasing it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File home = demoHome(port);
		ServerImpl server = new ServerImpl(home.getPath());
		server.init();
		server.start();
		try {
			assertEquals(Arrays.asList("demo", "started", "演示应用:问候交易"), engine("getAppList"));
			engine("stop", "demo");
			assertEquals("stopped", ((List) engine("getAppList")).get(1));
			assertEquals(false, invoke("tds.app:name=demo", "isRunning"));
			// While demo is stopped, nothing should accept connections on its port.
			try {
				ExampleServerTest.exchange(port, "T001ALICE     000150");
				fail("停止的应用仍在监听");
			} catch (ConnectException e) {
			}
			// reloadApp followed by start brings demo back, and the same request gets the greeting
			// again.
			engine("reloadApp", "demo");
			engine("start", "demo");
			assertEquals(true, invoke("tds.app:name=demo", "isRunning"));
			assertEquals("0000HELLO ALICE         ", ExampleServerTest.exchange(port, "T001ALICE     000150"));
			// startAllApp while demo is already running must leave it serving.
			engine("startAllApp");
			assertEquals("0000HELLO ALICE         ", ExampleServerTest.exchange(port, "T001ALICE     000150"));
			engine("reloadApp", "demo"); // 运行中的旧应用停止, 端口空出
			engine("start", "demo");
			assertEquals("0000HELLO ALICE         ", ExampleServerTest.exchange(port, "T001ALICE     000150"));
			// An app directory written at runtime can be started by name.
			StandardAppTest.write(home, "app/extra/app.xml", "<app desc='e'/>");
			engine("start", "extra");
			assertEquals(true, invoke("tds.app:name=extra", "isRunning"));
			// Once tcp.xml names a listener class that cannot load, start reports an error and
			// demo ends up not running.
			StandardAppTest.write(home, "app/demo/channel/tcp.xml", "<channel><listener class='no.Such'/></channel>");
			error("start", "demo");
			assertEquals(false, invoke("tds.app:name=demo", "isRunning"));
			// Unknown app names raise errors, and reloadApp's message names the missing app.
			error("stop", "nope");
			assertEquals("应用不存在！nope", error("reloadApp", "nope").getMessage());
		} finally {
			server.stop();
		}
	}
}
