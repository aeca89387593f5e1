/*
 * Opens MessagePack RPC connections and wraps each one in a Client whose proxies turn interface
 * calls into remote calls. createClient keeps retrying refused connections on the shared default
 * event loop until CONNECT_WAIT has passed, pausing 200 ms between attempts. The resulting
 * MsgPackClient keeps the RPC client and the loop's MessagePack, so each reply can be converted
 * back to the called method's return type.
 */
package mirevel.rpc.msgpack;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;

import org.msgpack.MessagePack;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.type.Value;

import mirevel.rpc.Client;
import mirevel.rpc.ClientFactory;

public class MsgPackClientFactory implements ClientFactory {
	/** 服务进程可能还在启动: 连接被拒时重试的时长(毫秒) */
	private static final long CONNECT_WAIT = 10000;

	@Override
	public Client createClient(String host, int port) throws IOException {
		EventLoop loop = EventLoop.defaultEventLoop();
		long deadline = System.currentTimeMillis() + CONNECT_WAIT;
		while (true) {
			try {
				// Each attempt builds a new RPC client on the same loop; a ConnectException falls
				// through to the deadline check, and any other IOException propagates at once.
				return new MsgPackClient(new org.msgpack.rpc.Client(host, port, loop), loop.getMessagePack());
			} catch (ConnectException e) {
				// Past the deadline the last refusal is rethrown, so a server still starting gets
				// about 10 seconds to begin listening.
				if (System.currentTimeMillis() > deadline)
					throw e;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupted pause is reported as InterruptedIOException so the method keeps
				// its IOException signature.
				throw new InterruptedIOException(String.format("连接%s:%d被中断!", host, port));
			}
		}
	}

	static class MsgPackClient implements Client {
		private final org.msgpack.rpc.Client client;
		private final MessagePack messagePack;

		MsgPackClient(org.msgpack.rpc.Client client, MessagePack messagePack) {
			this.client = client;
			this.messagePack = messagePack;
		}

		@Override
		public <T> T proxy(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
				@Override
				public Object invoke(Object p, Method m, Object[] args) throws Throwable {
					// Object methods are not sent remotely: equals compares proxy identity, and
					// the others run on this MsgPackClient itself.
					if (m.getDeclaringClass() == Object.class)
						return m.getName().equals("equals") ? p == args[0] : m.invoke(MsgPackClient.this, args);
					Value v;
					try {
						// The remote method name is the Java method name, and the arguments are
						// passed through as they are.
						v = client.callApply(m.getName(), args);
					} catch (IOException e) {
						throw new RuntimeException(String.format("远程调用%s失败!", m.getName()), e);
					}
					Class<?> r = m.getReturnType();
					// void returns null and a nil reply becomes null for reference types;
					// otherwise the Value is converted to the declared return type, and that
					// includes a nil reply to a primitive return.
					return r == void.class || v.isNilValue() && !r.isPrimitive() ? null : messagePack.convert(v, r);
				}
			}));
		}

		@Override
		public void close() throws IOException {
			client.close();
		}
	}
}
