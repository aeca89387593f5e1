/*
 * Configures an app with a TCP channel and a channel rc given its own port, and checks that rc
 * runs in one child process. A request to the app channel is unpacked, passed to rc by
 * callchannel, answered there and packed back; stop must also end the child, and the finally block
 * kills any child still running.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.core.impl.ServerImpl;

/** 应用的TCP渠道经callchannel调用子进程中的远程渠道 */
public class RemoteChannelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String listener(int port) {
		return "<listener name='tcp' class='mirevel.engine.endpoint.SocketListener'><para name='port' value='" + port
				+ "'/></listener>";
	}

	static String item(String name, int len) {
		return "<item name='" + name + "' length='" + len + "'/>";
	}

	static String atom(String func, String... paras) {
		StringBuilder sb = new StringBuilder("<do func='" + func + "'>");
		for (int i = 0; i < paras.length; i += 2)
			sb.append("<para name='" + paras[i] + "' value='" + paras[i + 1] + "'/>");
		return sb.append("</do>").toString();
	}

	@Test
	public void appCallsChannelInChildProcess() throws Exception {
		int appPort, rpcPort, childPort;
		// Binding to port 0 lets the OS pick three free ports; the sockets close at once so the
		// server and the child can bind them.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket c = new ServerSocket(0)) {
			appPort = a.getLocalPort();
			rpcPort = b.getLocalPort();
			childPort = c.getLocalPort();
		}
		File home = tmp.getRoot(), appDir = new File(home, "app/t");
		StandardAppTest.write(appDir, "app.xml", "<app stage='TOOL'><channels><channel name='tcp' file='tcp.xml'/>"
				+ "<channel name='rc' file='rc.xml' port='" + rpcPort + "'/></channels></app>");
		StandardAppTest.write(appDir, "t.itf", "<channel><transaction code='R1'><unpack>" + item("NAME", 5)
				+ "</unpack><pack>" + item("OUT", 10) + "</pack></transaction></channel>");
		String itf[] = { "ITF", "t.itf", "code", "R1" };
		StandardAppTest.write(appDir, "tcp.xml", "<channel>" + listener(appPort) + "<process>" + atom("unpack", itf)
				+ atom("callchannel", "channel", "rc", "code", "R1") + atom("pack", itf) + "</process></channel>");
		StandardAppTest.write(appDir, "rc.xml", "<channel>" + listener(childPort)
				+ "<process><set name='OUT' expr=\"'HI ' + $(NAME)\"/></process></channel>");

		ServerImpl server = new ServerImpl(home.getPath());
		try {
			server.init();
			server.start();
			List<ProcessHandle> children = ProcessHandle.current().children().collect(Collectors.toList());
			assertEquals(1, children.size());
			new Socket("127.0.0.1", childPort).close(); // start已到子进程: 其监听已打开
			// Trace: 'ALICE' fills NAME's 5 bytes, the child sets OUT to 'HI ALICE', and the pack
			// pads it to 10.
			assertEquals("HI ALICE  ", ExampleServerTest.exchange(appPort, "ALICE"));
			server.stop();
			// onExit completes when the child ends; waiting up to 10 seconds and finding it not
			// alive shows that stop took the child down.
			assertFalse(children.get(0).onExit().thenApply(p -> p.isAlive()).get(10, TimeUnit.SECONDS));
		} finally {
			ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
		}
	}
}
