/*
 * Checks that MsgPackRunner prints its publish failures: an interface it cannot find, and a port
 * already taken. This class also serves as the published implementation through its static
 * createInstance.
 */
package mirevel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** MsgPackRunner报告发布失败: 接口名错误, 端口被占用 */
public class MsgPackRunnerTest {

	public static Object createInstance(String[] args) {
		// A Runnable that does nothing, which is enough to publish java.lang.Runnable.
		return (Runnable) () -> {
		};
	}

	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures stdout during the run and restores it even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			MsgPackRunner.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void reportsWrongInterfaceAndBusyPort() throws Exception {
		// Holding a bound socket keeps the port occupied for both runs.
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			String port = Integer.toString(busy.getLocalPort()), self = MsgPackRunnerTest.class.getName();
			assertTrue(run(port, self, "mirevel.NoSuchIface").contains("没有找到发布的接口：mirevel.NoSuchIface"));
			assertTrue(run(port, self, "java.lang.Runnable").contains("RPC监听端口" + port + "打开失败!"));
		}
	}
}
