/*
 * Starts a server from a copy of the examples/server home and checks two TCP request/response
 * pairs from its demo app. copy lays the example tree into a temp folder so the run never writes
 * to the source tree, and exchange sends one request and reads the whole reply; the test assumes
 * the demo listens on port 9100.
 */
package mirevel.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mirevel.core.impl.ServerImpl;

/** README的例子:服务器上的demo应用通过TCP应答 */
public class ExampleServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String exchange(int port, String request) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			OutputStream out = s.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			out.flush();
			// readAllBytes returns only at end of stream, so this waits until the server closes
			// the connection after replying.
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk lists a directory before its contents, so each target directory exists
			// before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(dest);
				else
					Files.copy(p, dest);
			}
		}
	}

	@Test
	public void demoAppAnswersOverTcp() throws Exception {
		File home = tmp.newFolder("server");
		copy(new File("examples/server").toPath(), home.toPath());
		ServerImpl server = new ServerImpl(home.getPath());
		server.init();
		server.start();
		try {
			assertEquals("0000HELLO ALICE         ", exchange(9100, "T001ALICE     000150"));
			assertEquals("0001LIMIT EXCEEDED      ", exchange(9100, "T001BOB       005000"));
		} finally {
			server.stop();
		}
	}
}
