/*
 * TCP endpoint. start binds the configured port and starts one acceptor thread, which hands each
 * accepted socket to the executor. serve binds the socket's streams through BS.withInputOutput,
 * calls the target and closes the socket. stop closes the server socket and waits briefly for the
 * acceptor to end. setPort, setTarget and setExecutor must run before start.
 */
package mirevel.engine.endpoint;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.engine.context.BS;

/**
 * TCP监听: 每个连接交给渠道执行, 连接的输入输出绑定到BS后调用目标, 结束后关闭连接
 */
public class SocketListener implements IEndPoint {
	private int port;
	private Callable target;
	private Executor executor;
	private ServerSocket server;
	private Thread acceptor;

	public void setPort(String port) {
		// Surrounding spaces are allowed; text that is not a number throws NumberFormatException.
		this.port = Integer.parseInt(port.trim());
	}

	@Override
	public void setTarget(Callable target) {
		this.target = target;
	}

	@Override
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	@Start
	public synchronized void start() throws IOException {
		// Binding happens here, so a port already in use fails start before any thread is created.
		final ServerSocket ss = new ServerSocket(port);
		server = ss;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// stop closes ss; accept then throws, isClosed becomes true, and the loop ends.
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						try {
							executor.execute(new Runnable() {
								@Override
								public void run() {
									serve(s);
								}
							});
						} catch (RuntimeException e) { // 线程池已满
							// When the executor rejects the task by throwing, the connection is
							// closed at once instead of being left open.
							s.close();
						}
					} catch (IOException e) {
						// Accept errors after close are expected during shutdown, so they are not
						// printed.
						if (!ss.isClosed())
							e.printStackTrace();
					}
				}
			}
		}, "SocketListener-" + port);
		t.start();
		acceptor = t;
	}

	private void serve(Socket s) {
		// try-with-resources closes the connection after the target returns or throws.
		try (Socket c = s) {
			BS.withInputOutput(c.getInputStream(), c.getOutputStream(), new Runnable() {
				@Override
				public void run() {
					try {
						// The target's return value is ignored; a checked exception is wrapped
						// unchecked.
						target.call();
					} catch (Exception e) {
						throw Throwables.propagate(e);
					}
				}
			});
		} catch (IOException e) {
			// Covers failures from getting the streams or closing the socket.
			throw new UncheckedIOException(e);
		}
	}

	@Stop
	public synchronized void stop() throws IOException, InterruptedException {
		if (server == null)
			return;
		server.close();
		// Waits at most one second; stop returns whether or not the thread has ended.
		acceptor.join(1000); // 阻塞在accept中的套接字要等该线程退出才真正关闭
		// A later stop sees null and returns at once.
		server = null;
	}
}
