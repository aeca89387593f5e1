// Stand-in for the unserved `org.msgpack:msgpack-rpc`, written for this project.
package org.msgpack.rpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.rpc.dispatcher.MethodDispatcher;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.reflect.Reflect;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

/**
 * 回环地址上的TCP服务: 请求 [0, msgid, method, [params]], 应答 [1, msgid, error, result]
 */
public class Server {
	private final EventLoop loop;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private MethodDispatcher dispatcher;
	private ServerSocket socket;
	private Thread acceptor;

	public Server(EventLoop loop) {
		this.loop = loop;
	}

	public EventLoop getEventLoop() {
		return loop;
	}

	public void serve(MethodDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public synchronized void listen(int port) throws IOException {
		// Binds only the loopback address, whereas the library's listen(port) accepts connections
		// on every local address.
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		socket = ss;
		loop.listening(1);
		acceptor = daemon(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = ss.accept();
						connections.add(s);
						daemon(new Runnable() {
							@Override
							public void run() {
								handle(s);
							}
						});
					}
				} catch (IOException e) {
					// 已关闭
				}
			}
		});
	}

	private void handle(Socket s) {
		MessagePack mp = loop.getMessagePack();
		try (Socket c = s) {
			Unpacker in = mp.createUnpacker(new BufferedInputStream(c.getInputStream()));
			OutputStream os = new BufferedOutputStream(c.getOutputStream());
			Packer out = mp.createPacker(os);
			while (true) {
				Value[] req = in.readValue().asArrayValue().getElementArray();
				Object result = null;
				String error = null;
				try {
					result = dispatcher.dispatch(req[2].asRawValue().getString(),
							req[3].asArrayValue().getElementArray());
				} catch (Throwable t) {
					error = t.getMessage() != null ? t.getMessage() : t.toString();
				}
				out.writeArrayBegin(4);
				out.write(1);
				out.write(req[1]);
				Reflect.write(out, error);
				Reflect.write(out, result);
				out.writeArrayEnd();
				os.flush(); // StreamOutput.flush()不刷新流
			}
		} catch (Exception e) {
			// 连接关闭或请求格式错误
		} finally {
			connections.remove(s);
		}
	}

	public synchronized void close() {
		if (socket == null)
			return;
		try {
			socket.close();
			for (Socket s : connections)
				s.close();
			acceptor.join(1000); // 阻塞在accept中的套接字要等该线程退出才真正关闭
		} catch (IOException | InterruptedException e) {
		}
		socket = null;
		loop.listening(-1);
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "msgpack-rpc");
		t.setDaemon(true);
		t.start();
		return t;
	}
}
